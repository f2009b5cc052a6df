/*
 * Captures facts about the Android device once, in the constructor, and serves them unchanged
 * through the DeviceInformation getters. The device identifier, OS release, locale, cache
 * directory, manufacturer and product name are snapshots taken at creation, so later changes such
 * as a new system locale are not reflected. The same Android context is also wrapped into the
 * Couchbase Lite context. The SDK's own version is reported through AndroidSdkInformation.
 */
package io.mpos.android.internal;

import android.os.Build;
import android.provider.Settings;

import com.couchbase.lite.Context;

import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SdkInformation;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AndroidDeviceInformation implements DeviceInformation {

    private Context couchbaseContext;
    private String deviceIdentifier;
    private String version;
    private java.util.Locale locale;
    private String manufacturer;
    private String deviceName;
    private OperatingSystem operatingSystem = OperatingSystem.ANDROID;
    private SdkInformation sdkInformation;
    private File cacheDirectory;

    public AndroidDeviceInformation(android.content.Context androidContext) {

        // ANDROID_ID can come back null. In that case the fixed placeholder below is stored, so
        // getDeviceIdentifier never returns null.
        deviceIdentifier = Settings.Secure.getString(androidContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceIdentifier == null) {
            deviceIdentifier = "NoAndroidId";
        }

        version = Build.VERSION.RELEASE;
        locale = androidContext.getResources().getConfiguration().locale;
        cacheDirectory = androidContext.getCacheDir();
        sdkInformation = new AndroidSdkInformation();
        manufacturer = Build.MANUFACTURER;
        deviceName = Build.PRODUCT;

        couchbaseContext = new AndroidCouchbaseContext(androidContext);
    }

    @Override
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public java.util.Locale getLocale() {
        return locale;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean supportsTls12() {
        // True on API level 16 (Jelly Bean) and above; earlier levels report no TLS 1.2 support.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public File getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public SdkInformation getSdkInformation() {
        return sdkInformation;
    }

    @Override
    public Context getCouchbaseContext() {
        return couchbaseContext;
    }

    @Override
    public boolean isFileCacheRequired() {
        return true;
    }

    @Override
    public DateFormat getISO8601DateFormat() {
        // A new instance on every call, because SimpleDateFormat is not safe to share between
        // threads. Locale.US keeps the digits ASCII whatever the device's locale.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
    }
}

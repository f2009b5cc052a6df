// Stand-in for the payment SDK's DeviceInformation: facts about the device the SDK runs on.
package io.mpos.platform;

import com.couchbase.lite.Context;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;

public interface DeviceInformation {
    enum OperatingSystem {
        ANDROID
    }

    String getDeviceIdentifier();

    Locale getLocale();

    String getVersion();

    boolean supportsTls12();

    OperatingSystem getOperatingSystem();

    String getManufacturer();

    String getDeviceName();

    File getCacheDirectory();

    SdkInformation getSdkInformation();

    Context getCouchbaseContext();

    boolean isFileCacheRequired();

    DateFormat getISO8601DateFormat();
}

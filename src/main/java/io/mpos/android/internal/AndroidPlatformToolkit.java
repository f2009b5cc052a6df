/*
 * Assembles the Android implementations of the platform services from one Context and hands them
 * out through PlatformToolkit. Every service is created once in the constructor and shared for the
 * object's lifetime; only accessories are built per request. createAccessory first builds a
 * communication module and then wraps it in the accessory. It uses the localization toolbox's
 * current locale as the fallback locale.
 */
package io.mpos.android.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.android.BuildConfig;
import io.mpos.android.shared.AndroidAssetsLoader;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;
import io.mpos.platform.SettableLocalizationToolbox;
import io.mpos.shared.communicationmodules.CommunicationModule;

import java.util.Locale;

public class AndroidPlatformToolkit implements PlatformToolkit {

    private Context mContext;
    private DeviceInformation mDeviceInformation;
    private AssetsLoader mAssetsLoader;
    private EventDispatcher mEventDispatcher;
    private SettableLocalizationToolbox mLocalizationToolbox;
    private MposLogger mLogger;

    public AndroidPlatformToolkit(Context context) {
        mContext = context;
        mAssetsLoader = new AndroidAssetsLoader(context);
        mDeviceInformation = new AndroidDeviceInformation(context);

        // Bound to the main looper, so every runnable fired through the event dispatcher runs on
        // the main thread, whichever thread calls fire.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mEventDispatcher = new AndroidEventDispatcher(mainHandler);
        mLocalizationToolbox = new AndroidLocalizationToolbox(mContext);
        mLogger = new AndroidMposLogger();
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    @Override
    public AssetsLoader getAssetsLoader() {
        return mAssetsLoader;
    }

    @Override
    public Accessory createAccessory(AccessoryParameters accessoryParameters) {
        // A locale set on the toolbox before this call reaches the new accessory, unless the
        // parameters carry their own. Factory errors propagate as IllegalArgumentException, and a
        // family the factory does not handle yields null.
        Locale locale = mLocalizationToolbox.getLocale();
        AndroidAccessoryFactory accessoryFactory = new AndroidAccessoryFactory(locale, accessoryParameters);
        CommunicationModule communicationModule = accessoryFactory.createCommunicationModule(mContext);
        return accessoryFactory.createAccessory(communicationModule);
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    @Override
    public boolean isDebugBuild() {
        // Reads the build-type field DEBUG_BUILD from BuildConfig, not BuildConfig.DEBUG.
        return BuildConfig.DEBUG_BUILD;
    }

    @Override
    public SettableLocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    @Override
    public MposLogger getLogger() {
        return mLogger;
    }
}

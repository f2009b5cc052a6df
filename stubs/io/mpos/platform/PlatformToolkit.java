// Stand-in for the payment SDK's PlatformToolkit: the services a platform hands the SDK.
package io.mpos.platform;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

public interface PlatformToolkit {
    DeviceInformation getDeviceInformation();

    AssetsLoader getAssetsLoader();

    Accessory createAccessory(AccessoryParameters accessoryParameters);

    EventDispatcher getEventDispatcher();

    boolean isDebugBuild();

    SettableLocalizationToolbox getLocalizationToolbox();

    MposLogger getLogger();
}

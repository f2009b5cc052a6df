package com.rscja.deviceapi;

import android.os.Build;

/**
 * Stand-in for the ChainWay device SDK's device identity: the model is the device's own.
 */
public class DeviceConfiguration {

    public static String getModel() {
        return Build.MODEL;
    }
}

/*
 * Reports the SDK version straight from the generated BuildConfig constants, as a name string and
 * an integer code.
 */
package io.mpos.android.internal;

import io.mpos.android.BuildConfig;
import io.mpos.platform.SdkInformation;

public class AndroidSdkInformation implements SdkInformation {

    @Override
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public int getVersionNumber() {
        return BuildConfig.VERSION_CODE;
    }
}

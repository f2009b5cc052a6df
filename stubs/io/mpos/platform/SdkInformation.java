// Stand-in for the payment SDK's SdkInformation.
package io.mpos.platform;

public interface SdkInformation {
    String getVersion();

    int getVersionNumber();
}

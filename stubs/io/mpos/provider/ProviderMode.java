// Stand-in for the payment SDK's ProviderMode.
package io.mpos.provider;

public enum ProviderMode {
    LIVE,
    TEST,
    MOCK;

    public boolean isLive() {
        return this == LIVE;
    }
}

// Stand-in for the payment SDK's ProviderOptions: the merchant a provider works for.
package io.mpos.provider;

public class ProviderOptions {
    private final ProviderMode providerMode;
    private final String merchantIdentifier;

    public ProviderOptions(ProviderMode providerMode, String merchantIdentifier) {
        this.providerMode = providerMode;
        this.merchantIdentifier = merchantIdentifier;
    }

    public ProviderMode getProviderMode() {
        return providerMode;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }
}

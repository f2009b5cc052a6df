// Stand-in for the payment SDK's FilterParameters: what a transaction list is filtered by.
package io.mpos.transactionprovider;

public class FilterParameters {
    private final String customIdentifier;

    public FilterParameters(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }
}

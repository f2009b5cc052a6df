// Stand-in for the payment SDK's RequestConfiguration: the base URL backend requests go to.
package io.mpos.internal.processors;

public class RequestConfiguration {
    private final String baseUrl;

    public RequestConfiguration(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}

// Stand-in for the payment SDK's BackendRequest: a call to the payment backend at base URL + path.
// There is no payment backend here: sending answers the callback with SERVER_UNAVAILABLE.
package io.mpos.internal.processors.services.backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.errors.ErrorType;
import io.mpos.internal.processors.RequestConfiguration;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.errors.DefaultMposError;

public abstract class BackendRequest {
    private final RequestConfiguration configuration;
    private final ResponseCallback callback;
    private final ObjectMapper objectMapper = new ObjectMapper();
    protected String path;

    public BackendRequest(DeviceInformation deviceInformation, RequestConfiguration configuration, ResponseCallback callback,
                          ProviderMode providerMode, ProviderOptions providerOptions) {
        this.configuration = configuration;
        this.callback = callback;
    }

    public abstract void execute();

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return configuration.getBaseUrl() + path;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    protected void sendRequest(String url, Class<?> responseType) {
        sendRequestWithBody(url, null, responseType);
    }

    protected void sendRequestWithBody(String url, Object body, Class<?> responseType) {
        callback.onFailure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "No payment backend: " + url));
    }
}

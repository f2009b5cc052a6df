/*
 * Backend request that sends a stored transaction's receipt to a recipient. The constructor builds
 * a relative path holding the transaction ID, the locale in API format and the URL-encoded default
 * time zone, and wraps the recipient in a payload DTO. execute sends that payload as the request
 * body and expects a data-status response DTO, with the callback handed to the superclass.
 */
package io.mpos.a.f.b.backend.request;

import io.mpos.internal.processors.RequestConfiguration;
import io.mpos.internal.processors.services.backend.BackendRequest;
import io.mpos.internal.processors.services.backend.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSendReceiptServicePayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class SendReceiptRequest extends BackendRequest {

    String transactionId;
    String recipient;
    BackendSendReceiptServicePayloadDTO payload;

    public SendReceiptRequest(DeviceInformation deviceInformation, RequestConfiguration baseURL, ProviderMode providerMode, ProviderOptions providerOptions, String transactionId, String recipient, Locale locale, ResponseCallback callback) {
        super(deviceInformation, baseURL, callback, providerMode, providerOptions);

        String timezone = TimeZone.getDefault().getID();

        // transactionId must be assigned before buildUrl runs, because the path format reads the
        // field; in the other order String.format would write the text null into the URL.
        this.transactionId = transactionId;
        this.recipient = recipient;
        this.path = buildUrl(locale, timezone);

        payload = new BackendSendReceiptServicePayloadDTO(recipient);
    }

    private String buildUrl(Locale locale, String timezone) {
        String uri = null;
        try {
            String apiLocale = LocalizationServer.getInApiFormat(locale);
            String urlEncodedTimezone = URLEncoder.encode(timezone, "UTF-8");
            // %2$s appears twice, so the API locale fills both the receipts segment and the region
            // parameter; e.g. ID abc, API locale de and zone Europe/Berlin give
            // transactions/abc/receipts/de?timezone=Europe%2FBerlin&region=de.
            uri = String.format("transactions/%1$s/receipts/%2$s?timezone=%3$s&region=%2$s", transactionId, apiLocale, urlEncodedTimezone);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is definitely supported
        }
        // Null only if the UTF-8 encoding threw, in which case the request path is null.
        return uri;
    }

    @Override
    public void execute() {
        sendRequestWithBody(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }

}

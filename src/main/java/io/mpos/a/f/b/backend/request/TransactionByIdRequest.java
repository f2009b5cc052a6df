/*
 * Backend request that fetches one transaction by identifier with both receipts attached. The
 * constructor appends the receipt field query, built for the given locale with the superclass's
 * object mapper, to the transactions path. execute then sends it and expects a transaction-in-body
 * response DTO.
 */
package io.mpos.a.f.b.backend.request;

import io.mpos.internal.processors.RequestConfiguration;
import io.mpos.internal.processors.services.backend.BackendRequest;
import io.mpos.internal.processors.services.backend.ResponseCallback;
import io.mpos.a.f.b.backend.receipt.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

import java.util.Locale;

public final class TransactionByIdRequest extends BackendRequest {

    private ReceiptOptionsBuilder receiptBuilder;

    public TransactionByIdRequest(DeviceInformation deviceInformation, RequestConfiguration baseURL, Locale locale, ProviderMode providerMode, ProviderOptions simpleProviderOptions, String identifier, ResponseCallback callback) {
        super(deviceInformation, baseURL, callback, providerMode, simpleProviderOptions);

        receiptBuilder = new ReceiptOptionsBuilder(getObjectMapper());
        // The identifier is concatenated without URL encoding, so it must already be valid in a
        // path. If the receipt builder returned an empty string, the path ends in a bare '?'.
        setPath("transactions/" + identifier + "?" + receiptBuilder.buildForLocale(locale));
    }

    @Override
    public void execute() {
        sendRequest(getUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }
}

/*
 * Backend request for one page of a merchant's transactions. The constructor uses OkHttp's HttpUrl
 * builder only to produce an encoded query of offset, limit and an optional custom identifier. It
 * then optionally appends the receipt fields and sets the path under the merchant identifier from
 * the provider options. execute sends it and expects a transaction list DTO.
 */
package io.mpos.a.f.b.backend.request;

import com.squareup.okhttp.HttpUrl;

import io.mpos.internal.processors.RequestConfiguration;
import io.mpos.internal.processors.services.backend.BackendRequest;
import io.mpos.internal.processors.services.backend.ResponseCallback;
import io.mpos.a.f.b.backend.receipt.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public final class TransactionListRequest extends BackendRequest {

    private ReceiptOptionsBuilder receiptBuilder;


    public TransactionListRequest(DeviceInformation deviceInformation, RequestConfiguration baseURL, Locale locale, ProviderMode providerMode, ProviderOptions simpleProviderOptions, FilterParameters filterParameters, boolean withReceipt, int skip, int top, ResponseCallback callback) {
        super(deviceInformation, baseURL, callback, providerMode, simpleProviderOptions);

        receiptBuilder = new ReceiptOptionsBuilder(getObjectMapper());

        // Placeholder scheme and host, only used to build the encoded query string
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("http").host("localhost");
        // skip and top map to offset and limit; e.g. skip 20 and top 10 give offset=20&limit=10,
        // the third page of ten.
        urlBuilder.addQueryParameter("offset", String.valueOf(skip)).addQueryParameter("limit", String.valueOf(top));
        // filterParameters must not be null. Only a non-null custom identifier adds a parameter,
        // and HttpUrl encodes its value.
        if (filterParameters.getCustomIdentifier() != null) {
            urlBuilder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }

        // encodedQuery returns only the part after '?', so the placeholder scheme and host are
        // dropped.
        String options = urlBuilder.build().encodedQuery();
        if (withReceipt) {
            // Joined with '&' because offset and limit are always present, so the query is never
            // empty at this point.
            options += ("&" + receiptBuilder.buildForLocale(locale));
        }

        setPath("merchants/" + simpleProviderOptions.getMerchantIdentifier() + "/transactions?" + options);
    }

    @Override
    public void execute() {
        sendRequest(getUrl(), BackendTransactionListResponseDTO.class);
    }

}

// Stand-in for the payment SDK's ReceiptParams: the receipt options sent as JSON.
package io.mpos.shared.processors.payworks.services.response.dto.util;

public class ReceiptParams {
    public final String language;
    public final String apiLanguage;
    public final String timezone;

    public ReceiptParams(String language, String apiLanguage, String timezone) {
        this.language = language;
        this.apiLanguage = apiLanguage;
        this.timezone = timezone;
    }
}

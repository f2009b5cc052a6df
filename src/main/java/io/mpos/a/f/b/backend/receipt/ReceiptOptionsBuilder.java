/*
 * Builds the query-string fragment that asks the backend for both merchant and customer receipts.
 * The receipt parameters are serialized to JSON with the injected Jackson mapper, URL-encoded as
 * UTF-8, and placed after two fields[] entries. buildOptions takes explicit values, while
 * buildForLocale derives the language from a locale and takes the JVM default time zone ID.
 */
package io.mpos.a.f.b.backend.receipt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.dto.util.ReceiptParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class ReceiptOptionsBuilder {
    private ObjectMapper objectMapper;

    public ReceiptOptionsBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * If UTF-8 encoding throws, the warning is logged and an empty string is returned, so the
     * callers' appended '?' or '&' is followed by no receipt fields.
     */
    private String buildFieldsQuery(String language, String apiLanguage, String timezone) {
        String options = "";
        try {
            String json = toJson(language, apiLanguage, timezone);
            String encodedJson = URLEncoder.encode(json, "UTF-8");
            // The same encoded JSON follows each field name directly, with no separator between
            // them. URLEncoder turns braces, quotes and colons into percent escapes so the JSON
            // can sit inside the query.
            options = "fields[]=merchantReceipt" + encodedJson + "&fields[]=customerReceipt" + encodedJson;
        } catch (UnsupportedEncodingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
        }

        return options;
    }

    /**
     * On a serialization failure the warning is logged and an empty string is returned, which
     * encodes to nothing and leaves only the two bare field names.
     */
    private String toJson(String language, String apiLanguage, String timezone) {
        String json = "";
        try {
            ReceiptParams params = new ReceiptParams(language, apiLanguage, timezone);

            json = objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
        }
        return json;
    }

    public String buildOptions(String language, String apiLanguage, String timezone) {
        return buildFieldsQuery(language, apiLanguage, timezone);
    }

    public String buildForLocale(Locale locale) {
        String apiLanguage = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale));
        // The single API-format value is passed as both the language and the apiLanguage argument.
        return buildFieldsQuery(apiLanguage, apiLanguage, TimeZone.getDefault().getID());
    }
}

/*
 * Checks the URLs the backend request classes build. The default time zone is set to Europe/Berlin
 * before each test and restored after, so the zone in the receipt options is predictable and other
 * tests are unaffected. receipts builds the expected query suffix asking for both receipts with a
 * URL-encoded JSON block.
 */
package io.mpos.a.f.b.backend;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.a.f.b.backend.receipt.ReceiptOptionsBuilder;
import io.mpos.a.f.b.backend.request.SendReceiptRequest;
import io.mpos.a.f.b.backend.request.TransactionByIdRequest;
import io.mpos.a.f.b.backend.request.TransactionListRequest;
import io.mpos.internal.processors.RequestConfiguration;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.transactionprovider.FilterParameters;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackendRequestsTest {

    /**
     * The base URL ends in a slash, and request paths are expected to follow it directly.
     */
    private static final RequestConfiguration BASE = new RequestConfiguration("https://backend.test/v2/");
    /**
     * M1 is expected in the list path as merchants/M1.
     */
    private static final ProviderOptions OPTIONS = new ProviderOptions(ProviderMode.TEST, "M1");
    private TimeZone savedZone;

    @Before
    public void berlin() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
    }

    private static String receipts(String apiLocale) throws Exception {
        // Both language fields get the same tag, and the zone is the one set in berlin.
        String json = "{\"language\":\"" + apiLocale + "\",\"apiLanguage\":\"" + apiLocale + "\",\"timezone\":\"Europe/Berlin\"}";
        String encoded = URLEncoder.encode(json, "UTF-8");
        return "fields[]=merchantReceipt" + encoded + "&fields[]=customerReceipt" + encoded;
    }

    @Test
    public void receiptOptionsAskForBothReceiptsInTheFallbackLocale() throws Exception {
        ReceiptOptionsBuilder builder = new ReceiptOptionsBuilder(new ObjectMapper());
        assertEquals(receipts("de-DE"), builder.buildOptions("de-DE", "de-DE", "Europe/Berlin"));
        // de_AT falls back to de_DE, an unsupported language to en_US.
        assertEquals(receipts("de-DE"), builder.buildForLocale(new Locale("de", "AT")));
        assertEquals(receipts("en-US"), builder.buildForLocale(Locale.JAPAN));
    }

    @Test
    public void requestPathsAndQueries() throws Exception {
        TransactionListRequest list = new TransactionListRequest(null, BASE, Locale.GERMANY, ProviderMode.TEST, OPTIONS,
                new FilterParameters("Box Office & Co"), false, 20, 10, null);
        // The custom identifier is expected with %20 for spaces and %26 for the ampersand, not the
        // + that URLEncoder gives for a space.
        assertEquals("https://backend.test/v2/merchants/M1/transactions?offset=20&limit=10&customIdentifier=Box%20Office%20%26%20Co",
                list.getUrl());
        // With the receipt flag true and no identifier, the receipt fields replace
        // customIdentifier.
        list = new TransactionListRequest(null, BASE, Locale.GERMANY, ProviderMode.TEST, OPTIONS,
                new FilterParameters(null), true, 0, 5, null);
        assertEquals(BASE.getBaseUrl() + "merchants/M1/transactions?offset=0&limit=5&" + receipts("de-DE"), list.getUrl());

        TransactionByIdRequest byId = new TransactionByIdRequest(null, BASE, Locale.UK, ProviderMode.TEST, OPTIONS, "tx1", null);
        assertEquals(BASE.getBaseUrl() + "transactions/tx1?" + receipts("en-US"), byId.getUrl());

        SendReceiptRequest send = new SendReceiptRequest(null, BASE, ProviderMode.TEST, OPTIONS, "tx1", "a@b.test", Locale.GERMANY, null);
        // Sending a receipt puts the locale in the path and again as region, with the zone's slash
        // encoded as %2F.
        assertEquals(BASE.getBaseUrl() + "transactions/tx1/receipts/de-DE?timezone=Europe%2FBerlin&region=de-DE", send.getUrl());
    }
}

/*
 * Robolectric tests of the LocalizationServer singleton, which looks prompts up by key and locale
 * in a dictionary read through the Android toolkit's assets loader and returns them centred to a
 * line width. One test covers lookups by key, locale, transaction-type sub-prompt and argument
 * substitution, then lookups driven by a mock terminal's settings. The other pins down the
 * centring helpers and replaceAndRecenter. Before each test, the Before method wires the loader
 * and clears the server's cache.
 */
package io.mpos.shared.localization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.android.internal.AndroidPlatformToolkit;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.TransactionType;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizationServerTest {

    /**
     * The server is a shared singleton, so cached prompts could carry from one test into the next;
     * the Before method clears the cache for that reason.
     */
    private final LocalizationServer server = LocalizationServer.getInstance();
    private AndroidPlatformToolkit toolkit;

    @Before
    public void handAssetsLoaderToSdk() {
        toolkit = new AndroidPlatformToolkit(RuntimeEnvironment.getApplication());
        AssetsHandler.getInstance().setAssetsLoader(toolkit.getAssetsLoader());
        // The cache is cleared after the loader is set, so that no prompt cached under an earlier
        // loader or by an earlier test is served.
        server.clearCache();
    }

    /**
     * Asserts that each line was padded to exactly the requested width, then strips the padding so
     * the assertions compare only the prompt text.
     */
    private static String[] trimmed(String[] lines, int width) {
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            assertEquals(width, lines[i].length());
            result[i] = lines[i].trim();
        }
        return result;
    }

    @Test
    public void promptsAreLookedUpInTheShippedDictionaryAndCentred() {
        // en_GB falls back to the en_US dictionary; the default width 40 reads "40x2".
        String[] lines = server.getCenteredLocalizationArray(
                LocalizationPromptParameters.create("INSERT_CARD").locale(Locale.UK).build());
        assertArrayEquals(new String[]{"Please insert card"}, trimmed(lines, 40));
        // The untrimmed line must equal center() at width 40, which ties the lookup to the same
        // padding rule that the second test checks.
        assertEquals(LocalizationServer.center("Please insert card", 40), lines[0]);

        // A refund looks up "INSERT_CARD.REFUND"; width 48 still reads "40x2" but centres at 48.
        LocalizationPromptParameters.Builder refund = LocalizationPromptParameters.create("INSERT_CARD")
                .locale(Locale.US).lineWidth(48).subPromptFromTransactionType(TransactionType.REFUND);
        assertArrayEquals(new String[]{"Refund", "Please insert card"},
                trimmed(server.getCenteredLocalizationArray(refund.build()), 48));
        assertArrayEquals(new String[]{"Please insert card"}, trimmed(server.getCenteredLocalizationArray(
                LocalizationPromptParameters.create("INSERT_CARD").locale(Locale.US)
                        .subPromptFromTransactionType(TransactionType.CHARGE).build()), 40));

        // The argument replaces "$AMOUNT$", its own "$" kept.
        assertArrayEquals(new String[]{"Amount", "$12.50"}, trimmed(server.getCenteredLocalizationArray(
                LocalizationPromptParameters.create("AMOUNT").locale(Locale.US).arguments("$12.50").build()), 40));

        // An unknown key and a locale with no dictionary (Germany here) are both expected to give
        // null.
        assertNull(server.getCenteredLocalizationArray(LocalizationPromptParameters.create("NO_SUCH").locale(Locale.US).build()));
        assertNull(server.getCenteredLocalizationArray(LocalizationPromptParameters.create("INSERT_CARD").locale(Locale.GERMANY).build()));
        // promptExists is expected to agree with the lookups: true for a shipped key, false for an
        // unknown one.
        assertTrue(server.promptExists("APPROVED", Locale.US, 40));
        assertFalse(server.promptExists("NO_SUCH", Locale.US, 40));

        // The mock terminal from the toolkit gives its locale and display width.
        PaymentAccessory terminal = (PaymentAccessory) toolkit.createAccessory(
                new AccessoryParameters.Builder(AccessoryFamily.MOCK).locale(Locale.CANADA).build());
        // No locale or width is set by hand here; the builder takes them from the Canadian mock
        // terminal, and the English prompt is expected at width 40.
        assertArrayEquals(new String[]{"Declined"}, trimmed(server.getCenteredLocalizationArray(
                LocalizationPromptParameters.create("DECLINED").initFromPaymentAccessory(terminal).build()), 40));
    }

    @Test
    public void centringPadsOrCutsEvenlyAtBothEnds() {
        // Worked cases: 4 characters in 10 get 3 spaces on each side; 14 characters in 10 lose 2
        // from each end; 3 characters in 10 get 4 spaces before and 3 after, so the odd space goes
        // to the left.
        assertEquals("   ABCD   ", LocalizationServer.center("ABCD", 10));
        assertEquals("CDEFGHIJKL", LocalizationServer.center("ABCDEFGHIJKLMN", 10));
        assertEquals("    ABC   ", LocalizationServer.center("ABC", 10));
        String[] raw = {"A"};
        // A width of 0 is expected to return the lines unchanged.
        assertArrayEquals(raw, LocalizationServer.centerArrayLines(raw, 0));
        // The input holds a backslash just before the placeholder, and the expected output drops
        // both; it then re-centres "Total 5" (7 characters) in 11, with two spaces on each side.
        assertArrayEquals(new String[]{"  Total 5  "},
                server.replaceAndRecenter(new String[]{"  Total \\#N# "}, "#N#", "5", 11));
    }
}

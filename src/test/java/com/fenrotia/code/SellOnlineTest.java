/*
 * Drives the sell flow from the sell page through checkout to the receipt, using the Backend
 * server and Robolectric. setUp gives each test a signed-in user and a selected event. Each test
 * opens SellActivity, waits in sellPage for its WebView to load the order's page, and uses browse
 * to make the HTTP requests the page itself would make, such as adding tickets or posting the
 * confirm form. The tests then follow that one order through Backend.orders, Backend.payments and
 * Backend.cancellations, and check the extras and the invoice HTML that reach SellFinalActivity.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import backend.Backend;

/** Selling online through the sell page, cash checkout and the receipt. */
@RunWith(RobolectricTestRunner.class)
public class SellOnlineTest {

    @Before
    public void setUp() {
        // Reset after start, so each test begins with no orders; opening the sell page then
        // creates exactly one, which orders.values().iterator().next() picks out.
        Backend.start();
        Backend.reset();
        signedInWithEvent("1201", "5301", "Spring Gala");
    }

    /** The state a login and an event choice leave behind. */
    static void signedInWithEvent(String eid, String edid, String title) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where the app keeps its log file
        Context app = RuntimeEnvironment.getApplication();
        // USER_ID comes back as the orgid parameter of the sell URL, so the first test expects
        // orgid=4127.
        app.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).edit().putString("USER_ID", "4127")
                .putString("USER_ID_DOC", "88213").putString("sell_Key", "1").putString("crm_Key", "1").commit();
        // The stored event row is where the cash screen gets the title "Spring Gala" that the
        // tests wait for.
        Event event = new Event();
        event.setEventid(eid);
        event.setEventdateid(edid);
        event.set_title(title);
        event.set_eventdate("Saturday, May 17, 2030 @ 07:30 PM");
        EventsDBAdapter events = new EventsDBAdapter(app);
        events.open();
        events.createTablesIFNotExists();
        events.insertEventEntry(event);
        events.close();
        GlobalDBAdapter global = new GlobalDBAdapter(app);
        global.open();
        global.createTablesIFNotExists();
        // Stored as eventid_eventdateid, here "1201_5301", which the URL assertions expect back as
        // eid=1201&edid=5301.
        global.insertEntry("SELECTED_EVENT", eid + "_" + edid);
        global.close();
    }

    @Test
    public void sellPageConfirmTakesBuyerToReceiptAndEditCartKeepsOrder() throws Exception {
        SellActivity sell = Host.start(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class));
        WebView page = sellPage(sell);
        String url = shadowOf(page).getLastLoadedUrl();
        // Loading the sell page must create the order on the backend, and the page URL must carry
        // both its id and its uoid.
        assertEquals(1, Backend.orders.size());
        Backend.Order order = Backend.orders.values().iterator().next();
        assertTrue(url, url.contains("/app/sell.asp?eid=1201&edid=5301&orgid=4127&oid=" + order.id + "&uoid=" + order.uoid));
        assertEquals("en", shadowOf(page).getLastAdditionalHttpHeaders().get("lang"));
        // A GET with a=add does what a tap in the page would do, here putting two of item 71 in
        // the cart.
        browse(url + "&a=add&q71=2", null);

        // Edit cart starts SellActivity again, and the new page must reuse the same oid and uoid
        // without creating a second order.
        sell.findViewById(R.id.editCartButton).performClick();
        SellActivity again = Host.follow();
        String reloaded = shadowOf(sellPage(again)).getLastLoadedUrl();
        assertTrue(reloaded, reloaded.contains("&oid=" + order.id + "&uoid=" + order.uoid));
        assertEquals(1, Backend.orders.size());

        // the browser posts the confirm form; the page then hands its JSON to the app
        String confirmUrl = "https://www.eventhost.example/app/confirm.asp";
        // The body is form-encoded, so the space in the name is encoded and %40 decodes to the @
        // that the receipt extras expect.
        String confirm = browse(confirmUrl, "uoid=" + order.uoid + "&name=" + URLEncoder.encode("Ada Lovelace", "UTF-8")
                + "&phone=555-0101&email=ada%40example.org");
        WebView webView = sellPage(again);
        // Robolectric's WebView runs no script. Firing onPageFinished only checks that the client
        // injects the call that hands response_json to the app, so the test then makes that call
        // itself with the JSON taken from the confirm response.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, confirmUrl);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("JSInterface.changeActivity(document.getElementById('response_json').value)"));
        ((SellActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface")).changeActivity(responseJson(confirm));

        // changeActivity must start SellFinalActivity with the billing details and the total as
        // extras.
        Intent receipt = Host.nextStarted();
        assertEquals(SellFinalActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("Ada Lovelace", receipt.getStringExtra("BillFirstName"));
        assertEquals("555-0101", receipt.getStringExtra("BillPhone"));
        assertEquals("ada@example.org", receipt.getStringExtra("BillEmailAddress"));
        assertEquals("57.00", receipt.getStringExtra("BillPrice"));
        String invoice = invoice(Host.start(receipt));
        assertTrue(invoice, invoice.contains("Order #" + order.id + "</b>"));
        assertTrue(invoice, invoice.contains("<b>Ada Lovelace</b>"));
        assertTrue(invoice, invoice.contains("Box office"));
        assertTrue(invoice, invoice.contains("$57.00"));
        // Confirming the order on the page is what marks it paid; the app makes no payment call of
        // its own here.
        assertEquals("paid", order.status);
    }

    @Test
    public void cashCheckoutSavesProcessesAndShowsInvoice() throws Exception {
        SellActivity sell = Host.start(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class));
        // One each of items 71 and 72, priced together at the $94.00 checked below.
        browse(shadowOf(sellPage(sell)).getLastLoadedUrl() + "&a=add&q71=1&q72=1", null);
        Backend.Order order = Backend.orders.values().iterator().next();

        sell.findViewById(R.id.cashButton).performClick();
        CashActivity cash = Host.follow();
        // The title is filled in after the screen opens, so the test waits for it before reading
        // the labels.
        Host.waitFor(() -> "Spring Gala".contentEquals(((TextView) cash.findViewById(R.id.titleText)).getText()));
        assertEquals("$94.00", ((TextView) cash.findViewById(R.id.cash_label)).getText().toString());
        assertEquals("#" + order.id, ((TextView) cash.findViewById(R.id.order_label)).getText().toString());

        EditText name = cash.findViewById(R.id.full_name);
        EditText phone = cash.findViewById(R.id.phone);
        EditText email = cash.findViewById(R.id.email);
        name.setText("Grace Hopper");
        phone.setText("12");
        email.setText("grace@");
        // Both errors are set in the same pass and nothing is saved, so the order stays "open".
        cash.findViewById(R.id.continue1Button).performClick();
        assertEquals(cash.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(cash.getString(R.string.error_invalid_phone), phone.getError().toString());
        assertEquals("open", order.status);

        phone.setText("555-0199");
        email.setText("grace@example.org");
        cash.findViewById(R.id.continue1Button).performClick();
        // Valid details save the order and reveal the second continue button, along with a
        // read-only copy of the name.
        Host.waitFor(() -> cash.findViewById(R.id.continue2Button).getVisibility() == View.VISIBLE);
        assertEquals("saved", order.status);
        assertEquals("Grace Hopper", ((TextView) cash.findViewById(R.id.full_name_text)).getText().toString());

        // The second step takes the cash payment, records it approved and of type "cash", then
        // opens the receipt.
        cash.findViewById(R.id.continue2Button).performClick();
        SellFinalActivity receipt = Host.follow();
        assertEquals("paid", order.status);
        assertTrue(Backend.payments.get(0).approved);
        assertEquals("cash", Backend.payments.get(0).type);
        String invoice = invoice(receipt);
        assertTrue(invoice, invoice.contains("Order #" + order.id + "</b>"));
        assertTrue(invoice, invoice.contains("<b>Grace Hopper</b>"));
        assertTrue(invoice, invoice.contains("555-0199"));
        assertTrue(invoice, invoice.contains("Cash"));
        assertTrue(invoice, invoice.contains("$94.00"));

        // A new sale must load a neworder URL that no longer refers to the finished order's uoid.
        receipt.findViewById(R.id.new_sale_button).performClick();
        Intent next = Host.nextStarted();
        assertEquals(SellActivity.class.getName(), next.getComponent().getClassName());
        String url = shadowOf(sellPage(Host.start(next))).getLastLoadedUrl();
        assertTrue(url, url.contains("&a=neworder&"));
        assertFalse(url, url.contains("uoid=" + order.uoid));
    }

    @Test
    public void emptyCartShowsMessageAndCancelStartsNewSale() throws Exception {
        SellActivity sell = Host.start(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class));
        String url = shadowOf(sellPage(sell)).getLastLoadedUrl();
        // The sell page's WebView must cancel on a certificate error, as the stats pages do.
        assertEquals("cancel", StatsPagesTest.certificateError(sellPage(sell)));
        Backend.Order order = Backend.orders.values().iterator().next();
        // With the cart still empty, an alert shows and no screen is started.
        sell.findViewById(R.id.cashButton).performClick();
        Host.waitFor(() -> sell.getString(R.string.cart_empty).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(Host.nextStarted() == null);

        browse(url + "&a=add&q72=1", null);
        // The "other" button opens the same cash screen in other-billing mode, where blank contact
        // fields still pass the first step and the order's payment type becomes "other".
        sell.findViewById(R.id.otherButton).performClick();
        CashActivity cash = Host.follow();
        assertEquals(cash.getString(R.string.other_billing_information),
                ((TextView) cash.findViewById(R.id.cash_billing_info)).getText().toString());
        Host.waitFor(() -> "Spring Gala".contentEquals(((TextView) cash.findViewById(R.id.titleText)).getText()));
        cash.findViewById(R.id.continue1Button).performClick();
        Host.waitFor(() -> cash.findViewById(R.id.continue2Button).getVisibility() == View.VISIBLE);
        assertEquals("other", order.paymenttype);
        // Cancel returns to the sell screen, marks the order cancelled and sends its uoid to the
        // backend's cancellation list.
        cash.findViewById(R.id.cancelButton).performClick();
        Intent next = Host.follow().getIntent();
        assertEquals(SellActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cancelled", order.status);
        assertTrue(Backend.cancellations.contains(order.uoid));
    }

    /** The WebView SellActivity adds to its container, once it has loaded the order's sell page. */
    static WebView sellPage(SellActivity sell) {
        // The WebView is added to the container once the page is loaded, so this waits for both a
        // child and a loaded URL before treating the first child as the page.
        FrameLayout container = sell.findViewById(R.id.webview_container);
        Host.waitFor(() -> container.getChildCount() > 0 && shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl() != null);
        return (WebView) container.getChildAt(0);
    }

    static String invoice(SellFinalActivity receipt) {
        // The receipt renders its invoice with loadDataWithBaseURL, so the HTML is the data of the
        // last such call.
        return shadowOf((WebView) receipt.findViewById(R.id.sale_invoice)).getLastLoadDataWithBaseURL().data;
    }

    private static String responseJson(String page) {
        // 26 is the length of the marker, so start lands just after its opening quote and the
        // value runs up to the next single quote; the page must contain the marker.
        int start = page.indexOf("id='response_json' value='") + 26;
        // &amp; is unescaped last, so a value holding "&amp;quot;" becomes "&quot;" rather than a
        // bare quote.
        return page.substring(start, page.indexOf('\'', start)).replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** What the browser does for the WebView: a GET, or a form POST when form is given. */
    private static String browse(String url, String form) throws IOException {
        // The cast means the URL must be https. With no form the request stays a GET; setDoOutput
        // turns it into a POST. getInputStream sends the request and throws IOException on an
        // error status.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

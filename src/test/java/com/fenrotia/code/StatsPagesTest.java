/*
 * Robolectric tests for the stats, CRM and help screens, which get all their state from what a
 * seeded log-in leaves in shared preferences and the local databases. loggedInWithEvent writes the
 * user ids and flags, the language, one event row, the selected event and the scan mode, and each
 * test calls it before building an activity, because the assertions that follow setup() already
 * depend on that state. In online mode the tests check the first child of the webview container
 * through its shadow, reading the last URL loaded and the extra headers sent with it. In offline
 * and local modes they read the count text views instead. certificateError drives a screen's
 * WebViewClient through an untrusted-certificate error and returns what the screen told the
 * handler.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

/** Stats (online page, offline and local-server counts, local-client note) and the CRM and help pages. */
@RunWith(RobolectricTestRunner.class)
public class StatsPagesTest {

    /** What log-in and event selection leave behind: the user's ids and flags, the selected event, the scan mode. */
    static void loggedInWithEvent(String mode, String language) {
        Context app = RuntimeEnvironment.getApplication();
        // USER_ID 4127 matches the prefix of the scan-log barcodes used below, and USER_ID_DOC
        // 88213 is the value the tests expect as userid= or uid= in the page URLs; the three key
        // flags are all "1" and no test varies them.
        app.getSharedPreferences("VBO_TOUCH_PREF_FILE", 0).edit().putString("USER_ID", "4127")
                .putString("USER_ID_DOC", "88213").putString("crm_Key", "1").putString("guestlist_key", "1")
                .putString("status_Key", "1").commit();
        // The language stored here is what the tests expect twice, as lang= in each URL and as the
        // lang request header.
        app.getSharedPreferences("locale_pref", 0).edit().putString("language_key", language).commit();
        EventsDBAdapter events = new EventsDBAdapter(app).open();
        events.createTablesIFNotExists();
        Event e = new Event();
        e.setEventid("1201");
        e.setEventdateid("5301");
        e.set_title("Spring Gala");
        e.set_eventdate("Friday, May 17, 2030 @ 07:30 PM");
        // The guard keeps repeated calls in one test, as in the two-mode loop below, from
        // inserting a second row for event 1201 and date 5301.
        if (!events.isExist("1201", "5301")) {
            events.insertEventEntry(e);
        }
        events.close();
        GlobalDBAdapter global = new GlobalDBAdapter(app).open();
        global.createTablesIFNotExists();
        // The selected event is stored as eventid_eventdateid, here 1201_5301, and the online test
        // expects it to come back as eid=1201&edid=5301. Each key is updated when present and
        // inserted otherwise, so a second call replaces the mode instead of adding a duplicate
        // key.
        for (String[] kv : new String[][] {{"SELECTED_EVENT", "1201_5301"}, {"IS_OFFLINE_MODE", mode}}) {
            if (global.isKeyExist(kv[0])) {
                global.updateEntry(kv[0], kv[1]);
            } else {
                global.insertEntry(kv[0], kv[1]);
            }
        }
        global.close();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the shadow of the WebView, taken as the first child of webview_container, which
     * records the URL and extra headers last passed to loadUrl.
     */
    private static ShadowWebView page(Activity a) {
        return shadowOf((WebView) ((ViewGroup) a.findViewById(R.id.webview_container)).getChildAt(0));
    }

    @Test
    public void onlineStatsLoadTheEventsStatsPageInTheChosenLanguage() {
        loggedInWithEvent("online", "de");
        // setup() takes the activity through create, start, resume and visible, so the page load
        // has already been requested when the assertions run.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals("Spring Gala", text(stats, R.id.select_event_nameTV));
        assertEquals(View.GONE, stats.findViewById(R.id.offline_textView_container).getVisibility());
        ShadowWebView web = page(stats);
        // The URL is built from the selected event's ids, USER_ID_DOC as userid, the stored
        // language and Utilities.getDeviceId; the test calls the same method, so the device id is
        // not fixed here.
        assertEquals("https://www.boxoffice.example/app/stats.asp?eid=1201&edid=5301&userid=88213&lang=de&MobileId="
                + Utilities.getDeviceId(), web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("lang", "de"), web.getLastAdditionalHttpHeaders());

        // A link on the page stays in the app's view and keeps the language header.
        WebView view = (WebView) ((ViewGroup) stats.findViewById(R.id.webview_container)).getChildAt(0);
        // Returning true means the client handled the link itself, and the next two asserts show
        // it did so by loading the link into the same view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.boxoffice.example/app/stats.asp?page=2"));
        assertEquals("https://www.boxoffice.example/app/stats.asp?page=2", web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("lang", "de"), web.getLastAdditionalHttpHeaders());
    }

    @Test
    public void offlineAndLocalServerStatsCountTheScanLog() {
        // Both modes share one test because they are expected to give the same counts from the
        // same scan log; loggedInWithEvent switches IS_OFFLINE_MODE between passes.
        for (String mode : new String[] {"offline", "local"}) {
            loggedInWithEvent(mode, "en");
            // "1" selects the local-server case; localClientShowsTheServerModeNote sets "0" for
            // the client case.
            RuntimeEnvironment.getApplication().getSharedPreferences("VBO_TOUCH_PREF_FILE", 0).edit()
                    .putString("server_client_key_detector", "1").commit();
            ScanLogDBAdapter log = new ScanLogDBAdapter(RuntimeEnvironment.getApplication()).open();
            log.createTablesIFNotExists();
            // Clearing first keeps the second pass from also counting the rows inserted during the
            // first.
            log.DeleteBarcodes();
            // Worked counts for 1201_5301: three "in" give checked-in 3, one "out" gives
            // checked-out 1, six rows give total 6, and the two "NA" rows give remaining 2. The
            // 1202_5302 row below must stay out of every count, so the counts must be limited to
            // the selected event.
            String[] checks = {"in", "in", "in", "out", "NA", "NA"};
            for (int i = 0; i < checks.length; i++) {
                // The barcodes differ only in the final digit i, so the six rows are six distinct
                // tickets.
                log.insertEntry("1201", "5301", "4127-1001-000" + i, checks[i], "", "");
            }
            log.insertEntry("1202", "5302", "4127-1004-0001", "in", "", "");
            log.close();

            StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
            assertEquals(View.VISIBLE, stats.findViewById(R.id.offline_textView_container).getVisibility());
            assertEquals(mode, "3", text(stats, R.id.checked_in_tickets));
            assertEquals(mode, "1", text(stats, R.id.checked_out_tickets));
            assertEquals(mode, "6", text(stats, R.id.total_ticket_textViews));
            assertEquals(mode, "2", text(stats, R.id.remainingTickets));
            // Without a page, Back leaves the screen.
            stats.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            stats.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(mode, stats.isFinishing());
        }
    }

    @Test
    public void localClientShowsTheServerModeNote() {
        // With server_client_key_detector at "0", local mode is expected to hide the ticket counts
        // and show the server_mode_stats text in their place.
        loggedInWithEvent("local", "en");
        RuntimeEnvironment.getApplication().getSharedPreferences("VBO_TOUCH_PREF_FILE", 0).edit()
                .putString("server_client_key_detector", "0").commit();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals(View.GONE, stats.findViewById(R.id.ticket_data_text_container).getVisibility());
        assertEquals(stats.getString(R.string.server_mode_stats), text(stats, R.id.textView6));
    }

    @Test
    public void crmAndHelpLoadTheirPagesWithTheLanguageHeader() {
        loggedInWithEvent("online", "en");
        // The CRM URL takes USER_ID_DOC as uid and carries no event ids.
        CRMActivity crm = Robolectric.buildActivity(CRMActivity.class).setup().get();
        assertEquals("https://www.boxoffice.example/app/crm.asp?uid=88213&lang=en&MobileId=" + Utilities.getDeviceId(),
                page(crm).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("lang", "en"), page(crm).getLastAdditionalHttpHeaders());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Spring Gala", text(help, R.id.select_event_nameTV));
        // The help check fixes only the path and query, not the host.
        assertTrue(page(help).getLastLoadedUrl().endsWith("/app/help.asp?uid=88213&lang=en&MobileId=" + Utilities.getDeviceId()));
        assertEquals(Collections.singletonMap("lang", "en"), page(help).getLastAdditionalHttpHeaders());
    }

    @Test
    public void certificateErrorLoadsNoPage() {
        loggedInWithEvent("online", "en");
        // All three screens are expected to handle a certificate error the same way, so each is
        // driven through certificateError in turn.
        Class<?>[] screens = {StatsActivity.class, CRMActivity.class, HelpActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            WebView view = (WebView) ((ViewGroup) a.findViewById(R.id.webview_container)).getChildAt(0);
            // The screen name is the assert message, so a failure says which screen let the page
            // through.
            assertEquals(screen.getSimpleName(), "cancel", certificateError(view));
        }
    }

    /** Does the browser's part for a page whose certificate is not trusted, presses the dialog's OK, and returns the handler's answer. */
    static String certificateError(WebView view) {
        // A one-element array lets the anonymous handler write its answer; it stays empty until
        // proceed or cancel runs, and the wait below depends on that.
        String[] answer = {""};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // A certificate for the page's own host from an unknown issuer, reported as SSL_UNTRUSTED.
        SslCertificate cert = new SslCertificate("www.boxoffice.example", "Unknown CA", "", "");
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://www.boxoffice.example/app/"));
        // The screen is expected to ask the user first, through an AlertDialog that must be the
        // latest dialog and still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Even after the user presses OK, the test expects the answer to be cancel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer may come after the click returns, so the helper waits until the handler has
        // been called.
        Host.waitFor(() -> !answer[0].isEmpty());
        return answer[0];
    }
}

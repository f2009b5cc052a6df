/*
 * Seeds the global meta table with a selected event and scan_log with one code on two dates, then
 * turns the LAN scan server on through the settings screen. It checks that the service this starts
 * answers HTTP pings and scan requests on the loopback address. scan builds each request with a
 * gate name and cuts the reply down to its Status digit; get reads a whole reply as UTF-8. The
 * scan_log rows and the posted notifications are then checked against what the scans did.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.daldenix.post.CommContants;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import service.BGService;

/** The server device's LAN scan server answers other devices' pings and scans from its scan_log. */
@RunWith(RobolectricTestRunner.class)
public class LanServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverStartedFromSettingsAnswersScansFromScanLog() throws Exception {
        // The meta value joins the event id and date id that the scans below use, with an
        // underscore.
        GlobalDBAdapter global = new GlobalDBAdapter(app);
        global.open();
        global.createTablesIFNotExists();
        global.insertEntry("SELECTED_EVENT", "101_202");
        global.close();
        ScanLogDBAdapter log = new ScanLogDBAdapter(app);
        log.open();
        log.createTablesIFNotExists();
        // The NA in this row's fourth field is what oldCheckType still returns for the 203 row at
        // the end.
        log.insertEntry("101", "202", "AAA-1", "NA", "", "");
        log.insertEntry("101", "203", "AAA-1", "NA", "", ""); // the same code on the event's other date
        log.close();

        // Local mode is picked before the toggle. Robolectric only records the service start the
        // toggle asks for, so the test reads that intent and builds BGService by hand.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_ScanMode_local).performClick();
        settings.findViewById(R.id.server_toggle_rbtn).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand, with flags 0 and
        // start id 1.
        ServiceController<BGService> service = Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
        try {
            // the other device's address setting points at this machine
            assertEquals("yes", get(CommContants.isServerConnectedURL(app, "127.0.0.5")));
            // Expected statuses: 1 for the first in, 3 for a repeated in, 2 for the first out and
            // 4 for a repeated out. A scan for event 999, or for date 203 while 101_202 is
            // selected, gets 5 even though scan_log holds a 203 row.
            assertEquals("1", scan("in", "101", "202", "AAA-1"));
            assertEquals("3", scan("in", "101", "202", "AAA-1"));
            assertEquals("2", scan("out", "101", "202", "AAA-1"));
            assertEquals("4", scan("out", "101", "202", "AAA-1"));
            assertEquals("5", scan("in", "999", "202", "AAA-1"));
            assertEquals("5", scan("in", "101", "203", "AAA-1"));
            // unknown barcodes: the fifth part names the event in base 36 (2T = 101)
            assertEquals("1", scan("in", "101", "202", "AB-CD-EF-GH-2T"));
            // a fifth part that is no base-36 number gets no answer, not the last scan's
            assertEquals("", scan("in", "101", "202", "AB-CD-EF-GH-2T.1"));
            // A fifth part naming another event, and a barcode with no fifth part at all, both get
            // 5.
            assertEquals("5", scan("in", "101", "202", "AB-CD-EF-GH-ZZ"));
            assertEquals("5", scan("in", "101", "202", "SHORT"));

            // scan_log is reopened after the scans to show their effect: the unknown code gained a
            // row, the 202 row ends on the last accepted out, and the 203 row is untouched.
            log.open();
            assertTrue(log.isExist("101", "202", "AB-CD-EF-GH-2T"));
            assertEquals("out", log.oldCheckType("101", "202", "AAA-1"));
            assertEquals("NA", log.oldCheckType("101", "203", "AAA-1"));
            log.close();

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(nm).getAllNotifications();
            // Ten scans leave six notifications. The first one's channel must be registered, and
            // its title is the gate name that scan passes.
            assertEquals(6, shown.size());
            assertNotNull(nm.getNotificationChannel(shown.get(0).getChannelId()));
            assertEquals("Gate2", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // In finally, so the service's onDestroy runs even when an assertion above fails.
            service.destroy();
        }
    }

    private String scan(String check, String eventId, String dateId, String barcode) throws Exception {
        String reply = get(CommContants.getCheckInOrOutLocalScaningURL(check, eventId, dateId, barcode, "", "", "0", app, "Gate2"));
        // (?s) lets .* span line breaks, so a reply such as "<R>\n<Status>3</Status></R>" becomes
        // "3". When no single-digit Status tag matches, replaceAll returns the reply unchanged,
        // which is how an empty reply stays "".
        return reply.replaceAll("(?s).*<Status>(\\d)</Status>.*", "$1");
    }

    private static String get(String url) throws Exception {
        // getInputStream throws an IOException for an error status, and that fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

package com.fenrotia.code;

import static com.fenrotia.code.ScanScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.daldenix.util.ScanLogDBAdapter;

import calvolix.Server;
import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Offline and local scanning: the camera's codes are decided by the local scan_log, or by the LAN scan server. */
@RunWith(RobolectricTestRunner.class)
public class ScanOfflineLocalTest {

    /**
     * The application context used to open the scan log and to look up the expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void offlineScansAreDecidedByTheLocalScanLog() throws Exception {
        eventSelected("offline");
        ScanLogDBAdapter log = new ScanLogDBAdapter(app).open();
        log.insertEntry("1201", "5301", ADA, "NA", "", ""); // as the barcode download stores it
        log.close();

        CaptureActivity screen = open(CaptureActivity.class);
        cameraReads(screen, ADA);
        assertEquals(app.getString(R.string.successful_checkin), banner(screen));
        assertEquals(GREEN, bannerColour(screen));
        assertEquals(R.drawable.icon_check, mark(screen));
        assertEquals(ADA, text(screen, R.id.tv_ticket_information));
        assertEquals("in", checkType(ADA));

        // After each result the app restarts the scan screen, so every new scan needs the new
        // instance.
        screen = next();
        cameraReads(screen, ADA);
        assertTrue(banner(screen).startsWith(app.getString(R.string.duplicate_checkin) + "\n "
                + app.getString(R.string.previously_checked) + " "));
        assertEquals(RED, bannerColour(screen));
        assertEquals(R.drawable.icon_warning, mark(screen));

        // The direction button's confirmation makes this scan a check-out; ADA was checked in just
        // above.
        screen = toCheckOut(next());
        cameraReads(screen, ADA);
        assertEquals(app.getString(R.string.successful_checkout), banner(screen));
        assertEquals("out", checkType(ADA));
        screen = toCheckOut(next());
        cameraReads(screen, ADA);
        assertTrue(banner(screen).startsWith(app.getString(R.string.duplicate_checkout) + "\n "
                + app.getString(R.string.previously_ckecked_out) + " "));

        // a code of this event that is not in the scan log can't be checked out, and has no earlier time
        screen = toCheckOut(next());
        cameraReads(screen, "4127-1009-0003-ZZZZ-XD");
        assertEquals(app.getString(R.string.duplicate_checkout), banner(screen));

        // not downloaded: its fifth part is the event id in base 36 (XD = 1201), so it is let in
        screen = next();
        cameraReads(screen, "4127-1009-0001-ZZZZ-XD");
        assertEquals(app.getString(R.string.successful_checkin), banner(screen));
        assertEquals("in", checkType("4127-1009-0001-ZZZZ-XD"));

        // not downloaded and of another event (XE = 1202)
        screen = next();
        // The code is not in the log and belongs to another event, so it is rejected and nothing
        // is written for it.
        cameraReads(screen, "4127-1004-0001-R6JW-XE");
        assertEquals(app.getString(R.string.invalid_ticket), banner(screen));
        assertEquals("", checkType("4127-1004-0001-R6JW-XE"));
    }

    @Test
    public void localModeAsksTheLanScanServer() throws Exception {
        eventSelected("local");
        setting("local_scanning_isEnable", "enabled");
        // The existing scan log row stays in place, so the LAN server has the ticket to decide on.
        setting("local_scanning_url", "127.0.0.4"); // the server device's address: this machine
        ScanLogDBAdapter log = new ScanLogDBAdapter(app).open();
        log.insertEntry("1201", "5301", ADA, "NA", "", "");
        log.close();
        // The Server takes the app context and port 9020, and the anonymous NanoHTTPD binds that
        // same port on 127.0.0.4. Every request is passed to the Server's serve method.
        Server server = new Server(9020, app);
        NanoHTTPD lan = new NanoHTTPD("127.0.0.4", 9020) {
            @Override
            public Response serve(IHTTPSession session) {
                return server.serve(session);
            }
        };
        lan.start();
        try {
            CaptureActivity screen = open(CaptureActivity.class);
            cameraReads(screen, ADA);
            // The banner text comes from the server device's reply, not from the offline messages.
            assertEquals("ODS, #ODS\nODS\n1 of 1 tickets", banner(screen));
            assertEquals(GREEN, bannerColour(screen));
            assertEquals("in", checkType(ADA));

            screen = next();
            cameraReads(screen, "4127-1004-0001-R6JW-XE");
            assertEquals(app.getString(R.string.invalid_ticket), banner(screen));
            assertEquals(RED, bannerColour(screen));
        } finally {
            // Stopping in finally frees the port even if an assertion fails, so the unreachable
            // case below can then run.
            lan.stop();
        }
        // the server device is gone: no banner, a communication error
        CaptureActivity screen = next();
        cameraReads(screen, ADA);
        assertEquals("", banner(screen));
        assertEquals(app.getString(R.string.communication_error) + " NE3", ShadowToast.getTextOfLatestToast());
    }

    /** The direction button turns the next scan into a check-out. */
    private static CaptureActivity toCheckOut(CaptureActivity screen) {
        // The button opens a confirmation dialog; the direction changes only after its positive
        // button is pressed.
        screen.findViewById(R.id.check_in_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    /**
     * Reads the last check direction stored for a barcode under event 1201 and date 5301. An empty
     * string means nothing was recorded.
     */
    private String checkType(String barcode) {
        ScanLogDBAdapter log = new ScanLogDBAdapter(app).open();
        try {
            return log.oldCheckType("1201", "5301", barcode);
        } finally {
            log.close();
        }
    }
}

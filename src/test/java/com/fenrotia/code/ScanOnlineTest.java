/*
 * Tests online scanning, where each camera scan is sent to the backend's receive_single.xml.asp
 * and the reply fills the banner, its colour and the status mark. The tests cover the first
 * check-in, a duplicate and an unknown code. They also show how the group button, the direction
 * dialog and the saved ticket-type filter change the request. The last test covers the holder
 * photo: it is requested with the scan, taken through the camera intent and uploaded. Every test
 * starts from a reset backend with the event selected in online mode, and lastScan reads back the
 * final request sent.
 */
package com.fenrotia.code;

import static com.fenrotia.code.ScanScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import backend.Backend;

/** Online scanning: camera scans checked in and out by the backend, and the holder's photo. */
@RunWith(RobolectricTestRunner.class)
public class ScanOnlineTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
        // Online mode makes the screen ask the backend for every scan instead of the local scan
        // log.
        eventSelected("online");
    }

    @Test
    public void cameraScanShowsEachReplyOfTheBackend() throws Exception {
        CaptureActivity screen = open(CaptureActivity.class);
        cameraReads(screen, ADA);
        assertEquals("Ada Lovelace, #1001\nFloor GA\n1 of 2 tickets", banner(screen));
        assertEquals(GREEN, bannerColour(screen));
        assertEquals(R.drawable.icon_check, mark(screen));
        assertEquals("#1001\nFloor GA", text(screen, R.id.tv_ticket_information));
        String sent = lastScan();
        // The request carries the event id, event date id, barcode and direction; group stays 0
        // until the group button is pressed.
        assertTrue(sent, sent.contains("eid=1201&edid=5301&bc=" + ADA + "&check=in&") && sent.contains("&group=0&"));

        // the restarted screen keeps the result until the next scan
        screen = next();
        assertEquals("Ada Lovelace, #1001\nFloor GA\n1 of 2 tickets", text(screen, R.id.messageToShow));
        cameraReads(screen, ADA);
        // The backend reply for a second check-in ends with the earlier time, so only its leading
        // digit is matched.
        assertTrue(banner(screen).matches(app.getString(R.string.duplicate_checkin) + "\n "
                + app.getString(R.string.previously_checked) + " \\d.+"));
        assertEquals(RED, bannerColour(screen));
        assertEquals(R.drawable.icon_warning, mark(screen));

        screen = next();
        // A code the backend does not know gets the invalid-ticket banner in red.
        cameraReads(screen, "4127-9999-0001-AAAA-XD");
        assertEquals(app.getString(R.string.invalid_ticket), banner(screen));
        assertEquals(RED, bannerColour(screen));
    }

    @Test
    public void directionGroupAndTicketTypeFilterChangeWhatIsSent() throws Exception {
        // Saves the ticket-type selection that the scan screen reads: type 71 is chosen and type
        // 72 is not. The unchosen type is sent as eep=72, and a ticket of that type is refused
        // below.
        app.getSharedPreferences("vbo_ticket_selected_event_response", Context.MODE_PRIVATE).edit()
                .putString("vbo_ticket_selected_event_response_key", "[{\"ticketId\":\"71\",\"isChecked\":true},"
                        + "{\"ticketId\":\"72\",\"isChecked\":false}]").commit();
        CaptureActivity screen = open(CaptureActivity.class);
        // The group button sets group=1, and the reply then counts both of the holder's tickets:
        // "2 of 2".
        screen.findViewById(R.id.group_btn).performClick();
        cameraReads(screen, ADA);
        assertEquals("Ada Lovelace, #1001\nFloor GA\n2 of 2 tickets", banner(screen));
        assertTrue(lastScan().contains("&group=1&") && lastScan().endsWith("&eep=72"));

        screen = next();
        checkOut(screen);
        cameraReads(screen, CHARLES);
        assertEquals(app.getString(R.string.successful_checkout), banner(screen));
        assertEquals(GREEN, bannerColour(screen));
        assertTrue(lastScan().contains("&check=out&"));
        // After a check-out the restarted screen's button is back to check in, so each check-out
        // needs the dialog again.
        assertEquals(app.getString(R.string.check_in), text(screen, R.id.check_in_button));

        screen = next();
        checkOut(screen);
        cameraReads(screen, CHARLES);
        assertTrue(banner(screen).startsWith(app.getString(R.string.duplicate_checkout) + "\n "
                + app.getString(R.string.previously_ckecked_out) + ": "));
        assertEquals(RED, bannerColour(screen));

        // a VIP ticket while VIP is left out of the scan
        screen = next();
        cameraReads(screen, "4127-1002-0001-B9TC-XD");
        assertEquals(app.getString(R.string.invalid_ticket), banner(screen));
    }

    @Test
    public void holderPhotoIsTakenAndUploaded() throws Exception {
        // With this setting on, the scan asks for the holder's picture (scanpic=1) and the picture
        // button is shown.
        setting("PROFILE_PICTURE_REQUIRED", "enabled");
        CaptureActivity screen = open(CaptureActivity.class);
        cameraReads(screen, ADA);
        banner(screen);
        assertTrue(lastScan().contains("&scanpic=1&"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pic_btn).getVisibility());

        // the camera app's part: it writes the picture where the app asked and returns
        screen.findViewById(R.id.pic_btn).performClick();
        // Stands in for the camera app: it takes the output URI the screen passed, writes bytes to
        // that file and returns RESULT_OK.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri picture = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The media store row for the URI gives the file path; its folders may not exist yet, so
        // they are created first.
        try (Cursor media = app.getContentResolver().query(picture, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            media.moveToFirst();
            Path file = Paths.get(media.getString(0));
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.preview_container_large).getVisibility());
        assertTrue(((ImageView) screen.findViewById(R.id.preview_image_large)).getDrawable() != null);

        screen.findViewById(R.id.accept_photo).performClick();
        // Waits until the progress dialog is replaced by the upload's reply dialog.
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); // the upload's reply
        assertEquals(app.getString(R.string.upload_completed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The backend stores the photo under the upper-cased barcode, and it must hold exactly the
        // bytes written above.
        assertArrayEquals(bytes, Backend.photos.get(ADA.toUpperCase(Locale.US)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // out and in again: the reply now names the photo, which the screen paints over the camera
        screen = next();
        // Checks out and then back in, since a second check-in without the check-out would be a
        // duplicate.
        checkOut(screen);
        cameraReads(screen, ADA);
        assertEquals(app.getString(R.string.successful_checkout), banner(screen));
        screen = next();
        cameraReads(screen, ADA);
        assertEquals("Ada Lovelace, #1001\nFloor GA\n1 of 2 tickets", banner(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pic_btn).getVisibility());
    }

    /**
     * Opens the direction dialog and confirms it, so the next scan is sent with check=out.
     */
    private static void checkOut(Activity screen) {
        screen.findViewById(R.id.check_in_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the last request sent to receive_single.xml.asp, or an empty string if none was
     * sent; earlier matches are overwritten.
     */
    private static String lastScan() {
        String last = "";
        for (String r : Backend.requests) {
            if (r.contains("receive_single.xml.asp")) {
                last = r;
            }
        }
        return last;
    }
}

/*
 * Checks that three hardware barcode inputs reach the same check-in screen: a reader object woken
 * by a key press, and two kinds of data broadcast. The model that ShadowBuild.setModel sets before
 * the scan entry is tapped decides which scanner screen opens, and the typed result of shown fails
 * if it is the wrong one. ScanScreens supplies the ticket code, the banner readers and the event
 * setup.
 */
package com.fenrotia.code;

import static com.fenrotia.code.ScanScreens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.rscja.deviceapi.BarcodeDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.Backend;

/** The ChainWay reader, the Sunmi L2K scanner and the Opticon reader feed the same check-in/out. */
@RunWith(RobolectricTestRunner.class)
public class HardwareScannerTest {

    /**
     * The banner shown after a first check-in of ADA.
     */
    private static final String ADA_IN = "Ada Lovelace, #1001\nFloor GA\n1 of 2 tickets";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts with a started, reset backend and ScanScreens.eventSelected called with
     * "online".
     */
    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
        eventSelected("online");
    }

    @Test
    public void chainWayReaderChecksInAndOut() {
        ShadowBuild.setModel("C72");
        ChainWayScannerActivity screen = shown(Host.start(scanEntry()));
        BarcodeDecoder reader = BarcodeDecoder.getInstance();
        // The trigger must be handled and the reader must report scanning; Host.waitFor retries
        // the pair until both hold.
        Host.waitFor(() -> trigger(screen) && reader.isScanning()); // the reader opens in the background
        reader.decode(ADA);
        assertEquals(ADA_IN, banner(screen));
        assertEquals(GREEN, bannerColour(screen));

        // Pressing check_in_button and confirming its dialog switches the next screen so that the
        // same code is checked out.
        ChainWayScannerActivity again = next();
        again.findViewById(R.id.check_in_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The scan button is clicked and retried until the reader scans again.
        Host.waitFor(() -> again.findViewById(R.id.button).performClick() && reader.isScanning());
        reader.decode(ADA);
        assertEquals(app.getString(R.string.successful_checkout), banner(again));
    }

    @Test
    public void chainWayScreenIsBuiltWithoutItsLogFile() {
        ShadowBuild.setModel("C72");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // no log file to open
        ChainWayScannerActivity screen = shown(Host.start(scanEntry()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.check_in_button).getVisibility());
    }

    @Test
    public void sunmiL2KScannerBroadcastChecksIn() {
        ShadowBuild.setModel("L2K");
        SunmiL2KScannerActivity screen = shown(Host.start(scanEntry()));
        // The broadcast carries the code with a trailing newline; the banner still matches the
        // first check-in.
        app.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", ADA + "\n"));
        assertEquals(ADA_IN, banner(screen));
    }

    @Test
    public void opticonReaderBroadcastChecksIn() {
        ShadowBuild.setModel("H-27");
        // With this setting enabled, the screen shows img_opticon and takes the code from the
        // broadcast's byte-array extra.
        setting("Opticon_isEnable", "enabled");
        ChainWayScannerActivity screen = open(ChainWayScannerActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_opticon).getVisibility());
        app.sendBroadcast(new Intent("android.intent.action.bcr.newdata").putExtra("com.oem.barcode.data", ADA.getBytes()));
        assertEquals(ADA_IN, banner(screen));
    }

    /** The side menu's scan entry, tapped on the settings screen; returns the screen it opens. */
    private static Intent scanEntry() {
        // Builds the settings screen only to tap its menu; Host.nextStarted returns the intent
        // that the tap started, and the caller starts it.
        Activity from = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        from.findViewById(R.id.menu_scan).performClick();
        return Host.nextStarted();
    }

    /** The trigger key, as the reader's handle sends it. */
    private static boolean trigger(Activity screen) {
        // Sends key code 293 straight to onKeyDown; the return value reports whether the screen
        // handled it.
        return screen.onKeyDown(293, new KeyEvent(KeyEvent.ACTION_DOWN, 293));
    }
}

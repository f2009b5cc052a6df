package com.fenrotia.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** The scan tests' part of the device: the account and event state, the camera, and what the screen shows. */
final class ScanScreens {

    static final String ADA = "4127-1001-0001-K7QM-XD";
    static final String CHARLES = "4127-1001-0002-P2VA-XD";
    static final int GREEN = 0xFF04AF00;
    static final int RED = 0xFFF41010;

    private ScanScreens() {
    }

    /** A signed-in user with scan permission and the Spring Gala (1201_5301) selected, in the given scan mode. */
    static void eventSelected(String mode) {
        Context app = RuntimeEnvironment.getApplication();
        GlobalFlags.setIsShow(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the app's log file lives there
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo()); // the beeps play
        app.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).edit()
                .putString("scan_key", "1").putString("checkInOut", "yes").putString("scan_type", "in")
                .putString("group_button_save_key_for_scan", "enabled").putString("USER_ID_DOC", "88213").commit();
        GlobalDBAdapter g = new GlobalDBAdapter(app).open();
        g.createTablesIFNotExists();
        g.insertEntry("SELECTED_EVENT", "1201_5301");
        g.insertEntry("IS_OFFLINE_MODE", mode);
        g.close();
        EventsDBAdapter e = new EventsDBAdapter(app).open();
        e.createTablesIFNotExists();
        Event ev = new Event();
        ev.setEventid("1201");
        ev.setEventdateid("5301");
        ev.set_title("Spring Gala");
        ev.set_eventdate("2030-05-17 19:30");
        e.insertEventEntry(ev);
        e.close();
        ScanLogDBAdapter s = new ScanLogDBAdapter(app).open();
        s.createTablesIFNotExists();
        s.close();
    }

    static void setting(String key, String value) {
        GlobalDBAdapter g = new GlobalDBAdapter(RuntimeEnvironment.getApplication()).open();
        g.insertEntry(key, value);
        g.close();
    }

    /** Starts a scan screen as the side menu does and waits until it shows the event. */
    static <T extends Activity> T open(Class<T> screen) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).setAction("com.fenrotia.touch.SCAN");
        return shown(Host.start(i.putExtra("SCAN_MODE", "ONE_D_MODE")));
    }

    /** Waits until the screen has loaded its event. */
    static <T extends Activity> T shown(T screen) {
        Host.waitFor(() -> "Spring Gala".equals(text(screen, R.id.titleText)));
        return screen;
    }

    /** The screen the app restarted itself to after a result. */
    static <T extends Activity> T next() {
        return shown(Host.follow());
    }

    /** The camera's part: the decoder thread hands a decoded frame to the barcode view, as zxing does. */
    static void cameraReads(Activity screen, String code) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) screen.findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        SourceData frame = new SourceData(new byte[8 * 8 * 3 / 2], 8, 8, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, 8, 8));
        Result read = new Result(code, null, new ResultPoint[0], BarcodeFormat.QR_CODE);
        Message.obtain((Handler) f.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(read, frame)).sendToTarget();
    }

    /** Waits for the result of a scan (the status mark over the camera) and returns the banner's text. */
    static String banner(Activity screen) {
        Host.waitFor(() -> screen.findViewById(R.id.scan_status_mark).getVisibility() == View.VISIBLE);
        View box = screen.findViewById(R.id.messageBackgroundContainer);
        return box.getVisibility() == View.VISIBLE ? text(screen, R.id.messageToShow) : "";
    }

    static int bannerColour(Activity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.messageBackgroundContainer).getBackground()).getColor();
    }

    /** The drawable resource of the status mark over the camera. */
    static int mark(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.scan_status_mark)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

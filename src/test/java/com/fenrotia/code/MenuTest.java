/*
 * Each test resets the local Backend, signs in through LoginTest.signedIn and taps side-menu
 * entries on the Home screen, reading which activity was started. setMeta selects an event or
 * switches to offline mode by writing to the global meta table, and the permission flags are set
 * in Backend.data before signing in. Logout is checked through the emptied user_login file,
 * SELECTED_EVENT reset to "0" and the cleared theme colour preference. One test covers the
 * confirmation asked for when offline sales are stored.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;
import com.fenrotia.code.utils.DataHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

/** The side menu's entries, logging out and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void server() {
        Backend.start();
        Backend.reset();
    }

    /** Taps a side-menu entry and returns the screen it started, or null. */
    private static String tapMenu(GlobalActivity screen, int entry) {
        screen.findViewById(entry).performClick();
        // nextStarted removes the intent it returns, so each call reads only what its own tap
        // started.
        Intent next = Host.nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void setMeta(String key, String value) {
        GlobalDBAdapter db = new GlobalDBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.createTablesIFNotExists();
        // Updates a key that exists and inserts one that does not, so a test can call it again for
        // the same key.
        if (db.isKeyExist(key)) {
            db.updateEntry(key, value);
        } else {
            db.insertEntry(key, value);
        }
        db.close();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialog == null ? null : shadowOf(dialog).getMessage().toString();
        // Resetting after reading makes the next call return null unless a new dialog was shown.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void eachEntryOpensItsScreenWhenPermittedAndAnEventIsSelected() {
        HomeActivity home = LoginTest.signedIn();
        // Selecting an event first lets the entries that need one open their screens.
        setMeta("SELECTED_EVENT", "1201_5301");
        assertEquals(EventsActivity.class.getName(), tapMenu(home, R.id.menu_events));
        assertEquals(StatsActivity.class.getName(), tapMenu(home, R.id.menu_stats));
        assertEquals(CRMActivity.class.getName(), tapMenu(home, R.id.menu_crm));
        assertEquals(LookUpActivity.class.getName(), tapMenu(home, R.id.menu_look_up));
        assertEquals(SettingsActivity.class.getName(), tapMenu(home, R.id.menu_settings));
        assertEquals(HelpActivity.class.getName(), tapMenu(home, R.id.menu_help));
        assertEquals(HomeActivity.class.getName(), tapMenu(home, R.id.menu_home));

        // Scan picks the scanner screen by device model, sell picks online or offline selling by mode.
        home.findViewById(R.id.menu_scan).performClick();
        Intent scan = Host.nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("com.fenrotia.touch.SCAN", scan.getAction());
        ShadowBuild.setModel("C72");
        assertEquals(ChainWayScannerActivity.class.getName(), tapMenu(home, R.id.menu_scan));
        ShadowBuild.setModel("L2K");
        assertEquals(SunmiL2KScannerActivity.class.getName(), tapMenu(home, R.id.menu_scan));
        // Selling opens SellActivity until IS_OFFLINE_MODE is "offline", then OfflineSellActivity.
        assertEquals(SellActivity.class.getName(), tapMenu(home, R.id.menu_sell));
        setMeta("IS_OFFLINE_MODE", "offline");
        assertEquals(OfflineSellActivity.class.getName(), tapMenu(home, R.id.menu_sell));
    }

    @Test
    public void entriesWithoutPermissionOrSelectedEventShowTheAppsMessage() {
        synchronized (Backend.class) {
            for (String flag : new String[] {"events", "stats", "guestlist", "setup", "sell", "crm"}) {
                // These six permission flags are set to "0" before login, so the signed-in user
                // has none of them.
                Backend.data.org.put(flag, "0");
            }
        }
        HomeActivity home = LoginTest.signedIn();
        String noPermission = home.getString(R.string.no_permissions);
        for (int entry : new int[] {R.id.menu_events, R.id.menu_stats, R.id.menu_look_up, R.id.menu_settings, R.id.menu_sell}) {
            // The toast record is reset each round, so the message checked belongs to this tap.
            ShadowToast.reset();
            assertNull(tapMenu(home, entry));
            assertEquals(noPermission, ShadowToast.getTextOfLatestToast());
        }
        // A crm flag of "0" hides the CRM entry when the menu opens.
        home.toggleMenuDrawer(home.findViewById(R.id.ivHeaderIcon));
        assertEquals(View.GONE, home.findViewById(R.id.menu_crm).getVisibility());

        // Scan, CRM and help need a selected event; scanning is refused on the device that runs the LAN scan server ("1").
        String selectFirst = home.getString(R.string.select_an_event);
        for (int entry : new int[] {R.id.menu_scan, R.id.menu_crm, R.id.menu_help}) {
            assertNull(tapMenu(home, entry));
            // latestAlert clears the dialog each round, so every entry must show select_an_event
            // by itself.
            assertEquals(selectFirst, latestAlert());
        }
        setMeta("SELECTED_EVENT", "1201_5301");
        // With an event selected, a detector value of "1" still refuses scanning; the message
        // starts with scan_not_allowed.
        LoginTest.prefs().edit().putString("server_client_key_detector", "1").commit();
        assertNull(tapMenu(home, R.id.menu_scan));
        assertTrue(latestAlert().startsWith(home.getString(R.string.scan_not_allowed)));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        HomeActivity home = LoginTest.signedIn();
        setMeta("SELECTED_EVENT", "1201_5301");
        assertEquals(LoginActivity.class.getName(), tapMenu(home, R.id.menu_logout));
        assertTrue(home.isFinishing());
        // A first read() of -1 shows the user_login file still exists but is empty.
        try (FileInputStream in = home.openFileInput("user_login")) {
            assertEquals(-1, in.read());
        }
        GlobalDBAdapter db = new GlobalDBAdapter(home);
        db.open();
        // Logout stores "0" as the selected event and clears the navigation colour preference.
        assertEquals("0", db.getKeyMetaValue("SELECTED_EVENT"));
        db.close();
        assertEquals("", DataHandler.getStringPreferences("nav_bg_color"));
    }

    @Test
    public void logoutAsksFirstWhenOfflineSalesAreStored() throws Exception {
        HomeActivity home = LoginTest.signedIn();
        // With an offline sale stored, logout asks before doing anything. The negative button
        // keeps the session and the theme colour and starts nothing.
        HomeEventsTest.storeOfflineSale();
        assertNull(tapMenu(home, R.id.menu_logout));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.your_unsaved_data), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !ask.isShowing());
        assertNull(Host.nextStarted());
        assertFalse(home.isFinishing());
        assertEquals("#1D3557", DataHandler.getStringPreferences("nav_bg_color"));

        home.findViewById(R.id.menu_logout).performClick();
        // The positive button logs out, clears the colour, drops the sold-ticket table and empties
        // user_login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = Host.started();
        assertEquals("", DataHandler.getStringPreferences("nav_bg_color"));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        SelledTicketDBAdapter sales = new SelledTicketDBAdapter(home);
        sales.open();
        assertFalse(sales.isTableExists());
        sales.close();
        try (FileInputStream in = home.openFileInput("user_login")) {
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void logoOpensAbout() {
        HomeActivity home = LoginTest.signedIn();
        // The header logo opens the About screen, which shows the about text.
        home.findViewById(R.id.ivHeaderLogo).performClick();
        AboutVBO about = Host.follow();
        TextView text = about.findViewById(R.id.about_text);
        assertEquals(about.getString(R.string.about_vbo_text), text.getText().toString());
        assertTrue(text.isShown());
    }
}

/*
 * Checks that SettingsActivity stores each choice where other screens read it, and that reopening
 * the screen shows the stored choices again. Each test builds a fresh activity through open, then
 * reads the VBO_TOUCH_PREF_FILE preferences, the GlobalDBAdapter meta keys through meta, or
 * DataHandler. The tests cover how the scan modes show and hide menu items, a local server and
 * client ping through BGService, scanner options, switching language through the recycler,
 * selective tickets kept in their own preferences file, the alerts shown when no event is
 * selected, and the support contacts that come from the login.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.util.AppConstants;
import com.daldenix.util.GlobalDBAdapter;
import com.fenrotia.code.utils.DataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;
import service.BGService;

/** The settings screen stores what the scan screens and the menu read, switches language, opens links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity writes, read directly; Robolectric gives each test a
     * fresh application, so no values carry over between tests.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);

    private static SettingsActivity open() {
        // setup runs the activity through create, start and resume, so the views already show the
        // stored values when assertions begin.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Sync and selective tickets need a selected event; the last tests show the alert raised
     * without one.
     */
    private void selectEvent() {
        GlobalDBAdapter g = new GlobalDBAdapter(app);
        g.open();
        g.createTablesIFNotExists();
        g.insertEntry("SELECTED_EVENT", "101_202");
        g.close();
    }

    /**
     * Opens and closes the database on each call, so it always reads what the activity has just
     * written.
     */
    private String meta(String key) {
        GlobalDBAdapter g = new GlobalDBAdapter(app);
        g.open();
        String value = g.getKeyMetaValue(key);
        g.close();
        return value;
    }

    private static int shown(SettingsActivity s, int id) {
        return s.findViewById(id).getVisibility();
    }

    private static int icon(SettingsActivity s) {
        // The ping result is shown only by swapping this image, so the test compares the
        // drawable's resource id with btn_online_server or btn_offline_server.
        return shadowOf(((ImageView) s.findViewById(R.id.serverConnentionStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanModesAndLocalServerWithClientPing() {
        selectEvent();
        SettingsActivity s = open();
        // Offline mode stores "1" as scan_Mode, hides look-up, CRM and help, and shows the sync
        // buttons; online mode reverses the visibility.
        s.findViewById(R.id.btn_ScanMode_offline).performClick();
        assertEquals("offline", meta("IS_OFFLINE_MODE"));
        assertEquals("1", prefs.getString("scan_Mode", ""));
        assertEquals(View.GONE, shown(s, R.id.menu_look_up));
        assertEquals(View.GONE, shown(s, R.id.menu_crm));
        assertEquals(View.GONE, shown(s, R.id.menu_help));
        assertEquals(View.VISIBLE, shown(s, R.id.sync_buttons_container));

        s.findViewById(R.id.btn_scanMode_online).performClick();
        assertEquals("online", meta("IS_OFFLINE_MODE"));
        assertEquals(View.VISIBLE, shown(s, R.id.menu_look_up));
        assertEquals(View.GONE, shown(s, R.id.sync_buttons_container));

        // Local mode also turns on local scanning and shows the server and client choice.
        s.findViewById(R.id.btn_ScanMode_local).performClick();
        assertEquals("local", meta("IS_OFFLINE_MODE"));
        assertEquals("enabled", meta("local_scanning_isEnable"));
        assertEquals(View.VISIBLE, shown(s, R.id.client_server_btn_container));

        // Server mode stores "1", shows this device's address and starts BGService. Robolectric
        // only records started services, so the test builds and starts the service itself from the
        // recorded intent.
        s.findViewById(R.id.server_toggle_rbtn).performClick();
        assertEquals("1", prefs.getString("server_client_key_detector", ""));
        assertEquals(AppConstants.getIpAddress(), ((TextView) s.findViewById(R.id.txt_server_ip_port)).getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), started.getComponent().getClassName());
        ServiceController<BGService> server = Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);

        // this device as a client of the server at its own loopback address
        s.findViewById(R.id.client_toggle_rbtn).performClick();
        // Switching to client stops BGService and stores "0".
        assertEquals(BGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("0", prefs.getString("server_client_key_detector", ""));
        ((EditText) s.findViewById(R.id.txt_local_scanning_url)).setText("127.0.0.5");
        // finally destroys the server even if the ping never succeeds, so the second ping always
        // runs with no server and must show offline.
        try {
            s.findViewById(R.id.serverConnentionStatus).performClick();
            Host.waitFor(() -> icon(s) == R.drawable.btn_online_server);
        } finally {
            server.destroy();
        }
        s.findViewById(R.id.serverConnentionStatus).performClick();
        Host.waitFor(() -> icon(s) == R.drawable.btn_offline_server);
        // The address typed for the ping is stored under local_scanning_url.
        assertEquals("127.0.0.5", meta("local_scanning_url"));

        // reopened in local client mode, the address is kept and shown
        SettingsActivity again = open();
        assertTrue(((CompoundButton) again.findViewById(R.id.btn_ScanMode_local)).isChecked());
        assertEquals("127.0.0.5", ((EditText) again.findViewById(R.id.txt_local_scanning_url)).getText().toString());
        assertTrue(again.findViewById(R.id.txt_local_scanning_url).isShown());
    }

    @Test
    public void scannerPreferencesAreStoredAndReadBack() {
        // With payworks seeded as "1" before opening, the screen stores payworks_isEnable as
        // enabled and shows its toggle checked.
        prefs.edit().putString("payworks", "1").commit();
        SettingsActivity s = open();
        s.findViewById(R.id.group_scan_toggle).performClick();
        s.findViewById(R.id.checkInCheckOutToggle).performClick();
        ((Spinner) s.findViewById(R.id.scan_type_selector)).setSelection(1);
        ((EditText) s.findViewById(R.id.editText_deviceName)).setText("Gate 2");
        s.findViewById(R.id.rbAuto).performClick();
        s.findViewById(R.id.image_upload_mode).performClick();
        s.findViewById(R.id.idt_swiper_status).performClick();
        // The spinner's change reaches preferences later than the clicks, so the test waits for
        // position 1 to be stored as "out".
        Host.waitFor(() -> "out".equals(prefs.getString("scan_type", "")));

        // Each click flips a default: group scan becomes enabled, check-in/out becomes "no",
        // profile picture becomes required, and the swiper becomes disabled.
        assertEquals("enabled", prefs.getString("group_button_save_key_for_scan", ""));
        assertEquals("no", prefs.getString("checkInOut", ""));
        assertEquals("Gate 2", prefs.getString("offline_settings_info_device_name_key", ""));
        // The camera light choice is stored as the auto_text string itself.
        assertEquals(s.getString(R.string.auto_text), DataHandler.getStringPreferences("camera_light"));
        assertEquals("enabled", meta("PROFILE_PICTURE_REQUIRED"));
        assertEquals("disabled", meta("IDT_SWIPER_STATUS"));
        assertEquals("enabled", meta("payworks_isEnable"));
        assertFalse(((CompoundButton) s.findViewById(R.id.enable_scanner)).isEnabled());

        // A second instance must read every stored value back into its widget, including the
        // payworks toggle the first screen enabled.
        SettingsActivity again = open();
        assertTrue(((CompoundButton) again.findViewById(R.id.group_scan_toggle)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.checkInCheckOutToggle)).isChecked());
        assertEquals(1, ((Spinner) again.findViewById(R.id.scan_type_selector)).getSelectedItemPosition());
        assertEquals("Gate 2", ((EditText) again.findViewById(R.id.editText_deviceName)).getText().toString());
        assertTrue(((CompoundButton) again.findViewById(R.id.rbAuto)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.image_upload_mode)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.idt_swiper_status)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.idt_payworks_status)).isChecked());
    }

    @Test
    public void germanRestartsTheScreenInGermanAndEnglishBack() {
        SettingsActivity s = open();
        // Picking position 1 (German) restarts the screen, so the next started activity is the one
        // to check; its spinner's first item must be translated too.
        clickLanguage(s, 1);
        SettingsActivity german = Host.follow();
        assertEquals("Scan-Einstellungen", ((TextView) german.findViewById(R.id.scanSet)).getText().toString());
        assertEquals("Einchecken", ((Spinner) german.findViewById(R.id.scan_type_selector)).getSelectedItem());
        clickLanguage(german, 0);
        SettingsActivity english = Host.follow();
        assertEquals("Scan settings", ((TextView) english.findViewById(R.id.scanSet)).getText().toString());
    }

    private static void clickLanguage(SettingsActivity s, int position) {
        RecyclerView languages = s.findViewById(R.id.rvLanguage);
        // A RecyclerView has no child views until it is measured and laid out; 600 by 600 leaves
        // room for every language row, so child index equals adapter position.
        languages.measure(0, 0);
        languages.layout(0, 0, 600, 600);
        languages.getChildAt(position).performClick();
    }

    @Test
    public void selectiveTicketsLeaveUncheckedTypesOutOfScans() {
        selectEvent();
        String more = "";
        // Rows "Row 2" to "Row 29" get ids 12 to 39 and follow Adult and Child, so each row's list
        // position equals the number in its name, for example position 2 holds "Row 2".
        for (int i = 2; i < 30; i++) {
            more += ",{\"ticketId\":\"" + (10 + i) + "\",\"ticketName\":\"Row " + i + "\",\"isChecked\":true}";
        }
        app.getSharedPreferences("vbo_ticket_selected_event_response", Context.MODE_PRIVATE).edit().putString("vbo_ticket_selected_event_response_key",
                "[{\"ticketId\":\"7\",\"ticketName\":\"Adult\",\"isChecked\":true},{\"ticketId\":\"8\",\"ticketName\":\"Child\",\"isChecked\":true}" + more + "]").commit();
        SettingsActivity s = open();
        s.findViewById(R.id.btn_SelectiveTickets).performClick();
        SelectiveTicketActivity tickets = Host.follow();
        ListView list = tickets.findViewById(R.id.listView_selectiveTickets);
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        assertEquals("Child", ((TextView) list.getChildAt(1).findViewById(R.id.eventName)).getText().toString());
        // Tapping Child hides its check mark and stores isChecked false for it, while Adult stays
        // true.
        list.getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.check).getVisibility());
        String stored = app.getSharedPreferences("vbo_ticket_selected_event_response", Context.MODE_PRIVATE).getString("vbo_ticket_selected_event_response_key", "");
        assertTrue(stored, stored.contains("\"ticketId\":\"7\",\"ticketName\":\"Adult\",\"isChecked\":true"));
        assertTrue(stored, stored.contains("\"ticketId\":\"8\",\"ticketName\":\"Child\",\"isChecked\":false"));

        // Scrolled down, the rows that scrolled out show the tickets below them.
        list.scrollListBy(600);
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("Row " + (first + i), ((TextView) list.getChildAt(i).findViewById(R.id.eventName)).getText().toString());
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.check).getVisibility());
        }
        // Tapping the first visible row after the scroll must uncheck the ticket at that position.
        list.getChildAt(0).performClick();
        stored = app.getSharedPreferences("vbo_ticket_selected_event_response", Context.MODE_PRIVATE).getString("vbo_ticket_selected_event_response_key", "");
        assertTrue(stored, stored.contains("\"ticketName\":\"Row " + first + "\",\"isChecked\":false"));
    }

    @Test
    public void syncAndSelectiveTicketsNeedASelectedEvent() {
        SettingsActivity s = open();
        s.findViewById(R.id.btn_ScanMode_offline).performClick();
        // With no selected event, each sync button shows the select-an-event alert. The dialog is
        // dismissed and the shadow reset so that the next getLatestAlertDialog returns only the
        // alert for the next button.
        for (int id : new int[] {R.id.downloadButton, R.id.uploadButton, R.id.downloadTicketButton, R.id.uploadTicketButton}) {
            s.findViewById(id).performClick();
            assertEquals(s.getString(R.string.select_an_event), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowAlertDialog.reset();
        }
        s.findViewById(R.id.btn_SelectiveTickets).performClick();
        // Selective tickets also answer with an alert and start no screen.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(null, Host.nextStarted());
    }

    @Test
    public void supportHidesEachRowTheLoginGaveNoContactFor() {
        Backend.start();
        Backend.reset();
        // Empty contact values from the login hide the phone and FAQ rows; email still shows.
        Backend.data.org.put("contactphone", "");
        Backend.data.org.put("contacturl", "");
        SyncTest.signIn();
        SettingsActivity s = open();
        assertFalse(s.findViewById(R.id.layoutPhone).isShown());
        assertTrue(s.findViewById(R.id.layoutEmail).isShown());
        assertFalse(s.findViewById(R.id.layoutFaq).isShown());
    }

    @Test
    public void supportShowsVersionAndLoginContactsAndOpensLinks() {
        // With the login's default contacts, the support area shows version 1.8, the phone and the
        // email; FAQ opens the login's contact page and privacy policy opens the URL held in
        // resources.
        SyncTest.logIn();
        SettingsActivity s = open();
        assertEquals("1.8", ((TextView) s.findViewById(R.id.tv_device_id)).getText().toString());
        assertEquals("+1 555 0100", ((TextView) s.findViewById(R.id.phIdHV)).getText().toString());
        assertEquals("support@eventhost.example", ((TextView) s.findViewById(R.id.emailHV)).getText().toString());
        assertTrue(s.findViewById(R.id.layoutFaq).isShown());
        s.findViewById(R.id.faqqV).performClick();
        assertEquals("https://www.eventhost.example/contact", Host.nextStarted().getDataString());
        s.findViewById(R.id.privacy_policy).performClick();
        assertEquals(s.getString(R.string.privacy_policy_url), Host.nextStarted().getDataString());
    }
}

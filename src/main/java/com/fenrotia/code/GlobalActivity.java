/*
 * Base activity that the app's screens extend. It sends System.out and System.err to an appended
 * log file on create, applies the locale from LocaleManager when the base context is attached, and
 * re-themes the side menu and top bar on each resume. Side-menu taps arrive in menuItemClicked,
 * which checks permission flags in the "VBO_TOUCH_PREF_FILE" preferences and the SELECTED_EVENT
 * value in GlobalDBAdapter before starting the next screen and finishing this one. Logout clears
 * preferences, the selected event and the stored login file. Static fields hold the Bluetooth
 * device, the payment flag, the codes, the token and the bitmap, so every subclass instance in the
 * process shares them.
 */
package com.fenrotia.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.daldenix.util.CommonUtils;
import com.daldenix.util.FileManager;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.LocaleManager;
import com.fenrotia.code.utils.ThemeCustomization;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Abstract, so each screen subclasses it and supplies a layout holding the side-menu ids that
 * onResume and menuItemClicked look up.
 */
public abstract class GlobalActivity extends Activity {
    /**
     * The refresh URL lives in this preferences file under REFRESH_URL. Permission flags live in a
     * separate file, "VBO_TOUCH_PREF_FILE".
     */
    public final static String PREFS_NAME = "MerchantPrefs";
    public final static String REFRESH_URL = "refreshUrl";
    private static final String LOG = "MyActivity";
    /**
     * Static, and reassigned on every refresh-URL call, so it always reflects the context that
     * called last.
     */
    private static SharedPreferences settings;
    private static Bitmap sBitmap;
    /**
     * Keeps the System.out that was in place before the redirect in onCreate.
     */
    PrintStream orgStream = null;
    /**
     * Append-mode stream on the log file. It becomes both System.out and System.err.
     */
    PrintStream fileStream = null;
    /**
     * This and the static fields below belong to the class, not the instance. Values set on one
     * screen stay visible after menu navigation finishes it and opens another.
     */
    private static boolean sIsHandledByApp = false;
    private static BluetoothDevice sEmvDevice;
    private static String sBNCode, sCashierId, sAccessToken;
    /**
     * Volatile, so a write on one thread is seen by reads on any other thread without locking.
     */
    private static volatile boolean sIsPaymentCompleted = false;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the activity. what 0 removes the stored refresh URL and reports invalid
     * credentials. what 1 reports that credentials were refreshed. Other codes are ignored.
     */
    private Handler sHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                removedSavedRefreshUrl();
                CommonUtils.createToastMessage(GlobalActivity.this,
                        getString(R.string.invalid_credential));
            } else if (msg.what == 1) {
                CommonUtils.createToastMessage(GlobalActivity.this,
                        getString(R.string.credentials_refreshed));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title from the manifest label before any subclass code runs after
        // super.onCreate.
        resetTitles();
        try {
            orgStream = System.out;
            // Opened with append set to true, so output from earlier launches is kept. Each
            // activity creation opens a new stream on the same file and redirects again.
            fileStream = new PrintStream(new FileOutputStream(
                    FileManager.getLogFilePath(this), true));
            // Set error output stream
            System.setErr(fileStream);

            // Set standard output stream
            System.setOut(fileStream);
        } catch (Exception e) {
            // If opening the file fails, the streams are not redirected, so this trace goes to the
            // previous System.out.
            System.out.println(
                    "***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
            e.printStackTrace();
            System.out.println("***********");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a screen that is returned to picks up the current theme
        // settings.
        setSideMenuBackground();
        setHeaderTheme();
    }

    private void setSideMenuBackground() {
        // findViewById returns null when the current layout lacks an id. That null is passed to
        // ThemeCustomization as it is.
        ScrollView mainMenu = findViewById(R.id.left_drawer);
        ThemeCustomization.setSideMenuTheme(this, mainMenu);

        RelativeLayout home = findViewById(R.id.menu_home);
        ThemeCustomization.setSideMenuTheme(this, home);

        RelativeLayout events = findViewById(R.id.menu_events);
        ThemeCustomization.setSideMenuTheme(this, events);

        RelativeLayout stats = findViewById(R.id.menu_stats);
        ThemeCustomization.setSideMenuTheme(this, stats);

        RelativeLayout crm = findViewById(R.id.menu_crm);
        ThemeCustomization.setSideMenuTheme(this, crm);

        RelativeLayout lookup = findViewById(R.id.menu_look_up);
        ThemeCustomization.setSideMenuTheme(this, lookup);

        RelativeLayout scan = findViewById(R.id.menu_scan);
        ThemeCustomization.setSideMenuTheme(this, scan);

        RelativeLayout sell = findViewById(R.id.menu_sell);
        ThemeCustomization.setSideMenuTheme(this, sell);

        RelativeLayout setting = findViewById(R.id.menu_settings);
        ThemeCustomization.setSideMenuTheme(this, setting);

        RelativeLayout help = findViewById(R.id.menu_help);
        ThemeCustomization.setSideMenuTheme(this, help);

        RelativeLayout logout = findViewById(R.id.menu_logout);
        ThemeCustomization.setSideMenuTheme(this, logout);
    }

    private void setHeaderTheme() {
        ThemeCustomization.setHeaderMenu(this);

        RelativeLayout relativeLayout = findViewById(R.id.app_top_bar);
        ThemeCustomization.setHeaderBackground(relativeLayout);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the context here, before onCreate, makes every resource lookup in this activity
        // use the locale chosen by LocaleManager.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Reads this activity's manifest entry. A labelRes of 0 means no string resource was given for
     * the label, so the title is left unchanged.
     */
    protected void resetTitles() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            if (info.labelRes != 0) {
                setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void menuItemClicked(View v) {
        try {
            // The view's tag string picks the destination. A view that is not a RelativeLayout, or
            // a null tag, throws here, and the outer catch logs it, so nothing happens.
            String menuItem = (String) ((RelativeLayout) v).getTag();

            // Most branches start the target and then finish this screen, so only one menu screen
            // stays on the back stack.
            if (menuItem.equals("home")) {
                Intent menuIntent = new Intent(GlobalActivity.this,
                        HomeActivity.class);
                startActivity(menuIntent);
                finish();
            } else if (menuItem.equals("events")) {

                SharedPreferences reg_prefs = getSharedPreferences(
                        "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                // Permission flags are stored as the strings "1" and "0". A missing key defaults
                // to "0", which denies access. Keys must match the writer exactly, including case,
                // as in "status_Key" and "sell_Key".
                String isPermitted = reg_prefs.getString("event_key", "0");
                if (isPermitted.equals("1")) {
                    Intent menuIntent = new Intent(GlobalActivity.this,
                            EventsActivity.class);
                    startActivity(menuIntent);
                    finish();
                } else {
                    Toast.makeText(GlobalActivity.this, getString(R.string.no_permissions),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (menuItem.equals("stats")) {

                SharedPreferences reg_prefs = getSharedPreferences(
                        "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                String isPermitted = reg_prefs.getString("status_Key", "0");
                if (isPermitted.equals("1")) {

                    GlobalDBAdapter eventDB = new GlobalDBAdapter(GlobalActivity.this);
                    eventDB.open();
                    eventDB.createTablesIFNotExists();
                    String selectedEvent = eventDB.getKeyMetaValue("SELECTED_EVENT");
                    eventDB.close();
                    // A null, empty or "0" event counts as no event selected. "0" is also the
                    // value that logout writes.
                    if (selectedEvent != null && !selectedEvent.equals("") && !selectedEvent.equals("0")) {
                        Intent menuIntent = new Intent(GlobalActivity.this,
                                StatsActivity.class);
                        startActivity(menuIntent);
                        finish();
                    } else {
                        Utilities.alert(this, "", getString(R.string.select_an_event));
                    }
                } else {
                    Toast.makeText(GlobalActivity.this, getString(R.string.no_permissions),
                            Toast.LENGTH_SHORT).show();
                }

            } else if (menuItem.equals("crm")) {

                // CRM and Help check no permission flag, only that an event is selected.
                GlobalDBAdapter eventDB = new GlobalDBAdapter(this);
                eventDB.open();
                eventDB.createTablesIFNotExists();
                String selectedEvent = eventDB.getKeyMetaValue("SELECTED_EVENT");
                eventDB.close();
                if (selectedEvent != null && !selectedEvent.equals("") && !selectedEvent.equals("0")) {
                    Intent menuIntent = new Intent(GlobalActivity.this,
                            CRMActivity.class);
                    startActivity(menuIntent);
                    finish();
                } else {
                    Utilities.alert(this, "", getString(R.string.select_an_event));
                }

            } else if (menuItem.equals("help")) {

                GlobalDBAdapter eventDB = new GlobalDBAdapter(this);
                eventDB.open();
                eventDB.createTablesIFNotExists();
                String selectedEvent = eventDB.getKeyMetaValue("SELECTED_EVENT");
                eventDB.close();
                if (selectedEvent != null && !selectedEvent.equals("") && !selectedEvent.equals("0")) {
                    Intent menuIntent = new Intent(GlobalActivity.this,
                            HelpActivity.class);
                    startActivity(menuIntent);
                    finish();
                } else {
                    Utilities.alert(this, "", getString(R.string.select_an_event));
                }

            } else if (menuItem.equals("lookup")) {

                SharedPreferences reg_prefs = getSharedPreferences(
                        "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                String isPermitted = reg_prefs.getString(
                        "guestlist_key", "0");
                if (isPermitted.equals("1")) {

                    GlobalDBAdapter eventDB = new GlobalDBAdapter(
                            GlobalActivity.this);
                    eventDB.open();
                    eventDB.createTablesIFNotExists();
                    String selectedEvent = eventDB.getKeyMetaValue("SELECTED_EVENT");
                    eventDB.close();
                    if (selectedEvent != null && !selectedEvent.equals("") && !selectedEvent.equals("0")) {
                        Intent menuIntent = new Intent(GlobalActivity.this,
                                LookUpActivity.class);
                        startActivity(menuIntent);
                        finish();
                    } else {
                        Utilities.alert(this, "", getString(R.string.select_an_event));
                    }

                } else {
                    Toast.makeText(GlobalActivity.this, getString(R.string.no_permissions),
                            Toast.LENGTH_SHORT).show();
                }

            } else if (menuItem.equals("settings")) {

                SharedPreferences reg_prefs = getSharedPreferences(
                        "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                String isPermitted = reg_prefs.getString("setup_key", "0");
                if (isPermitted.equals("1")) {
                    Intent menuIntent = new Intent(GlobalActivity.this,
                            SettingsActivity.class);
                    startActivity(menuIntent);
                    finish();
                } else {
                    Toast.makeText(GlobalActivity.this, getString(R.string.no_permissions),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (menuItem.equals("scan")) {

                SharedPreferences reg_prefs = getSharedPreferences(
                        "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                String isPermitted = reg_prefs.getString("scan_key", "0");
                if (isPermitted.equals("1")) {

                    GlobalDBAdapter eventDB = new GlobalDBAdapter(this);
                    eventDB.open();
                    eventDB.createTablesIFNotExists();
                    String selectedEvent = eventDB.getKeyMetaValue("SELECTED_EVENT");
                    eventDB.close();

                    if (selectedEvent != null && !selectedEvent.equals("") && !selectedEvent.equals("0")) {
                        reg_prefs = getSharedPreferences(
                                "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                        // Both values default to "" when absent. A detector value of "0" or ""
                        // lets scanning proceed. Any other value blocks it, and the alert shows
                        // the stored server address.
                        String isdetector = reg_prefs.getString("server_client_key_detector", "");
                        String serverAddress = reg_prefs.getString("nanohttpd_server_address", "");
                        // Scanning is only allowed when this device is not acting as a client of a scan server
                        if (isdetector.equals("0") || isdetector.equals("")) {

                            Intent menuIntent = null;

                            // The device name, compared case-insensitively, picks a dedicated
                            // scanner activity. FLAG_ACTIVITY_SINGLE_TOP reuses an instance
                            // already at the top of the stack. Unlike the other branches, this one
                            // does not finish the current screen.
                            if (Utilities.getDeviceName().equalsIgnoreCase("C72") || Utilities.getDeviceName().equalsIgnoreCase("C66") || Utilities.getDeviceName().toLowerCase().equalsIgnoreCase("c72e")) {
                                menuIntent = new Intent(GlobalActivity.this, ChainWayScannerActivity.class);
                                menuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            } else if (Utilities.getDeviceName().equalsIgnoreCase("L2K")) {
                                // The drawer is closed first. If this activity is already the
                                // scanner, menuIntent stays null, so nothing is started and the
                                // screen stays open.
                                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                                drawer.closeDrawer(Gravity.LEFT);

                                if (!(this instanceof SunmiL2KScannerActivity)) {
                                    menuIntent = new Intent(GlobalActivity.this, SunmiL2KScannerActivity.class);
                                    menuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    finish();
                                }
                            } else {
                                // Any other device uses the camera capture activity.
                                menuIntent = new Intent(GlobalActivity.this, CaptureActivity.class);

                                finish();
                            }

                            if (menuIntent != null) {
                                // Every scanner target receives the same action and a SCAN_MODE
                                // extra of "ONE_D_MODE".
                                menuIntent.setAction("com.fenrotia.touch.SCAN");
                                menuIntent.putExtra("SCAN_MODE", "ONE_D_MODE");
                                startActivity(menuIntent);
                            }
                        } else {
                            Utilities.alert(this, "", getString(R.string.scan_not_allowed) + " : " + serverAddress);
                        }


                    } else {
                        Utilities.alert(this, "", getString(R.string.select_an_event));
                    }

                } else {
                    Toast.makeText(GlobalActivity.this, getString(R.string.no_permissions),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (menuItem.equals("sell")) {

                SharedPreferences reg_prefs = getSharedPreferences(
                        "VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
                String isPermitted = reg_prefs.getString("sell_Key", "0");
                if (isPermitted.equals("1")) {
                    GlobalDBAdapter eventDB = new GlobalDBAdapter(this);
                    eventDB.open();
                    eventDB.createTablesIFNotExists();
                    String selectedEvent = eventDB.getKeyMetaValue("SELECTED_EVENT");
                    String currentMode = eventDB.getKeyMetaValue("IS_OFFLINE_MODE");
                    eventDB.close();
                    // Only the exact value "offline" selects OfflineSellActivity. A null or any
                    // other value opens SellActivity.
                    boolean isOffline = currentMode != null && currentMode.equals("offline");
                    if (selectedEvent != null && !selectedEvent.equals("") && !selectedEvent.equals("0")) {
                        Intent menuIntent = (isOffline) ?
                                new Intent(this, OfflineSellActivity.class) : new Intent(this, SellActivity.class);
                        startActivity(menuIntent);
                        finish();
                    } else {
                        Utilities.alert(this, "", getString(R.string.select_an_event));
                    }

                } else {
                    Toast.makeText(GlobalActivity.this, getString(R.string.no_permissions),
                            Toast.LENGTH_SHORT).show();
                }

            } else if (menuItem.equals("logout")) {
                // The existence of the sold-ticket table decides the path. With no table, logout
                // proceeds at once. Otherwise the user must confirm, because confirming deletes
                // that data.
                SelledTicketDBAdapter selledTicketDBAdapter = new SelledTicketDBAdapter(
                        this);
                selledTicketDBAdapter.open();
                if (!selledTicketDBAdapter.isTableExists()) {
                    // The selected event is reset to "0" only when the key already exists. The
                    // login file is reopened in MODE_PRIVATE and written with zero bytes, which
                    // empties it.
                    DataHandler.clearPreferences();
                    try {

                        GlobalDBAdapter eventDB = new GlobalDBAdapter(this);
                        eventDB.open();
                        eventDB.createTablesIFNotExists();
                        if (eventDB.isKeyExist("SELECTED_EVENT"))
                            eventDB.updateEntry("SELECTED_EVENT", "0");
                        eventDB.close();

                        // Clear the stored login data
                        getApplicationContext();
                        FileOutputStream fos = openFileOutput("user_login",
                                Context.MODE_PRIVATE);

                        fos.write("".getBytes());
                        fos.close();
                    } catch (IOException e) {
                        System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
                        e.printStackTrace();
                        System.out.println("***********");
                    } finally {
                        // The finally block opens the login screen even when writing the login
                        // file throws an IOException.
                        Intent menuIntent = new Intent(GlobalActivity.this,
                                LoginActivity.class);
                        startActivity(menuIntent);
                        finish();
                    }

                } else {

                    // Positive button: deletes all sold-ticket rows, then repeats the same logout
                    // steps. Negative button: passes a null listener, so the dialog only closes
                    // and nothing is cleared.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            GlobalActivity.this);
                    builder.setTitle("");
                    builder.setMessage(getString(R.string.your_unsaved_data));
                    builder.setPositiveButton(getString(R.string.ok_),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    DataHandler.clearPreferences();
                                    try {
                                        // A fresh adapter is opened here because the outer one has
                                        // already been closed once the dialog is shown.
                                        SelledTicketDBAdapter selledTicketDBAdapter = new SelledTicketDBAdapter(
                                                GlobalActivity.this);
                                        selledTicketDBAdapter.open();
                                        selledTicketDBAdapter.deleteAllData();
                                        selledTicketDBAdapter.close();

                                        GlobalDBAdapter eventDB = new GlobalDBAdapter(GlobalActivity.this);
                                        eventDB.open();
                                        eventDB.createTablesIFNotExists();
                                        if (eventDB.isKeyExist("SELECTED_EVENT"))
                                            eventDB.updateEntry("SELECTED_EVENT", "0");
                                        eventDB.close();

                                        // Clear the stored login data
                                        getApplicationContext();
                                        FileOutputStream fos = openFileOutput("user_login",
                                                Context.MODE_PRIVATE);

                                        fos.write("".getBytes());
                                        fos.close();
                                    } catch (IOException e) {
                                        System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
                                        e.printStackTrace();
                                        System.out.println("***********");
                                    } finally {
                                        Intent menuIntent = new Intent(
                                                GlobalActivity.this,
                                                LoginActivity.class);
                                        startActivity(menuIntent);
                                        finish();
                                    }
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
                // Runs right after the dialog is shown, or after the direct logout, not after the
                // user answers.
                selledTicketDBAdapter.close();
            }

        } catch (Exception e) {
            System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
            e.printStackTrace();
            System.out.println("***********");
        }
    }

    /**
     * Does not call finish, so Back returns to the current screen.
     */
    public void vboLogoClick(View v) {
        Intent myWebIntent = new Intent(GlobalActivity.this, AboutVBO.class);
        startActivity(myWebIntent);
    }

    /**
     * Offline mode hides Look up, CRM and Help, and shows Events, Stats and Sell. Online mode
     * shows all six. Home, Scan, Settings and Logout are not touched. Null checks let layouts that
     * lack an item skip it.
     */
    public void setupAppMenu() {

        try {

            GlobalDBAdapter eventDB = new GlobalDBAdapter(this);
            eventDB.open();
            eventDB.createTablesIFNotExists();
            String currentMode = eventDB.getKeyMetaValue("IS_OFFLINE_MODE");
            // Matches the test in the sell branch, so the menu and the sell screen choice agree on
            // the mode.
            boolean isOffline = currentMode != null && currentMode.equals("offline");
            eventDB.close();

            if (isOffline) {
                RelativeLayout events = findViewById(R.id.menu_events);
                if (events != null)
                    events.setVisibility(View.VISIBLE);

                RelativeLayout lookUp = findViewById(R.id.menu_look_up);
                if (lookUp != null)
                    lookUp.setVisibility(View.GONE);

                RelativeLayout stats = findViewById(R.id.menu_stats);
                if (stats != null)
                    stats.setVisibility(View.VISIBLE);

                RelativeLayout crm = findViewById(R.id.menu_crm);
                if (crm != null)
                    crm.setVisibility(View.GONE);

                RelativeLayout help = findViewById(R.id.menu_help);
                if (help != null)
                    help.setVisibility(View.GONE);

                RelativeLayout sell = findViewById(R.id.menu_sell);
                if (sell != null)
                    sell.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout events = findViewById(R.id.menu_events);
                if (events != null)
                    events.setVisibility(View.VISIBLE);

                RelativeLayout lookUp = findViewById(R.id.menu_look_up);
                if (lookUp != null)
                    lookUp.setVisibility(View.VISIBLE);

                RelativeLayout stats = findViewById(R.id.menu_stats);
                if (stats != null)
                    stats.setVisibility(View.VISIBLE);

                RelativeLayout crm = findViewById(R.id.menu_crm);
                if (crm != null)
                    crm.setVisibility(View.VISIBLE);

                RelativeLayout help = findViewById(R.id.menu_help);
                if (help != null)
                    help.setVisibility(View.VISIBLE);

                RelativeLayout sell = findViewById(R.id.menu_sell);
                if (sell != null)
                    sell.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
            e.printStackTrace();
            System.out.println("***********");
        }
    }

    /**
     * Static slot for passing a bitmap between screens. It holds the last value set, or null.
     */
    public static Bitmap getBitmap() {
        return sBitmap;
    }

    public static void setBitmap(Bitmap map) {
        sBitmap = map;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * These are instance methods, but they read and write static fields, so every subclass
     * instance sees the same value.
     */
    public BluetoothDevice getBTDevice() {
        return sEmvDevice;
    }

    public void setBTDevice(BluetoothDevice device) {
        sEmvDevice = device;
    }

    public void handledByApp(boolean handling) {
        sIsHandledByApp = handling;
    }

    public boolean isHandledByApp() {
        return sIsHandledByApp;
    }

    public String getBNCode() {
        return sBNCode;
    }

    public void setBNCode(String BNCode) {
        sBNCode = BNCode;
    }

    public String getCashierId() {
        return sCashierId;
    }

    public void setCashierId(String cashierId) {
        sCashierId = cashierId;
    }

    /**
     * Protected, so only subclasses and classes in this package read or set the shared payment
     * flag.
     */
    protected boolean isPaymentCompleted() {
        return sIsPaymentCompleted;
    }

    protected void paymentCompleted(boolean paymentCompleted) {
        sIsPaymentCompleted = paymentCompleted;
    }

    /**
     * commit writes the value to disk before returning, so a later getRefreshUrl in any context
     * sees it.
     */
    public void saveRefreshUrl(String refreshUrl) {
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(REFRESH_URL, refreshUrl);
        editor.commit();
        Log.d("saveRefreshUrl", "Saving the refresh url: " + refreshUrl);
    }

    /**
     * Returns null if no URL was ever saved, or after handler message 0 removed it.
     */
    public String getRefreshUrl() {
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(REFRESH_URL, null);
    }

    /**
     * Kept only in a static field, so unlike the refresh URL it is lost when the process ends.
     */
    public void saveAccessToken(String token) {
        sAccessToken = token;
    }

    public String getAccessToken() {
        return sAccessToken;
    }

    private void removedSavedRefreshUrl() {
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            settings.edit().remove(REFRESH_URL).commit();
        }
    }

    /**
     * Posts the JSON payload in the background with a Bearer header built from getAccessToken.
     * onPostExecute then shows the response body in a dialog on the UI thread.
     */
    private class TransController extends AsyncTask<String, String, String> {
        private String mPayload;

        public TransController(String payload) {
            mPayload = payload;
        }

        /**
         * Appends "\n" after every line read, so "a\r\nb" becomes "a\nb\n". A read error keeps the
         * text read so far. The finally block closes the stream in both cases.
         */
        private String convertStreamToString(InputStream is) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                Log.e("AppSDK", "Exception in response");
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("AppSDK", "Exception in response");
                }
            }
            return sb.toString();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();
            // The scheme prefix comes from Utilities, which chooses it per device, followed by a
            // fixed host and path.
            HttpPost post = new HttpPost(Utilities.getURLSchemeDeviceBasis()
                    + "www.stage2pph32.stage.paypal.com/webapps/hereapi/merchant/v1/pay");
            String returnString = null;
            try {
                // The payload is encoded with the "UTF8" charset name and sent as
                // application/json.
                StringEntity se = new StringEntity(mPayload, "UTF8");
                post.setEntity(se);
                post.setHeader("Content-type", "application/json");
                post.setHeader("Authorization", "Bearer " + getAccessToken());
                HttpResponse response = client.execute(post);
                // Only a 200 status has its body read. Any other status leaves returnString null.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    returnString = convertStreamToString(response.getEntity().getContent());

                }
                Log.d("Status line", "" + response.getStatusLine().getStatusCode());
            } catch (Exception e) {
                e.printStackTrace();

            }

            // Null when the status was not 200 or when any exception was caught above.
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            // When result is null, the dialog shows only the title and the OK button.
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalActivity.this);
            builder.setTitle(getString(R.string.payment_response));
            builder.setMessage(result);

            AlertDialog dialog = builder.create();
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface d, int id) {
                    d.dismiss();
                }
            });
            dialog.show();

        }
    }
}

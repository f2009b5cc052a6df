/*
 * Runs the settings screen of a ticket-scanning app: each switch, radio button and text field is
 * restored from the shared preferences file or from key/value rows of GlobalDBAdapter, and user
 * changes are written straight back. The scan-mode radio buttons choose the online, offline or
 * local setup. They decide which sync, server and URL panels are visible, and choosing the server
 * role starts BGService. Sync buttons start AsyncTask subclasses that GET or POST over HTTP. Each
 * task passes its response text, or a marker such as process_failed, to update(). update() parses
 * the XML, fills the local SQLite adapters and starts follow-up steps, such as fetching a scanner
 * id before an upload or downloading after a ticket upload. These steps share one ProgressDialog
 * field: a step opens a dialog, and whatever finishes the step dismisses it.
 */
package com.fenrotia.code;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.ObserverIfc;
import com.daldenix.type.Tickets;
import com.daldenix.util.AllTicketListDBAdapter;
import com.daldenix.util.AppConstants;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.adapter.LanguageAdapter;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.ThemeCustomization;
import com.fenrotia.code.widgets.ArialBoldButton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import service.BGService;

/**
 * Implements ObserverIfc so the AsyncTask subclasses below can report back through update(event,
 * result). Each task passes its own event name, and update picks a branch by the name's suffix.
 */
public class SettingsActivity extends GlobalActivity implements ObserverIfc, View.OnFocusChangeListener {
    /**
     * Scan mode as a string code: "0" online, "1" offline, "2" local. onCreate loads it from the
     * scan_Mode preference, and updateScanModeSettings replaces it before deciding which panels to
     * show.
     */
    private String selected_scan_mode = "0";
    /**
     * SELECTED_EVENT value copied in by displaySettings. It is split on '_' into event id and
     * event date id, so 12_7 gives 12 and 7. A value without '_' makes ids[1] throw, which the
     * callers' catch blocks turn into an error message.
     */
    private String selected_event_id = "";
    /**
     * Handle of the running scan-data download. It is cleared in the task's own onPostExecute or
     * onCancelled.
     */
    private DownloadDataTask download_data_task;
    private DownloadTicketDataTask download_ticket_data_task;
    private UploadDataTaskPost uploadDataTaskPost;

    private UploadTicketDataPost uploadTicketDataTaskPost;
    private String organizationID = "";
    /**
     * Single dialog slot shared by settings loading, server checks, downloads and uploads. Each
     * step stores a fresh dialog here, and the code that ends the step dismisses whatever this
     * field holds at that moment. Only the most recently shown dialog can therefore be reached for
     * dismissal.
     */
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Text shown by responseError. It must be assigned before responseError is posted, because the
     * runnable reads the field when it runs.
     */
    private String responseMessage = "";
    private GetScannerIDTask scanner_id_task;
    private ServerConnectionCheck conCheckTask = null;
    /**
     * Picture-upload flag read by displaySettings. It stays false unless PROFILE_PICTURE_REQUIRED
     * is "enabled", and returnRes applies it to the switch.
     */
    private boolean pictureUploadMode = false;
    private boolean scannerMode = true;
    /**
     * Swiper state read by displaySettings and applied by returnRes. It is true unless the stored
     * value is exactly "disabled".
     */
    private boolean idtSwiperStatus = true;
    private Event eventObj;
    /**
     * Comma-joined codes built by preUpload for the "in" part of the upload. Both this field and
     * checkedOutCodes are reset to empty strings when UploadDataTaskPost finishes.
     */
    private String checkedInCodes = "";
    private String checkedOutCodes = "";
    /**
     * Direction of the last sync request, shared by the scan-data and ticket flows: false after a
     * button tagged "download", true otherwise. update reads it to decide whether a fetched
     * scanner id leads to an upload, and whether a finished ticket upload continues with a
     * download.
     */
    private boolean uploadButtonPressed = false;
    /**
     * Scanner id cached for the life of the activity. While it is empty, an upload first runs
     * GetScannerIDTask; once set, later uploads skip that request.
     */
    private String scannerID = "";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private SwitchCompat switchSunmiL2k;
    private SharedPreferences shp;
    /**
     * Value of the crm_Key preference. When it equals "0", the menu_crm item is hidden each time
     * the drawer changes state or is opened through toggleMenuDrawer.
     */
    private String crm;

    /*
     * LOAD EVENT AND ALL EVENT INFORMATION
     */
    private boolean loadEventInfo() {
        boolean isEvent = false;
        try {
            GlobalDBAdapter dbAdapter = new GlobalDBAdapter(SettingsActivity.this);
            dbAdapter.open();
            String event = dbAdapter.getKeyMetaValue("SELECTED_EVENT");
            dbAdapter.getKeyMetaValue("IS_OFFLINE_MODE");
            dbAdapter.close();
            if (!"".equals(event)) {
                isEvent = true;
                //LOAD EVENT DETAIL
                EventsDBAdapter eventDBAdapter = new EventsDBAdapter(SettingsActivity.this);
                eventDBAdapter.open();
                // The key is event id and event date id joined by '_'; both halves feed
                // getSelectedEventInfo.
                String ids[] = this.selected_event_id.split("_");
                this.eventObj = eventDBAdapter.getSelectedEventInfo(ids[0], ids[1]);
                eventDBAdapter.close();
            } else {
                responseMessage = getString(R.string.select_an_event);
                runOnUiThread(responseError);
            }
        } catch (Exception e) {
            // Log.e with a null exception message would itself throw here, so this catch expects
            // exceptions that carry a message.
            Log.e("BACKGROUND_PROC", e.getMessage());
            System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
            e.printStackTrace();
            System.out.println("***********");
            responseMessage = getString(R.string.error_loading_information);
            runOnUiThread(responseError);
        }
        return isEvent;
    }

    TextView scanSet, payworks, scan, swipSet, IDTS, imgUp, imgUpV, appInfo, appId, phId, appIdV, suppHelp,
            phIdH, phIdHV, email, emailV, faqq, loacl_scanning, opticonScan, enable, txt_payworks;
    private LinearLayout layoutSupportAndHelp;
    private SwitchCompat opticon_enabler;
    private RelativeLayout openSelectiveTick;
    AlertDialog.Builder builder;


    private ImageView serverStatus;

    SwitchCompat image_upload_mode;
    RelativeLayout local_scanning_url_container;
    EditText txt_local_scanning_url;
    private SwitchCompat idt_local_scanning_status;
    private SharedPreferences sharedPreferences;
    private RelativeLayout layoutPhone, layoutEmail, layoutFaq;
    private SwitchCompat checkIncheckOutToggleBtn, payworksToggleButton;
    private ToggleButton deviceMode;
    private SwitchCompat toggleButton_GroupButton;
    private EditText editText_deviceName;

    private Runnable loadSettings;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    private RadioButton rbOn, rbOff, rbAuto;
    private ArrayList<String> scanTypes;
    private ArrayAdapter scanTypeAdapter;
    private AppCompatRadioButton onlineScanMode, offlineScanMode, localScanMode;
    private TextView txt_server_ip_port, loadFormTxt;
    RelativeLayout loadFormBtn;
    private RadioGroup rgCameraLight;

    private AppCompatSpinner scanTypeSelector;
    private String result;
    private RelativeLayout showServerAddr;

    /**
     * Runs at the end of displaySettings. It copies the picture-upload flag and swiper state into
     * their switches, colors the picture switch by state, calls setupAppMenu, and closes the
     * Loading settings dialog opened in onCreate.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            image_upload_mode = (SwitchCompat) findViewById(R.id.image_upload_mode);
            image_upload_mode.setChecked(pictureUploadMode);
            if (pictureUploadMode) {
                image_upload_mode.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            } else {
                image_upload_mode.setTextColor(Color.BLACK);
            }
            setUp_idt_swiper_status(idtSwiperStatus);
            setupAppMenu();
            m_ProgressDialog.dismiss();
        }
    };

    /**
     * Error counterpart of returnRes: it calls setupAppMenu, closes the current dialog and shows
     * responseMessage in an alert. Callers set responseMessage first.
     */
    private Runnable responseError = new Runnable() {
        @Override
        public void run() {
            setupAppMenu();
            m_ProgressDialog.dismiss();
            Utilities.alert(SettingsActivity.this, "", responseMessage);
        }
    };

    /**
     * Builds the screen in one pass: it wires the click handlers, restores each control from
     * preferences or GlobalDBAdapter, and then posts displaySettings to run after onCreate
     * returns. Several controls get their stored state before their listener is attached. This
     * keeps restoring from writing values back or starting and stopping services.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);

        // Scrolls to the bottom only when the launching intent carries IS_SCROLL set to true.
        scrollBottom();

        // Same preferences file used throughout this class; crm is read once here and is not
        // refreshed later.
        shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        crm = shp.getString("crm_Key", "");

        builder = new AlertDialog.Builder(this);

        serverStatus = (ImageView) findViewById(R.id.serverConnentionStatus);
        getDatabasePath("VBOTouch.db");

        // ActivityNotFoundException is caught so that a device with no app for ACTION_VIEW just
        // logs the trace instead of crashing on the tap.
        findViewById(R.id.privacy_policy).setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        });

        serverStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check URL is built from the text currently in the local scanning URL field.
                // ServerConnectionCheck dismisses this dialog when it ends, and update sets the
                // online icon only when the response body is exactly "yes".
                String url = CommContants.isServerConnectedURL(getBaseContext(), txt_local_scanning_url.getText().toString());
                m_ProgressDialog = ProgressDialog.show(SettingsActivity.this, getString(R.string.please_wait),
                        getString(R.string.checking_server_connection), true);
                conCheckTask = new ServerConnectionCheck();
                conCheckTask.execute(url);
            }
        });

        // Starts at the root view, the ScrollView with id parent, so that touching any non-text
        // view hides the keyboard.
        setupUI(findViewById(R.id.parent));

        openSelectiveTick = (RelativeLayout) findViewById(R.id.btn_SelectiveTickets);
        openSelectiveTick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loadEventInfo shows its own alert when no event is selected, so nothing else
                // happens here on false.
                if (loadEventInfo()) {
                    Intent intent = new Intent(SettingsActivity.this, SelectiveTicketActivity.class);
                    startActivity(intent);
                }
            }
        });
        GlobalFlags.setIsShow(false);

        local_scanning_url_container = (RelativeLayout) findViewById(R.id.local_scanning_url_container);
        txt_local_scanning_url = (EditText) findViewById(R.id.txt_local_scanning_url);
        // Any failure in this block is printed and the rest of onCreate still runs, leaving the
        // affected switches at their layout defaults.
        try {
            // INITIALIZE PREFERENCES
            enableDisablePayworks();

            // enableDisablePayworks ran first: it created the GlobalDBAdapter tables and made sure
            // payworks_isEnable exists, so the reads in this block find their table and key.
            String opticonEnabled = "";

            GlobalDBAdapter dbAdapter = new GlobalDBAdapter(this);
            dbAdapter.open();
            opticonEnabled = dbAdapter.getKeyMetaValue("Opticon_isEnable");
            // CHECK FOR OPTICON STATUS
            opticon_enabler = (SwitchCompat) findViewById(R.id.enable_scanner);
            switchSunmiL2k = (SwitchCompat) findViewById(R.id.switchSunmiL2k);
            // getDeviceName gives the manufacturer and model, for example "Acme X1". The checks
            // below compare against that combined text.
            String deviceName = getDeviceName();
            // The switchSunmiL2k switch is checked only for this one exact device name, compared
            // without regard to case. Otherwise it keeps its layout default.
            if (deviceName.equalsIgnoreCase("SUNMI L2K")) {
                switchSunmiL2k.setChecked(true);
            }

            // Unless the device name contains one of these five model codes, the scanner switch is
            // unchecked, disabled and dimmed to 0.7 alpha. updateOpticonScanSettings is then
            // called with it, so "disabled" is stored for its key and that method's toast is
            // shown.
            if (!deviceName.contains("H-21")
                    && !deviceName.contains("H-22")
                    && !deviceName.contains("H-27")
                    && !deviceName.contains("H-32")
                    && !deviceName.contains("H-28")) {
                opticon_enabler.setEnabled(false);
                opticon_enabler.setChecked(false);
                updateOpticonScanSettings(opticon_enabler);
                opticon_enabler.setAlpha(0.7f);
            }

            // payworksToggleButton must be found before the swiper restore below, because
            // setUp_idt_swiper_status recolors it.
            payworksToggleButton = (SwitchCompat) findViewById(R.id.idt_payworks_status);
            // The scanner switch follows the stored Opticon_isEnable value, and only the "enabled"
            // case gets the highlight color.
            if (opticonEnabled.equals("enabled")) {
                opticon_enabler.setChecked(true);
                opticon_enabler.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            } else {
                opticon_enabler.setChecked(false);
            }
            // CHECK FOR PAYWORKS STATUS
            String payworksEnabled = dbAdapter.getKeyMetaValue("payworks_isEnable");
            if (payworksEnabled.equals("enabled")) {
                payworksToggleButton.setChecked(true);
            } else {
                payworksToggleButton.setChecked(false);
            }
            // CHECK FOR IDT ENABLED OR NOT
            String getIDTSwiperStatus = dbAdapter.getKeyMetaValue("IDT_SWIPER_STATUS");
            // The swiper and payworksToggleButton are kept exclusive. A stored enabled swiper
            // turns the other switch off here, just as idtSwiperSettings and idtPayworks do when
            // the user taps them.
            if (getIDTSwiperStatus.equals("enabled")) {
                setUp_idt_swiper_status(true);
                payworksToggleButton.setChecked(false);
            } else {
                setUp_idt_swiper_status(false);
            }

            idt_local_scanning_status = (SwitchCompat) findViewById(R.id.idt_local_scanning_status);
            // CHECK FOR LOCAL SCANNING ENABLED OR NOT
            String getIDTLocalScanningStatus = dbAdapter.getKeyMetaValue("local_scanning_isEnable");
            // The URL field is filled and its container shown only when local scanning is stored
            // as enabled. This setText runs before the URL TextWatcher is attached, so it does not
            // write the value back.
            if (getIDTLocalScanningStatus.equals("enabled")) {
                idt_local_scanning_status.setChecked(true);
                String getIDTLocalScanningURL = dbAdapter.getKeyMetaValue("local_scanning_url");
                txt_local_scanning_url.setText(getIDTLocalScanningURL);
                local_scanning_url_container.setVisibility(View.VISIBLE);
            } else {
                idt_local_scanning_status.setChecked(false);
            }
            dbAdapter.close();
        } catch (Exception e) {
            System.out.println(e);
        }


        // These three radio buttons are kept in fields because displaySettings,
        // updateScanModeSettings and ParseDataDownloaded check or recolor them.
        onlineScanMode = (AppCompatRadioButton) findViewById(R.id.btn_scanMode_online);
        offlineScanMode = (AppCompatRadioButton) findViewById(R.id.btn_ScanMode_offline);
        localScanMode = (AppCompatRadioButton) findViewById(R.id.btn_ScanMode_local);
        checkIncheckOutToggleBtn = (SwitchCompat) findViewById(R.id.checkInCheckOutToggle);
        image_upload_mode = (SwitchCompat) findViewById(R.id.image_upload_mode);
        txt_local_scanning_url = (EditText) findViewById(R.id.txt_local_scanning_url);
        txt_local_scanning_url.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // Tapping the URL field resets the server icon to not-connected. A new check through the
        // status icon is then needed to show online or offline again.
        txt_local_scanning_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverStatus.setImageDrawable(getResources().getDrawable(R.drawable.btn_not_connected_server));
            }
        });
        //----- Setting Text View change font

        // CHANGE FONT FOR ENABLE_ TEXT -----
        enable = (TextView) findViewById(R.id.enable);
        // This block and the ones that follow only look up labels and give them the regular font;
        // none of them changes stored settings.
        enable.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR OPTICON TEXT
        opticonScan = (TextView) findViewById(R.id.opticon);
        opticonScan.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR PAYWORKS HARDWARE
        txt_payworks = (TextView) findViewById(R.id.txt_payworks);
        txt_payworks.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        loacl_scanning = (TextView) findViewById(R.id.loacl_scanning);
        loacl_scanning.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        payworks = (TextView) findViewById(R.id.payworks);
        payworks.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR SCAN_ MODE
        scan = (TextView) findViewById(R.id.scan);
        scan.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR SWIPE _
        swipSet = (TextView) findViewById(R.id.swipSet);
        swipSet.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR MODE
        IDTS = (TextView) findViewById(R.id.IDTS);
        IDTS.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR NECESSARY PICTURE UPLOAD
        imgUp = (TextView) findViewById(R.id.imgUp);
        imgUp.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR Disable
        imgUpV = (TextView) findViewById(R.id.imgUpV);
        imgUpV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        // ------Information Label change font
        //CHANGE FONT FOR APP
        appInfo = (TextView) findViewById(R.id.appInfo);
        appInfo.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR APP ID LABEL
        appId = (TextView) findViewById(R.id.appId);
        appId.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        //CHANGE FONT FOR PHONE
        phId = (TextView) findViewById(R.id.phId);
        phId.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR APP ID
        appIdV = (TextView) findViewById(R.id.appIdV);
        appIdV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        // ---------Support and Help label
        // CHANGE FONT FOR SUPPORT AND HELP
        suppHelp = (TextView) findViewById(R.id.suppHelp);
        suppHelp.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR PHONE LABEL
        phIdH = (TextView) findViewById(R.id.phIdH);
        phIdH.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE PHONE NUMBER
        phIdHV = (TextView) findViewById(R.id.phIdHV);
        phIdHV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE EMAIL
        email = (TextView) findViewById(R.id.emailH);
        email.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FONT FOR EMAIL ADDRESS
        emailV = (TextView) findViewById(R.id.emailHV);
        emailV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        // CHANGE FAQ FONT
        faqq = (TextView) findViewById(R.id.faqq);
        faqq.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        // This row opens the contact URL. It is reachable only when layoutFaq is visible, which
        // the visibility logic below ties to a non-empty URL.
        loadFormBtn = (RelativeLayout) findViewById(R.id.faqqV);
        loadFormTxt = (TextView) findViewById(R.id.load_form_txt);
        loadFormTxt.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        // Hide row label Support and Help or its rows.
        layoutSupportAndHelp = findViewById(R.id.layout_supp_and_help);
        layoutPhone = findViewById(R.id.layoutPhone);
        layoutEmail = findViewById(R.id.layoutEmail);
        layoutFaq = findViewById(R.id.layoutFaq);

        // The contact phone, email and URL come from preferences with "" as the default. They
        // drive both the label text and the row visibility below.
        sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        String contact_pone = sharedPreferences.getString("contact_pone", "");
        String contact_email = sharedPreferences.getString("contact_email", "");
        String contct_url = sharedPreferences.getString("contact_url", "");

        phIdHV.setText(contact_pone);
        emailV.setText(contact_email);

        loadFormBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = contct_url;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });

        // Rows are first made visible and then hidden case by case, so a value cleared since the
        // last launch still hides its row.
        layoutSupportAndHelp.setVisibility(View.VISIBLE);
        layoutPhone.setVisibility(View.VISIBLE);
        layoutEmail.setVisibility(View.VISIBLE);
        layoutFaq.setVisibility(View.VISIBLE);

        // With all three values empty, the whole section is hidden. For example, with a phone but
        // no email or URL, the section stays and only layoutEmail and layoutFaq are hidden.
        if (TextUtils.isEmpty(contact_pone) && TextUtils.isEmpty(contact_email) && TextUtils.isEmpty(contct_url)) {
            layoutSupportAndHelp.setVisibility(View.GONE);
        } else {

            if (TextUtils.isEmpty(contact_pone)) {
                layoutPhone.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(contact_email)) {
                layoutEmail.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(contct_url)) {
                layoutFaq.setVisibility(View.GONE);
            }

        }

        toggleButton_GroupButton = (SwitchCompat) findViewById(R.id.group_scan_toggle);

        // One editor is shared by the group-scan and check-in/out listeners; each listener commits
        // its own change synchronously.
        final SharedPreferences toggleSharedPreference = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        // Set shared preference to get value
        final SharedPreferences.Editor editor = toggleSharedPreference.edit();

        // A click listener is used rather than a checked-change listener, so the programmatic
        // setChecked during restore further down does not write the preference again.
        toggleButton_GroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (toggleButton_GroupButton.isChecked()) {
                    editor.putString("group_button_save_key_for_scan", "enabled");
                    toggleButton_GroupButton.setTextColor(getResources().getColor(R.color.viewfinder_laser));
                } else {
                    editor.putString("group_button_save_key_for_scan", "disabled");
                    toggleButton_GroupButton.setTextColor(Color.BLACK);
                }
                ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, toggleButton_GroupButton);
                editor.commit();
            }
        });

        // Stores "yes" or "no" under checkInOut. displaySettings reads it back with "yes" as the
        // default.
        checkIncheckOutToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkIncheckOutToggleBtn.isChecked()) {
                    editor.putString("checkInOut", "yes");
                    checkIncheckOutToggleBtn.setTextColor(getResources().getColor(R.color.viewfinder_laser));
                } else {
                    editor.putString("checkInOut", "no");
                    checkIncheckOutToggleBtn.setTextColor(Color.BLACK);
                }
                editor.commit();
            }
        });

        final SharedPreferences toggleSharedPreferenceForServerClient = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        txt_server_ip_port = (TextView) findViewById(R.id.txt_server_ip_port);

        // Role flag: "0" is client and "1" is server, with client as the default.
        String Server_on_off_toggle = toggleSharedPreferenceForServerClient.getString("server_client_key_detector", "0");

        String read_server_address = toggleSharedPreferenceForServerClient.getString("nanohttpd_server_address", "");
        selected_scan_mode = toggleSharedPreferenceForServerClient.getString("scan_Mode", "0");
        LinearLayout server_url_container = (LinearLayout) findViewById(R.id.server_url_container);
        RelativeLayout server_ip_address_container = (RelativeLayout) findViewById(R.id.server_ip_address_container);


        // The server/client radios are set before their listener is attached further down.
        // Restoring the role therefore neither starts nor stops BGService.
        if (Server_on_off_toggle.equals("0")) {
            server_url_container.setVisibility(View.GONE);
            server_ip_address_container.setVisibility(View.VISIBLE);
            ((RadioButton) findViewById(R.id.server_toggle_rbtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.client_toggle_rbtn)).setChecked(true);
        } else {
            server_url_container.setVisibility(View.VISIBLE);
            server_ip_address_container.setVisibility(View.GONE);
            txt_server_ip_port.setText(read_server_address);
            ((RadioButton) findViewById(R.id.server_toggle_rbtn)).setChecked(true);

            // The server role also shows both sync button rows, matching the server branch of the
            // listener below.
            findViewById(R.id.sync_buttons_container).setVisibility(View.VISIBLE);
            findViewById(R.id.sync_ticket_buttons_container).setVisibility(View.VISIBLE);

            ((RadioButton) findViewById(R.id.client_toggle_rbtn)).setChecked(false);
        }

        toggleSharedPreferenceForServerClient.edit();

        ((RadioGroup) findViewById(R.id.toggle_server_client)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Switching role reshapes the panels and the stored values together. The server side
            // counts stored barcodes, clears local_scanning_url, records the device IP and starts
            // BGService. The client side stops BGService, clears the stored address and reloads
            // the local URL.
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {


                LinearLayout server_url_container = (LinearLayout) findViewById(R.id.server_url_container);
                RelativeLayout server_ip_address_container = (RelativeLayout) findViewById(R.id.server_ip_address_container);
                LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);

                SharedPreferences toggleSharedPreferenceForServerClient = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);

                // Set shared preference to get value
                SharedPreferences.Editor editor = toggleSharedPreferenceForServerClient.edit();
                // Checked if Server / Client has been selected
                if (checkedId == R.id.server_toggle_rbtn) {

                    // The icon goes back to not-connected because the previous check result no
                    // longer applies to the new role.
                    serverStatus.setImageDrawable(getResources().getDrawable(R.drawable.btn_not_connected_server));
                    ScanLogDBAdapter scanLogDBAdapterServer = new ScanLogDBAdapter(SettingsActivity.this);
                    scanLogDBAdapterServer.open();
                    int barcodeCount = scanLogDBAdapterServer.getBarcodes();
                    scanLogDBAdapterServer.close();

                    // The barcode count comes from the scan log. For example, 3 stored barcodes
                    // show the status row with TOTAL BARCODES = 3, and 0 hides it.
                    if (barcodeCount > 0) {
                        barcodes_status.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = " + barcodeCount);

                    } else {

                        barcodes_status.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = 0");

                    }

                    GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(getBaseContext());
                    globalDBAdapter.open();

                    // The stored local URL is cleared when becoming server, but the text field
                    // keeps its current text until it is reloaded.
                    if (globalDBAdapter.isKeyExist("local_scanning_url")) {
                        globalDBAdapter.updateEntry("local_scanning_url",
                                "");
                    } else {
                        globalDBAdapter.insertEntry("local_scanning_url",
                                "");
                    }

                    // Put server radio button flag ( 1 = server, 0 = client)
                    editor.putString("server_client_key_detector", "1");

                    server_url_container.setVisibility(View.VISIBLE);

                    findViewById(R.id.sync_buttons_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.sync_ticket_buttons_container).setVisibility(View.VISIBLE);

                    // The address from AppConstants.getIpAddress is shown and stored under
                    // nanohttpd_server_address, so displaySettings and onCreate can show it again.
                    String url = AppConstants.getIpAddress();
                    txt_server_ip_port.setText(url);
                    editor.putString("nanohttpd_server_address", url);

                    Intent intent = new Intent(
                            getBaseContext(),
                            BGService.class
                    );
                    // BGService runs only while the server role is chosen. The client branch and
                    // each scan-mode change in updateScanModeSettings stop it.
                    startService(intent);

                    server_ip_address_container.setVisibility(View.GONE);

                } else {

                    // Remove barcodes list
                    barcodes_status.setVisibility(View.GONE);

                    // The client role resets both the flag and the stored server address.
                    editor.putString("server_client_key_detector", "0");
                    editor.putString("nanohttpd_server_address", "");

                    server_url_container.setVisibility(View.GONE);

                    Intent intent = new Intent(
                            getBaseContext(),
                            BGService.class
                    );
                    stopService(intent);


                    // The reloaded text goes through setText, so the URL TextWatcher fires and
                    // upserts the same value back into GlobalDBAdapter.
                    GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(getBaseContext());
                    globalDBAdapter.open();
                    String getIDTLocalScanningURL = globalDBAdapter.getKeyMetaValue("local_scanning_url");
                    txt_local_scanning_url.setText(getIDTLocalScanningURL);

                    server_ip_address_container.setVisibility(View.VISIBLE);

                    findViewById(R.id.sync_buttons_container).setVisibility(View.GONE);
                    findViewById(R.id.sync_ticket_buttons_container).setVisibility(View.GONE);
                }

                // One commit covers whichever branch ran.
                editor.commit();
            }
        });

        // setChecked does not trigger the OnClickListener attached above, so restoring leaves the
        // stored value untouched.
        if (toggleSharedPreference.getString("group_button_save_key_for_scan", "disabled").equals("enabled")) {
            toggleButton_GroupButton.setChecked(true);
            toggleButton_GroupButton.setTextColor(getResources().getColor(R.color.viewfinder_laser));
        } else {
            toggleButton_GroupButton.setChecked(false);
        }

        editText_deviceName = (EditText) findViewById(R.id.editText_deviceName);
        editText_deviceName.clearFocus();

        SharedPreferences sharedPreferencesDeviceName = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        String device_name = sharedPreferencesDeviceName.getString("offline_settings_info_device_name_key", "");

        editText_deviceName.setText(device_name);
        // LengthFilter caps the field at 20 characters; pasting 25 characters keeps the first 20.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(20);
        editText_deviceName.setFilters(filters);
        // Attached after the restoring setText, so only later edits are saved. Each keystroke
        // commits the whole field text.
        editText_deviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("offline_settings_info_device_name_key", editText_deviceName.getText().toString());
                editor.commit();

            }
        });

        // Each change, typed or set from code, upserts the field text as local_scanning_url.
        // Exceptions are swallowed, so typing continues even if the database write fails.
        txt_local_scanning_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    GlobalDBAdapter global = new GlobalDBAdapter(SettingsActivity.this);
                    global.open();

                    if (global.isKeyExist("local_scanning_url")) {
                        global.updateEntry("local_scanning_url",
                                editable.toString());
                    } else {
                        global.insertEntry("local_scanning_url",
                                editable.toString());
                    }
                    global.close();
                } catch (Exception e) {
                }
            }
        });

        scanSet = (TextView) findViewById(R.id.scanSet);
        scanSet.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.icon_menu,  /* nav drawer image to replace 'Up' caret */
                R.string.blank,  /* "open drawer" description for accessibility */
                R.string.blank  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Hides the soft keyboard when the drawer opens, so the drawer is not covered by a
                // keyboard left open from an edit field.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on each drawer state change, so the menu_crm item is hidden again whenever
                // the drawer moves.
                if (crm.equals("0")) {
                    findViewById(R.id.menu_crm).setVisibility(View.GONE);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        // The toggle is registered as the drawer's listener so the overrides above receive its
        // events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // GET ORGANIZATION ID
        this.organizationID = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE).getString("USER_ID", "0");
        // ------- VBO VERSION ----------
        final TextView vboVersions = (TextView) findViewById(R.id.tv_device_id);

        // Change font to Roboto Regular
        vboVersions.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        // If the package lookup fails, version stays empty. The finally block sets the label in
        // either case.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            vboVersions.setText(version);
        }

        // This dialog is closed by returnRes or responseError at the end of displaySettings.
        m_ProgressDialog = ProgressDialog.show(SettingsActivity.this, getString(R.string.please_wait), "Loading settings ...", true);

        // Call display Settings function to get information from database
        final Handler mHandler = new Handler();
        // The Handler is created on the main thread, so displaySettings runs later on that same
        // thread, after onCreate returns. Because it already runs on the UI thread, its
        // runOnUiThread calls execute at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displaySettings();
            }
        });
        setRecyclerView();


        scanTypeSelector = (AppCompatSpinner) findViewById(R.id.scan_type_selector);

        // List order fixes the mapping used below: position 0 is check-in and stored as "in",
        // position 1 is check-out and stored as "out".
        scanTypes = new ArrayList<>();
        scanTypes.add(this.getString(R.string.check_in_text));
        scanTypes.add(this.getString(R.string.check_out_text));

        scanTypeAdapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_item, scanTypes);
        // Drop down layout style - list view with radio button
        scanTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        scanTypeSelector.setAdapter(scanTypeAdapter);

        SharedPreferences sPref = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        String scanType = sPref.getString("scan_type", "in");
        Log.d("DEFAULT SCAN TYPE", scanType);
        SharedPreferences.Editor sEditor = sPref.edit();

        // A stored value other than "in" or "out" leaves the spinner at its default first
        // position.
        if (scanType.equals("in")) {
            scanTypeSelector.setSelection(0);
        } else if (scanType.equals("out")) {
            scanTypeSelector.setSelection(1);
        }

        // A Spinner also reports its first selection once laid out, so opening the screen commits
        // the shown position again. A stored "x" is thus rewritten as "in".
        scanTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("POSITION", position + "");
                if (position == 0) {
                    sEditor.putString("scan_type", "in");
                } else {
                    sEditor.putString("scan_type", "out");
                }
                sEditor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        rgCameraLight = findViewById(R.id.rgCameraLight);
        rbOn = findViewById(R.id.rbOn);
        rbOff = findViewById(R.id.rbOff);
        rbAuto = findViewById(R.id.rbAuto);

        rgCameraLight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedRB = group.getCheckedRadioButtonId();
                // Stores the text label of the checked button, not its id. setCameraLightMode
                // reads back that same text.
                DataHandler.updatePreferences("camera_light", ((RadioButton) findViewById(selectedRB)).getText().toString());

            }
        });

        // Called after the listener is attached, so checking the restored button fires the
        // listener and stores its label text again.
        setCameraLightMode(DataHandler.getStringPreferences("camera_light"));

    }

    /**
     * Matches case-insensitively against the on and auto strings. "AUTO" selects rbAuto when that
     * string reads "Auto", and any other value falls through to rbOff.
     */
    private void setCameraLightMode(String value) {
        if (value.equalsIgnoreCase(getString(R.string.auto_text)))
            rbAuto.setChecked(true);
        else if (value.equalsIgnoreCase(getString(R.string.on_text)))
            rbOn.setChecked(true);
        else
            rbOff.setChecked(true);

    }

    private void scrollBottom() {

        // The scroll is posted so that it runs after layout, when getBottom returns the measured
        // height.
        if (getIntent().getBooleanExtra("IS_SCROLL", false)) {
            final ScrollView scrollView = (ScrollView) findViewById(R.id.parent);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView.getBottom());
                }
            });
        }
    }

    /**
     * Fills the language list from the language_arr string array through LanguageAdapter in a
     * vertical list.
     */
    private void setRecyclerView() {

        recyclerView = (RecyclerView) findViewById(R.id.rvLanguage);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        String[] data = getResources().getStringArray(R.array.language_arr);

        mAdapter = new LanguageAdapter(this, data);

        // set adapter
        recyclerView.setAdapter(mAdapter);

    }


    /**
     * Creates the global tables if needed and sets up payworks_isEnable from the payworks
     * preference. With "1", an existing stored value is kept and a missing one starts as
     * "disabled". Any other value, including the "-1" default, forces "disabled".
     */
    private void enableDisablePayworks() {
        GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(SettingsActivity.this);
        globalDBAdapter.open();
        globalDBAdapter.createTablesIFNotExists();
        String payworks = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE).
                getString("payworks", "-1");
        if (payworks.equalsIgnoreCase("1")) {
            if (!globalDBAdapter.isKeyExist("payworks_isEnable")) {
                globalDBAdapter.insertEntry("payworks_isEnable", "disabled");
            }
        } else {
            if (globalDBAdapter.isKeyExist("payworks_isEnable")) {
                globalDBAdapter.updateEntry("payworks_isEnable", "disabled");
            } else {
                globalDBAdapter.insertEntry("payworks_isEnable", "disabled");
            }
        }
        globalDBAdapter.close();
    }


    /**
     * Finds the drawer if the field is still unset and switches between open and closed. Before
     * opening, it hides menu_crm when crm is "0".
     */
    public void toggleMenuDrawer(View view) {
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            if (crm.equals("0")) {
                findViewById(R.id.menu_crm).setVisibility(View.GONE);
            }
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }


    /*
     * SAVE SCAN MODE [ONLINE OFFLINE LOCAL]
     */
    public void updateScanModeSettings(View view) {
        // Saves the scan mode picked by the tapped radio button. Preferences get scan_Mode plus
        // the server/client flag, and GlobalDBAdapter gets IS_OFFLINE_MODE ("online", "offline" or
        // "local") and local_scanning_isEnable. The method then shows the matching panels. For
        // example, tapping offline stores "1", "offline" and "disabled", and shows the sync
        // buttons.
        SharedPreferences sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        AppCompatRadioButton tempRBOnline = (AppCompatRadioButton) findViewById(R.id.btn_scanMode_online);
        AppCompatRadioButton tempRBOffline = (AppCompatRadioButton) findViewById(R.id.btn_ScanMode_offline);
        AppCompatRadioButton tempLocalMode = (AppCompatRadioButton) findViewById(R.id.btn_ScanMode_local);

        // Online and offline both stop BGService and clear the stored local URL, so no
        // local-server state carries over into these modes.
        if (view.getId() == R.id.btn_scanMode_online) {
            serverStatus.setImageDrawable(getResources().getDrawable(R.drawable.btn_not_connected_server));
            LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
            barcodes_status.setVisibility(View.GONE);

            this.selected_scan_mode = "0";
            editor.putString("scan_Mode", this.selected_scan_mode);
            tempRBOffline.setChecked(false);
            tempRBOffline.setTextColor(Color.BLACK);
            tempLocalMode.setChecked(false);
            tempLocalMode.setTextColor(Color.BLACK);
            tempRBOnline.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            tempRBOnline.setChecked(true);

            Intent intent = new Intent(
                    getBaseContext(),
                    BGService.class);
            stopService(intent);

            editor.putString("server_client_key_detector", "0");

            GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(getBaseContext());
            globalDBAdapter.open();

            if (globalDBAdapter.isKeyExist("local_scanning_url")) {
                globalDBAdapter.updateEntry("local_scanning_url",
                        "");
            } else {
                globalDBAdapter.insertEntry("local_scanning_url",
                        "");
            }

        } else if (view.getId() == R.id.btn_ScanMode_offline) {
            LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
            barcodes_status.setVisibility(View.GONE);
            serverStatus.setImageDrawable(getResources().getDrawable(R.drawable.btn_not_connected_server));

            editor.putString("server_client_key_detector", "0");
            this.selected_scan_mode = "1";
            editor.putString("scan_Mode", this.selected_scan_mode);
            tempRBOffline.setChecked(true);
            tempRBOffline.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            tempLocalMode.setChecked(false);
            tempLocalMode.setTextColor(Color.BLACK);
            tempRBOnline.setTextColor(Color.BLACK);
            tempRBOnline.setChecked(false);

            Intent intent = new Intent(
                    getBaseContext(),
                    BGService.class);
            stopService(intent);

            GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(getBaseContext());
            globalDBAdapter.open();

            if (globalDBAdapter.isKeyExist("local_scanning_url")) {
                globalDBAdapter.updateEntry("local_scanning_url",
                        "");
            } else {
                globalDBAdapter.insertEntry("local_scanning_url",
                        "");
            }

        } else if (view.getId() == R.id.btn_ScanMode_local) {
            // Local mode does not clear the stored URL, because this mode uses it.
            selected_scan_mode = "2";
            editor.putString("scan_Mode", this.selected_scan_mode);
            tempRBOffline.setChecked(false);
            tempRBOffline.setTextColor(Color.BLACK);
            tempLocalMode.setChecked(true);
            tempLocalMode.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            tempRBOnline.setChecked(false);
            tempRBOnline.setTextColor(Color.BLACK);

            ((RadioButton) findViewById(R.id.server_toggle_rbtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.client_toggle_rbtn)).setChecked(true);


            // Checking client_toggle_rbtn above can fire the role listener in onCreate, which
            // stops the service and commits "0" and "" itself. The same values are then written
            // again through this editor.
            findViewById(R.id.server_ip_address_container).setVisibility(View.VISIBLE);
            editor.putString("server_client_key_detector", "0");
            editor.putString("nanohttpd_server_address", "");

            Intent intent = new Intent(
                    getBaseContext(),
                    BGService.class);
            stopService(intent);
        }

        // Update theme radio button
        updateRadioButtonTheme();

        // Preferences are committed before the database writes below, so a later database failure
        // shows the toast while the new scan_Mode stays saved.
        editor.commit();
        try {
            LinearLayout sync_buttons_container = (LinearLayout) findViewById(R.id.sync_buttons_container);
            LinearLayout sync_ticket_buttons_container = (LinearLayout) findViewById(R.id.sync_ticket_buttons_container);
            LinearLayout client_server_btn_container = (LinearLayout) findViewById(R.id.client_server_btn_container);
            LinearLayout server_url_container_local = (LinearLayout) findViewById(R.id.server_url_container);
            RelativeLayout server_ip_address_container = (RelativeLayout) findViewById(R.id.server_ip_address_container);

            GlobalDBAdapter global = new GlobalDBAdapter(this);
            global.open();

            // Online hides every sync and server panel and disables local scanning.
            if (selected_scan_mode.equals("0")) {
                if (global.isKeyExist("local_scanning_isEnable")) {
                    global.updateEntry("local_scanning_isEnable",
                            "disabled");
                } else {
                    global.insertEntry("local_scanning_isEnable",
                            "disabled");
                }

                if (global.isKeyExist("IS_OFFLINE_MODE")) {
                    global.updateEntry("IS_OFFLINE_MODE",
                            "online");
                } else {
                    global.insertEntry("IS_OFFLINE_MODE",
                            "online");
                }
                client_server_btn_container.setVisibility(View.GONE);
                sync_buttons_container.setVisibility(View.GONE);
                sync_ticket_buttons_container.setVisibility(View.GONE);
                server_url_container_local.setVisibility(View.GONE);
                server_ip_address_container.setVisibility(View.GONE);

            } else if (selected_scan_mode.equals("1")) {
                // Offline disables local scanning and shows both sync button rows, which are the
                // only panels the data and ticket transfers use.
                if (global.isKeyExist("local_scanning_isEnable")) {
                    global.updateEntry("local_scanning_isEnable",
                            "disabled");
                } else {
                    global.insertEntry("local_scanning_isEnable",
                            "disabled");
                }

                if (global.isKeyExist("IS_OFFLINE_MODE")) {
                    global.updateEntry("IS_OFFLINE_MODE",
                            "offline");
                } else {
                    global.insertEntry("IS_OFFLINE_MODE",
                            "offline");
                }
                client_server_btn_container.setVisibility(View.GONE);
                sync_buttons_container.setVisibility(View.VISIBLE);
                sync_ticket_buttons_container.setVisibility(View.VISIBLE);
                server_url_container_local.setVisibility(View.GONE);
                server_ip_address_container.setVisibility(View.GONE);
            } else if (selected_scan_mode.equals("2")) {

                // Local mode enables local scanning and reloads the stored URL into the field in
                // both branches. The client/server choice and the server IP container are shown.
                if (global.isKeyExist("IS_OFFLINE_MODE")) {
                    global.updateEntry("IS_OFFLINE_MODE",
                            "local");
                } else {
                    global.insertEntry("IS_OFFLINE_MODE",
                            "local");
                }

                if (global.isKeyExist("local_scanning_isEnable")) {
                    global.updateEntry("local_scanning_isEnable",
                            "enabled");
                    local_scanning_url_container.setVisibility(View.VISIBLE);
                    String getIDTLocalScanningURL = global.getKeyMetaValue("local_scanning_url");
                    txt_local_scanning_url.setText(getIDTLocalScanningURL);
                } else {
                    global.insertEntry("local_scanning_isEnable",
                            "enabled");

                    String getIDTLocalScanningURL = global.getKeyMetaValue("local_scanning_url");
                    txt_local_scanning_url.setText(getIDTLocalScanningURL);
                    local_scanning_url_container.setVisibility(View.VISIBLE);
                }

                client_server_btn_container.setVisibility(View.VISIBLE);
                sync_buttons_container.setVisibility(View.GONE);
                sync_ticket_buttons_container.setVisibility(View.GONE);
                server_url_container_local.setVisibility(View.GONE);
                server_ip_address_container.setVisibility(View.VISIBLE);
            }
            global.close();
            // setupAppMenu runs after the mode change so that it sees the newly stored values.
            setupAppMenu();

        } catch (Exception e) {
            Log.e("Settings", e.getMessage());
            Toast.makeText(this, getString(R.string.error_occur_updating_scan), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * SAVE IMAGE UPLOAD MODE
     */
    public void imageUploadSettings(View view) {
        // Upserts PROFILE_PICTURE_REQUIRED from the switch state and highlights the switch when it
        // is on. displaySettings reads the value on the next load.
        try {
            SwitchCompat tempCB = (SwitchCompat) view;
            GlobalDBAdapter global = new GlobalDBAdapter(this);
            global.open();
            if (tempCB.isChecked()) {
                if (global.isKeyExist("PROFILE_PICTURE_REQUIRED")) {
                    global.updateEntry("PROFILE_PICTURE_REQUIRED", "enabled");
                } else {
                    global.insertEntry("PROFILE_PICTURE_REQUIRED", "enabled");
                }
                tempCB.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            } else {
                if (global.isKeyExist("PROFILE_PICTURE_REQUIRED")) {
                    global.updateEntry("PROFILE_PICTURE_REQUIRED", "disabled");
                } else {
                    global.insertEntry("PROFILE_PICTURE_REQUIRED", "disabled");
                }
                tempCB.setTextColor(Color.BLACK);
            }
            global.close();
            Toast.makeText(this, getString(R.string.image_upload_mode), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Settings", e.getMessage());
            Toast.makeText(this, getString(R.string.error_updating_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checking the swiper switch turns payworksToggleButton off and stores payworks_isEnable
     * "disabled" with IDT_SWIPER_STATUS "enabled". Unchecking does the reverse, so exactly one of
     * the two is stored as enabled after a tap.
     */
    public void idtSwiperSettings(View view) {
        try {
            SwitchCompat tempCB = (SwitchCompat) view;
            GlobalDBAdapter global = new GlobalDBAdapter(this);
            global.open();
            if (tempCB.isChecked()) {
                payworksToggleButton.setChecked(false);
                payworksToggleButton.setTextColor(Color.BLACK);

                if (global.isKeyExist("payworks_isEnable")) {
                    global.updateEntry("payworks_isEnable", "disabled");
                } else {
                    global.insertEntry("payworks_isEnable", "disabled");
                }

                if (global.isKeyExist("IDT_SWIPER_STATUS")) {
                    global.updateEntry("IDT_SWIPER_STATUS", "enabled");
                } else {
                    global.insertEntry("IDT_SWIPER_STATUS", "enabled");
                }
                tempCB.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            } else {
                payworksToggleButton.setChecked(true);
                payworksToggleButton.setTextColor(getResources().getColor(R.color.viewfinder_laser));

                if (global.isKeyExist("payworks_isEnable")) {
                    global.updateEntry("payworks_isEnable", "enabled");
                } else {
                    global.insertEntry("payworks_isEnable", "enabled");
                }

                if (global.isKeyExist("IDT_SWIPER_STATUS")) {
                    global.updateEntry("IDT_SWIPER_STATUS", "disabled");
                } else {
                    global.insertEntry("IDT_SWIPER_STATUS", "disabled");
                }
                tempCB.setTextColor(Color.BLACK);
            }
            global.close();

            Toast.makeText(this, "IDT swiper settings updated!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Settings", e.getMessage());
            Toast.makeText(this, "Error occur while updating IDT swiper settings!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of idtSwiperSettings for payworksToggleButton. When it is checked, the swiper is
     * switched off and stored "disabled" while payworks is stored "enabled", and unchecking
     * reverses both. Exceptions are swallowed without a message.
     */
    public void idtPayworks(View view) {
        try {
            SwitchCompat tempCB = (SwitchCompat) view;
            GlobalDBAdapter global = new GlobalDBAdapter(this);
            global.open();
            if (tempCB.isChecked()) {
                // Called from a click on the UI thread, so runOnUiThread runs this at once rather
                // than queueing it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setUp_idt_swiper_status(false);
                    }
                });

                if (global.isKeyExist("IDT_SWIPER_STATUS")) {
                    global.updateEntry("IDT_SWIPER_STATUS", "disabled");
                } else {
                    global.insertEntry("IDT_SWIPER_STATUS", "disabled");
                }

                if (global.isKeyExist("payworks_isEnable")) {
                    global.updateEntry("payworks_isEnable", "enabled");
                } else {
                    global.insertEntry("payworks_isEnable", "enabled");
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setUp_idt_swiper_status(true);
                    }
                });

                if (global.isKeyExist("IDT_SWIPER_STATUS")) {
                    global.updateEntry("IDT_SWIPER_STATUS", "enabled");
                } else {
                    global.insertEntry("IDT_SWIPER_STATUS", "enabled");
                }

                if (global.isKeyExist("payworks_isEnable")) {
                    global.updateEntry("payworks_isEnable", "disabled");
                } else {
                    global.insertEntry("payworks_isEnable", "disabled");
                }
            }
            global.close();

            Toast.makeText(this, "Payworks settings updated!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Upserts Opticon_isEnable from the switch state and toasts. onCreate also calls it with the
     * unchecked switch on devices outside its model list.
     */
    public void updateOpticonScanSettings(View view) {
        try {
            SwitchCompat tempCB = (SwitchCompat) view;
            GlobalDBAdapter global = new GlobalDBAdapter(this);
            global.open();
            if (tempCB.isChecked()) {
                if (global.isKeyExist("Opticon_isEnable")) {
                    global.updateEntry("Opticon_isEnable", "enabled");
                } else {
                    global.insertEntry("Opticon_isEnable", "enabled");
                }
                tempCB.setTextColor(getResources().getColor(R.color.viewfinder_laser));

            } else {
                if (global.isKeyExist("Opticon_isEnable")) {
                    global.updateEntry("Opticon_isEnable", "disabled");
                } else {
                    global.insertEntry("Opticon_isEnable", "disabled");
                }
                tempCB.setTextColor(Color.BLACK);
            }
            global.close();
            Toast.makeText(this, getString(R.string.opticon_scanner_setting), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("Settings", e.getMessage());
            Toast.makeText(this, getString(R.string.error_updating_scanner), Toast.LENGTH_SHORT).show();
        }
    }

    public void handlclientServer(View view) {

    }

    public void idtLocalScanning(View view) {

    }

    /*
     * HANDLE DELETE BARCODES
     */
    public void handleDeleteData(View v) {
        // Asks for confirmation and then deletes the stored barcodes. The scan log is counted
        // again afterwards: a count still above 0 keeps the status row and shows the error toast,
        // and 0 hides the row and reports success.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.delete_barcode_msg))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete

                        ScanLogDBAdapter scanLogDBAdapter = new ScanLogDBAdapter(SettingsActivity.this);
                        scanLogDBAdapter.open();
                        scanLogDBAdapter.DeleteBarcodes();
                        int barcodeCount = scanLogDBAdapter.getBarcodes();
                        scanLogDBAdapter.close();

                        // After Deleted
                        if (barcodeCount > 0) {
                            LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                            barcodes_status.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = " + barcodeCount);

                            Toast.makeText(SettingsActivity.this, getString(R.string.error_deleting), Toast.LENGTH_SHORT).show();

                        } else {

                            LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                            barcodes_status.setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = 0");

                            Toast.makeText(SettingsActivity.this, getString(R.string.data_deleted), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /*
     * HANDLE UPLOAD/DOWNLOAD DATA
     */
    public void handlDataSync(View v) {
        // Both branches are the same call; the direction is chosen later in uploadDataPreTask from
        // the button's tag, not its id.
        if (v.getId() == R.id.downloadButton) {
            uploadDataPreTask(v);
        } else {
            uploadDataPreTask(v);
        }
    }

    public void handleTicketDataSync(View v) {
        // As with handlDataSync, the ticket direction comes from the tag read in
        // uploadTicketDataPreTask.
        if (v.getId() == R.id.downloadTicketButton) {
            uploadTicketDataPreTask(v);
        } else {
            uploadTicketDataPreTask(v);
        }
    }

    /*
     * PRE TASK FOR UPLOAD/DOWNLOAD
     */
    private void uploadDataPreTask(View v) {
        // Requires an eventObj with non-empty event id and event date id, normally loaded by
        // displaySettings; otherwise it alerts select_an_event. A tag of "download" starts
        // DownloadDataTask. Any other tag uploads, first fetching the scanner id when none is
        // cached.
        if (this.eventObj == null || this.eventObj.getEventid().equalsIgnoreCase("") || this.eventObj.getEventdateid().equalsIgnoreCase("")) {
            Utilities.alert(this, "", getString(R.string.select_an_event));

        } else {
            //-------------------------------------
            // PREPARE DATA FOR UPLOAD AND DOWNLOAD
            //-------------------------------------
            ArialBoldButton tempButton = (ArialBoldButton) v;
            String message = getString(R.string.downloading_data);
            if (tempButton.getTag().toString().equalsIgnoreCase("download")) {
                this.uploadButtonPressed = false;
            } else {
                this.uploadButtonPressed = true;
                message = getString(R.string.synchronizing_data);
            }

            SharedPreferences sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
            String userIdDoc = sharedPreferences.getString("USER_ID_DOC", "0");
            // The download URL is built from the organization id, both event ids, the device id
            // and USER_ID_DOC, which defaults to "0".
            String dataURL = CommContants.getDownloadDataURL(this.organizationID, this.eventObj.getEventid(), this.eventObj.getEventdateid(), Utilities.getDeviceId(), userIdDoc);

            if (!this.uploadButtonPressed) {
                //-------------------------------------
                // DOWNLOAD AND UPDATE LOCAL SQLITE DB
                //-------------------------------------
                m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), message, true);
                m_ProgressDialog.setSecondaryProgress(1);

                this.download_data_task = new DownloadDataTask();
                this.download_data_task.execute(dataURL);
            } else //UPLOAD SCANNED DATA
            {
                // With no cached scanner id, GetScannerIDTask runs first, and update calls
                // uploadData once the id arrives.
                if (this.scannerID.equals("") && this.uploadButtonPressed) {
                    this.getScannerID();
                } else {
                    this.uploadData();
                }
            }
        }
    }

    /**
     * Shows the verifying dialog and requests the scanner id for this organization, event, device
     * and user. GetScannerIDTask dismisses the dialog, and update caches the id and continues the
     * upload.
     */
    private void getScannerID() {
        m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.verifying_device), true);
        SharedPreferences sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        String userIdDoc = sharedPreferences.getString("USER_ID_DOC", "0");

        String scannerURL = CommContants.getScannerIdURL(this.organizationID, this.eventObj.getEventid(),
                this.eventObj.getEventdateid(), Utilities.getDeviceId(), userIdDoc);

        this.scanner_id_task = new GetScannerIDTask();
        this.scanner_id_task.execute(scannerURL);
    }

    /**
     * Shows the uploading dialog and runs preUpload on a plain thread so the scan-log reads stay
     * off the UI thread. UploadDataTaskPost dismisses the dialog when it ends.
     */
    private void uploadData() {
        m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.uploading_data), true);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                preUpload();
            }
        };
        Thread t = new Thread(run);
        t.start();
    }

    /**
     * Collects the scan log of the selected event into two comma-joined lists and posts them with
     * UploadDataTaskPost. For example, a row with status "in", column 3 "ab1", a non-null column 5
     * and column 6 "2", plus an "out" row with column 3 "cd2" and a null column 5, gives in
     * "ab1:2" and out "cd2". Both are upper-cased when sent.
     */
    private void preUpload() {
        try {
            ScanLogDBAdapter scanLogDB = new ScanLogDBAdapter(SettingsActivity.this);
            scanLogDB.open();
            Cursor entries = scanLogDB.getAllLogEntries(this.eventObj.getEventid(), this.eventObj.getEventdateid());
            if (entries.getCount() > 0) {
                if (entries.moveToFirst()) {
                    do {
                        // Column 4 holds the status. Rows whose status is neither "in" nor "out"
                        // are left out of both lists.
                        String status = entries.getString(4);
                        if (status.equalsIgnoreCase("out")) {
                            if (entries.getString(5) != null) {
                                this.checkedOutCodes = this.checkedOutCodes + entries.getString(3) + ":" + entries.getString(6) + ",";
                            } else {
                                this.checkedOutCodes = this.checkedOutCodes + entries.getString(3) + ",";
                            }
                        } else if (status.equalsIgnoreCase("in")) {
                            if (entries.getString(5) != null) {
                                this.checkedInCodes = this.checkedInCodes + entries.getString(3) + ":" + entries.getString(6) + ",";
                            } else {
                                this.checkedInCodes = this.checkedInCodes + entries.getString(3) + ",";
                            }
                        }
                    } while (entries.moveToNext());
                }
            }
            scanLogDB.close();
            // Removes the trailing comma left by the loop; an empty list stays empty.
            if (this.checkedInCodes.length() > 0) {
                this.checkedInCodes = this.checkedInCodes.substring(0, this.checkedInCodes.length() - 1);
            }

            if (this.checkedOutCodes.length() > 0) {
                this.checkedOutCodes = this.checkedOutCodes.substring(0, this.checkedOutCodes.length() - 1);
            }

            SharedPreferences sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
            String userIdDoc = sharedPreferences.getString("USER_ID_DOC", "0");
            String apiURLPOST = CommContants.getUploadDataURLPOST();


            // GET IF OFFLINE_MODE / ONLINE MODE
            GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(SettingsActivity.this);
            globalDBAdapter.open();
            // The current IS_OFFLINE_MODE value is sent as the mode part of the upload.
            String mode = globalDBAdapter.getKeyMetaValue("IS_OFFLINE_MODE");
            globalDBAdapter.close();

            this.uploadDataTaskPost = new UploadDataTaskPost();
            // Argument order must match the index mapping in UploadDataTaskPost.doInBackground:
            // URL, in, out, event id, date id, organization id, scanner id, device type, user id,
            // mode.
            this.uploadDataTaskPost.execute(apiURLPOST, this.checkedInCodes.toUpperCase(),
                    this.checkedOutCodes.toUpperCase(), this.eventObj.getEventid(), this.eventObj.getEventdateid(),
                    this.organizationID, this.scannerID, "android", userIdDoc, mode);
        } catch (Exception e) {
            Log.e("BACKGROUND_PROC", e.getMessage());
            Utilities.alert(this, "", getString(R.string.error_uploading) + "\n" + e.getMessage());
            m_ProgressDialog.dismiss();
        }
    }

    /**
     * Reads the stored state into the screen and ends with returnRes or responseError, which also
     * close the Loading dialog. The IS_OFFLINE_MODE value picks the radio button and panel layout,
     * "offline" or "local", with anything else including null treated as online. The selected
     * event is loaded last.
     */
    private void displaySettings() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
            // A missing checkInOut value counts as "yes", so the switch starts checked.
            String checkInOut = sharedPreferences.getString("checkInOut", "yes");
            if (checkInOut.equals("yes")) {
                checkIncheckOutToggleBtn.setChecked(true);
                checkIncheckOutToggleBtn.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            } else {
                checkIncheckOutToggleBtn.setChecked(false);
                checkIncheckOutToggleBtn.setTextColor(Color.BLACK);
            }

            GlobalDBAdapter global = new GlobalDBAdapter(this);
            global.open();

            // Always make sure global table exists before accessing it
            global.createTablesIFNotExists();

            // Only sets the flag to true. Any other value leaves it at its false default.
            String necessaryImageUpload = global.getKeyMetaValue("PROFILE_PICTURE_REQUIRED");
            if (necessaryImageUpload != null && necessaryImageUpload.equals("enabled")) {
                pictureUploadMode = true;
            }

            String idtSwiperStatusText = global.getKeyMetaValue("IDT_SWIPER_STATUS");
            if (idtSwiperStatusText != null && idtSwiperStatusText.equals("disabled")) {
                idtSwiperStatus = false;
            } else {
                idtSwiperStatus = true;
            }

            String mode = global.getKeyMetaValue("IS_OFFLINE_MODE");

            LinearLayout sync_buttons_container = (LinearLayout) findViewById(R.id.sync_buttons_container);
            LinearLayout sync_ticket_buttons_container = (LinearLayout) findViewById(R.id.sync_ticket_buttons_container);
            LinearLayout client_server_btn_container = (LinearLayout) findViewById(R.id.client_server_btn_container);
            LinearLayout server_url_container_local = (LinearLayout) findViewById(R.id.server_url_container);

            // Offline shows both sync rows and hides the server panels and the barcode status.
            if (mode != null && mode.equals("offline")) {
                this.scannerMode = false;
                offlineScanMode.setChecked(true);
                offlineScanMode.setTextColor(getResources().getColor(R.color.viewfinder_laser));
                onlineScanMode.setTextColor(Color.BLACK);
                onlineScanMode.setChecked(false);
                localScanMode.setChecked(false);
                localScanMode.setTextColor(Color.BLACK);
                LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                barcodes_status.setVisibility(View.GONE);
                sync_buttons_container.setVisibility(View.VISIBLE);
                sync_ticket_buttons_container.setVisibility(View.VISIBLE);
                client_server_btn_container.setVisibility(View.GONE);
                server_url_container_local.setVisibility(View.GONE);
                findViewById(R.id.server_ip_address_container).setVisibility(View.GONE);

            } else if (mode != null && mode.equals("local")) {

                offlineScanMode.setChecked(false);
                offlineScanMode.setTextColor(Color.BLACK);
                onlineScanMode.setTextColor(Color.BLACK);
                onlineScanMode.setChecked(false);
                localScanMode.setChecked(true);
                localScanMode.setTextColor(getResources().getColor(R.color.viewfinder_laser));

                // In local mode the preference role flag picks between the server panel with IP
                // and barcode count, and the client panel with the local URL.
                String Server_on_off_toggle = sharedPreferences.getString("server_client_key_detector", "0");

                client_server_btn_container.setVisibility(View.VISIBLE);
                if (Server_on_off_toggle.equals("1")) {

                    server_url_container_local.setVisibility(View.VISIBLE);

                    findViewById(R.id.sync_buttons_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.sync_ticket_buttons_container).setVisibility(View.VISIBLE);
                    // The IP is read fresh from AppConstants rather than from the stored address,
                    // so it reflects the current network.
                    String url = AppConstants.getIpAddress();
                    txt_server_ip_port.setText(url);


                    ScanLogDBAdapter scanLogDB = new ScanLogDBAdapter(SettingsActivity.this);
                    scanLogDB.open();
                    int barcodeCount = scanLogDB.getBarcodes();
                    scanLogDB.close();

                    if (barcodeCount > 0) {
                        LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                        barcodes_status.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = " + barcodeCount);

                    } else {
                        LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                        barcodes_status.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = 0");
                    }


                } else {

                    findViewById(R.id.server_ip_address_container).setVisibility(View.VISIBLE);

                    findViewById(R.id.sync_buttons_container).setVisibility(View.GONE);
                    findViewById(R.id.sync_ticket_buttons_container).setVisibility(View.GONE);
                    server_url_container_local.setVisibility(View.GONE);

                    // The client side reloads the stored URL. When the URL is non-empty, it starts
                    // a connection check with no dialog of its own, so the server icon is up to
                    // date when the screen opens.
                    String getIDTLocalScanningURL = global.getKeyMetaValue("local_scanning_url");
                    txt_local_scanning_url.setText(getIDTLocalScanningURL);

                    if (txt_local_scanning_url.getText().toString().length() > 0) {
                        String url = CommContants.isServerConnectedURL(getBaseContext(), txt_local_scanning_url.getText().toString());
                        conCheckTask = new ServerConnectionCheck();
                        conCheckTask.execute(url);
                    }
                }

            } else {
                offlineScanMode.setChecked(false);
                offlineScanMode.setTextColor(Color.BLACK);
                onlineScanMode.setTextColor(getResources().getColor(R.color.viewfinder_laser));
                onlineScanMode.setChecked(true);
                localScanMode.setChecked(false);
                localScanMode.setTextColor(Color.BLACK);
                LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                barcodes_status.setVisibility(View.GONE);
                sync_buttons_container.setVisibility(View.GONE);
                sync_ticket_buttons_container.setVisibility(View.GONE);
                client_server_btn_container.setVisibility(View.GONE);
                server_url_container_local.setVisibility(View.GONE);
                findViewById(R.id.server_ip_address_container).setVisibility(View.GONE);
            }

            // Update theme radio button
            updateRadioButtonTheme();

            // The selected event is read here so that loadEventInfo and the sync pre-tasks have
            // selected_event_id and eventObj to work with.
            this.selected_event_id = global.getKeyMetaValue("SELECTED_EVENT");
            global.close();

            if (!"".equals(this.selected_event_id)) {
                EventsDBAdapter eventsDBAdapter = new EventsDBAdapter(SettingsActivity.this);
                eventsDBAdapter.open();
                String ids[] = this.selected_event_id.split("_");
                this.eventObj = eventsDBAdapter.getSelectedEventInfo(ids[0], ids[1]);
                eventsDBAdapter.close();
            }

            runOnUiThread(returnRes);
        } catch (Exception e) {
            // Any failure above, including a malformed SELECTED_EVENT value, ends with the error
            // alert instead of returnRes.
            responseMessage = getString(R.string.error_loading_information);
            runOnUiThread(responseError);
        }
    }

    // Display IDT_SWIPER STATUS TO SETTING PAGE
    private void setUp_idt_swiper_status(boolean status) {
        // The checked state is set last, after both colors. The swiper switch is highlighted when
        // on and payworksToggleButton when it is off, so the two colors always stay opposite.
        final SwitchCompat idt_swiper_status = (SwitchCompat) findViewById(R.id.idt_swiper_status);
        if (status) {
            idt_swiper_status.setTextColor(getResources().getColor(R.color.viewfinder_laser));
            payworksToggleButton.setTextColor(Color.BLACK);
        } else {
            idt_swiper_status.setTextColor(Color.BLACK);
            payworksToggleButton.setTextColor(getResources().getColor(R.color.viewfinder_laser));
        }
        idt_swiper_status.setChecked(status);
    }

    /*
     * UPDATE INTERFACE CHANGES
     */
    @Override
    public void update(String event, String result) {
        // Receives task results on the UI thread from onPostExecute or onCancelled. Results are
        // either the response body or one of the markers task_cancelled, process_failed,
        // invalid_response or upload_failed. ServerConnection is checked on its own. The other
        // event names go through an else-if chain, where each suffix matches only one task name.
        if (event.endsWith("ServerConnection")) {

            if (result.equals("yes")) {
                serverStatus.setImageDrawable(getResources().getDrawable(R.drawable.btn_online_server));
            } else {
                serverStatus.setImageDrawable(getResources().getDrawable(R.drawable.btn_offline_server));
            }

        }

        // The download branch swaps the spinner for a horizontal progress dialog sized to the
        // Ticket count. Parsing and database writes then run on a new thread in
        // ParseDataDownloaded.
        if (event.endsWith("DownloadDataTask")) {
            try {
                // Keeps only the Tickets element: 10 is the length of "</Tickets>". For example,
                // "x<Tickets>..</Tickets>y" becomes "<Tickets>..</Tickets>". A marker such as
                // process_failed has no such tag, so substring throws and the catch prints it.
                String cleanedData = result.substring(result.indexOf("<Tickets>"), result.indexOf("</Tickets>") + 10);

                // Parse the Ticket nodes
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(cleanedData.trim().getBytes()));
                NodeList nodes = doc.getElementsByTagName("Ticket");

                int numberOfTicketsNode = nodes.getLength();
                m_ProgressDialog.dismiss();
                m_ProgressDialog = new ProgressDialog(this);
                m_ProgressDialog.setProgressDrawable(this.getResources().getDrawable(R.drawable.green));
                m_ProgressDialog.setCancelable(false);
                m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                m_ProgressDialog.setMessage(getString(R.string.parse_data));
                m_ProgressDialog.setMax(numberOfTicketsNode);
                m_ProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The parse thread starts even when the cut above failed. It receives the raw result,
            // so ParseDataDownloaded turns a marker into its matching message.
            Runnable run = new Runnable() {
                public void run() {
                    ParseDataDownloaded(result);
                }
            };
            Thread t = new Thread(run);
            t.start();
        } else if (event.endsWith("GetScannerIDTask")) {
            // The scanner id branch reads ScannerID from the top-level element of the response.
            // Failures leave error set to a message with a suffix code, and the markers map to
            // their own texts.
            String error = getString(R.string.response_error); //Error message, if error occurs
            if (result != "" && !result.equals("task_cancelled") && !result.equals("process_failed") && !result.equals("invalid_response")) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(result.trim().getBytes()));
                    NodeList nl = doc.getChildNodes();

                    if (nl != null && nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node n = nl.item(i);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) n;
                                // Only the first ScannerID element is read; a root without one
                                // throws a NullPointerException, which the last catch turns into a
                                // communication error.
                                this.scannerID = e.getElementsByTagName("ScannerID").item(0).getTextContent();
                            }
                        }
                    } else {
                        error = getString(R.string.response_error) + " RE19";
                    }
                } catch (ParserConfigurationException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.response_error) + " RE20";
                } catch (SAXException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.response_error) + " RE21";
                } catch (IOException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.communication_error) + "NE54";
                } catch (Exception e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.communication_error) + "NE55";
                }
            } else {
                if (result.equals("task_cancelled")) {
                    error = getString(R.string.task_cancelled);
                } else if (result.equals("process_failed")) {
                    error = getString(R.string.communication_error) + "NE56";
                } else if (result.equals("invalid_response")) {
                    error = getString(R.string.response_error) + " RE22";
                }
            }

            // A set scanner id hides any error text and goes straight to the upload, but only when
            // an upload button started the flow.
            if (!this.scannerID.equalsIgnoreCase("") && this.uploadButtonPressed) {
                this.uploadData();
            } else {
                Utilities.alert(SettingsActivity.this, "", error);
            }
        } else if (event.endsWith("UploadDataTask")) {
            // The upload branch reads IS_OFFLINE_MODE before parsing, because a successful upload
            // in offline mode continues with a fresh download.
            GlobalDBAdapter globalDBAdapter = new GlobalDBAdapter(SettingsActivity.this);
            globalDBAdapter.open();
            String mode = globalDBAdapter.getKeyMetaValue("IS_OFFLINE_MODE");
            globalDBAdapter.close();

            String error = getString(R.string.response_error); //Error message, if error occurs
            if (result != "" && !result.equals("task_cancelled") && !result.equals("process_failed") && !result.equals("invalid_response") && !result.equals("upload_failed")) {

                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(result.trim().getBytes()));
                    NodeList nl = doc.getChildNodes();

                    if (nl != null && nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node n = nl.item(i);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) n;
                                String scanner = e.getElementsByTagName("Scanner").item(0).getTextContent();
                                String message = e.getElementsByTagName("Message").item(0).getTextContent();
                                // Success requires the returned Scanner to match the device id
                                // case-insensitively and Message to be empty. With device id AB12,
                                // a response with Scanner ab12 and an empty Message counts as
                                // success.
                                error = Utilities.getDeviceId().equalsIgnoreCase(scanner) && message.equalsIgnoreCase("") ?
                                        getString(R.string.upload_completed_successfully) : getString(R.string.upload_failed);
                            }
                        }
                    } else {
                        error = getString(R.string.response_error);
                    }
                } catch (ParserConfigurationException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.response_error);
                } catch (SAXException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.response_error);
                } catch (IOException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.communication_error) + "NE57";
                } catch (Exception e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    error = getString(R.string.communication_error) + "NE58";
                }
                //Download the remaining data from the server
                if (error.equals(getString(R.string.upload_completed_successfully))) {

                    // After a successful upload in offline mode, the same download URL as
                    // uploadDataPreTask is fetched again, so the local scan log picks up the
                    // server's current state.
                    SharedPreferences sharedPreferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
                    String userIdDoc = sharedPreferences.getString("USER_ID_DOC", "0");
                    String dataURL = CommContants.getDownloadDataURL(this.organizationID, this.eventObj.getEventid(), this.eventObj.getEventdateid(), Utilities.getDeviceId(), userIdDoc);
                    if (mode.equals("offline")) {
                        String message = getString(R.string.downloading_data);
                        m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), message, true);
                        this.download_data_task = new DownloadDataTask();
                        this.download_data_task.execute(dataURL);
                    }
                }
            } else {
                // upload_failed matches none of these markers and keeps the generic response error
                // text.
                if (result.equals("task_cancelled")) {
                    error = getString(R.string.task_cancelled);
                } else if (result.equals("process_failed")) {
                    error = getString(R.string.communication_error) + "NE59";
                } else if (result.equals("invalid_response")) {
                    error = getString(R.string.response_error);
                }
            }

            // The outcome is shown as a toast, not an alert, so the screen stays usable right
            // after the upload.
            Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_LONG).show();
        } else if (event.endsWith("DownloadTicketDataTask")) {
            // The ticket download branch handles process_failed with an alert. Any other text is
            // parsed, and non-XML markers such as task_cancelled fail with a SAXException and get
            // the response error alert.
            if (result != null && result != "") {
                try {
                    if (result.equalsIgnoreCase("process_failed")) {
                        Utilities.alert(SettingsActivity.this, "", getString(R.string.communication_error));
                    } else {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new ByteArrayInputStream(result.trim().getBytes()));
                        NodeList nl = doc.getElementsByTagName("ticket");

                        if (nl != null && nl.getLength() > 0) {
                            // When at least one ticket element arrives, the ticket list and the
                            // sold-ticket table are emptied before refilling. A response with no
                            // tickets leaves both tables as they were.
                            AllTicketListDBAdapter ticketListDBAdapter = new AllTicketListDBAdapter(SettingsActivity.this);
                            ticketListDBAdapter.open();
                            ticketListDBAdapter.createTablesIFNotExists();
                            ticketListDBAdapter.deleteAllData();
                            ticketListDBAdapter.createTablesIFNotExists();
                            ticketListDBAdapter.close();

                            SelledTicketDBAdapter selledTicketDBAdapter = new SelledTicketDBAdapter(SettingsActivity.this);
                            selledTicketDBAdapter.open();
                            selledTicketDBAdapter.createTablesIFNotExists();
                            selledTicketDBAdapter.deleteAllData();
                            selledTicketDBAdapter.close();

                            ArrayList<Tickets> arrListTicket = new ArrayList<Tickets>();
                            for (int i = 0; i < nl.getLength(); i++) {
                                Node n = nl.item(i);

                                if (n.getNodeType() == Node.ELEMENT_NODE) {
                                    Element e = (Element) n;

                                    // Ticket elements with an empty itemid are skipped.
                                    if (!TextUtils.isEmpty(e.getElementsByTagName("itemid").item(0).getTextContent())
                                            && e.getElementsByTagName("itemid").item(0).getTextContent() != null) {
                                        Tickets ticketObj = new Tickets();

                                        ticketObj.setItemid(e.getElementsByTagName("itemid").item(0).getTextContent());
                                        ticketObj.setItemsection(e.getElementsByTagName("itemsection").item(0).getTextContent());
                                        ticketObj.setItemname(e.getElementsByTagName("itemname").item(0).getTextContent());

                                        // qty is parsed only when non-empty; otherwise setQty is
                                        // not called.
                                        if (e.getElementsByTagName("qty").item(0).getTextContent() != null && !TextUtils.isEmpty(e.getElementsByTagName("qty").item(0).getTextContent())) {
                                            ticketObj.setQty(Integer.parseInt(e.getElementsByTagName("qty").item(0).getTextContent()));
                                        }
                                        ticketObj.setPrice(e.getElementsByTagName("price").item(0).getTextContent());
                                        ticketObj.setServicefee(e.getElementsByTagName("servicefee").item(0).getTextContent());
                                        ticketObj.setServicefeepromoter(e.getElementsByTagName("servicefeepromoter").item(0).getTextContent());
                                        ticketObj.setFacilityfee(e.getElementsByTagName("facilityfee").item(0).getTextContent());
                                        ticketObj.setTotal(e.getElementsByTagName("total").item(0).getTextContent());
                                        ticketObj.setTimedentry(e.getElementsByTagName("timedentry").item(0).getTextContent());
                                        ticketObj.setIsprimary(e.getElementsByTagName("isprimary").item(0).getTextContent());
                                        ticketObj.setIssecondary(e.getElementsByTagName("issecondary").item(0).getTextContent());
                                        ticketObj.setPrimaryno(e.getElementsByTagName("primaryno").item(0).getTextContent());
                                        ticketObj.setSecondaryno(e.getElementsByTagName("secondaryno").item(0).getTextContent());

                                        // The adapter is opened and closed around each ticket. An
                                        // existing itemid is updated and a new one inserted, so
                                        // duplicate itemids in one response end as a single row.
                                        ticketListDBAdapter.open();
                                        if (ticketListDBAdapter.isExist(ticketObj.getItemid())) {
                                            ticketListDBAdapter.updateEntry(ticketObj, ticketObj.getItemid());
                                        } else {
                                            ticketListDBAdapter.insertTicketEntry(ticketObj);
                                        }
                                        ticketListDBAdapter.close();
                                        arrListTicket.add(ticketObj);
                                    }
                                }
                            }
                        }
                        Toast.makeText(this, getString(R.string.download_completed_successfully), Toast.LENGTH_LONG).show();
                    }
                    m_ProgressDialog.dismiss();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    m_ProgressDialog.dismiss();
                    Utilities.alert(SettingsActivity.this, "", getString(R.string.response_error));
                } catch (SAXException e) {
                    e.printStackTrace();
                    m_ProgressDialog.dismiss();
                    Utilities.alert(SettingsActivity.this, "", getString(R.string.response_error));
                } catch (IOException e) {
                    e.printStackTrace();
                    m_ProgressDialog.dismiss();
                    Utilities.alert(SettingsActivity.this, "", getString(R.string.communication_error));
                }
            }
        } else if (event.endsWith("UploadTicketDataTask")) {
            // The ticket upload branch: upload_failed alerts, a body of "Success" in any letter
            // case clears the sold tickets, and any other body is shown as is.
            if (result != null && !TextUtils.isEmpty(result)) {
                if (result.equalsIgnoreCase("upload_failed")) {
                    Utilities.alert(SettingsActivity.this, "", getString(R.string.communication_error));
                } else if (result.equalsIgnoreCase("Success")) {
                    SelledTicketDBAdapter adapter = new SelledTicketDBAdapter(SettingsActivity.this);
                    adapter.open();
                    adapter.deleteAllData();
                    adapter.close();

                    Toast.makeText(SettingsActivity.this, getString(R.string.upload_completed_successfully), Toast.LENGTH_LONG).show();
                    // When the flow began from the download button, the upload was only the first
                    // step. Calling the pre-task again with the download button continues with the
                    // ticket download.
                    if (!this.uploadButtonPressed) {
                        uploadTicketDataPreTask(findViewById(R.id.downloadTicketButton));
                    }
                } else {
                    Toast.makeText(SettingsActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        }

    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Hides the keyboard when the device name field loses focus.
        if (view.getId() == R.id.editText_deviceName && !hasFocus)
            hideKeyboard(view);
    }

    /**
     * Hide the keyboard when touching anything but a text box
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so views still get their normal clicks
            // after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recurses into each child, so every non-EditText view in the tree gets the listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    public void hideKeyboard(View view) {
        // Closes the soft keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /******************************************
     ************ TASK/PROCESSING *************
     ******************************************/

    public void ParseDataDownloaded(String result) {
        // Runs on the parse thread started by update. It writes each Ticket element into the scan
        // log of the selected event, advances the progress dialog per element, then dismisses the
        // dialog and reports on the UI thread. A result that is one of the markers skips parsing
        // and picks its matching message.
        String error = getString(R.string.response_error); //Error message, if error occurs
        if (result != "" && !result.equals("task_cancelled") && !result.equals("process_failed") && !result.equals("invalid_response")) {
            try {
                // Parse the Ticket nodes
                String cleanData = result.substring(result.indexOf("<Tickets>"), result.indexOf("</Tickets>") + 10);
                // The response is cut again here because update passes the raw result, not its cut
                // copy.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(cleanData.trim().getBytes()));
                NodeList nl = doc.getElementsByTagName("Ticket");

                if (nl != null && nl.getLength() > 0) {
                    //Open the local DB to insert the data
                    int index = 0;
                    int tickets = 0;
                    ScanLogDBAdapter scanLogDB = new ScanLogDBAdapter(SettingsActivity.this);
                    scanLogDB.open();
                    scanLogDB.createTablesIFNotExists();

                    String total = nl.getLength() + "";

                    for (index = 0; index < nl.getLength(); index++) {
                        // Progress is set to the index before the element is handled, so the bar
                        // reaches the count minus one when the loop ends.
                        m_ProgressDialog.setProgress(index);
                        Node n = nl.item(index);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            Element e = (Element) n;
                            tickets++;
                            String barcode = e.getElementsByTagName("Barcode").item(0).getTextContent();
                            String scanStatus = e.getElementsByTagName("ScanStatus").item(0).getTextContent();
                            String scanCheckout = e.getElementsByTagName("ScanCheckout").item(0).getTextContent();
                            String scanCount = e.getElementsByTagName("ScanCount").item(0).getTextContent();
                            String timestamp_ = e.getElementsByTagName("ScanDate").item(0).getTextContent();

                            String status;
                            // The scan state comes from two flags. ScanStatus other than "0" gives
                            // "in", otherwise ScanCheckout other than "0" gives "out", and both
                            // "0" gives "NA". For example, ScanStatus 0 with ScanCheckout 1 gives
                            // "out".
                            if (!scanStatus.equalsIgnoreCase("0")) {
                                status = "in";
                            } else if (!scanCheckout.equals("0")) {
                                status = "out";
                            } else {
                                status = "NA";
                            }

                            String eventId = "", eventdateId = "";
                            // Every ticket uses the selected event id pair, not a value from the
                            // ticket element.
                            String ids[] = selected_event_id.split("_");
                            eventId = ids[0];
                            eventdateId = ids[1];

                            Log.i("event", "Number Of Ticket => " + tickets + " Event id=>" + eventId + " Event Date Id=>" + eventdateId + " barcode" + barcode);

                            // Existing barcodes for the event are updated and new ones inserted,
                            // so downloading twice does not duplicate rows.
                            if (scanLogDB.isExist(eventId, eventdateId, barcode)) {
                                scanLogDB.updateEntry(eventId, eventdateId, barcode, status, Utilities.getDateFromTimeStamp(timestamp_), timestamp_);
                            } else {
                                scanLogDB.insertEntry(eventId, eventdateId, barcode, status, Utilities.getDateFromTimeStamp(timestamp_), timestamp_);
                            }
                        }
                    }
                    scanLogDB.close();
                }
                // Success is also reported when the response holds no Ticket elements.
                error = getString(R.string.download_completed_successfully);
            } catch (ParserConfigurationException e) {
                Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                error = getString(R.string.response_error);
            } catch (SAXException e) {
                Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                error = getString(R.string.response_error);
            } catch (IOException e) {
                Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                error = getString(R.string.communication_error) + "NE60";
            } catch (Exception e) {
                Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                error = getString(R.string.communication_error) + "NE61";
            }
        } else {
            if (result.equals("task_cancelled")) {
                error = getString(R.string.task_cancelled);
            } else if (result.equals("process_failed")) {
                error = getString(R.string.communication_error) + "NE62";
            } else if (result.equals("invalid_response")) {
                error = getString(R.string.response_error);
            }
        }

        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
        }

        final String msg = error;

        // In local mode the barcode status row is refreshed from the scan log after the toasts.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_LONG).show();
                Toast.makeText(SettingsActivity.this, getString(R.string.download_completed_successfully), Toast.LENGTH_SHORT).show();
                if (localScanMode.isChecked()) {
                    LinearLayout barcodes_status = (LinearLayout) findViewById(R.id.barcodes_status);
                    ScanLogDBAdapter scanLogDBAdapterServer = new ScanLogDBAdapter(SettingsActivity.this);
                    scanLogDBAdapterServer.open();
                    int barcodeCount = scanLogDBAdapterServer.getBarcodes();
                    scanLogDBAdapterServer.close();

                    if (barcodeCount > 0) {
                        barcodes_status.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = " + barcodeCount);

                    } else {
                        barcodes_status.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.barcodes_list)).setText("TOTAL BARCODES = 0");
                    }
                }
            }
        });

    }

    /**
     * GET task for the scan-data download. It keeps the body in response and reports
     * DownloadDataTask to update, with process_failed when the request failed and invalid_response
     * when the body is null or empty.
     */
    public class DownloadDataTask extends AsyncTask<String, Void, Boolean> {
        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {
            this.params = params;
            HttpParams httpParameters = new BasicHttpParams();
            // Only the connection timeout is set, 10000 ms; reading the response has no timeout
            // here.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            String downloadDataUrl = this.params[0];
            ResponseHandler<String> resposnseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(downloadDataUrl);
            try {
                // BasicResponseHandler turns a status of 300 or above into an
                // HttpResponseException, a ClientProtocolException, so error pages end up as
                // process_failed rather than as a body.
                this.response = httpClient.execute(get, resposnseHandler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            download_data_task = null;

            // Failure defaults to process_failed, and a null or empty body becomes
            // invalid_response. update compares against these marker strings.
            String result = "process_failed";
            if (success) {
                result = this.response;
                if (result == null || result == "") {
                    result = "invalid_response";
                }
            }
            update("DownloadDataTask", result);
        }

        @Override
        protected void onCancelled() {
            download_data_task = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            update("DownloadDataTask", "task_cancelled");
        }
    }

    /**
     * Same GET pattern as DownloadDataTask, for the scanner id request. It also dismisses the
     * verifying dialog before reporting GetScannerIDTask.
     */
    public class GetScannerIDTask extends AsyncTask<String, Void, Boolean> {
        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {
            this.params = params;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            String downloadDataUrl = this.params[0];
            ResponseHandler<String> resposnseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(downloadDataUrl);
            try {
                this.response = httpClient.execute(get, resposnseHandler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            scanner_id_task = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            String result = "process_failed";
            if (success) {
                result = this.response;
                if (result == null || result == "") {
                    result = "invalid_response";
                }
            }
            update("GetScannerIDTask", result);
        }

        @Override
        protected void onCancelled() {
            scanner_id_task = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            update("GetScannerIDTask", "task_cancelled");
        }
    }

    /**
     * GET task behind the server status icon. It dismisses the current dialog and reports
     * ServerConnection, where only a body equal to "yes" shows the online icon.
     */
    public class ServerConnectionCheck extends AsyncTask<String, Void, Boolean> {
        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {
            this.params = params;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            String apiURL = this.params[0];
            Log.d("TESTURI", this.params[0]);
            try {
                ResponseHandler<String> resposnseHandler = new BasicResponseHandler();
                HttpGet get = new HttpGet(apiURL);
                this.response = httpClient.execute(get, resposnseHandler);
            } catch (ClientProtocolException e) {
                System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
                e.printStackTrace();
                System.out.println("***********");
                return false;
            } catch (IOException e) {
                System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
                e.printStackTrace();
                System.out.println("***********");
                return false;
            } catch (Exception e) {
                System.out.println(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            conCheckTask = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            String result = "process_failed";
            if (success) {
                result = this.response;
                if (result == null || result == "") {
                    result = "invalid_response";
                }
            }
            update("ServerConnection", result);
        }

        @Override
        protected void onCancelled() {
            conCheckTask = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            update("ServerConnection", "task_cancelled");
        }
    }

    /**
     * Posts the scan upload as a multipart form. The parameter positions are fixed by preUpload's
     * execute call, and onPostExecute reports UploadDataTask with upload_failed on failure.
     */
    public class UploadDataTaskPost extends AsyncTask<String, Void, Boolean> {
        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {
            this.params = params;
            try {
                String apiURL = this.params[0];

                DefaultHttpClient httpClient = new DefaultHttpClient();
                ResponseHandler<String> resposnseHandler = new BasicResponseHandler();
                HttpPost httpPost = new HttpPost(apiURL);
                MultipartEntity entity = new MultipartEntity();

                // Part names paired with their argument positions: in and out hold the code lists,
                // eid and edid the event ids, userId the organization id, SID the scanner id,
                // devicetype, uid the USER_ID_DOC value, and mode the stored offline mode.
                entity.addPart("in", new StringBody(this.params[1]));
                entity.addPart("out", new StringBody(this.params[2]));
                entity.addPart("eid", new StringBody(this.params[3]));
                entity.addPart("edid", new StringBody(this.params[4]));
                entity.addPart("userId", new StringBody(this.params[5]));
                entity.addPart("SID", new StringBody(this.params[6]));
                entity.addPart("devicetype", new StringBody(this.params[7]));
                entity.addPart("uid", new StringBody(this.params[8]));
                entity.addPart("mode", new StringBody(this.params[9]));
                httpPost.setEntity(entity);
                this.response = httpClient.execute(httpPost, resposnseHandler);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing both code lists here keeps the next preUpload from appending to codes
            // already sent.
            uploadDataTaskPost = null;
            checkedInCodes = "";
            checkedOutCodes = "";

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            String result = "upload_failed";
            if (success) {
                result = this.response;
                if (result == null || result == "") {
                    result = "invalid_response";
                }
            }
            update("UploadDataTask", result);
        }

        @Override
        protected void onCancelled() {
            uploadDataTaskPost = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            update("UploadDataTask", "task_cancelled");
        }
    }


    /*
     *
     *   UPLOAD/DOWNLOAD TICKET TASK
     *
     */

    /**
     * Handle download and upload operation for Ticket item
     */
    private void uploadTicketDataPreTask(View v) {
        // Ticket counterpart of uploadDataPreTask, with the same event check and tag rule. A
        // download goes straight to DownloadTicketDataTask only when no sold-ticket upload is
        // pending. Otherwise uploadTicketData runs first, and update starts the download after a
        // successful upload.
        if (this.eventObj == null || this.eventObj.getEventid().equalsIgnoreCase("") || this.eventObj.getEventdateid().equalsIgnoreCase("")) {
            Utilities.alert(this, "", getString(R.string.select_an_event));
        } else {
            ArialBoldButton tempButton = (ArialBoldButton) v;
            String message = getString(R.string.downloading_data);
            if (tempButton.getTag().toString().equalsIgnoreCase("download")) {
                this.uploadButtonPressed = false;
            } else {
                this.uploadButtonPressed = true;
                message = "Synchronizing data ...";
            }

            String dataURL = CommContants.getTicketDownloadDataURL(this.organizationID, this.eventObj.getEventid(),
                    this.eventObj.getEventdateid());

            // The download drops the stored sales, so sales not yet uploaded go up first and the
            // download follows their upload.
            SelledTicketDBAdapter selledTicketDBAdapter = new SelledTicketDBAdapter(this);
            selledTicketDBAdapter.open();
            // The check is whether the sold-ticket table exists, as isTableExists reports, not a
            // row count.
            boolean unsentSales = selledTicketDBAdapter.isTableExists();
            selledTicketDBAdapter.close();

            if (!this.uploadButtonPressed && !unsentSales) {
                m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), message, true);
                m_ProgressDialog.setSecondaryProgress(1);
                this.download_ticket_data_task = new DownloadTicketDataTask();
                this.download_ticket_data_task.execute(dataURL);
            } else //UPLOAD SCANNED DATA
            {
                this.uploadTicketData();
            }

        }
    }

    /**
     * Shows the uploading dialog and builds the sold-ticket upload off the UI thread in
     * preUploadTicket.
     */
    private void uploadTicketData() {
        m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.uploading_data), true);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                preUploadTicket();
            }
        };
        Thread t = new Thread(run);
        t.start();
    }

    /**
     * Handle Pre execute operation before uploading
     */
    private void preUploadTicket() {
        // Builds a CSV text in the result field: a header line, then one line per sold ticket with
        // cursor columns 1 to 16 in double quotes, column 0 left out. Two rows give three lines.
        // With no table or no rows, result stays null and the method only toasts that the upload
        // has completed.
        try {
            this.result = null;
            SelledTicketDBAdapter selledTicketDBAdapter = new SelledTicketDBAdapter(this);
            selledTicketDBAdapter.open();
            if (selledTicketDBAdapter.isTableExists()) {
                Cursor entries = selledTicketDBAdapter.getAllTicketEntries();
                String appName = getString(R.string.app_name);
                if (entries.getCount() > 0) {
                    if (entries.moveToFirst()) {
                        // The header names the 16 columns in the same order as the cursor columns
                        // appended below.
                        result = "OrderID,OrderDate,OrgID,OrderTotal,FirstName,LastName,EmailAddress,Phone,ItemID,Qty,Price,ServiceFee,ServiceFeePromoter,FacilityFee,Total,TimeEntry\n";
                        do {
                            result += "\"" + entries.getString(1) + "\",";
                            result += "\"" + entries.getString(2) + "\",";
                            result += "\"" + entries.getString(3) + "\",";
                            result += "\"" + entries.getString(4) + "\",";
                            result += "\"" + entries.getString(5) + "\",";
                            result += "\"" + entries.getString(6) + "\",";
                            result += "\"" + entries.getString(7) + "\",";
                            result += "\"" + entries.getString(8) + "\",";
                            result += "\"" + entries.getString(9) + "\",";
                            result += "\"" + entries.getString(10) + "\",";
                            result += "\"" + entries.getString(11) + "\",";
                            result += "\"" + entries.getString(12) + "\",";
                            result += "\"" + entries.getString(13) + "\",";
                            result += "\"" + entries.getString(14) + "\",";
                            result += "\"" + entries.getString(15) + "\",";
                            result += "\"" + entries.getString(16) + "\"\n";
                        } while (entries.moveToNext());
                    }
                }
            } else {
                Log.e("TAG", "no data for upload");
            }

            selledTicketDBAdapter.close();

            // A non-null result means at least one row was written after the header.
            if (result != null) {
                Log.e("TAG", "result " + result);
                String apiURLPOST = CommContants.getTicketUploadDataURL();

                uploadTicketDataTaskPost = new UploadTicketDataPost();
                uploadTicketDataTaskPost.execute(apiURLPOST, this.eventObj.getEventid(), this.eventObj.getEventdateid(), "", this.organizationID, result);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SettingsActivity.this, getString(R.string.upload_has_completed), Toast.LENGTH_LONG).show();
                        m_ProgressDialog.dismiss();
                    }
                });
            }

        } catch (Exception e) {
            Log.e("BACKGROUND_PROC", e.getMessage());
            m_ProgressDialog.dismiss();
        }
    }


    /**
     * Posts the ticket CSV as a URL-encoded form with eid, edid and info. onPostExecute reports
     * UploadTicketDataTask with upload_failed on failure.
     */
    public class UploadTicketDataPost extends AsyncTask<String, Void, Boolean> {
        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {
            this.params = params;
            try {
                String apiURL = this.params[0];
                DefaultHttpClient httpClient = new DefaultHttpClient();
                ResponseHandler<String> resposnseHandler = new BasicResponseHandler();
                HttpPost httpPost = new HttpPost(apiURL);

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);

                nameValuePairs.add(new BasicNameValuePair("eid", this.params[1]));
                nameValuePairs.add(new BasicNameValuePair("edid", this.params[2]));
                nameValuePairs.add(new BasicNameValuePair("info", this.params[5]));


                // UrlEncodedFormEntity percent-encodes the values, so the commas, quotes and line
                // breaks of the CSV survive the form body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                this.response = httpClient.execute(httpPost, resposnseHandler);
                Log.e("TAG", this.response + "");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            uploadTicketDataTaskPost = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            String result = "upload_failed";
            if (success) {
                result = this.response;
                if (result == null || result == "") {
                    result = "invalid_response";
                }
            }
            update("UploadTicketDataTask", result);
        }

        @Override
        protected void onCancelled() {
            uploadTicketDataTaskPost = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            update("UploadTicketDataTask", "task_cancelled");
        }
    }


    /**
     * GET task for the ticket list. It logs the body and reports DownloadTicketDataTask. update
     * dismisses the dialog once the result is handled.
     */
    public class DownloadTicketDataTask extends AsyncTask<String, Void, Boolean> {
        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {
            this.params = params;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            String downloadDataUrl = this.params[0];
            ResponseHandler<String> resposnseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(downloadDataUrl);
            try {
                this.response = httpClient.execute(get, resposnseHandler);
                if (this.response != null) {
                    Log.e("TAG", this.response);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            download_data_task = null;
            String result = "process_failed";
            if (success) {
                result = this.response;
                if (result == null || result == "") {
                    result = "invalid_response";
                }
            }
            update("DownloadTicketDataTask", result);
        }

        @Override
        protected void onCancelled() {
            download_data_task = null;
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            update("DownloadTicketDataTask", "task_cancelled");
        }
    }

    /**
     * Combines manufacturer and model unless the model already starts with the manufacturer,
     * compared case-sensitively. For example, "acme" with "acme X1" gives "Acme X1", while "ACME"
     * with "Acme X1" gives "ACME Acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and returns null or empty input as "". Text that
     * already starts with a capital is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reapplies theme colors to the buttons, radio buttons and switches on each start, so the
     * colors follow the current theme after returning from another screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ThemeCustomization.setButtonStdColor(loadFormTxt);
        ThemeCustomization.setButtonStdColor(openSelectiveTick);
        ThemeCustomization.setButtonStdColor((Button) findViewById(R.id.uploadButton));
        ThemeCustomization.setButtonStdColor((Button) findViewById(R.id.uploadTicketButton));
        ThemeCustomization.setButtonStdColor((Button) findViewById(R.id.downloadButton));
        ThemeCustomization.setButtonStdColor((Button) findViewById(R.id.downloadTicketButton));

        updateRadioButtonTheme();

        ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, toggleButton_GroupButton);
        ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, opticon_enabler);
        ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, switchSunmiL2k);
        ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, idt_local_scanning_status);
        ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, checkIncheckOutToggleBtn);
        ThemeCustomization.setBodyColorSwitch(SettingsActivity.this, image_upload_mode);

    }


    /**
     * Recolors the three scan-mode radio buttons. It is called after each mode change and on
     * start, so the theme color wins over the plain text colors set in those methods.
     */
    private void updateRadioButtonTheme() {

        ThemeCustomization.setBodyColorRadioButton(this, onlineScanMode);
        ThemeCustomization.setBodyColorRadioButton(this, offlineScanMode);
        ThemeCustomization.setBodyColorRadioButton(this, localScanMode);

    }

}

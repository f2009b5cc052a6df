/*
 * Runs the card-payment screen for one ticket order, from billing entry through saving the order
 * and charging it. onCreate reads the order and contact data from the intent extras, then loads
 * the selected event on a worker thread, and returnRes finishes the UI on the main thread. Card
 * details can be typed, filled from a card.io scan, or read from a swipe on the uniMag reader,
 * whose callbacks at the end of the class drive the reader buttons and overlay dialogs.
 * continue1ButtonClicked runs SubmitOrderTask, and update() parses the reply to show the step 2
 * summary. continue2ButtonClicked then runs ProcessPaymentTask, which opens SellFinalActivity,
 * while CancelOrderTask and the chip-and-PIN path through the mpos UI end the flow other ways. The
 * order and event ids stored in GlobalDBAdapter at save time are removed again after a successful
 * payment or cancel.
 */
package com.fenrotia.code;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ProfileDatabase;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.provider.ProviderMode;
import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.MposUi;
import io.mpos.ui.shared.model.MposUiConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreditActivity extends GlobalActivity implements ObserverIfc, uniMagReaderMsg {

    /**
     * Parsed with Integer.parseInt from the "orderID" extra, or 0 when it is absent, so a
     * non-numeric extra throws in onCreate. It is sent as "oid", shown as "#<id>" and put into the
     * cancel and process URLs.
     */
    private int orderID;
    /**
     * Empty when the extra is absent; sent as "uoid" and used in the cancel, process and cart
     * URLs.
     */
    private String uniqueOrderID;
    /**
     * Parsed from the "amount" extra and shown as "$" plus String.valueOf, so 12.5 displays as
     * "$12.5" and 20 as "$20.0". chipPin charges this value through BigDecimal.valueOf.
     */
    private double amount;
    private EditText full_name;
    private EditText address;
    private EditText zipcode;
    private EditText credit_card_number;
    private EditText cvv_code;
    private Spinner month_options;
    private Spinner year_options;
    /**
     * Filled by loadEventInfo from the "SELECTED_EVENT" key, which holds two parts joined by "_".
     */
    private String selected_event_id = "";
    /**
     * Read from the "USER_ID" preference with "0" as default, then sent as "orgid" and used in the
     * process-payment URL.
     */
    private String organizationID = "";
    /**
     * Built by returnRes as the strings "1" to "12" without leading zeros. onReceiveMsgCardData
     * finds spinner positions with indexOf on this list, so it needs returnRes to have run first.
     */
    private ArrayList<String> months;
    /**
     * Built by returnRes as the current year and the ten years after it, eleven entries. A swiped
     * or scanned year outside that range is not in the list.
     */
    private ArrayList<String> years;
    /**
     * Card-number length left by the previous watcher pass. Comparing it with the new length tells
     * whether the user added or removed characters.
     */
    private int count = 0;
    /**
     * One dialog shared by the loading, submit, process and cancel steps; each step shows a new
     * one into this field and its task or runnable dismisses it.
     */
    private ProgressDialog m_ProgressDialog = null;
    private SubmitOrderTask submitOrderTask;
    /**
     * Written on the loader thread just before responseError is posted, which shows it in an
     * alert.
     */
    private String responseMessage = "";
    /**
     * Raw track text from the last swipe, sent as CardSwipeData on submit. Any later change of the
     * card number, typed or scanned, empties it.
     */
    private String cardSwiperData = "";
    /**
     * Set by loadEventInfo on its worker thread. continue1ButtonClicked and update() read its
     * event ids, so those paths depend on the event having loaded.
     */
    private Event eventObj;
    private ProcessPaymentTask processPaymentTask;
    private CancelOrderTask cancelOrderTask;
    private String phone;
    private String email;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private SharedPreferences shp;
    /**
     * The "crm_Key" preference; the value "0" hides the CRM entry of the side menu each time the
     * drawer opens or changes state.
     */
    private String crm;
    private Button btn_swipeCard_gray;
    /**
     * Created by initializeReader only when the reader status allows it, otherwise it stays null;
     * onPause, onResume, onDestroy and the swipe button listener check for that.
     */
    private uniMagReader myUniMagReader = null;
    private uniMagSDKTools firmwareUpdateTool = null;
    private Button btnSwipeCard;
    /**
     * Set by onReceiveMsgConnected and cleared by onReceiveMsgDisconnected; handleBack2Clicked
     * reads it to choose between the swipe button and the order label.
     */
    private boolean isReaderConnected = false;
    /**
     * While true the swipe button ignores clicks. onResume, command results, failures, timeouts
     * and disconnects each clear it.
     */
    private boolean isWaitingForCommandResult = false;
    /**
     * Loaded from profileDatabase in onCreate; initializeReader then connects with a stored
     * profile instead of the XML configuration.
     */
    private boolean isUseAutoConfigProfileChecked = false;
    /**
     * Chooses the three-argument uniMagReader constructor in initializeReader when true.
     */
    private boolean isConnectWithCommand = false;
    /**
     * Accumulates one line per auto-config progress report. It starts as "" rather than null, so
     * the first report after launch takes the append branch and begins with a newline, while the
     * first after a disconnect does not.
     */
    String strProgressInfo = "";
    /**
     * Last auto-config progress value. onReceiveMsgConnected treats 0 as a connection without
     * auto-config and resets it after reporting.
     */
    private int percent = 0;
    /**
     * Start time in milliseconds for the elapsed times in status text; set when the reader asks to
     * connect and when auto-config starts.
     */
    private long beginTime = 0;
    private long beginTimeOfAutoConfig = 0;
    private byte[] challengeResponse = null;
    private String popupDialogMsg = null;
    private boolean enableSwipeCard = false;
    private boolean autoconfig_running = false;
    private String strMsrData = null;
    /**
     * Bytes that doUpdateStatus shows as a hex toast. Callbacks set it to null before posting that
     * runnable when nothing should be shown.
     */
    private byte[] msrData = null;
    /**
     * Text the reader callbacks build to describe the latest reader event or command reply.
     */
    private String statusText = null;
    private int challengeResult = 0;
    /**
     * Reader configuration used by doConnectUsingProfile, taken from profileDatabase or from a
     * completed auto-config.
     */
    private StructConfigParameters profile = null;
    private ProfileDatabase profileDatabase = null;
    /**
     * Created while the activity is constructed, so every runnable posted here runs on the main
     * thread in the order posted; reader callbacks use it for all dialog and toast work.
     */
    private Handler handler = new Handler();
    private UniMagTopDialog dlgTopShow = null;
    private UniMagTopDialog dlgSwipeTopShow = null;
    private UniMagTopDialogYESNO dlgYESNOTopShow = null;
    /**
     * Raw text of each cartitem element from the last cart reply; parseCartApiResponse clears it
     * before each parse.
     */
    private ArrayList<String> description = new ArrayList<String>();
    /**
     * Set by setMerch from the part of the "payworks_info" preference before the first "|";
     * chipPin does nothing while this or MerchSecretKey is empty.
     */
    private String MerchIdentifier = "";
    private String MerchSecretKey = "";
    private Button chip_plus_pin;
    private Button btn_temp;

    /**
     * Inserts a space after every fourth digit while the user types and removes one while
     * deleting. Only lengths 4, 9 and 14 trigger anything, so a full number set in one step, by
     * extras, swipe or scan, stays unspaced.
     */
    private final TextWatcher textCreditWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        // setText inside this method runs the watcher again before the outer call finishes. The
        // nested pass sees a length outside 4, 9 and 14 and only updates count, and the outer pass
        // then sets count to the same value.
        @Override
        public void afterTextChanged(Editable s) {
            // The number no longer comes from a swipe; onReceiveMsgCardData sets the track again
            // after its own setText.
            cardSwiperData = "";

            // Typing branch: count is at most the new length. Example: "123" (count 3) becomes
            // "1234", length 4, so the text becomes "1234 " and the cursor moves to the end. When
            // count equals the length both tests hold and this branch wins.
            if (count <= credit_card_number.getText().toString().length()
                    &&
                    (credit_card_number.getText().toString().length() == 4
                            || credit_card_number.getText().toString().length() == 9
                            || credit_card_number.getText().toString().length() == 14)) {
                credit_card_number.setText(credit_card_number.getText().toString() + " ");
                int pos = credit_card_number.getText().length();
                credit_card_number.setSelection(pos);
            } else if (count >= credit_card_number.getText().toString().length()
                    &&
                    (credit_card_number.getText().toString().length() == 4
                            || credit_card_number.getText().toString().length() == 9
                            || credit_card_number.getText().toString().length() == 14)) {
                // Deleting branch: with "1234 " (count 5) the user removes the space, leaving
                // "1234" of length 4. The last character is then cut, so the text becomes "123"
                // and the digit before the space goes too.
                credit_card_number.setText(credit_card_number.getText().toString().substring(0, credit_card_number.getText().toString().length() - 1));
                int pos = credit_card_number.getText().length();
                credit_card_number.setSelection(pos);
            }

            // Recorded after any setText so the next pass compares against the text that is
            // actually shown.
            count = credit_card_number.getText().toString().length();
        }
    };

    private Runnable viewEvent;

    /**
     * Runs on the main thread after loadEventInfo has set eventObj. It fills the title and date,
     * builds both expiry spinners, sets up the menu and finally dismisses the loading dialog shown
     * in onCreate.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {

            TextView titleView = (TextView) findViewById(R.id.titleText);
            titleView.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
            if (titleView != null) {
                titleView.setText(eventObj.get_title());
            }

            TextView dateView = (TextView) findViewById(R.id.dateLongText);
            dateView.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
            if (dateView != null) {
                dateView.setText(Utilities.getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
            }

            months = new ArrayList<String>();

            // Calendar.MONTH counts from 0, so it is also the spinner position of the current
            // month: March gives 2, which selects the entry "3".
            int month_cur = Calendar.getInstance().get(Calendar.MONTH);

            for (int i = 1; i <= 12; i++) {
                months.add(Integer.toString(i));
            }

            ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(CreditActivity.this, R.layout.simple_spinner_item, months);

            monthAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            month_options.setAdapter(monthAdapter);
            month_options.setSelection(month_cur);

            years = new ArrayList<String>();

            int year_cur = Calendar.getInstance().get(Calendar.YEAR);

            // For a current year Y this adds Y to Y+10. The year spinner gets no explicit
            // selection, so it starts on Y.
            for (int j = year_cur; j <= (year_cur + 10); j++) {
                years.add(Integer.toString(j));
            }

            ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(CreditActivity.this, R.layout.simple_spinner_item, years);

            yearAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            year_options.setAdapter(yearAdapter);

            setupAppMenu();

            m_ProgressDialog.dismiss();
        }
    };

    /**
     * Shown instead of returnRes when the event could not be loaded; it still sets up the menu and
     * dismisses the loading dialog so the screen is usable.
     */
    private Runnable responseError = new Runnable() {
        @Override
        public void run() {
            setupAppMenu();
            m_ProgressDialog.dismiss();
            Utilities.alert(CreditActivity.this, "", responseMessage);
        }
    };

    /**
     * Reads preferences and extras, styles and binds the form, and prefills it. It then decides
     * from stored flags whether to start the card reader, and starts the event loader thread
     * behind a progress dialog. The text watcher is attached last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);

        shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
        crm = shp.getString("crm_Key", "");


        GlobalFlags.setIsShow(false);

        Bundle extras = getIntent().getExtras();

        // Each extra falls back to a default when absent. A present "orderID" or "amount" that is
        // not a number throws here, because nothing catches the parse.
        if (extras != null && extras.containsKey("orderID")) {
            orderID = Integer.parseInt(extras.getString("orderID"));
        } else {
            orderID = 0;
        }

        if (extras != null && extras.containsKey("uniqueOrderID")) {
            uniqueOrderID = extras.getString("uniqueOrderID");
        } else {
            uniqueOrderID = "";
        }

        if (extras != null && extras.containsKey("amount")) {
            amount = Double.parseDouble(extras.getString("amount"));
        } else {
            amount = 0;
        }

        if (extras != null && extras.containsKey("phone")) {
            phone = extras.getString("phone");
        } else {
            phone = "";
        }

        if (extras != null && extras.containsKey("email")) {
            email = extras.getString("email");
        } else {
            email = "";
        }

        TextView cashBilling = (TextView) findViewById(R.id.cash_billing_info);
        cashBilling.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

        Button cancel = (Button) findViewById(R.id.cancelButton);
        cancel.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        Button back1 = (Button) findViewById(R.id.back1Button);
        back1.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        Button continue1 = (Button) findViewById(R.id.continue1Button);
        continue1.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        Button swipeCardGray = (Button) findViewById(R.id.btn_swipeCard_gray);
        swipeCardGray.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        chip_plus_pin = (Button) findViewById(R.id.chip_plus_pin);
        chip_plus_pin.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        btn_temp = (Button) findViewById(R.id.btn_temp);
        btn_temp.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        TextView nameHeader = (TextView) findViewById(R.id.nameHeader);
        nameHeader.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        TextView addressHeader = (TextView) findViewById(R.id.addressHeader);
        addressHeader.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        TextView cardHeader = (TextView) findViewById(R.id.cardHeader);
        cardHeader.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        TextView expHeader = (TextView) findViewById(R.id.expHeader);
        expHeader.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        TextView codeHeader = (TextView) findViewById(R.id.codeHeader);
        codeHeader.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        TextView cashLbl = (TextView) findViewById(R.id.cash_label);
        cashLbl.setTypeface(TextFont.robotoMediumFont(getApplicationContext()));
        if (cashLbl != null) {
            cashLbl.setText("$" + String.valueOf(amount));
        }

        TextView orderLbl = (TextView) findViewById(R.id.order_label);
        orderLbl.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        if (orderLbl != null) {
            orderLbl.setText("#" + String.valueOf(orderID));
        }

        full_name = (EditText) findViewById(R.id.full_name);
        address = (EditText) findViewById(R.id.address);
        zipcode = (EditText) findViewById(R.id.zipcode);
        credit_card_number = (EditText) findViewById(R.id.credit_card_number);
        cvv_code = (EditText) findViewById(R.id.cvv_code);
        month_options = (Spinner) findViewById(R.id.month_options);
        year_options = (Spinner) findViewById(R.id.year_options);

        full_name.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        address.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        zipcode.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        if (credit_card_number != null) {
            credit_card_number.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        }
        cvv_code.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        // Runs before the card-number watcher is attached at the end of onCreate, so a prefilled
        // card number is not reformatted and does not pass through the watcher.
        setFieldValues(extras);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.drawable.icon_menu,
                R.string.blank,
                R.string.blank
        ) {
            @Override
            public void onDrawerClosed(View view) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            // Hides the CRM menu entry on every drawer state change, including drags that open the
            // drawer without toggleMenuDrawer.
            @Override
            public void onDrawerStateChanged(int stated) {
                if (crm.equals("0")) {
                    View crmMenu = findViewById(R.id.menu_crm);
                    crmMenu.setVisibility(View.GONE);
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Read again on submit and payment as orgid; "0" is used when the user id preference is
        // missing.
        organizationID = this.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID", "0");

        // Writes the payworks flag into GlobalDBAdapter first, so the read of "payworks_isEnable"
        // below sees the value just derived from preferences.
        enableDisablePayworks();
        setMerch();
        GlobalDBAdapter globals = new GlobalDBAdapter(this);
        globals.open();
        globals.createTablesIFNotExists();
        String readerstatus = globals.getKeyMetaValue("IDT_SWIPER_STATUS");

        String isPayworks = globals.getKeyMetaValue("payworks_isEnable");

        globals.close();

        // A missing, empty or "enabled" reader status starts the swipe reader and hides the
        // chip-and-PIN button. Any other status skips the reader, leaving myUniMagReader and
        // btnSwipeCard null, and hides both payment buttons only when payworks is disabled or
        // empty.
        if (readerstatus == null || readerstatus.equals("") || readerstatus.equals("enabled")) {
            profileDatabase = new ProfileDatabase(this);
            profileDatabase.initializeDB();
            isUseAutoConfigProfileChecked = profileDatabase.getIsUseAutoConfigProfile();

            initializeUI();
            initializeReader();

            chip_plus_pin.setVisibility(View.GONE);
        } else {
            if (isPayworks.equalsIgnoreCase("disabled") || isPayworks.equalsIgnoreCase("")) {
                setButtonsVisiblity(false);
            }
        }

        // Dismissed by returnRes or responseError once loadEventInfo finishes on its thread.
        m_ProgressDialog = ProgressDialog.show(CreditActivity.this, getString(R.string.please_wait), getString(R.string.loading_data), true);

        viewEvent = new Runnable() {
            @Override
            public void run() {
                loadEventInfo();
            }
        };

        // Database reads for the event happen off the main thread; their results reach the views
        // only through runOnUiThread.
        Thread evThread = new Thread(null, viewEvent, "EventInfoLoader");
        evThread.start();

        // From here on, any change to the card number, typed, scanned or swiped, goes through the
        // formatter and empties cardSwiperData.
        credit_card_number.addTextChangedListener(textCreditWatcher);

    }

    /**
     * Copies the "fullName", "address", "zipCode", "cardNumber" and "cardCode" extras into the
     * form. When an extra is absent its local keeps the "" default and the field keeps its layout
     * text.
     */
    private void setFieldValues(Bundle extras) {

        String fullname = "";
        String address = "";
        String zip_code = "";
        String cardNumber = "";
        String cardCode = "";

        if (extras != null && extras.containsKey("fullName")) {
            fullname = extras.getString("fullName");
        }

        if (fullname != "" && fullname != null) {
            full_name.setText(fullname);
        }

        if (extras != null && extras.containsKey("address")) {
            address = extras.getString("address");
        }

        if (address != "" && address != null) {
            this.address.setText(address);
        }

        if (extras != null && extras.containsKey("zipCode")) {
            zip_code = extras.getString("zipCode");
        }

        if (zip_code != "") {
            zipcode.setText(zip_code);
        }

        if (extras != null && extras.containsKey("cardNumber")) {
            cardNumber = extras.getString("cardNumber");
        }

        if (cardNumber != "") {
            credit_card_number.setText(cardNumber);
        }

        if (extras != null && extras.containsKey("cardCode")) {
            cardCode = extras.getString("cardCode");
        }

        if (cardCode != "") {
            cvv_code.setText(cardCode);
        }
    }

    /**
     * Splits the "payworks_info" preference at "|": "ID|KEY" gives MerchIdentifier "ID" and
     * MerchSecretKey "KEY". An empty or missing preference leaves both empty, which disables
     * chipPin. A value with no "|" makes merchInfo[1] throw, and onCreate does not catch it.
     */
    private void setMerch() {

        SharedPreferences sp = this.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
        String payworksInfo = sp.getString("payworks_info", "");

        if (payworksInfo != null && !payworksInfo.equalsIgnoreCase("")) {

            String[] merchInfo = payworksInfo.split("\\|");
            MerchIdentifier = merchInfo[0];
            MerchSecretKey = merchInfo[1];
        }

    }

    /**
     * Mirrors the "payworks" preference into the "payworks_isEnable" database key. "1" stores
     * "enabled"; any other value, including the "-1" default for a missing preference, stores
     * "disabled". The key is updated when present and inserted otherwise, so only one entry
     * exists.
     */
    private void enableDisablePayworks() {
        GlobalDBAdapter dbAdapter = new GlobalDBAdapter(this);
        dbAdapter.open();
        SharedPreferences sp = this.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
        String isEnabled = sp.getString("payworks", "-1");

        if (isEnabled.equalsIgnoreCase("1")) {
            if (dbAdapter.isKeyExist("payworks_isEnable")) {
                dbAdapter.updateEntry("payworks_isEnable", "enabled");
            } else {
                dbAdapter.insertEntry("payworks_isEnable", "enabled");
            }
        } else {
            if (dbAdapter.isKeyExist("payworks_isEnable")) {
                dbAdapter.updateEntry("payworks_isEnable", "disabled");
            } else {
                dbAdapter.insertEntry("payworks_isEnable", "disabled");
            }
        }
        dbAdapter.close();
    }

    /**
     * Only hides: passing false hides the temporary swipe button and the chip-and-PIN button,
     * while true changes nothing.
     */
    public void setButtonsVisiblity(boolean isVisible) {

        Button swipeCard = (Button) findViewById(R.id.btn_temp);
        Button chipPin = (Button) findViewById(R.id.chip_plus_pin);

        if (!isVisible) {
            swipeCard.setVisibility(View.GONE);
            chipPin.setVisibility(View.GONE);
        }

    }

    /**
     * Stops any pending swipe and dismisses both reader overlays before the window goes to the
     * background, so no dialog outlives the activity's visible state.
     */
    @Override
    protected void onPause() {
        if (myUniMagReader != null) {
            myUniMagReader.stopSwipeCard();
        }
        hideTopDialog();
        hideSwipeTopDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (myUniMagReader != null) {
            myUniMagReader.setSaveLogEnable(false);
        }
        // Clears a wait that may have been left over from before the pause, so the swipe button
        // responds again.
        isWaitingForCommandResult = false;
        super.onResume();
    }

    /**
     * Releases the reader and closes the profile database, the two resources opened in onCreate
     * when the reader is enabled.
     */
    @Override
    protected void onDestroy() {
        if (myUniMagReader != null) {
            myUniMagReader.release();
        }
        if (null != profileDatabase) {
            profileDatabase.closeDB();
        }
        super.onDestroy();
    }

    /**
     * Opens the left drawer, hiding the CRM entry first when crm is "0", or closes it when it is
     * already visible.
     */
    public void toggleMenuDrawer(View view) {
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            if (crm.equals("0")) {
                View crmMenu = findViewById(R.id.menu_crm);
                crmMenu.setVisibility(View.GONE);
            }
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Starts CancelOrderTask with a URL built from the order ids and the "USER_ID_DOC" preference
     * ("0" when missing); update() handles the reply under "CancelOrderTask".
     */
    public void cancelButtonClicked(View view) {
        String url = null;
        String userIdDoc = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");

        url = CommContants.getCancelOrderURL(orderID, uniqueOrderID, userIdDoc);

        m_ProgressDialog = ProgressDialog.show(CreditActivity.this, getString(R.string.please_wait), getString(R.string.canceling_order), true);

        cancelOrderTask = new CancelOrderTask();

        cancelOrderTask.execute(url);
    }

    /**
     * Fetches the cart for uniqueOrderID. The reply goes to parseCartApiResponse, which builds the
     * charge subject and calls chipPin. No progress dialog is shown, so the task's dismiss acts on
     * whichever dialog was last assigned.
     */
    public void ChipPINClicked(View v) {

        String url = Utilities.getURLSchemeDeviceBasis() + "www.ticketing.example/_modules/xml/boxoffice.xml.asp?a=get_cart&uoid=" + uniqueOrderID;
        GetOrderInformationTask getOrderInfoTask = new GetOrderInformationTask();
        getOrderInfoTask.execute(url);
    }

    /**
     * Starts an mpos UI charge of amount in USD in LIVE mode, using the terminal family set below
     * over Bluetooth and e-mail receipts in the summary. subject is the joined cart item names.
     * The result arrives in onActivityResult under request code 1001.
     */
    private void chipPin(String subject) {

        // Without both merchant credentials nothing happens and the user gets no message.
        if (MerchIdentifier != null && !MerchIdentifier.equalsIgnoreCase("") && MerchSecretKey != null && !MerchSecretKey.equalsIgnoreCase("")) {

            MposUi ui = MposUi.initialize(CreditActivity.this, ProviderMode.LIVE, MerchIdentifier, MerchSecretKey);
            ui.getConfiguration().setSummaryFeatures(EnumSet.of(MposUiConfiguration.SummaryFeature.SEND_RECEIPT_VIA_EMAIL));

            AccessoryParameters parameters = new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).
                    bluetooth().build();

            ui.getConfiguration().setTerminalParameters(parameters);

            TransactionParameters chargeParams = new TransactionParameters.Builder().
                            charge(BigDecimal.valueOf(amount), Currency.USD).
                            subject(subject).
                            customIdentifier("BoxOfficeMerchant").
                            build();

            Intent intent = ui.createTransactionIntent(chargeParams);
            startActivityForResult(intent, 1001);

        }

    }

    /**
     * Validates the step 1 form and submits it. The fields are checked in this order: name
     * required; zip code, if given, must match regex_zipcode; card number, spaces removed,
     * required and at most 16 characters; CVV, if given, at most 4 characters. The cancel == false
     * guards flag only the first failing field, so an empty name and a bad zip show only the name
     * error.
     */
    public void continue1ButtonClicked(View view) {

        full_name.setError(null);
        address.setError(null);
        zipcode.setError(null);
        if (credit_card_number != null) {
            credit_card_number.setError(null);
        }
        cvv_code.setError(null);

        View focusView = null;

        boolean cancel = false;

        // One red span object is reused for whichever error message is set; at most one field gets
        // an error per click.
        ForegroundColorSpan fcsR = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder ssbuilder;

        String error = "";

        if (full_name.getText().toString().equals("")) {
            cancel = true;
            error = getString(R.string.error_field_required);
            ssbuilder = new SpannableStringBuilder(error);
            ssbuilder.setSpan(fcsR, 0, error.length(), 0);
            full_name.setError(ssbuilder);
            focusView = full_name;
        }

        if (!zipcode.getText().toString().equals("") && !Pattern.matches(getResources().getString(R.string.regex_zipcode), zipcode.getText().toString()) && cancel == false) {
            cancel = true;
            error = getString(R.string.error_invalid_zipcode);
            ssbuilder = new SpannableStringBuilder(error);
            ssbuilder.setSpan(fcsR, 0, error.length(), 0);
            zipcode.setError(ssbuilder);
            focusView = zipcode;
        }

        if (credit_card_number != null) {

            // Only length is checked: "4111 1111 1111 1111" becomes a 16-character number and
            // passes, while 17 characters fail. Digits are not otherwise validated here.
            String card_number = credit_card_number.getText().toString().trim().replace(" ", "");

            if (card_number.equals("") && cancel == false) {
                cancel = true;
                error = getString(R.string.error_field_required);
                ssbuilder = new SpannableStringBuilder(error);
                ssbuilder.setSpan(fcsR, 0, error.length(), 0);
                credit_card_number.setError(ssbuilder);
                focusView = credit_card_number;
            } else if (!card_number.equals("") && card_number.length() > 16 && cancel == false) {

                cancel = true;
                error = getString(R.string.error_inavlid_credit_card);
                ssbuilder = new SpannableStringBuilder(error);
                ssbuilder.setSpan(fcsR, 0, error.length(), 0);
                credit_card_number.setError(ssbuilder);
                focusView = credit_card_number;
            }
        }

        if (!cvv_code.getText().toString().equals("") && cvv_code.getText().toString().length() > 4 && cancel == false) {
            cancel = true;
            error = getString(R.string.error_inavlid_cvv);
            ssbuilder = new SpannableStringBuilder(error);
            ssbuilder.setSpan(fcsR, 0, error.length(), 0);
            cvv_code.setError(ssbuilder);
            focusView = cvv_code;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {

            focusView.requestFocus();

        } else {

            String userIdDoc = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");
            String url = CommContants.getSubmitOrderURL(userIdDoc);

            String billName = full_name.getText().toString();
            String billAddress = address.getText().toString();
            String zCode = zipcode.getText().toString();
            String creditCard = "";
            if (credit_card_number != null) {
                creditCard = credit_card_number.getText().toString().trim().replace(" ", "");
            }
            String cvv = cvv_code.getText().toString();
            // Spinner values are the unpadded strings from returnRes, so a March expiry is sent as
            // "3".
            String expMonth = month_options.getSelectedItem().toString();
            String expYear = year_options.getSelectedItem().toString();

            // Hides the keyboard so the progress dialog and any later alert are not covered.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(full_name.getWindowToken(), 0);

            m_ProgressDialog = ProgressDialog.show(CreditActivity.this, getString(R.string.please_wait), getString(R.string.submitting_information), true);

            submitOrderTask = new SubmitOrderTask();

            // This order must match the params indices in SubmitOrderTask: 0 url, 1 name, 2
            // address, 3 zip, 4 month, 5 year, 6 CVV, 7 card, 8 swipe data, 9 order id, 10 unique
            // id, 11 org id, 12 event id, 13 event date id. The event ids come from eventObj, so
            // the event must have loaded.
            submitOrderTask.execute(url, billName, billAddress, zCode, expMonth,
                    expYear, cvv, creditCard, cardSwiperData,
                    String.valueOf(orderID), uniqueOrderID, organizationID,
                    eventObj.getEventid(), eventObj.getEventdateid());
        }
    }

    /**
     * Runs the payment for the saved order with a GET to the process URL; update() handles the
     * reply under "ProcessPaymentTask".
     */
    public void continue2ButtonClicked(View view) {
        String url = null;
        String userIdDoc = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");

        url = CommContants.getProcessPaymentURL(organizationID, orderID, uniqueOrderID, userIdDoc);

        m_ProgressDialog = ProgressDialog.show(CreditActivity.this, getString(R.string.please_wait), getString(R.string.processing_information), true);

        processPaymentTask = new ProcessPaymentTask();

        processPaymentTask.execute(url);
    }

    public void back1ButtonClicked(View view) {
        goBackToSellScreen();
    }

    public void back2ButtonClicked(View view) {
        handleBack2Clicked();
    }

    /**
     * Hands the original extras on to SellActivity and finishes, so the sell screen starts from
     * the same order data.
     */
    private void goBackToSellScreen() {
        Bundle extras = getIntent().getExtras();
        Intent sellActivity = new Intent(this, SellActivity.class);
        Utilities.moveBundle(extras, sellActivity);

        startActivity(sellActivity);
        finish();
    }

    /**
     * Restores the step 1 layout that update() replaced after a saved order: back1 and continue1,
     * the field container and the step 1 divider. The form keeps its values, so continue1 can
     * submit them again.
     */
    private void handleBack2Clicked() {
        Button back2 = (Button) findViewById(R.id.back2Button);
        back2.setVisibility(View.GONE);
        Button back1 = (Button) findViewById(R.id.back1Button);
        back1.setVisibility(View.VISIBLE);

        Button continue2 = (Button) findViewById(R.id.continue2Button);
        continue2.setVisibility(View.GONE);
        Button continue1 = (Button) findViewById(R.id.continue1Button);
        continue1.setVisibility(View.VISIBLE);

        View bottomLine = findViewById(R.id.bottom_above_hr_line_4);
        bottomLine.setVisibility(View.GONE);

        View bottomNewLine = findViewById(R.id.bottom_above_hr_line);
        bottomNewLine.setVisibility(View.VISIBLE);

        RelativeLayout cashSellStep2 = (RelativeLayout) findViewById(R.id.newCashStep2);
        cashSellStep2.setVisibility(View.GONE);

        LinearLayout details = (LinearLayout) findViewById(R.id.detail_container);
        LinearLayout fieldContainer_1 = (LinearLayout) findViewById(R.id.fields_container);

        details.setVisibility(View.GONE);
        fieldContainer_1.setVisibility(View.VISIBLE);

        // With a connected reader the swipe button takes the order label's place; without one the
        // label is shown again.
        if (isReaderConnected) {
            if (btnSwipeCard != null) {
                btnSwipeCard.setVisibility(View.VISIBLE);
            }

            TextView orderLbl = (TextView) findViewById(R.id.order_label);
            if (orderLbl != null) {
                orderLbl.setVisibility(View.GONE);
            }

        } else {
            // the swipe button only exists when the card reader is enabled
            if (btnSwipeCard != null) {
                btnSwipeCard.setVisibility(View.GONE);
            }

            TextView orderLbl = (TextView) findViewById(R.id.order_label);
            if (orderLbl != null) {
                orderLbl.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * While the step 2 summary is visible the back key returns to step 1; otherwise it leaves for
     * the sell screen.
     */
    @Override
    public void onBackPressed() {
        LinearLayout details = (LinearLayout) findViewById(R.id.detail_container);
        if (details.isShown()) {
            handleBack2Clicked();
        } else {
            goBackToSellScreen();
        }
    }

    /**
     * Receives every network result through ObserverIfc and branches on the end of source. Each
     * task reports either its raw body or one of "task_cancelled", "process_failed" and
     * "invalid_response", and each failure point appends its own NE14 to NE20 suffix to the
     * communication error text.
     */
    @Override
    public void update(String source, String response) {

        // Shown when no branch below chooses a more specific message, including an empty response.
        String responseMsg = getString(R.string.response_error);

        boolean okSate = false;

        if (source.endsWith("SubmitOrderTask")) {

            if (response == "" || response.equals("task_cancelled") || response.equals("process_failed") || response.equals("invalid_response")) {
                if (response.equals("task_cancelled")) {
                    responseMsg = getString(R.string.task_cancelled);
                } else if (response.equals("process_failed")) {
                    responseMsg = getString(R.string.communication_error) + "NE16";
                } else if (response.equals("invalid_response")) {
                    responseMsg = getString(R.string.response_error);
                }
            } else {

                boolean success = false;
                String msg = "";
                String orderID = "";
                String uniqueOrderID = "";

                // Parses the save reply and reads the first msg, orderid and uniqueorderid
                // elements under the document element. A missing element makes item(0) null, and
                // the resulting exception is caught by the last catch, giving NE15.
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // Entity references are left as they are instead of being replaced with their
                    // text.
                    dbFactory.setExpandEntityReferences(false);

                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(new ByteArrayInputStream(response.trim().getBytes()));
                    NodeList nList = doc.getChildNodes();
                    if (nList != null && nList.getLength() > 0) {
                        for (int temp = 0; temp < nList.getLength(); temp++) {

                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                // The ids and the current event ids are written to GlobalDBAdapter
                                // before msg is checked, so they are stored even when the server
                                // reports a failure.
                                msg = eElement.getElementsByTagName("msg").item(0).getTextContent();
                                orderID = eElement.getElementsByTagName("orderid").item(0).getTextContent();
                                uniqueOrderID = eElement.getElementsByTagName("uniqueorderid").item(0).getTextContent();
                                String eventID = CreditActivity.this.eventObj.getEventid();
                                String eventDateID = CreditActivity.this.eventObj.getEventdateid();

                                GlobalDBAdapter gDB = new GlobalDBAdapter(CreditActivity.this);
                                gDB.open();
                                if (gDB.isKeyExist("ORDER_ID")) {
                                    gDB.updateEntry("ORDER_ID", orderID);
                                } else {
                                    gDB.insertEntry("ORDER_ID", orderID);
                                }

                                if (gDB.isKeyExist("UNIQUE_ORDER_ID")) {
                                    gDB.updateEntry("UNIQUE_ORDER_ID", uniqueOrderID);
                                } else {
                                    gDB.insertEntry("UNIQUE_ORDER_ID", uniqueOrderID);
                                }

                                if (gDB.isKeyExist("EVENT_ID")) {
                                    gDB.updateEntry("EVENT_ID", eventID);
                                } else {
                                    gDB.insertEntry("EVENT_ID", eventID);
                                }

                                if (gDB.isKeyExist("EVENT_DATE_ID")) {
                                    gDB.updateEntry("EVENT_DATE_ID", eventDateID);
                                } else {
                                    gDB.insertEntry("EVENT_DATE_ID", eventDateID);
                                }

                                gDB.close();

                                // The comparison ignores case, so "Success" and "SUCCESS" both
                                // count. Any other msg text is shown to the user as it stands.
                                if (msg.toLowerCase().equals("success")) {
                                    success = true;
                                } else {
                                    responseMsg = msg;
                                }
                            }
                        }
                    } else {
                        responseMsg = getString(R.string.response_error);
                    }
                } catch (ParserConfigurationException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.response_error);
                } catch (SAXException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.response_error);
                } catch (IOException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.communication_error) + "NE14";
                } catch (Exception e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.communication_error) + "NE15";
                }

                okSate = success;
            }

            // Switches the screen to step 2: the form containers are hidden, the detail summary
            // with back2 and continue2 is shown, and the swipe button is hidden so no swipe can
            // change the card after the order is saved.
            if (okSate) {

                // the swipe button only exists when the card reader is enabled
                if (btnSwipeCard != null) {
                    btnSwipeCard.setVisibility(View.GONE);
                }

                LinearLayout fieldContainer_1 = (LinearLayout) findViewById(R.id.container_1);
                fieldContainer_1.setVisibility(View.GONE);

                TextView orderLbl = (TextView) findViewById(R.id.order_label);
                orderLbl.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));

                if (orderLbl != null) {
                    orderLbl.setVisibility(View.VISIBLE);
                }

                Button back1 = (Button) findViewById(R.id.back1Button);
                back1.setVisibility(View.GONE);

                Button back2 = (Button) findViewById(R.id.back2Button);
                back2.setVisibility(View.VISIBLE);

                back2.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

                Button continue1 = (Button) findViewById(R.id.continue1Button);
                continue1.setVisibility(View.GONE);

                Button continue2 = (Button) findViewById(R.id.continue2Button);
                continue2.setVisibility(View.VISIBLE);

                continue2.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

                RelativeLayout cashSellStep2LL = (RelativeLayout) findViewById(R.id.newCashStep2);
                cashSellStep2LL.setVisibility(View.VISIBLE);

                View bottomLine = findViewById(R.id.bottom_above_hr_line_4);
                bottomLine.setVisibility(View.VISIBLE);

                View bottomNewLine = findViewById(R.id.bottom_above_hr_line);
                bottomNewLine.setVisibility(View.GONE);

                TextView fullNameTxt = (TextView) findViewById(R.id.full_name_text);
                fullNameTxt.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
                if (fullNameTxt != null) {
                    if (!full_name.getText().toString().equals("")) {
                        fullNameTxt.setText(full_name.getText().toString());
                    } else {
                        fullNameTxt.setText("");
                    }
                }

                TextView fullAddressTxt = (TextView) findViewById(R.id.address_text);
                fullAddressTxt.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
                if (fullAddressTxt != null) {
                    // The summary shows the address and zip joined by ", " even when either is
                    // empty.
                    fullAddressTxt.setText(address.getText().toString() + ", " + zipcode.getText().toString());
                }

                TextView orderedText = (TextView) findViewById(R.id.ordereed);
                orderedText.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

                TextView creditCardTxt = (TextView) findViewById(R.id.card_number_text);
                creditCardTxt.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
                if (credit_card_number != null) {
                    creditCardTxt.setText(credit_card_number.getText().toString());
                }

                TextView expiryTxt = (TextView) findViewById(R.id.expired_on_text);
                expiryTxt.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
                int month = Integer.parseInt(month_options.getSelectedItem().toString());
                // Pads one-digit months for display: "3" becomes "03", while "11" stays "11".
                String mm = (month <= 9) ? "0" + String.valueOf(month) : String.valueOf(month);
                // Keeps the last two characters of the year, so "20YY" is shown as "YY".
                String expString = getString(R.string.label_expiry) + mm + "/" + year_options.getSelectedItem().toString().substring(2);

                if (expiryTxt != null) {
                    expiryTxt.setText(expString);
                }

                TextView cvvCode = (TextView) findViewById(R.id.cvv_code_text);
                cvvCode.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
                if (cvv_code != null) {
                    cvvCode.setText(getString(R.string.label_code) + cvv_code.getText().toString());
                }

                // detail_container being shown is the test onBackPressed and onReceiveMsgConnected
                // use to know the screen is on step 2.
                LinearLayout fieldContainer = (LinearLayout) findViewById(R.id.fields_container);
                LinearLayout detailContainer = (LinearLayout) findViewById(R.id.detail_container);

                fieldContainer.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);

                Toast.makeText(CreditActivity.this, R.string.order_saved_successfully, Toast.LENGTH_SHORT).show();

            } else {

                // Every failure of the save step ends in this one-button alert, and the form stays
                // on step 1.
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(CreditActivity.this);
                confirmationDialog.setTitle("").setMessage(responseMsg).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                AlertDialog alertDialog = confirmationDialog.create();
                alertDialog.show();
            }

        } else if (source.endsWith("ProcessPaymentTask")) {

            if (response == "" || response.equals("task_cancelled") || response.equals("process_failed") || response.equals("invalid_response")) {
                if (response.equals("task_cancelled")) {
                    responseMsg = getString(R.string.task_cancelled);
                } else if (response.equals("process_failed")) {
                    responseMsg = getString(R.string.communication_error) + "NE17";
                } else if (response.equals("invalid_response")) {
                    responseMsg = getString(R.string.response_error);
                }
            } else if (response.startsWith("1|") || response.startsWith("4|")) {
                // A reply starting with "1|" or "4|" counts as paid. The order and event keys
                // stored when the order was saved are removed, since the order no longer needs
                // them.
                responseMsg = getString(R.string.payment_information_saved);
                okSate = true;

                GlobalDBAdapter gDB = new GlobalDBAdapter(CreditActivity.this);
                gDB.open();
                if (gDB.isKeyExist("ORDER_ID")) {
                    gDB.removeEntry("ORDER_ID");
                }

                if (gDB.isKeyExist("UNIQUE_ORDER_ID")) {
                    gDB.removeEntry("UNIQUE_ORDER_ID");
                }

                if (gDB.isKeyExist("EVENT_ID")) {
                    gDB.removeEntry("EVENT_ID");
                }

                if (gDB.isKeyExist("EVENT_DATE_ID")) {
                    gDB.removeEntry("EVENT_DATE_ID");
                }

                gDB.close();

            } else {

                if (response != "") {
                    // Shows the text that starts two characters after the first ":". Example:
                    // "Error: Declined" gives "Declined". Without a ":", indexOf is -1 and only
                    // the first character is dropped. With nothing after the ":", it is empty.
                    int position = response.toLowerCase().indexOf(":") + 2;
                    responseMsg = response.substring(Math.min(position, response.length()));
                }

                okSate = false;
            }

            // Passes the billing data to SellFinalActivity and closes this screen, so back does
            // not return to a paid order.
            if (okSate) {
                Toast.makeText(CreditActivity.this, responseMsg, Toast.LENGTH_SHORT).show();

                String billName = full_name.getText().toString();
                String billAddress = address.getText().toString();
                String zCode = zipcode.getText().toString();
                String creditCard = "";
                if (credit_card_number != null) {
                    // Unlike the submit step, this keeps the formatting spaces, so "4111 1111 1111
                    // 1111" is passed with its spaces.
                    creditCard = credit_card_number.getText().toString();
                }

                String cvv = "";

                if (cvv_code != null) {
                    if (cvv_code.getText() != null && !cvv_code.getText().toString().equalsIgnoreCase("")) {

                        // Keeps the text before the first ":", so "123" stays "123" and "12:3"
                        // becomes "12".
                        String[] cvvParts = cvv_code.getText().toString().split(":");
                        if (cvvParts.length > 0) {
                            cvv = cvvParts[0];
                        }

                    }

                }
                String expMonth = month_options.getSelectedItem().toString();
                String expYear = year_options.getSelectedItem().toString();

                Bundle extras = null;

                // Builds on the intent's own extras so everything passed in reaches
                // SellFinalActivity, with the order fields added only when they were missing.
                if (CreditActivity.this.getIntent().getExtras() != null) {
                    extras = CreditActivity.this.getIntent().getExtras();
                } else {
                    extras = new Bundle();
                }

                if (!extras.containsKey("orderID")) {
                    extras.putString("orderID", String.valueOf(this.orderID));
                }

                if (!extras.containsKey("uniqueOrderID")) {
                    extras.putString("uniqueOrderID", this.uniqueOrderID);
                }

                if (!extras.containsKey("amount")) {
                    extras.putString("amount", String.valueOf(this.amount));
                }

                extras.putString("BillFirstName", billName);
                extras.putString("BillLastName", "");
                extras.putString("BillPhone", phone);
                extras.putString("BillEmailAddress", email);
                extras.putString("BillAddress1", billAddress);
                extras.putString("BillZipCode", zCode);
                extras.putString("ExpMonth", expMonth);
                extras.putString("ExpYear", expYear);
                extras.putString("CVV2", cvv);
                extras.putString("CreditCard", creditCard);
                // Always empty here, whatever cardSwiperData held at submit time.
                extras.putString("CardSwipeData", "");
                extras.putString("eid", CreditActivity.this.eventObj.getEventid());
                extras.putString("edid", CreditActivity.this.eventObj.getEventdateid());
                extras.putString("paymenttype", "credit");

                Intent printSell = new Intent(CreditActivity.this, SellFinalActivity.class);
                Utilities.moveBundle(extras, printSell);

                startActivity(printSell);
                finish();

            } else {
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(CreditActivity.this);
                confirmationDialog.setTitle("").setMessage(responseMsg).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                AlertDialog alertDialog = confirmationDialog.create();
                alertDialog.show();
            }

        } else if (source.endsWith("CancelOrderTask")) {

            // Cancel result: the reply's first cartinfo element must read "success", ignoring
            // case. Then the stored order and event keys are removed and the user returns to
            // SellActivity without the order extras.
            if (response == "" || response.equals("task_cancelled") || response.equals("process_failed") || response.equals("invalid_response")) {
                if (response.equals("task_cancelled")) {
                    responseMsg = getString(R.string.task_cancelled);
                } else if (response.equals("process_failed")) {
                    responseMsg = getString(R.string.communication_error) + "NE20";
                } else if (response.equals("invalid_response")) {
                    responseMsg = getString(R.string.response_error);
                }
            } else {

                boolean success = false;
                String msg = "";

                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    dbFactory.setExpandEntityReferences(false);

                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(new ByteArrayInputStream(response.trim().getBytes()));
                    NodeList nList = doc.getChildNodes();
                    if (nList != null && nList.getLength() > 0) {
                        for (int temp = 0; temp < nList.getLength(); temp++) {

                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                msg = eElement.getElementsByTagName("cartinfo").item(0).getTextContent();

                                if (msg.toLowerCase().equals("success")) {
                                    success = true;
                                    GlobalDBAdapter gDB = new GlobalDBAdapter(CreditActivity.this);
                                    gDB.open();
                                    if (gDB.isKeyExist("ORDER_ID")) {
                                        gDB.removeEntry("ORDER_ID");
                                    }

                                    if (gDB.isKeyExist("UNIQUE_ORDER_ID")) {
                                        gDB.removeEntry("UNIQUE_ORDER_ID");
                                    }

                                    if (gDB.isKeyExist("EVENT_ID")) {
                                        gDB.removeEntry("EVENT_ID");
                                    }

                                    if (gDB.isKeyExist("EVENT_DATE_ID")) {
                                        gDB.removeEntry("EVENT_DATE_ID");
                                    }

                                    gDB.close();
                                } else {

                                    // Any other cartinfo text gives the generic cancel error
                                    // rather than the server's own words.
                                    responseMsg = getString(R.string.error_canceling_order_information);
                                }
                            }
                        }
                    } else {
                        responseMsg = getString(R.string.response_error);
                    }
                } catch (ParserConfigurationException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.response_error);
                } catch (SAXException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.response_error);
                } catch (IOException e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.communication_error) + "NE18";
                } catch (Exception e) {
                    Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
                    responseMsg = getString(R.string.communication_error) + "NE19";
                }

                okSate = success;
            }

            if (okSate) {
                Toast.makeText(CreditActivity.this, R.string.order_canceled_successfully, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CreditActivity.this, SellActivity.class);
                startActivity(intent);
                finish();
            } else {
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(CreditActivity.this);
                confirmationDialog.setTitle("").setMessage(responseMsg).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                AlertDialog alertDialog = confirmationDialog.create();
                alertDialog.show();
            }
        }

    }

    /**
     * Posts the step 1 form as form-encoded fields with a="save_order". params must follow the
     * order built in continue1ButtonClicked. Protocol and IO errors become "process_failed", and an
     * empty or missing body becomes "invalid_response".
     */
    public class SubmitOrderTask extends AsyncTask<String, Void, Boolean> {

        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {

            // BasicResponseHandler returns the body as a String only for success statuses;
            // response stays null when an exception is thrown.
            this.params = params;
            boolean result = true;

            try {
                String url = params[0];

                BasicHttpParams httpParams = new BasicHttpParams();
                // 10000 ms is only the connection timeout; no socket read timeout is set here.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

                BasicResponseHandler responseHandler = new BasicResponseHandler();

                HttpPost post = new HttpPost(url);

                // The initial capacity of 3 is only a hint; the list grows to hold all 23 fields.
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("BillFullName", params[1]));
                nameValuePairs.add(new BasicNameValuePair("BillFirstName", ""));
                nameValuePairs.add(new BasicNameValuePair("BillLastName", ""));
                nameValuePairs.add(new BasicNameValuePair("BillPhone", ""));
                nameValuePairs.add(new BasicNameValuePair("BillEmailaddress", ""));
                nameValuePairs.add(new BasicNameValuePair("BillAddress1", params[2]));
                nameValuePairs.add(new BasicNameValuePair("BillCity", ""));
                nameValuePairs.add(new BasicNameValuePair("BillStateProvince", ""));
                nameValuePairs.add(new BasicNameValuePair("BillZipCode", params[3]));
                nameValuePairs.add(new BasicNameValuePair("BillCountry", ""));
                nameValuePairs.add(new BasicNameValuePair("ExpMonth", params[4]));
                nameValuePairs.add(new BasicNameValuePair("ExpYear", params[5]));
                nameValuePairs.add(new BasicNameValuePair("CVV2", params[6]));
                nameValuePairs.add(new BasicNameValuePair("CreditCard", params[7]));
                nameValuePairs.add(new BasicNameValuePair("CardSwipeData", params[8]));
                nameValuePairs.add(new BasicNameValuePair("oid", params[9]));
                nameValuePairs.add(new BasicNameValuePair("uoid", params[10]));
                nameValuePairs.add(new BasicNameValuePair("orgid", params[11]));
                nameValuePairs.add(new BasicNameValuePair("eid", params[12]));
                nameValuePairs.add(new BasicNameValuePair("edid", params[13]));
                nameValuePairs.add(new BasicNameValuePair("a", "save_order"));
                nameValuePairs.add(new BasicNameValuePair("paymenttype", "credit"));
                nameValuePairs.add(new BasicNameValuePair("shippingtype", "eTicket"));

                UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs);
                post.setEntity(urlEntity);

                // BasicResponseHandler throws for a status of 300 or above, so such replies end as
                // "process_failed".
                response = httpClient.execute(post, responseHandler);

                // Releases the request entity after the call; the reply body has already been read
                // into response.
                urlEntity.consumeContent();

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, so calling update() here may touch views. Clearing the
            // field and dismissing the dialog before update() lets update() open its own alert or
            // next screen.
            submitOrderTask = null;

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            String p_response = "";

            if (success) {
                if (response != null && response != "") {
                    p_response = response;
                } else {
                    p_response = "invalid_response";
                }
            } else {
                p_response = "process_failed";
            }

            update("SubmitOrderTask", p_response);
        }

        @Override
        protected void onCancelled() {
            // Reports cancellation through the same update() path so the user sees the
            // task_cancelled message.
            submitOrderTask = null;

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            update("SubmitOrderTask", "task_cancelled");
        }
    }

    /**
     * Sends a GET to the process-payment URL and reports the body or a failure sentinel to
     * update() under "ProcessPaymentTask".
     */
    public class ProcessPaymentTask extends AsyncTask<String, Void, Boolean> {

        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {

            // Set to true only after execute returns, so any exception, including non-success
            // statuses thrown by the handler, reports "process_failed".
            boolean result = false;
            BasicHttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = params[0];
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(url);

            try {
                response = httpClient.execute(get, responseHandler);
                result = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Mirrors SubmitOrderTask: clears the task field, dismisses the dialog, then maps the
            // outcome to a body or sentinel for update().
            processPaymentTask = null;

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            String p_response = "";

            if (success) {
                if (response != null && response != "") {
                    p_response = response;
                } else {
                    p_response = "invalid_response";
                }
            } else {
                p_response = "process_failed";
            }

            update("ProcessPaymentTask", p_response);
        }

        @Override
        protected void onCancelled() {
            processPaymentTask = null;

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            update("ProcessPaymentTask", "task_cancelled");
        }
    }

    /**
     * Sends a GET to the cancel-order URL and reports the body or a failure sentinel to update()
     * under "CancelOrderTask".
     */
    public class CancelOrderTask extends AsyncTask<String, Void, Boolean> {

        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            BasicHttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = params[0];
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(url);

            try {
                response = httpClient.execute(get, responseHandler);
                result = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            processPaymentTask = null;

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            String p_response = "";

            if (success) {
                if (response != null && response != "") {
                    p_response = response;
                } else {
                    p_response = "invalid_response";
                }
            } else {
                p_response = "process_failed";
            }

            // The cancel flow, on success or failure, is completed entirely in update().
            update("CancelOrderTask", p_response);
        }

        @Override
        protected void onCancelled() {
            processPaymentTask = null;

            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            update("CancelOrderTask", "task_cancelled");
        }
    }

    /**
     * Runs on the "EventInfoLoader" thread. It reads the selected event key and looks the event up
     * by its two "_" parts, then posts returnRes or responseError to the main thread.
     */
    private void loadEventInfo() {

        try {

            GlobalDBAdapter globalVars = new GlobalDBAdapter(CreditActivity.this);
            globalVars.open();
            selected_event_id = globalVars.getKeyMetaValue("SELECTED_EVENT");
            globalVars.close();

            if (selected_event_id != "") {

                EventsDBAdapter eventsDB = new EventsDBAdapter(CreditActivity.this);
                eventsDB.open();

                // "12_34" gives "12" and "34". A value without "_" has no eventInfo[1], so it
                // throws and ends in the catch below with the em6 message.
                String[] eventInfo = selected_event_id.split("_");

                eventObj = eventsDB.getSelectedEventInfo(eventInfo[0], eventInfo[1]);

                eventsDB.close();

                // eventObj is written before this post, so returnRes and later clicks see it.
                runOnUiThread(returnRes);
            } else {
                responseMessage = getString(R.string.select_an_event);
                runOnUiThread(responseError);
            }
        } catch (Exception e) {
            // Any failure in the database reads lands here and shows the em6 loading error instead
            // of the event.
            Log.e("BACKGROUND_PROC", e.getMessage());
            responseMessage = getString(R.string.error_loading_information_em6);
            runOnUiThread(responseError);
        }
    }

    /******************************************card reader call backs**********************************************/


    private void initializeUI() {

        // Starts with the active swipe button hidden and the gray one shown; the connect callbacks
        // swap them once the reader responds.
        btnSwipeCard = (Button) findViewById(R.id.btn_swipeCard);
        btnSwipeCard.setVisibility(View.GONE);

        Button swipeCardGray = (Button) findViewById(R.id.btn_swipeCard_gray);
        swipeCardGray.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        swipeCardGray.setVisibility(View.VISIBLE);

        btnSwipeCard.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        btnSwipeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no reader exists or a command reply is pending. A false
                // return from startSwipeCard is only logged.
                if (myUniMagReader == null) {
                    return;
                }
                if (isWaitingForCommandResult == true) {
                    return;
                }
                if (!myUniMagReader.startSwipeCard()) {
                    Log.d("Demo Info >>>>>", "cannot startSwipeCard");
                } else {
                    Log.d("Demo Info >>>>>", "to startSwipeCard");
                }
            }
        });
    }


    /**
     * Replaces any existing reader, registers the callbacks and prepares the configuration file.
     * It then either connects with a stored auto-config profile or loads the XML configuration on
     * a background task.
     */
    private void initializeReader() {
        if (myUniMagReader != null) {
            myUniMagReader.unregisterListen();
            myUniMagReader.release();
            myUniMagReader = null;
        }


        // Both constructors receive this activity as the callback target for the uniMagReaderMsg
        // methods.
        if (isConnectWithCommand == true)
            myUniMagReader = new uniMagReader(this, CreditActivity.this, true);
        else
            myUniMagReader = new uniMagReader(this, CreditActivity.this);

        myUniMagReader.registerListen();
        String xmlFilePathAndName = getConfigurationFileFromRaw();

        // A failed copy leaves a null path, and null is what the sync task then passes to
        // setXMLFileNameWithPath.
        if (false == isFileExist(xmlFilePathAndName)) {
            xmlFilePathAndName = null;
        }

        // When no stored profile exists the user is told so, but no other connection attempt is
        // made from here.
        if (isUseAutoConfigProfileChecked == true) {
            if (profileDatabase.updateProfileFromDB() == true) {
                profile = profileDatabase.getProfile();

                Toast.makeText(CreditActivity.this, getString(R.string.autoconfig_profile), Toast.LENGTH_LONG).show();
                // The profile connect waits one second inside the runnable, and handler runs it on
                // the main thread, so the UI is blocked for that second.
                handler.post(doConnectUsingProfile);
            } else {
                Toast.makeText(CreditActivity.this, getString(R.string.no_profile_found), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                // Exceptions from starting the task are dropped, so reader setup failures here are
                // silent.
                IDTechSyncTask syncTask = new IDTechSyncTask();
                syncTask.execute(xmlFilePathAndName);
            } catch (Exception e) {
            }
        }


    }

    /**
     * Waits one second, then connects the current reader with profile; if the reader has already
     * been released and nulled, nothing happens.
     */
    private Runnable doConnectUsingProfile = new Runnable() {

        public void run() {

            if (myUniMagReader != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                myUniMagReader.connectWithProfile(profile);
            }
        }
    };

    private String getConfigurationFileFromRaw() {
        return getXMLFileFromRaw("idt_unimagcfg_default.xml");
    }

    private String getAutoConfigProfileFileFromRaw() {
        return getXMLFileFromRaw("idt_unimagcfg_default.xml");
    }

    /**
     * Copies the raw resource idt_unimagcfg_default into the app's private files under filename
     * and returns the full path to that file, or null on any error. deleteFile first removes an
     * earlier copy.
     */
    private String getXMLFileFromRaw(String filename) {
        String strFilename = null;

        try {
            InputStream ins = this.getResources().openRawResource(
                    R.raw.idt_unimagcfg_default);

            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();

            this.deleteFile(filename);
            FileOutputStream fos = this.openFileOutput(filename, MODE_PRIVATE);
            fos.write(buffer);
            fos.close();

            // Parent plus name of getFilesDir rebuilds the files directory path, so the result
            // points at the file just written when filename is "idt_unimagcfg_default.xml", as
            // both callers pass.
            File file = this.getFilesDir();
            strFilename = file.getParent() + File.separator + file.getName()
                    + File.separator + "idt_unimagcfg_default.xml";
        } catch (Exception e) {
            e.printStackTrace();
            strFilename = null;
        }

        return strFilename;
    }

    /**
     * Returns lowercase two-digit hex per byte, or null for an empty array. Example: bytes 0x06
     * and (byte) 0xAB give "06ab"; the 0x00FF mask turns the signed -85 into 171, that is "ab".
     */
    private String getHexStringFromBytes(byte[] data) {
        if (data.length <= 0) {
            return null;
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < data.length; ++i) {
            String byteString = Integer.toHexString(0x00FF & data[i]);
            if (byteString.length() == 1) {
                byteString = "0" + byteString;
            }
            stringBuffer.append(byteString);
        }

        return stringBuffer.toString();
    }

    /**
     * Reverses getHexStringFromBytes: "06ab" gives bytes 6 and -85. An odd-length string or a
     * non-hex pair returns null.
     */
    public byte[] getBytesFromHexString(String hexString) {

        if (1 == hexString.length() % 2) {
            return null;
        }

        int length = hexString.length() / 2;

        byte[] data = new byte[length];
        try {
            for (int i = 0; i < hexString.length() / 2; ++i) {
                // Integer.parseInt gives 0 to 255 and the cast wraps values above 127, so "ab"
                // becomes 171, stored as -85.
                data[i] = (byte) Integer.parseInt(hexString.substring(2 * i,
                        2 * (i + 1)), 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Returns the external storage root only while storage reports MEDIA_MOUNTED, else null.
     */
    private static String getMyStorageFilePath() {
        return isStorageExist() ? Environment.getExternalStorageDirectory()
                .toString() : null;
    }

    private boolean isFileExist(String fullPathAndName) {
        if (fullPathAndName == null) {
            return false;
        }

        File file = new File(fullPathAndName);
        if (!file.exists()) {
            return false;
        }

        return true;
    }

    private static boolean isStorageExist() {
        return (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) ? true : false;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Formats elapsed time since oldTime as hours:minutes:seconds without padding. Example: 75,000
     * ms gives 75 s, so hours 0, minutes 1, seconds 15, that is "0:1:15". The cast applies to
     * timelong before the division.
     */
    private String getTimeInfo(long oldTime) {
        long currentTime = getCurrentTime();
        long timelong = currentTime - oldTime;
        int totalSeconds = (int) timelong / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Elapsed seconds with six decimals: 1500 ms gives "1.500000". The 03 width is a minimum and
     * does not change results this long.
     */
    private String getTimeInfoMs(long oldTime) {

        long currentTime = getCurrentTime();
        long timeLong = currentTime - oldTime;

        return String.format("%03f", timeLong / 1000f);
    }

    private Runnable doUpdateAutoConfigProgress = new Runnable() {

        public void run() {
        }
    };

    /**
     * Maps a reader type to the name used in status text; any other type, including UNKNOWN, uses
     * the localized "unknown" string.
     */
    private String getReaderName(uniMagReader.ReaderType type) {

        String strName = null;
        switch (type) {
            case UM:
                strName = "UniMag";
                break;

            case UM_PRO:
                strName = "UniMag Pro";
                break;

            case UM_II:
                strName = "UniMag II";
                break;

            case SHUTTLE:
                strName = "Shuttle";
                break;

            case UM_OR_PRO:
                strName = "UniMag or UniMag Pro";
                break;

            default:
                strName = getString(R.string.unknown);
                break;
        }

        return strName;
    }

    /**
     * Maps the first byte of a command 17 reply to a reader type: 1 gives UM_OR_PRO, 2 gives UM_II
     * and 4 gives SHUTTLE; every other value stays UNKNOWN.
     */
    public uniMagReader.ReaderType getAttachedReaderType(int attachedCode) {

        uniMagReader.ReaderType type = uniMagReader.ReaderType.UNKNOWN;

        switch (attachedCode) {
            case 1:
                type = uniMagReader.ReaderType.UM_OR_PRO;
                break;
            case 2:
                type = uniMagReader.ReaderType.UM_II;
                break;
            case 4:
                type = uniMagReader.ReaderType.SHUTTLE;
                break;
        }

        return type;
    }

    /**
     * Posted after a connect; it checks isReaderConnected again when it runs, so a disconnect that
     * arrives first suppresses the toast.
     */
    private Runnable doUpdateToast = new Runnable() {

        public void run() {
            try {
                Context context = getApplicationContext();

                if (isReaderConnected) {
                    Toast.makeText(context, getString(R.string.swiper_connected), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable doUpdateAutoConfigProgressInfo = new Runnable() {

        public void run() {
        }
    };

    /**
     * Shows msrData as hex in angle brackets with a space after every fourth byte, except after
     * the last byte. Example: eight bytes 01 to 08 give "<01020304 05060708>". With msrData null
     * nothing is shown, which is how callbacks post status updates without a toast.
     */
    private Runnable doUpdateStatus = new Runnable() {

        public void run() {
            try {
                if (msrData != null) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("<");
                    for (int i = 0; i < msrData.length; ++i) {
                        String byteString = Integer.toHexString(0x00FF & msrData[i]);
                        if (byteString.length() == 1) {
                            byteString = "0" + byteString;
                        }
                        stringBuffer.append(byteString);
                        if ((i + 1) % 4 == 0 && i != msrData.length - 1) {
                            stringBuffer.append(' ');
                        }
                    }
                    stringBuffer.append(">");
                    String strMessage = stringBuffer.toString();
                    Toast.makeText(CreditActivity.this, strMessage, Toast.LENGTH_SHORT).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows popupDialogMsg in a plain alert and marks swiping as disabled.
     */
    private Runnable doShowTimeoutMsg = new Runnable() {
        @Override
        public void run() {
            enableSwipeCard = false;
            showDialog(popupDialogMsg);
        }
    };


    /**
     * The top dialog runnables read popupDialogMsg when they run, so callers set that field before
     * posting them.
     */
    private Runnable doShowTopDlg = new Runnable() {
        @Override
        public void run() {
            showTopDialog(popupDialogMsg);
        }
    };

    private Runnable doHideTopDlg = new Runnable() {
        public void run() {
            hideTopDialog();
        }
    };

    private Runnable doShowSwipeTopDlg = new Runnable() {
        public void run() {
            showSwipeTopDialog();
        }
    };


    private Runnable doHideSwipeTopDlg = new Runnable() {
        public void run() {
            hideSwipeTopDialog();
        }
    };

    /**
     * Loads the XML configuration file into the reader and starts a connection off the main
     * thread; exceptions from any of the three calls are dropped.
     */
    class IDTechSyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String xmlFilePathAndName = params[0];

            try {
                myUniMagReader.setXMLFileNameWithPath(xmlFilePathAndName);
                myUniMagReader.loadingConfigurationXMLFile(true);
                myUniMagReader.connect();

            } catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(final String result) {

            CreditActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    btn_swipeCard_gray.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Alert titled "UniMag" with a single OK button; errors while building or showing it are only
     * printed.
     */
    private void showDialog(String text) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("UniMag");
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.ok_), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overlay dialog for reader prompts. Its key handlers return false for back, home and search
     * without calling Dialog's own handling, so back does not cancel it through them and it closes
     * only from code or its cancel button.
     */
    private class UniMagTopDialog extends Dialog {
        public UniMagTopDialog(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) || (KeyEvent.KEYCODE_HOME == keyCode) || KeyEvent.KEYCODE_SEARCH == keyCode
                    ) {
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (KeyEvent.KEYCODE_HOME == keyCode) || KeyEvent.KEYCODE_SEARCH == keyCode
                    ) {
                return false;
            } else {
                return super.onKeyMultiple(keyCode, repeatCount, event);
            }
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) || (KeyEvent.KEYCODE_HOME == keyCode) || KeyEvent.KEYCODE_SEARCH == keyCode
                    ) {
                return false;
            } else {
                return super.onKeyUp(keyCode, event);
            }

        }
    }

    private class UniMagTopDialogYESNO extends Dialog {
        public UniMagTopDialogYESNO(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) || (KeyEvent.KEYCODE_HOME == keyCode) || KeyEvent.KEYCODE_SEARCH == keyCode
                    ) {
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (KeyEvent.KEYCODE_HOME == keyCode) || KeyEvent.KEYCODE_SEARCH == keyCode
                    ) {
                return false;
            } else {
                return super.onKeyMultiple(keyCode, repeatCount, event);
            }
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) || (KeyEvent.KEYCODE_HOME == keyCode) || KeyEvent.KEYCODE_SEARCH == keyCode
                    ) {
                return false;
            } else {
                return super.onKeyUp(keyCode, event);
            }

        }
    }

    /**
     * hideTopDialog has already set dlgTopShow to null, so a fresh dialog is always built. It
     * shows popupDialogMsg, which is also what its only caller passes as text.
     */
    private void showTopDialog(String text) {
        hideTopDialog();

        if (dlgTopShow == null) {
            dlgTopShow = new UniMagTopDialog(CreditActivity.this);
        }

        try {
            dlgTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

            dlgTopShow.setTitle("UniMag");
            dlgTopShow.setContentView(R.layout.dlgtopview);
            TextView textView = (TextView) dlgTopShow.findViewById(R.id.TView_Info);
            textView.setText(popupDialogMsg);

            // Consumes every key except back, which goes on to the dialog's onKeyDown override and
            // is refused there too.
            dlgTopShow.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            dlgTopShow.show();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failed show the field is cleared so the next call builds a new dialog.
            dlgTopShow = null;
        }
    }

    /**
     * Hides and dismisses the prompt, then drops the reference so showTopDialog builds a new one
     * next time.
     */
    private void hideTopDialog() {
        if (dlgTopShow != null) {
            try {
                dlgTopShow.hide();
                dlgTopShow.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            dlgTopShow = null;
        }
    }

    /**
     * Shows the "please swipe" overlay with a cancel button. The cancel stops the reader's swipe
     * wait, posts a status update with msrData cleared so no toast appears, and dismisses the
     * dialog.
     */
    private void showSwipeTopDialog() {

        hideSwipeTopDialog();
        try {
            if (dlgSwipeTopShow == null) {
                dlgSwipeTopShow = new UniMagTopDialog(CreditActivity.this);
            }

            dlgSwipeTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            dlgSwipeTopShow.setTitle("UniMag");
            dlgSwipeTopShow.setContentView(R.layout.dlgswipetopview);
            TextView textView = (TextView) dlgSwipeTopShow.findViewById(R.id.TView_Info);
            Button button = (Button) dlgSwipeTopShow.findViewById(R.id.btnCancel);
            textView.setText(popupDialogMsg);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    myUniMagReader.stopSwipeCard();
                    if (dlgSwipeTopShow != null) {
                        statusText = getString(R.string.swipe_card_cancelled);
                        msrData = null;
                        handler.post(doUpdateStatus);

                        dlgSwipeTopShow.dismiss();
                    }
                }
            });

            dlgSwipeTopShow.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            dlgSwipeTopShow.show();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Dismisses the swipe overlay if present and clears the field; errors are only printed.
     */
    private void hideSwipeTopDialog() {
        try {
            if (dlgSwipeTopShow != null) {
                dlgSwipeTopShow.hide();
                dlgSwipeTopShow.dismiss();
                dlgSwipeTopShow = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Request code for the card.io scan, kept different from the 1001 used for the mpos charge so
     * onActivityResult can tell the two apart.
     */
    private int MY_SCAN_REQUEST_CODE = 100;

    /**
     * Opens the card.io scanner requiring expiry, CVV and postal code while still allowing manual
     * entry.
     */
    public void onScanPress(View v) {

        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", true);
        scanIntent.putExtra("io.card.payment.requirePostalCode", true);
        scanIntent.putExtra("io.card.payment.suppressManual", false);
        scanIntent.putExtra("io.card.payment.keepApplicationTheme", false);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    /**
     * Handles two results. A card.io scan fills the card number, expiry spinners, CVV and zip from
     * the result. An mpos charge (request code 1001) opens SellFinalActivity when approved and
     * otherwise shows the declined toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultDisplayStr;
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                resultDisplayStr = getString(R.string.card_number) + ": " + scanResult.getRedactedCardNumber() + "\n";
                if (credit_card_number != null) {
                    // This setText runs the watcher, which empties cardSwiperData, so a scanned
                    // card is submitted without swipe data.
                    credit_card_number.setText(scanResult.cardNumber);
                }

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += getString(R.string.title_exp_date) + ": " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";

                    // The month is looked up by its plain string form, matching the unpadded "1"
                    // to "12" list. getPosition returns -1 when a value is not in the adapter, for
                    // example a year beyond the eleven listed.
                    String month = scanResult.expiryMonth + "";
                    ArrayAdapter monthsSpinnerAdapter = (ArrayAdapter) month_options.getAdapter();
                    int selectionPosition = monthsSpinnerAdapter.getPosition(month);
                    month_options.setSelection(selectionPosition);

                    String year = scanResult.expiryYear + "";
                    ArrayAdapter yearsSpinnerAdapter = (ArrayAdapter) year_options.getAdapter();
                    selectionPosition = yearsSpinnerAdapter.getPosition(year);

                    year_options.setSelection(selectionPosition);
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += getString(R.string.cvv_has) + " " + scanResult.cvv.length() + " " + getString(R.string.digits) + ".\n";
                    // A present CVV replaces the field's text; a scan without one leaves the
                    // existing CVV.
                    cvv_code.setText(scanResult.cvv);
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += getString(R.string.postal_code) + ": " + scanResult.postalCode + "\n";
                    zipcode.setText(scanResult.postalCode);


                }
            } else {
                resultDisplayStr = getString(R.string.scan_was_canceled);
            }
        } else if (requestCode == 1001) {

            // Only RESULT_CODE_APPROVED continues; any other result code, for whatever reason,
            // gets the declined toast.
            if (resultCode == MposUi.RESULT_CODE_APPROVED) {

                Bundle extras = null;

                if (CreditActivity.this.getIntent().getExtras() != null) {
                    extras = CreditActivity.this.getIntent().getExtras();
                } else {
                    extras = new Bundle();
                }

                // Adds the order fields only when the intent did not already carry them, as in the
                // ProcessPaymentTask path.
                if (!extras.containsKey("orderID")) {
                    extras.putString("orderID", String.valueOf(this.orderID));
                }

                if (!extras.containsKey("uniqueOrderID")) {
                    extras.putString("uniqueOrderID", this.uniqueOrderID);
                }

                if (!extras.containsKey("amount")) {
                    extras.putString("amount", String.valueOf(this.amount));
                }

                Intent printSell = new Intent(CreditActivity.this, SellFinalActivity.class);
                Utilities.moveBundle(extras, printSell);

                startActivity(printSell);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.trasaction_was_declined), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * AsyncTask that fetches the cart of the current order.
     */
    public class GetOrderInformationTask extends AsyncTask<String, Void, Boolean> {

        private String[] params;
        private String response;

        @Override
        protected Boolean doInBackground(String... params) {

            this.params = params;
            boolean result = true;
            BasicHttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = params[0];
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            HttpGet get = new HttpGet(url);

            try {
                // Any exception, including a non-success status from the response handler, sets
                // result to false, and onPostExecute then does nothing further.
                response = httpClient.execute(get, responseHandler);

            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }

            // A failed fetch ends silently; only a successful one goes on to parse the cart and
            // possibly start the charge.
            if (success) {
                parseCartApiResponse(response);
            }
        }

        @Override
        protected void onCancelled() {
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
        }
    }

    /**
     * Collects the text of every cartitem element, takes the second "|"-separated field of each
     * and joins them with "," as the charge subject. Example: "x|First|y" and "x|Second|y" give
     * "First,Second". Parse errors are ignored; an item without "|" throws at fields[1].
     */
    private void parseCartApiResponse(String response) {
        description.clear();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setExpandEntityReferences(false);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new ByteArrayInputStream(response.trim().getBytes()));
            NodeList nList = doc.getChildNodes();
            if (nList != null && nList.getLength() > 0) {
                for (int temp = 0; temp < nList.getLength(); temp++) {

                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;

                        // getElementsByTagName searches all descendants, so cartitem elements are
                        // found at any depth under the document element.
                        int menuItemCount = eElement.getElementsByTagName("cartitem").getLength();

                        for (int k = 0; k < menuItemCount; k++) {
                            description.add(eElement.getElementsByTagName("cartitem").item(k).getTextContent());
                        }
                    }
                }
            }


        } catch (Exception e) {

        }
        ArrayList<String> appendingDesc = new ArrayList<String>();

        // chipPin starts only when at least one cart item was found, so an empty cart or a parse
        // failure starts no charge.
        if (description != null && !description.isEmpty()) {
            for(String desc : description){
                String [] fields = desc.split("\\|");
                appendingDesc.add(fields[1]);
            }
            chipPin(join(appendingDesc,","));
        }

    }

    /**
     * Joins the items with conjunction between them: ["First", "Second"] with "," gives
     * "First,Second", and an empty list gives "".
     */
    public String join(List<String> list, String conjunction) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first)
                first = false;
            else
                sb.append(conjunction);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Answers the reader's permission request by command number: 0, 1, 2 and 4 are allowed and
     * every other number is refused.
     */
    @Override
    public boolean getUserGrant(int command, String userData) {
        boolean isAllowed = false;

        switch (command) {
            case 4:
                isAllowed = true;
                break;
            case 0:
                isAllowed = true;
                break;
            case 1:
                isAllowed = true;
                break;
            case 2:
                isAllowed = true;
                break;
            default:
                break;
        }
        return isAllowed;
    }

    /**
     * Handles a swipe. It keeps a copy of the raw bytes and the text, hides the reader overlays,
     * and parses the text as track data into the card number, holder name and expiry spinners.
     * Finally it stores the text as cardSwiperData for the next submit.
     */
    @Override
    public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
        // After the mask the flag is either 0x00 or 0x04, and both branches store the same text,
        // so strMsrData is always built from cardData using the platform charset.
        byte cardDataFlag = (byte) (flagOfCardData & 0x04);

        if (cardDataFlag == 0x00) {
            strMsrData = new String(cardData);
        }
        if (cardDataFlag == 0x04) {
            strMsrData = new String(cardData);
        }

        // A copy is kept so later changes to the reader's buffer do not alter msrData.
        msrData = new byte[cardData.length];
        System.arraycopy(cardData, 0, msrData, 0, cardData.length);
        enableSwipeCard = true;
        // Posted to the main-thread handler so the dialogs close in order with other queued reader
        // work.
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);

        if (strMsrData != null && !strMsrData.equalsIgnoreCase("")) {

            // track 1 layout: %B<card number>^<SURNAME/GIVEN NAME>^<YYMM>...
            String cardNumber = strMsrData.substring(strMsrData.indexOf("%B") + 2, strMsrData.indexOf("^")).trim().replace(" ", "");
            if (credit_card_number != null) {
                credit_card_number.setText(cardNumber);
            }

            // Takes the text between the first and last "^": "LAST/FIRST" becomes "LAST FIRST" and
            // "/FIRST" becomes "FIRST" after the leading "/" is removed.
            String holderName = strMsrData.substring(strMsrData.indexOf("^") + 1, strMsrData.lastIndexOf("^")).trim();
            if (holderName.startsWith("/")) {
                holderName = holderName.substring(1);
            }
            holderName = holderName.replace("/", " ");
            full_name.setText(holderName.trim());

            // The four characters after the last "^" are read as YYMM.
            String expiry = strMsrData.substring(strMsrData.lastIndexOf("^") + 1, strMsrData.lastIndexOf("^") + 5);
            // Drops a leading zero so the month matches the unpadded spinner entries: "07" gives
            // "7", "12" stays "12".
            String expMonth = (Integer.parseInt(expiry.substring(2)) <= 9) ? expiry.substring(3) : expiry.substring(2);
            // indexOf relies on returnRes having built months and years; a month or year not in
            // them gives -1.
            month_options.setSelection(months.indexOf(expMonth));
            year_options.setSelection(years.indexOf("20" + expiry.substring(0, 2)));

            // Set after the three setText calls above, since each card-number change makes the
            // watcher empty this field.
            cardSwiperData = strMsrData;
        }
    }

    /**
     * Records progress and builds the status text with the elapsed time since beginTime; msrData
     * is cleared so no hex toast goes with it.
     */
    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {
        percent = progressValue;
        statusText = getString(R.string.searching_the_configuration) + " " + progressValue + "% "
                + getString(R.string.finished) + "(" + getTimeInfo(beginTime) + ")";
        msrData = null;
        beginTimeOfAutoConfig = beginTime;
        handler.post(doUpdateAutoConfigProgress);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue, double result, String profileName) {
        // Appends one line per profile tried in the form "(name) <40%>,result=value", using the
        // result string and Common.getDoubleValue.
        if (strProgressInfo == null) {
            strProgressInfo = "(" + profileName + ") <" + progressValue + "%>," + getString(R.string.result) + "=" + Common.getDoubleValue(result);
        } else {
            strProgressInfo = strProgressInfo + "\n(" + profileName + ") <" + progressValue + "%>," + getString(R.string.result) + "=" + Common.getDoubleValue(result);
        }
        Log.d("**__@__**", "demo = " + strProgressInfo);
        handler.post(doUpdateAutoConfigProgressInfo);
    }

    /**
     * Stores the found profile in the profile database and connects with it, so later launches can
     * take the stored-profile path in initializeReader.
     */
    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        autoconfig_running = false;
        beginTimeOfAutoConfig = beginTime;
        this.profile = profile;
        profileDatabase.setProfile(profile);
        profileDatabase.insertResultIntoDB();
        handler.post(doConnectUsingProfile);
    }

    /**
     * Turns a command reply into status text by commandID and shows the raw reply bytes as hex,
     * except for the early returns. Replies starting with 0x06 then 0x56 are treated as a send
     * failure before any command-specific check.
     */
    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
        isWaitingForCommandResult = false;

        if (cmdReturn.length > 1 && 0x06 == cmdReturn[0] && 0x56 == cmdReturn[1]) {
            statusText = getString(R.string.failed_to_send_command) + ":<" + getHexStringFromBytes(cmdReturn) + ">";
            handler.post(doUpdateStatus);
            return;
        }

        // For most commands a first byte of 0 selects the timeout message and 0x06 the success
        // message; any other first byte is a failure.
        switch (commandID) {
            case 1:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.turn_on_tdes_timeout);
                } else if (0x06 == cmdReturn[0]) {
                    statusText = getString(R.string.turn_on_tdes_succeed);
                } else {
                    statusText = getString(R.string.turn_on_tdes_failed);
                }
                break;

            case 2:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.turn_on_aes_timeout);
                } else if (0x06 == cmdReturn[0]) {
                    statusText = getString(R.string.turn_on_aes_succeed);
                } else {
                    statusText = getString(R.string.turn_on_aes_failed);
                }
                break;

            case 3:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.get_version_timeout);
                } else if (0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length - 2]) {
                    statusText = null;
                    // The payload is the bytes between index 2 and the last two: a 7-byte reply
                    // gives payload bytes 2, 3 and 4, that is length minus 4.
                    byte[] version = new byte[cmdReturn.length - 4];
                    System.arraycopy(cmdReturn, 2, version, 0, cmdReturn.length - 4);
                    statusText = getString(R.string.get_version) + ":" + new String(version);
                } else {
                    statusText = getString(R.string.get_version_failed_error_format) + ":<" + getHexStringFromBytes(cmdReturn) + ">";
                }
                break;

            case 4:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.get_setting_timeout);
                } else if (0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length - 2]) {
                    byte[] setting = new byte[cmdReturn.length - 4];
                    System.arraycopy(cmdReturn, 2, setting, 0, cmdReturn.length - 4);
                    statusText = getString(R.string.get_setting) + ":" + getHexStringFromBytes(setting);
                } else {
                    statusText = getString(R.string.get_setting_failed_error) + ":<" + getHexStringFromBytes(cmdReturn) + ">";
                }
                break;

            case 7:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.get_serial_number_timeout);
                } else if (0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length - 2]) {
                    statusText = null;
                    byte[] serialNumber = new byte[cmdReturn.length - 4];
                    System.arraycopy(cmdReturn, 2, serialNumber, 0, cmdReturn.length - 4);
                    statusText = getString(R.string.get_serial_number) + ":" + new String(serialNumber);
                } else {
                    statusText = getString(R.string.serial_number_failed) + "<" + getHexStringFromBytes(cmdReturn) + ">";
                }
                break;

            case 8:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.get_next_ksn_timeout);
                } else if (0x06 == cmdReturn[0]) {
                    statusText = getString(R.string.get_next_ksn_succeed);
                } else {
                    statusText = getString(R.string.get_next_ksn_failed);
                }
                break;

            case 16:
                if (0 == cmdReturn[0]) {
                    statusText = getString(R.string.clear_buffer_timeout);
                } else if (0x06 == cmdReturn[0]) {
                    statusText = getString(R.string.clear_buffer_succeed);
                } else if (0x15 == cmdReturn[0]) {
                    statusText = getString(R.string.clear_buffer_failed);
                } else {
                    statusText = getString(R.string.clear_buffer_error_format) + ":<" + getHexStringFromBytes(cmdReturn) + ">";
                }
                break;

            case 17: {
                // Command 17 reports the attached reader type from its first byte and returns
                // early, so no hex toast follows.
                uniMagReader.ReaderType readerType = getAttachedReaderType(cmdReturn[0]);
                statusText = getString(R.string.attached_reader) + "\n   " + getReaderName(readerType);
                msrData = null;
                handler.post(doUpdateStatus);
                return;
            }

            default:
                break;
        }

        // Every other path ends by copying the whole reply into msrData for the hex toast.
        msrData = null;
        msrData = new byte[cmdReturn.length];
        System.arraycopy(cmdReturn, 0, msrData, 0, cmdReturn.length);
        handler.post(doUpdateStatus);
    }

    /**
     * On a reader failure it reconnects with a stored profile when one exists, else builds a
     * failure status. In both cases it then tries to start auto-config without waiting and
     * restarts the timer only when that start succeeds.
     */
    @Override
    public void onReceiveMsgFailureInfo(int index, String message) {
        isWaitingForCommandResult = false;

        if (profileDatabase.updateProfileFromDB()) {
            profile = profileDatabase.getProfile();
            handler.post(doConnectUsingProfile);
        } else {
            statusText = getString(R.string.failure_index) + ": " + index + ", " + getString(R.string.message) + ": " + message;
            msrData = null;
            handler.post(doUpdateStatus);
        }

        if (myUniMagReader.startAutoConfig(false)) {
            beginTime = getCurrentTime();
        }
    }

    @Override
    public void onReceiveMsgConnected() {
        isReaderConnected = true;

        Button swipeCardGray = (Button) findViewById(R.id.btn_swipeCard_gray);
        swipeCardGray.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        swipeCardGray.setVisibility(View.GONE);

        // percent of 0 means the connection did not come from auto-config, so only the connect
        // time and any profile model number are reported.
        if (percent == 0) {
            if (profile != null) {
                if (profile.getModelNumber().length() > 0) {
                    statusText = getString(R.string.now_unimag_unit) + "(" + getTimeInfoMs(beginTime) + "s, "
                            + getString(R.string.with_profile) + " " + profile.getModelNumber() + ")";
                } else {
                    statusText = getString(R.string.now_unimag_unit) + "(" + getTimeInfoMs(beginTime) + "s)";
                }
            } else {
                statusText = getString(R.string.now_unimag_unit) + " (" + getTimeInfoMs(beginTime) + "s)";
            }
        } else {
            if (profile != null) {
                statusText = getString(R.string.now_unimag_unit) + "(" + getTimeInfoMs(beginTime) + "s, "
                        + getString(R.string.profile_found_at) + " " + percent + "% " + getString(R.string.named) + " "
                        + profile.getModelNumber() + "," + getString(R.string.auto_config) + " "
                        + getTimeInfoMs(beginTimeOfAutoConfig) + "s)";
            } else {
                statusText = getString(R.string.now_unimag_unit) + " (" + getTimeInfoMs(beginTime) + "s, "
                        + getString(R.string.profile_found_at) + " " + percent + "%," + getString(R.string.auto_config)
                        + " " + getTimeInfoMs(beginTimeOfAutoConfig) + "s)";
            }
            // Reset so the next connect is not reported as an auto-config result.
            percent = 0;
        }

        LinearLayout details = (LinearLayout) findViewById(R.id.detail_container);
        // The swipe button is shown only on step 1; after a saved order the summary is visible and
        // the button stays hidden.
        if (btnSwipeCard != null && !details.isShown()) {
            TextView orderLbl = (TextView) findViewById(R.id.order_label);
            if (orderLbl != null) {
                orderLbl.setVisibility(View.GONE);
            }
            btnSwipeCard.setVisibility(View.VISIBLE);
        }

        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        handler.post(doUpdateToast);
        msrData = null;
        handler.post(doUpdateStatus);
        handler.post(doUpdateAutoConfigProgressInfo);
    }

    /**
     * Hides the swipe button and shows the gray one and the order label, when the reader UI
     * exists. It then resets all auto-config and command state so the next connect starts clean.
     */
    @Override
    public void onReceiveMsgDisconnected() {
        if (btnSwipeCard != null) {
            btnSwipeCard.setVisibility(View.GONE);

            Button swipeCardGray = (Button) findViewById(R.id.btn_swipeCard_gray);
            swipeCardGray.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
            swipeCardGray.setVisibility(View.VISIBLE);

            TextView orderLbl = (TextView) findViewById(R.id.order_label);
            if (orderLbl != null) {
                orderLbl.setVisibility(View.VISIBLE);
            }
        }

        percent = 0;
        strProgressInfo = null;
        isReaderConnected = false;
        isWaitingForCommandResult = false;
        autoconfig_running = false;
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
    }

    /**
     * Clears the wait flag and overlays, builds a timeout status with elapsed time, and shows the
     * connection toast.
     */
    @Override
    public void onReceiveMsgTimeout(String timeoutMessage) {
        isWaitingForCommandResult = false;
        enableSwipeCard = true;
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        statusText = timeoutMessage + "(" + getTimeInfo(beginTime) + ")";
        msrData = null;
        handler.post(doUpdateStatus);
        Toast.makeText(CreditActivity.this, getString(R.string.swiper_coonection), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts timing the connection, swaps the gray button for the swipe button and shows the
     * power-up prompt. popupDialogMsg is set before the show runnable is posted so the dialog
     * reads the new text.
     */
    @Override
    public void onReceiveMsgToConnect() {
        beginTime = System.currentTimeMillis();

        Button swipeCardGray = (Button) findViewById(R.id.btn_swipeCard_gray);
        swipeCardGray.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        btnSwipeCard.setVisibility(View.VISIBLE);
        swipeCardGray.setVisibility(View.GONE);

        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        popupDialogMsg = getString(R.string.power_up_uniMag);
        handler.post(doShowTopDlg);
    }

    /**
     * Replaces any open overlay with the swipe prompt, posting the hides before the show so the
     * new dialog is the one left open.
     */
    @Override
    public void onReceiveMsgToSwipeCard() {
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        popupDialogMsg = getString(R.string.please_swipe_card);
        handler.post(doShowSwipeTopDlg);
    }

    /**
     * Builds the "being processed" status with msrData cleared, so no toast is shown while the
     * card data is processed.
     */
    @Override
    public void onReceiveMsgProcessingCardData() {
        statusText = getString(R.string.card_data_being_processed);
        msrData = null;
        handler.post(doUpdateStatus);
    }

    /**
     * Closes both overlays, then shows the reader's failure message in an alert through
     * doShowTimeoutMsg, which also marks swiping as disabled.
     */
    @Override
    public void onReceiveMsgSDCardDFailed(String failureMessage) {
        popupDialogMsg = failureMessage;
        handler.post(doHideTopDlg);
        handler.post(doHideSwipeTopDlg);
        handler.post(doShowTimeoutMsg);
    }

    /******************************************end card reader call backs**********************************************/
}

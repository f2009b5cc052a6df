/*
 * Shows a help web page in a WebView, with the selected event's title and date above it and the
 * app's side drawer menu beside it. onCreate reads preferences and the local database, builds the
 * help URL from the user document id, language and device id, configures the WebView, adds it to
 * the container and loads the URL with a "lang" header. The custom WebViewClient sends each
 * followed link back through loadUrl with the same headers, and the WebChromeClient's progress
 * callbacks drive one shared progress dialog. The back key walks the web history first, and
 * choosing a drawer menu item destroys the WebView before the parent class handles the click.
 */
package com.fenrotia.code;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.LocaleManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the drawer listener only so that a drawer state change can hide the CRM menu
 * entry.
 */
public class HelpActivity extends GlobalActivity implements DrawerLayout.DrawerListener {

    TextView eventNameTV, eventDateTV;
    /**
     * Empty until loadEventInfo reads the stored value; a non-empty value is split on "_" into two
     * lookup keys.
     */
    String selected_event_id = "";
    Event eventObj;

    /**
     * Null whenever no dialog is showing, because hideProgressDialog clears it after dismissing,
     * so showProgressDialog can create a fresh one.
     */
    private ProgressDialog m_ProgressDialog = null;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private SharedPreferences shp;
    /**
     * A value of "0" hides the menu_crm item; the empty default used when the key is missing
     * leaves that item visible.
     */
    private String crm;
    /**
     * Built once in onCreate and reused by myWebClient, so every later navigation carries the same
     * lang header as the first load.
     */
    private Map<String, String> extraHeaders;

    public String userAgent;
    private WebView mWebView;

    private FrameLayout webview_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);
        this.shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        // Read before the drawer listener is registered, because onDrawerStateChanged compares
        // this value.
        this.crm = shp.getString("crm_Key", "");
        GlobalFlags.setIsShow(false);


        eventNameTV = findViewById(R.id.select_event_nameTV);
        eventDateTV = findViewById(R.id.selected_event_dateTV);
        eventNameTV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        eventDateTV.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

        // Must run after both TextViews are looked up, since it writes the event title and date
        // into them.
        loadEventInfo();
        webview_container = findViewById(R.id.webview_container);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(this);

        GlobalDBAdapter dbAdapter = new GlobalDBAdapter(HelpActivity.this);
        dbAdapter.open();
        final String keyValue = dbAdapter.getKeyMetaValue("SELECTED_EVENT");
        dbAdapter.close();
        SharedPreferences pref = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        // Both ids default to "0" when not stored; only USER_ID_DOC goes into the URL, as the uid
        // parameter.
        String userId = pref.getString("USER_ID", "0");
        String userIdDoc = pref.getString("USER_ID_DOC", "0");
        String kVal[] = keyValue.split("_");

        // For example, a stored USER_ID_DOC of 42 gives a query starting uid=42, followed by the
        // language and device id parameters.
        String url = Utilities.getURLSchemeDeviceBasis() + "vbotickets.com/app/help.asp?uid=" + userIdDoc + "&lang=" + Utilities.getLanguage() + "&MobileId=" +  Utilities.getDeviceId();

        // Appends " Mobile" to the JVM's http.agent value; the result is applied here and again on
        // every progress callback.
        userAgent = System.getProperty("http.agent") + " Mobile";

        // The field is null on a fresh activity, so this block builds and configures the WebView
        // during onCreate.
        if (mWebView == null) {
            mWebView = new WebView(this);
            mWebView.getSettings().setUserAgentString(userAgent);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.setWebViewClient(new myWebClient() {

                // Picks a message from the primary error code, keeping the generic message for
                // codes not listed; both dialog buttons call handler.cancel, so the page load
                // stops whichever is pressed.
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                    Log.e("msg", "SSL error receive called");
                    AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
                    String message = getString(R.string.ssl_certificate_error_);
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_NOTYETVALID:
                            message = getString(R.string.certificate_not_valid);
                            break;
                        case SslError.SSL_EXPIRED:
                            message = getString(R.string.certificate_expired);
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = getString(R.string.certificate_mismatch);
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = getString(R.string.certificate_authority);
                            break;
                    }

                    builder.setTitle(getString(R.string.ssl_certificate_error));
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.ok_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });


            // Cache and form data are cleared before the first load, so the page is fetched anew.
            mWebView.clearCache(true);
            mWebView.clearFormData();

            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {

                    // Sets the same user agent string again on each progress step.
                    view.getSettings().setUserAgentString(userAgent);
                    // Called many times per load; showProgressDialog does nothing while a dialog
                    // is already showing, so only one dialog appears.
                    if (progress < 100) {
                        showProgressDialog();
                    }
                    if (progress == 100) {
                        hideProgressDialog();
                    }
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Defers to the default handling of JavaScript alerts.
                    return super.onJsAlert(view, url, message, result);
                }

            });
        }
        // The container holds the WebView until finish removes it.
        webview_container.addView(mWebView);


        //extra headers to send to the url..
        this.extraHeaders = new HashMap<String, String>();
        this.extraHeaders.put("lang", LocaleManager.getLanguagePref(this));
        Log.d("TAG", "URL: " + url);
        // The header value comes from LocaleManager, while the lang query parameter comes from
        // Utilities.getLanguage.
        mWebView.loadUrl(url, extraHeaders);

        setupAppMenu();
    }

    @Override
    public void finish() {
        webview_container.removeAllViews();
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawerStateChanged(int state) {
        // Runs on each state change, so the CRM entry stays hidden while crm is "0".
        if(this.crm.equals("0")) {
            this.findViewById(R.id.menu_crm).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With page history, Back goes back one page inside the WebView and the event is consumed.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() ) {
            mWebView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public void showProgressDialog() {
        // Creates a new indeterminate dialog only when none exists or the current one is not
        // showing.
        if (this.m_ProgressDialog == null || !this.m_ProgressDialog.isShowing()) {
            this.m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.loading_information), true);
        }
    }

    public void hideProgressDialog() {
        if (this.m_ProgressDialog != null && this.m_ProgressDialog.isShowing()) {
            this.m_ProgressDialog.dismiss();
            this.m_ProgressDialog = null;
        }
    }

    public void toggleMenuDrawer(View view) {
        // Looks the drawer up again if the field is still null, for calls made before onCreate set
        // it.
        if (this.mDrawerLayout == null)
            this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (this.mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            this.mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            // The CRM entry is hidden just before opening, matching onDrawerStateChanged.
            if (this.crm.equals("0"))
                findViewById(R.id.menu_crm).setVisibility(View.GONE);
            this.mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void menuItemClicked(View view) {
        // The WebView is destroyed before the parent class handles the menu item.
        destroyWebView();
        super.menuItemClicked(view);
    }

    private  void destroyWebView()
    {
        try
        {
            if(mWebView != null) {
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        }
        catch(Exception ex)
        {
            // The timestamp line and closing asterisk line bracket the stack trace in standard
            // output.
            System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
            ex.printStackTrace();
            System.out.println("***********");
        }
    }

    private void loadEventInfo()
    {
        try {
            GlobalDBAdapter dbAdapter = new GlobalDBAdapter(HelpActivity.this);
            dbAdapter.open();

            selected_event_id = dbAdapter.getKeyMetaValue("SELECTED_EVENT");

            dbAdapter.close();

            // An empty id means no event is selected, and both labels keep their layout text.
            if (!"".equals(selected_event_id))
            {
                EventsDBAdapter eventDB = new EventsDBAdapter(HelpActivity.this);
                eventDB.open();
                // For example "12_3" gives keys "12" and "3"; a value with no underscore makes
                // kVal[1] throw, which the catch below logs.
                String kVal[] = selected_event_id.split("_");

                eventObj = eventDB.getSelectedEventInfo(kVal[0], kVal[1]);

                eventDB.close();

                eventNameTV.setText(eventObj.get_title());
                // The same pattern is passed as both input and output format.
                eventDateTV.setText(Utilities.getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));

            }
        }
        catch (Exception ex)
        {
            // Any failure, including a lookup that returns no event, is only logged; a label set
            // before the failure keeps its text.
            Log.e("BACKGROUND_PROC", ex.getMessage());
        }
    }

    public class myWebClient extends WebViewClient
    {
        /**
         * Loads the link itself with extraHeaders and returns true so the WebView does not also
         * load it, keeping each navigation inside this view with the lang header.
         */
        public boolean shouldOverrideUrlLoading(final WebView view, String url)
        {
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }

}

/*
 * Shows ticket statistics for the selected event, choosing between local counts and a server page
 * by the device mode stored in the global metadata table. In offline mode, and in local mode when
 * the detector preference is "1", it reads totals, check-ins and check-outs from the scan log
 * database. In local mode without that flag it hides the counts and shows a server-mode notice
 * instead. In any other mode it builds a stats URL from the selected event ids and the user
 * document id and loads it in a WebView with a lang header, showing a progress dialog while the
 * page loads. Event title and date are loaded first because the offline path needs the event
 * object.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.LocaleManager;

import java.util.HashMap;
import java.util.Map;

public class StatsActivity extends GlobalActivity implements DrawerLayout.DrawerListener {
    
    /**
     * Raw SELECTED_EVENT value: an event id and an event date id joined by an underscore, or empty
     * when no event is chosen.
     */
    String selected_event_id = "";
    /**
     * A crm value of "0" hides the CRM menu entry whenever the drawer changes state or is opened
     * through toggleMenuDrawer.
     */
    private String deviceMode, crm;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    
    public String userAgent;
    private WebView mWebView;
    private SharedPreferences shp;
    
    private FrameLayout webview_container;
    /**
     * Kept so showProgressDialog shows at most one dialog at a time and hideProgressDialog can
     * dismiss it.
     */
    private ProgressDialog m_ProgressDialog = null;
    /**
     * One header map serves the first load and every link followed inside the WebView, so each of
     * those requests carries the lang header.
     */
    private Map<String, String> extraHeaders;
    
    LinearLayout linearLayout;
    TextView CheckedInTickets, CheckoutTickets, TotalTickets, remainingTickets;
    TextView eventNameTV, eventDateTV;
    /**
     * Set by loadEventInfo; getOfflineData reads its ids, so it has to be loaded before the mode
     * branch runs.
     */
    Event eventObj;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        
        shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        crm = shp.getString("crm_Key", "");
        GlobalFlags.setIsShow(false);

        linearLayout = (LinearLayout) findViewById(R.id.offline_textView_container);
        CheckedInTickets = (TextView) findViewById(R.id.checked_in_tickets);
        CheckoutTickets = (TextView) findViewById(R.id.checked_out_tickets);
        TotalTickets = (TextView) findViewById(R.id.total_ticket_textViews);
        remainingTickets = (TextView) findViewById(R.id.remainingTickets);

        CheckedInTickets.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        CheckoutTickets.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        TotalTickets.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        remainingTickets.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        
        eventNameTV = (TextView)findViewById(R.id.select_event_nameTV);
        eventDateTV = (TextView)findViewById(R.id.selected_event_dateTV);
        eventNameTV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        eventDateTV.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        // Runs before the mode check so eventObj is ready if getOfflineData is called.
        loadEventInfo();
        
        webview_container = (FrameLayout) findViewById(R.id.webview_container);
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // This activity is the drawer listener, so onDrawerStateChanged can hide the CRM entry.
        mDrawerLayout.setDrawerListener(this);
        
        GlobalDBAdapter shpdb = new GlobalDBAdapter(this);
        shpdb.open();
        deviceMode = shpdb.getKeyMetaValue("IS_OFFLINE_MODE");
        String selectedEvent = shpdb.getKeyMetaValue("SELECTED_EVENT");

        shpdb.close();

        if (deviceMode.equals("offline") || deviceMode.equals("local")) {

            if (deviceMode.equals("local")) {
                // In local mode the server_client_key_detector preference decides: "1" shows
                // scan-log counts, while any other value, or a missing key that defaults to "0",
                // shows the server-mode notice.
                if (shp.getString("server_client_key_detector", "0").equals("1")) {
                    getOfflineData(1);
                } else {
                    getOfflineData(0);
                }

            } else {
                // Offline mode always shows the scan-log counts.
                getOfflineData(1);
            }
            
        } else {
            // The offline counters container is hidden because the WebView takes its place.
            linearLayout.setVisibility(View.GONE);

            SharedPreferences pref = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);

            pref.getString("USER_ID", "0");
            String u_docid = pref.getString("USER_ID_DOC", "0");
            
            // For a value such as 12_34, eventSplit[0] is 12 and eventSplit[1] is 34; a value
            // without an underscore throws at eventSplit[1].
            String[] eventSplit = selectedEvent.split("_");
            
            String url = Utilities.getURLSchemeDeviceBasis() + "www.boxoffice.example/app/stats.asp?" + "eid=" + eventSplit[0] + "&edid="
                    + eventSplit[1] + "&userid=" + u_docid + "&lang=" + Utilities.getLanguage() + "&MobileId=" + Utilities.getDeviceId() + "";
            
            // Appends Mobile to the system http.agent string; onProgressChanged reapplies this
            // string on each progress event.
            userAgent = System.getProperty("http.agent") + " Mobile";
            
            if (mWebView == null) {
                mWebView = new WebView(this);

                mWebView.getSettings().setUserAgentString(userAgent);
                mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                // Extends myWebClient, so links followed in the page still go through
                // shouldOverrideUrlLoading and keep the lang header.
                mWebView.setWebViewClient(new myWebClient() {
                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        Log.e("msg", "SSL error receive called");
                        AlertDialog.Builder builder = new AlertDialog.Builder(StatsActivity.this);
                        String message = getString(R.string.ssl_certificate_error_);
                        // The four known primary error codes each get a specific message; any
                        // other code keeps the generic certificate error text.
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
                        // Both buttons cancel the handler, so the load is stopped whichever button
                        // the user taps.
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
                        AlertDialog alertDailog = builder.create();
                        alertDailog.show();
                        return;
                    }
                });
                // Passing true clears the disk cache files as well as the in-memory cache.
                mWebView.clearCache(true);
                mWebView.clearFormData();
                
                mWebView.setWebChromeClient(new WebChromeClient() {
                    
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        
                        view.getSettings().setUserAgentString(userAgent);
                        
                        // Any progress below 100 asks for the dialog, but showProgressDialog
                        // ignores the call while one is showing, so repeated events don't stack
                        // dialogs.
                        if (progress < 100) {
                            showProgressDialog();
                        }
                        if (progress == 100) {
                            hideProgressDialog();
                        }
                    }
                    
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                });
            }
            
            // The WebView is placed in the container here, and finish removes it again.
            webview_container.addView(mWebView);
            extraHeaders = new HashMap<String, String>();
            // The lang header carries the language preference from LocaleManager, alongside the
            // lang query parameter built from Utilities.getLanguage.
            extraHeaders.put("lang", LocaleManager.getLanguagePref(this));
            mWebView.loadUrl(url, extraHeaders);
        }
        setupAppMenu();
    }
    
    /**
     * An isAudited of 1 fills the four counters from the scan log for the selected event, 0 hides
     * the counter block and shows the server-mode text, and any other value only makes the
     * container visible.
     */
    public void getOfflineData(int isAudited) {
        linearLayout.setVisibility(View.VISIBLE);
        if (isAudited == 1) {
            ScanLogDBAdapter scanLogDB = new ScanLogDBAdapter(this);
            scanLogDB.open();

            int totalTickets = scanLogDB.getAllTickets(eventObj.getEventid(), eventObj.getEventdateid());
            int CheckedIn = scanLogDB.getCheckedInTickets(eventObj.getEventid(), eventObj.getEventdateid());
            int Checkedout = scanLogDB.getCheckoutTickets(eventObj.getEventid(), eventObj.getEventdateid());

            scanLogDB.close();

            TotalTickets.setText("" + totalTickets);
            CheckoutTickets.setText("" + Checkedout);
            CheckedInTickets.setText("" + CheckedIn);
            // Remaining is the total minus both checked-in and checked-out tickets; for example,
            // 100 total, 60 in and 10 out gives 30.
            remainingTickets.setText("" + (totalTickets - (CheckedIn + Checkedout)));

        } else if (isAudited == 0) {

            LinearLayout ll = (LinearLayout) findViewById(R.id.ticket_data_text_container);
            ll.setVisibility(View.GONE);

            ((TextView) findViewById(R.id.textView6)).setText(getString(R.string.server_mode_stats));
        }
    }
    
    @Override
    public void finish() {
        // Detaches the WebView before closing; in offline and local modes the container was never
        // filled, so removal there does nothing.
        if (!deviceMode.equals("offline")) {
            webview_container.removeAllViews();
        }
        super.finish();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onDrawerStateChanged(int state) {
        
        if (crm.equals("0")) {
            findViewById(R.id.menu_crm).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onDrawerClosed(View arg0) {
        
    }
    
    @Override
    public void onDrawerOpened(View arg0) {
        
    }
    
    @Override
    public void onDrawerSlide(View arg0, float arg1) {
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView history and only leaves the screen
        // when no earlier page exists.
        if (mWebView != null && (keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each followed link is reloaded with extraHeaders, because a plain navigation would
            // not send the custom lang header; returning true stops the WebView from loading the
            // URL on its own.
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }
    
    public void showProgressDialog() {
        // A new dialog is created only when none exists or the previous one is no longer showing.
        if (m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {
            m_ProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.loading_information), true);
        }
    }
    
    public void hideProgressDialog() {
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
            // Cleared after dismissal so the next progress event creates a fresh dialog.
            m_ProgressDialog = null;
        }
    }
    
    public void toggleMenuDrawer(View v) {
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        if (mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            // The CRM entry is hidden before the drawer opens, so it is never shown when crm is
            // "0".
            if (crm.equals("0")) {
                findViewById(R.id.menu_crm).setVisibility(View.GONE);
            }
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }
    
    // Menu Events
    
    @Override
    public void menuItemClicked(View v) {
        // The WebView is destroyed before the base class handles the menu choice.
        destroyWebView();
        super.menuItemClicked(v);
    }
    
    private void destroyWebView() {
        // Any exception from tearing down the WebView is printed with a timestamp and swallowed,
        // so the menu action still goes ahead.
        try {
            if (mWebView != null) {
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        } catch (Exception e) {
            System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
            e.printStackTrace();
            System.out.println("***********");
        }
    }

    private void loadEventInfo() {
        try {
            
            GlobalDBAdapter shpdb = new GlobalDBAdapter(this);
            shpdb.open();
            selected_event_id = shpdb.getKeyMetaValue("SELECTED_EVENT");
            shpdb.close();
            
            // An empty id skips the lookup, which leaves eventObj null and the title and date
            // views unchanged.
            if (!"".equals(selected_event_id)) {
                EventsDBAdapter evtDB = new EventsDBAdapter(this);
                evtDB.open();
                String[] split = selected_event_id.split("_");
                eventObj = evtDB.getSelectedEventInfo(split[0], split[1]);
                evtDB.close();
                
                eventNameTV.setText(eventObj.get_title());
                // The same pattern is passed as input and output format, so only the date string's
                // layout is normalised.
                eventDateTV.setText(Utilities.getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
                
            }
            
        } catch (Exception e) {
            // Any failure while loading event info is only logged, and the screen carries on
            // without the event details.
            Log.e("BACKGROUND_PROC", e.getMessage());
        }
    }
}

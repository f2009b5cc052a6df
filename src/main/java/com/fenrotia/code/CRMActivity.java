/*
 * Shows a web-based CRM page in a WebView, under a header that names the currently selected event.
 * onCreate reads the selected event key from the global metadata database and fills the header
 * from the events database. It builds the CRM URL from stored user data, the language and the
 * device id, then loads it with a language header that myWebClient sends again on every in-page
 * navigation. A progress dialog follows page loading, and Back steps through the web history
 * first. The CRM menu entry is hidden whenever the stored crm flag is "0", and the WebView is
 * destroyed before any menu navigation.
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

public class CRMActivity extends GlobalActivity implements androidx.drawerlayout.widget.DrawerLayout.DrawerListener {

	String selected_event_id = "";
	TextView eventNameTV, eventDateTV;
	Event eventObj;
	private ProgressDialog m_ProgressDialog = null;
	private FrameLayout webview_container;
	private SharedPreferences shp;
	private WebView mWebView;
	private Map<String, String> extraHeaders;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Holds "" when the preference is missing, so the CRM menu entry is hidden only when the
	 * stored value is exactly "0".
	 */
	private String crm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm);

		shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);

		crm = shp.getString("crm_Key", "");

		GlobalFlags.setIsShow(false);
		eventNameTV=(TextView)findViewById(R.id.select_event_nameTV);
		eventDateTV=(TextView)findViewById(R.id.selected_event_dateTV);
		
		eventNameTV.setTypeface(TextFont.robotoRegularFont(this.getApplicationContext()));
		eventDateTV.setTypeface(TextFont.robotoLightFont(this.getApplicationContext()));
	
		loadEventInfo();

		webview_container = findViewById(R.id.webview_container);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(this);

		GlobalDBAdapter globalDB = new GlobalDBAdapter(CRMActivity.this);
		globalDB.open();
		String selectedEventID = globalDB.getKeyMetaValue("SELECTED_EVENT");
		globalDB.close();

		SharedPreferences sharedPref = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);

		String user_id = sharedPref.getString("USER_ID", "0");
		String userIdDoc = sharedPref.getString("USER_ID_DOC", "0");

		String[] event_info = selectedEventID.split("_");

		// The uid parameter is USER_ID_DOC, which falls back to "0" when that key was never
		// stored.
		final String URL_CRM = Utilities.getURLSchemeDeviceBasis()
				+ "www.boxoffice.example"
				+ "/app/crm.asp?uid="
				+ userIdDoc
				+ "&lang="
				+ Utilities.getLanguage()
				+ "&MobileId="
				+ Utilities.getDeviceId();

		// The device's default HTTP agent with " Mobile" appended. It is applied here and again on
		// every progress callback.
		userAgent = System.getProperty("http.agent") + " Mobile";
		
		if (mWebView == null) {
			mWebView = new WebView(this);
			mWebView.getSettings().setUserAgentString(userAgent);
			mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			
			// Subclasses myWebClient so that in-page links still carry the extra headers, and adds
			// handling for certificate errors.
			mWebView.setWebViewClient(new myWebClient() {
				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

					Log.e("msg","SSL error receive called");

					AlertDialog.Builder builder = new AlertDialog.Builder(CRMActivity.this);

					String message = CRMActivity.this.getString(R.string.ssl_certificate_error_);
					// The message starts as the generic certificate error and is replaced by a
					// specific one for not-yet-valid, expired, mismatched or untrusted
					// certificates.
					switch (error.getPrimaryError()) {
						case SslError.SSL_NOTYETVALID:
							message = CRMActivity.this.getString(R.string.certificate_not_valid);
							break;
						case SslError.SSL_EXPIRED:
							message = CRMActivity.this.getString(R.string.certificate_expired);
							break;
						case SslError.SSL_IDMISMATCH:
							message = CRMActivity.this.getString(R.string.certificate_mismatch);
							break;
						case SslError.SSL_UNTRUSTED:
							message = CRMActivity.this.getString(R.string.certificate_authority);
							break;
						default:
							break;
					}
					// Both buttons call handler.cancel(), so the page load is abandoned whichever
					// button is pressed.
					builder.setPositiveButton(CRMActivity.this.getString(R.string.ok_), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					builder.setNegativeButton(CRMActivity.this.getString(R.string.cancel_), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					// Create the dialog only after the buttons are set on the builder
					AlertDialog dialog = builder.create();
					dialog.setTitle(CRMActivity.this.getString(R.string.ssl_certificate_error));

					dialog.setMessage(message);
					dialog.show();
				}
			});

			mWebView.clearCache(true);
			mWebView.clearFormData();
			
			mWebView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Show the progress dialog while loading, hide it once done
					view.getSettings().setUserAgentString(userAgent);
					// This runs for every progress step; showProgressDialog makes a new dialog
					// only when none is showing, so steps below 100 do not stack dialogs.
					if (progress < 100) {
						showProgressDialog();
					}
					if (progress == 100) {
						hideProgressDialog();
					}
				}

				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result) {

					return super.onJsAlert(view, url, message, result);
				}
			});
		}
		// The WebView is created in code and added to the container, so finish() and
		// destroyWebView() must release it.
		webview_container.addView(mWebView);

		extraHeaders = new HashMap<String, String>();
		// The lang header holds the language stored by LocaleManager, not the device language.
		extraHeaders.put("lang", LocaleManager.getLanguagePref(this));

		Log.d("TAG", "URL: " + URL_CRM);
		mWebView.loadUrl(URL_CRM, extraHeaders);

		setupAppMenu();
	}
	public String userAgent;

	@Override
	public void finish() {

		webview_container.removeAllViews();
		super.finish();
	}

	public class myWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Loading the URL again with extraHeaders and returning true keeps the lang header on
		    // every navigation inside the WebView.
		    view.loadUrl(url, extraHeaders);
		    return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// Runs on every drawer state change, so the CRM entry stays hidden even when the drawer is
		// opened by swiping rather than through toggleMenuDrawer.
		if (crm.equals("0")) {
			findViewById(R.id.menu_crm).setVisibility(View.GONE);
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		// Otherwise fall back to the default system behavior
		return super.onKeyDown(keyCode, event);
	}

	public void showProgressDialog() {
		if (m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {
			m_ProgressDialog = ProgressDialog.show(this,
					getString(R.string.please_wait),
					getString(R.string.loading_information), true);
		}
	}

	public void hideProgressDialog() {
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
			// Clearing the reference makes the next showProgressDialog create a new dialog.
			m_ProgressDialog = null;
		}
	}

	/**
	 ** Toggles the side menu drawer
	 * */
	public void toggleMenuDrawer(View v) {
		if (mDrawerLayout == null) {
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		}
		if (!(mDrawerLayout.isDrawerVisible(Gravity.LEFT))) {

			if (crm.equals("0")) {
				findViewById(R.id.menu_crm).setVisibility(View.GONE);
			}

			mDrawerLayout.openDrawer(Gravity.LEFT);
		} else {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}

	@Override
	public void menuItemClicked(View view) {
		// The WebView is torn down before the shared menu handling navigates away.
		destroyWebView();
		super.menuItemClicked(view);
	}

	private void destroyWebView() {
		try {
			if(mWebView != null) {
				// Child views are removed before destroy(); any exception is logged with a
				// timestamp and then swallowed.
				mWebView.removeAllViews();
				mWebView.destroy();
			}
		} catch(Exception e) {
			System.out.println("***********"+Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")+"***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}
	
	private void loadEventInfo(){
	try{	
		
        //setting header text for event description
		GlobalDBAdapter globalDB = new GlobalDBAdapter(CRMActivity.this);
		globalDB.open();
		selected_event_id = globalDB.getKeyMetaValue("SELECTED_EVENT");
		globalDB.close();
		
		// An empty key means no event is selected, and the header is left unchanged.
		if(!"".equals(selected_event_id)){
		EventsDBAdapter localDB = new EventsDBAdapter(CRMActivity.this);
		localDB.open();
		// The key has the form "<first>_<second>", for example "12_3" gives tmp[0] = "12" and
		// tmp[1] = "3". A key without an underscore makes tmp[1] throw, and the catch below logs
		// it.
		String tmp[] = selected_event_id.split("_");
		eventObj = localDB.getSelectedEventInfo(tmp[0], tmp[1]);
		localDB.close();
	
		eventNameTV.setText(eventObj.get_title());
		// The same pattern is passed as both arguments to getFormattedDate.
		eventDateTV.setText(Utilities.getFormattedDate(eventObj.get_eventdate(),"EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
		}
	}catch(Exception ex){	
		Log.e("BACKGROUND_PROC", ex.getMessage());			
		}
	}
}

/*
 * Login screen that checks the email and password fields, authenticates with a background HTTP
 * POST, and reads the server's XML reply with XPath. It stores permissions, contact details and
 * theme colours in preferences and private files, then opens HomeActivity. mAuthTask guards
 * against overlapping attempts: it is set when an attempt starts and cleared in onPostExecute, in
 * onCancelled, or when an offline forced login cannot reach the network. A forced login (extra
 * force_login = "Y") first compares the supplied credentials with those saved by the last online
 * success and skips the network if they match. update is the shared success path for both routes.
 */
package com.fenrotia.code;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenix.post.CommContants;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends GlobalActivity implements ObserverIfc{
	/**
	 * Non-null while an attempt is in progress. attemptLogin and forceLogin return at once in that
	 * state, so only one request runs at a time.
	 */
	private UserLoginTask mAuthTask = null;

	// UI references.
	private EditText mEmailView;
	private TextView vbo_heading,sign_in_tv,sign_up_tv;
	private EditText mPasswordView;
	// Values for email and password at the time of the login attempt.
	private String mEmail,response;
	private String mPassword;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GlobalFlags.setIsShow(false);
		setContentView(R.layout.activity_login);
		mEmailView = (EditText)findViewById(R.id.email);
		vbo_heading = (TextView)findViewById(R.id.vbo_header);
		sign_in_tv = (TextView)findViewById(R.id.signin_tv);
		sign_up_tv = (TextView)findViewById(R.id.sign_up_tv);
		mPasswordView = (EditText)findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// Either the form's login action or IME_NULL (sent for a plain Enter key) submits
				// the form. Returning true consumes the event.
				if (id == R.id.login || id == EditorInfo.IME_NULL){
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView)findViewById(R.id.login_status_message);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
		// All views are looked up before this point because forceLogin immediately uses the status
		// message, the email field and the progress views. The extra is compared ignoring case, so
		// "y" also forces a login.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("force_login")!=null && extras.getString("force_login").equalsIgnoreCase("Y")){
			forceLogin();
		}
		SpannableString content = new SpannableString(getString(R.string.sign_up_here));
		// Underlines the whole sign-up text so it reads as a link to WebviewActivity.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		sign_up_tv.setText(content);
		sign_up_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(LoginActivity.this,WebviewActivity.class);
				startActivity(in);
				
			}
		});
	}
	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation instead of leaving. Quit finishes the activity and then kills
		// the whole app process, not just this screen.
		new AlertDialog.Builder(this)        
		.setTitle("")
		.setMessage(getString(R.string.quit_application))
		.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).setNegativeButton(getString(R.string.return_text), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).create().show();
	}
	public void attemptLogin()
	{
		// A second tap while a task is pending is ignored rather than queued.
		if (mAuthTask != null){
			return;
		}
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		// Each failing check sets cancel and focusView together, so focusView is non-null whenever
		// cancel is true. The email is checked last, so its field takes focus when both fields
		// fail.
		boolean cancel = false;
		View focusView = null;
		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)){
			String requiredStr = getString(R.string.error_field_required);//your custom message
			// The span colours the whole error message red in the field's error popup.
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(requiredStr);
			ssbuilder.setSpan(fgcspan, 0, requiredStr.length(), 0);
			mPasswordView.setError(ssbuilder);
			focusView = mPasswordView;
			cancel = true;
		}else if (mPassword.length() < 4)
		{
			String requiredStr = getString(R.string.error_invalid_password);//your custom message
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(requiredStr);
			ssbuilder.setSpan(fgcspan, 0, requiredStr.length(), 0);
			mPasswordView.setError(ssbuilder);
			focusView = mPasswordView;
			cancel = true;
		}
		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)){
			String requiredStr = getString(R.string.error_field_required);//your custom message
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(requiredStr);
			ssbuilder.setSpan(fgcspan, 0, requiredStr.length(), 0);
			mEmailView.setError(ssbuilder);
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel){
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		}else{
			// Show a progress spinner, and kick off a background task to perform the user login attempt.
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			// The progress view is shown before the task starts, and onPostExecute or onCancelled
			// hides it again.
			showProgress(true);
			mAuthTask = new UserLoginTask();
			// The email and password become params[0] and params[1] in doInBackground.
			mAuthTask.execute(mEmail,mPassword);
		}
	}
	public void forceLogin()
	{
		if (mAuthTask != null){
			return;
		}
		mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
		showProgress(true);
		// Assigned before any check so that repeated calls return early.
		// checkFromSharedPreferencesValidation either replaces it with a running task or clears it
		// when offline.
		mAuthTask = new UserLoginTask();
		Bundle extras = getIntent().getExtras();
		// The credentials come straight from the intent extras and skip the form checks in
		// attemptLogin. The email is copied into the field so the user sees which account is
		// signing in.
		mEmail = extras != null ? extras.getString("user_id") : "";
		mPassword = extras != null ? extras.getString("password") : "";
		mEmailView.setText(mEmail);
		String[] _params = {mEmail,mPassword};
		checkFromSharedPreferencesValidation(_params);
	}
	@Override
	public void update(String source, String message)
	{
		// Acts only on a "success" message (any case) from a source ending in "UserLoginTask";
		// every other message is ignored.
		if (source.endsWith("UserLoginTask") && message.equalsIgnoreCase("success"))
		{
			DataHandler.saveFirstRun("language_alert", true);
			SharedPreferences prefsLocal = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
			if (!prefsLocal.getString("previousUser", "null").equals(mEmail))
			{
				EventsDBAdapter objEVDB = new EventsDBAdapter(LoginActivity.this);
				objEVDB.open();
				objEVDB.DeleteAllEvent();
				objEVDB.close();

				ScanLogDBAdapter objDBAdapter = new ScanLogDBAdapter(LoginActivity.this);
				objDBAdapter.open();
				objDBAdapter.DeleteBarcodes();
				objDBAdapter.close();

				SharedPreferences.Editor prefsEditor = prefsLocal.edit();
				prefsEditor.putString("previousUser", mEmail);
				prefsEditor.commit();
			}
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			// finishAffinity closes this activity and those below it in the task, so Back from
			// HomeActivity does not return to login.
			finishAffinity();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show){
		// Cross-fades the status view and the form with ViewPropertyAnimator when the SDK provides
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible before animating so the fade can be seen. Each end
			// listener then sets GONE on whichever view faded to alpha 0.
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView
			.animate()
			.setDuration(shortAnimTime)
			.alpha(show ? 1 : 0)
			.setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView
			.animate()
			.setDuration(shortAnimTime)
			.alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		}else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	// Connection types accepted by Utilities.isNetworkAvailable
	private int[] connections = {ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX}; 
	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	public class UserLoginTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * params is kept so onPostExecute can save the credentials that succeeded. connected turns
		 * false only for exceptions other than ClientProtocolException.
		 */
		private String[] params;
		private String response;
		private boolean connected=true;
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean requestSucceeded = true;
			this.params = params;
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Only the connection timeout (10 000 ms) is set here; reading the reply uses the
				// client's defaults.
				int timer = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timer);

				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters); 
				String getURL = CommContants.getAuthenticationURL(URLEncoder.encode(params[0], "utf-8"), 
						URLEncoder.encode(params[1], "utf-8"));
				HttpPost post = new HttpPost(getURL);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws
				// HttpResponseException, a ClientProtocolException, for status codes of 300 and
				// above. That case reaches the first catch and leaves connected true.
				response = httpclient.execute(post,responseHandler);			
			} catch (ClientProtocolException e){
				e.printStackTrace();
				requestSucceeded = false;
			} catch (Exception e){
				// Timeouts, unreachable hosts and any other failure end up here. onPostExecute
				// then sees success false and shows the communication error.
				requestSucceeded = false;
				connected=false;
			}

			return requestSucceeded;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// The guard is cleared and the form restored before parsing, so the user can retry
			// even if parsing fails or the server rejects the login.
			mAuthTask = null;
			showProgress(false);

			if (success){

				if(connected){
					if(response!= null && !response.equals("") && connected){

						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// Entity references in the server XML are not expanded.
						factory.setExpandEntityReferences(false);
						DocumentBuilder builder;  
						try
						{
							builder = factory.newDocumentBuilder();
							// Surrounding whitespace is trimmed before parsing. getBytes uses the
							// platform's default charset.
							Document document = builder.parse( new ByteArrayInputStream((response.trim().getBytes())));
							XPath xPath =  XPathFactory.newInstance().newXPath();

							String expressionPid = "/rss/channel/pid";
							String expressionUserID = "/rss/channel/userid";
							String expressionStats = "/rss/channel/stats";
							String expressionSetup = "/rss/channel/setup";
							String expressionEventList = "/rss/channel/events";
							String expressionScanLog = "/rss/channel/scan";
							String expressionGuestList = "/rss/channel/guestlist";
							String expressionSell = "/rss/channel/sell";
							String expressionCRM = "/rss/channel/crm";
							String expressionPaymentGateway = "/rss/channel/crm";
							String expressionMsg = "/rss/channel/msg";
							String expressionPhone = "/rss/channel/contactphone";
							String expressionEmail = "/rss/channel/contactemail";
							String expressionUrl = "/rss/channel/contacturl";
							String expressionNavBgColor = "/rss/channel/navbgdcolor";
							String expressionNavFontColor = "/rss/channel/navfontcolor";
							String expressionNavIconColor = "/rss/channel/naviconcolor";
							String expressionNavIconColorActive = "/rss/channel/naviconcoloractive";
							String expressionHdrFontColor = "/rss/channel/hdrfontcolor";
							String expressionHdrBgdColor = "/rss/channel/hdrbgdcolor";
							String expressionHdrLogo = "/rss/channel/hdrlogo";
							String expressionBigIconcolor = "/rss/channel/bodyiconcolor";
							String expressionBigIconcoloractive = "/rss/channel/bodyiconcoloractive";
							String expressionBodyhighlightcolor = "/rss/channel/bodyhighlightcolor";
							String expressionbtnstdcolor = "/rss/channel/btnstdcolor";
							String expressionbtnaltcolor = "/rss/channel/btnaltcolor";
							String expressionbtncancelcolor = "/rss/channel/btncancelcolor";

							String expressionPayworks = "/rss/channel/payworks";
							String expressionPayworksInfo = "/rss/channel/payworksinfo";
							
							String expressionpph = "/rss/channel/pph";


							// For a missing element, XPath.evaluate returns the empty string, not
							// null. The later null checks therefore never fire, and an absent
							// payworks value compares as "".
							String pid = xPath.compile(expressionPid).evaluate(document);
							String userID = xPath.compile(expressionUserID).evaluate(document);
							String stats = xPath.compile(expressionStats).evaluate(document);
							String setup = xPath.compile(expressionSetup).evaluate(document);
							String eventsList = xPath.compile(expressionEventList).evaluate(document);
							String scanLog = xPath.compile(expressionScanLog).evaluate(document);
							String guestList = xPath.compile(expressionGuestList).evaluate(document);
							String sell = xPath.compile(expressionSell).evaluate(document);
							String crm = xPath.compile(expressionCRM).evaluate(document);
							String paymentGateway = xPath.compile(expressionPaymentGateway).evaluate(document);
							String msg = xPath.compile(expressionMsg).evaluate(document);
							String phone = xPath.compile(expressionPhone).evaluate(document);
							String email = xPath.compile(expressionEmail).evaluate(document);
							String url = xPath.compile(expressionUrl).evaluate(document);
							String navBgColor = xPath.compile(expressionNavBgColor).evaluate(document);
							String navFontColor = xPath.compile(expressionNavFontColor).evaluate(document);
							String navIconColor = xPath.compile(expressionNavIconColor).evaluate(document);
							String navIconColorActive = xPath.compile(expressionNavIconColorActive).evaluate(document);
							String hdrFontColor = xPath.compile(expressionHdrFontColor).evaluate(document);
							String hdrBgdColor = xPath.compile(expressionHdrBgdColor).evaluate(document);
							String hdrLogo = xPath.compile(expressionHdrLogo).evaluate(document);
							String bigIconColor = xPath.compile(expressionBigIconcolor).evaluate(document);
							String bigIconColorActive = xPath.compile(expressionBigIconcoloractive).evaluate(document);
							String bigHighlightColor = xPath.compile(expressionBodyhighlightcolor).evaluate(document);
							String stdButtonColor = xPath.compile(expressionbtnstdcolor).evaluate(document);
							String altButtonColor = xPath.compile(expressionbtnaltcolor).evaluate(document);
							String cancelButtonColor = xPath.compile(expressionbtncancelcolor).evaluate(document);

							String payworksValue = xPath.compile(expressionPayworks).evaluate(document);
							String payworksInfoValue = xPath.compile(expressionPayworksInfo).evaluate(document);
							String pphValue = xPath.compile(expressionpph).evaluate(document);
							
							//New color settings pushed to prefs
							DataHandler.updatePreferences("nav_bg_color", navBgColor);
							DataHandler.updatePreferences("nav_font_color", navFontColor);
							DataHandler.updatePreferences("nav_icon_color", navIconColor);
							DataHandler.updatePreferences("nav_icon_color_active", navIconColorActive);
							DataHandler.updatePreferences("hdr_font_color", hdrFontColor);
							DataHandler.updatePreferences("hdr_bgd_color", hdrBgdColor);
							DataHandler.updatePreferences("hdr_logo", hdrLogo);
							DataHandler.updatePreferences("body_icon_color", bigIconColor);
							DataHandler.updatePreferences("body_icon_color_active", bigIconColorActive);
							DataHandler.updatePreferences("body_highlight_color", bigHighlightColor);
							DataHandler.updatePreferences("btn_std_color", stdButtonColor);
							DataHandler.updatePreferences("btn_alt_color", altButtonColor);
							DataHandler.updatePreferences("btn_cancel_color", cancelButtonColor);

							// Success needs a pid other than "0" and a msg of exactly "Success",
							// case-sensitive. For example, pid "42" with msg "success" shows
							// invalid_user.
							if (pid != null && !pid.equals("0") && msg != null && msg.equals("Success"))
							{
								SharedPreferences userPrefs = getSharedPreferences("offline_user_info_xml", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = userPrefs.edit();
								// These two keys are what checkFromSharedPreferencesValidation
								// compares against on a later forced login.
								editor.putString("offline_user_info_xml_username_save_key", params[0]);
								editor.putString("offline_user_info_xml_userpassword_save_key", params[1]);
								editor.commit();
								// If this write or the user_xml write throws IOException, the RE6
								// alert appears and the preference updates below are skipped. The
								// credential preferences above have already been committed by
								// then.
								savingInformationToFile(params[0],params[1]);
								getApplicationContext();
								// Keeps the whole raw XML reply in a private file named user_xml,
								// replacing any earlier copy.
								FileOutputStream fos = openFileOutput("user_xml", Context.MODE_PRIVATE);
								fos.write(response.getBytes());
								fos.close();

								SharedPreferences prefsLocal = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
								SharedPreferences.Editor prefsEditor = prefsLocal.edit();

								prefsEditor.putString("USER_ID", pid);
								prefsEditor.putString("USER_ID_DOC", userID);
								prefsEditor.putString("status_Key", stats);
								prefsEditor.putString("setup_key", setup);
								prefsEditor.putString("event_key", eventsList);
								prefsEditor.putString("scan_key", scanLog);
								prefsEditor.putString("guestlist_key", guestList);
								prefsEditor.putString("sell_Key", sell);
								prefsEditor.putString("crm_Key", crm);
								prefsEditor.putString("gateway_Key", paymentGateway);
								prefsEditor.putString("contact_pone", phone);
								prefsEditor.putString("contact_email", email);
								prefsEditor.putString("contact_url", url);
								prefsEditor.putString("IS_PPH_ENABLED", pphValue);
								prefsEditor.putString("payworks", payworksValue);
								prefsEditor.putString("payworks_info", payworksInfoValue);
								
								

								// GlobalDBAdapter is touched only when payworks is "1"; otherwise
								// its stored Payworks entries are left as they are.
								if (payworksValue.equalsIgnoreCase("1"))
								{
									enableDisablePayworks(payworksValue);
								}
								// Commits all the permission and contact keys before update starts
								// HomeActivity, so that screen can read them.
								prefsEditor.commit();
								if (params != null && params.length >= 3)
								{
									mLoginFormView.setVisibility(View.GONE);
								}

								// Goes through the same update path as a matching offline login.
								update("UserLoginTask", "success");
							}
							else
							{
								Utilities.alert(LoginActivity.this, "", getString(R.string.invalid_user));
							}
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
							Utilities.alert(LoginActivity.this, "", getString(R.string.response_error)+" RE5"); 				
						} catch (IOException e) {
							e.printStackTrace();
							Utilities.alert(LoginActivity.this, "", getString(R.string.response_error)+" RE6"); 				
						} catch (SAXException e) {
							e.printStackTrace();
							Utilities.alert(LoginActivity.this, "", getString(R.string.response_error)+" RE7"); 				
						} catch (XPathExpressionException e) {
							e.printStackTrace();
							Utilities.alert(LoginActivity.this, "", getString(R.string.response_error)+" RE8"); 				
						}   
					}
					else{
						// A successful request with an empty or missing body is reported as a
						// communication error, not as an invalid user.
						Utilities.alert(LoginActivity.this, "",getString(R.string.communication_error)+"NE27");
					}
				}

			}
			else{
				Utilities.alert(LoginActivity.this, "",getString(R.string.communication_error)+"NE27");
			}

		}
		@Override
		protected void onCancelled() {
			// Clears the guard and restores the form, just like a finished task, so a cancelled
			// attempt does not block new ones.
			mAuthTask = null;
			showProgress(false);
		}
	}

	protected void savingInformationToFile(String username, String password) throws IOException
	{
		FileOutputStream fos;
		getApplicationContext();
		fos = openFileOutput("user_login", Context.MODE_PRIVATE);
		fos.write((username + "/" + password).getBytes());
		fos.close();
	}

	private void checkFromSharedPreferencesValidation(String[] params)
	{
		SharedPreferences userPrefs = getSharedPreferences("offline_user_info_xml", Context.MODE_PRIVATE);
		String usernm = userPrefs.getString("offline_user_info_xml_username_save_key","");
		String psw = userPrefs.getString("offline_user_info_xml_userpassword_save_key","");
		// A match means the pair is the one saved by the last online login, so the user goes in
		// without a request. A failure to write the file is only logged and does not block the
		// login.
		if (params[0].equals(usernm) && params[1].equals(psw)){
			try
			{
				savingInformationToFile(usernm,psw);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			update("UserLoginTask", "success");
		}else{
			// With no match, a new task replaces the unexecuted one forceLogin stored. Without an
			// accepted connection type, the guard and progress view are reset so the form can be
			// used again.
			if (Utilities.isNetworkAvailable(this, connections)){
				mAuthTask = new UserLoginTask();
				mAuthTask.execute(params[0],params[1]);
			}else{
				mAuthTask = null;
				showProgress(false);
				Utilities.alert(LoginActivity.this, "", getString(R.string.noInternet));
			}
		}		
	}
	
	/**
	 * Opens GlobalDBAdapter for the duration of the call. With "1", it inserts payworks_isEnable
	 * as "disabled" only when the key is missing and keeps any existing value. Any other value
	 * forces payworks_isEnable, and IDT_SWIPER_STATUS where present, to "disabled".
	 */
	private void enableDisablePayworks(String payworksValue){
		GlobalDBAdapter objGDB = new GlobalDBAdapter(LoginActivity.this);
		objGDB.open();
		if(payworksValue.equalsIgnoreCase("1")){
			//Payworks is enabled
			if(!objGDB.isKeyExist("payworks_isEnable")){
				objGDB.insertEntry("payworks_isEnable", "disabled");
			}
			objGDB.isKeyExist("IDT_SWIPER_STATUS");
		}else{
			//Payworks is disabled
			if(objGDB.isKeyExist("payworks_isEnable")){
				objGDB.updateEntry("payworks_isEnable", "disabled");
			}else{
				objGDB.insertEntry("payworks_isEnable", "disabled");
			}
			if(objGDB.isKeyExist("IDT_SWIPER_STATUS")){
				objGDB.updateEntry("IDT_SWIPER_STATUS", "disabled");
			}
		}
		objGDB.close();
	}
}

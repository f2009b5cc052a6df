/*
 * Runs a two-step screen that records a payment on an existing order. Step one posts the buyer's
 * name, phone and email with the order and event ids. Step two asks the server to process the
 * payment. A cancel action voids the order. onCreate reads the order number, unique order id and
 * amount from the launching intent and starts a background thread that loads the selected event
 * from the local database into eventObj, which both later steps send on. Each network call runs in
 * one of three AsyncTask classes; their callbacks dismiss the shared progress dialog and hand
 * update either the server reply or a sentinel such as process_failed. update then writes or
 * clears the stored order and event keys and swaps views or moves to the next activity.
 */
package com.fenrotia.code;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

/**
 * Acts as an observer for its own inner tasks: each task calls update with its class name as the
 * sender, so update is the one place where server replies turn into UI changes and database
 * writes.
 */
public class CashActivity extends GlobalActivity implements ObserverIfc {
	
	private SharedPreferences shp;
	/**
	 * Holds the crm_Key preference; the text "0" hides the CRM menu entry whenever the drawer
	 * changes state or is opened through toggleMenuDrawer.
	 */
	private String crm;
	/**
	 * Hold the most recently started task of each kind, so each can be reached while it runs.
	 */
	private ProcessPaymentTask processPaymentTask = null;
	private SubmitOrderTask submitOrderTask = null;
	private CancelOrderTask cancelOrderTask = null;
	/**
	 * Filled by loadEventInfo from the SELECTED_EVENT key, in the form eventid_eventdateid, for
	 * example 120_45.
	 */
	private String selected_event_id = "";
	/**
	 * The USER_ID preference, or "0" when absent; it is sent as orgid with the order and used to
	 * build the payment URL.
	 */
	private String organizationID = "";
	/**
	 * One dialog is shared by the event load and all three tasks; each new operation replaces the
	 * reference, and every completion path dismisses whatever it currently points to.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Message for the responseError runnable; the loader thread sets it before posting that
	 * runnable, while update uses its own local variable of the same name.
	 */
	private String responseMessage = "";
	/**
	 * Assigned on the loader thread and left null until loadEventInfo finds the selected event;
	 * continue1ButtonClicked and update both read its event and event date ids.
	 */
	private Event eventObj;
	private EditText full_name;
	private EditText email;
	private EditText phone;
	
	/**
	 * Amount parsed from the amount extra, 0 when absent; used only to build total_amount.
	 */
	private double amount;
	/**
	 * Order number parsed from the orderID extra, 0 when absent; it goes into the cancel and
	 * payment URLs and into the submitted form.
	 */
	private int orderID;
	/**
	 * The amount as text with exactly two decimals, for example 12.50; it is shown on screen and
	 * passed on as the amount extra after payment.
	 */
	private String total_amount;
	private String uniqueOrderID;
	/**
	 * The payment_type extra: "other" selects the other billing text, and the value is sent as
	 * paymenttype when the order is submitted. It stays empty when the extra is missing.
	 */
	String billing_info ="";
	private TextView cash_billing_info;
	
	Button continueBtn;
	Button cancelBtn;
	Button backBtn;
	/**
	 * Body of the loader thread started at the end of onCreate.
	 */
	private Runnable viewEvent;
	
	private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Reads the launch extras, formats the amount, fills the form, wires the drawer and starts the
	 * event load. The progress dialog shown at the end stays up until returnRes or responseError
	 * dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cash);
		
		GlobalFlags.setIsShow(false);
		
		// The same preferences file is read again later for USER_ID and USER_ID_DOC.
		shp = this.getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
		crm=shp.getString("crm_Key","");
		
		cash_billing_info = (TextView) findViewById(R.id.cash_billing_info);
		
		// The intent, its extras or the payment_type value may each be missing; billing_info then
		// keeps its empty default and the cash billing text is shown.
		if((getIntent() != null) && (getIntent().getExtras() !=null) && (getIntent().getExtras().getString("payment_type")) != null){
			billing_info = getIntent().getExtras().getString("payment_type");
		}
		if(billing_info.equals("other")){
			cash_billing_info.setText(getString(R.string.other_billing_information));
		} else {
			cash_billing_info.setText(getString(R.string.cash_billing_information));
		}
		Bundle extras = getIntent().getExtras();
		// The extras must carry these values as strings. A missing key gives 0 or empty, but a
		// non-numeric orderID or amount makes the parse throw here, and onCreate fails.
		orderID = ((extras != null) && extras.containsKey("orderID") ? Integer.parseInt(extras.getString("orderID")) : 0);
		uniqueOrderID = ((extras != null) && extras.containsKey("uniqueOrderID") ? extras.getString("uniqueOrderID") : "");
		amount =((extras != null) && extras.containsKey("amount") ? Double.parseDouble(extras.getString("amount")) : 0);

		cash_billing_info = (TextView) findViewById(R.id.cash_billing_info);
		cash_billing_info.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
		
		cancelBtn = (Button) findViewById(R.id.cancelButton);
		cancelBtn.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		backBtn = (Button) findViewById(R.id.back1Button);
		backBtn.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		continueBtn = (Button) findViewById(R.id.continue1Button);
		continueBtn.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		
		TextView cashLabel = (TextView) findViewById(R.id.cash_label);
		cashLabel.setTypeface(TextFont.robotoMediumFont(getApplicationContext()));
		if (cashLabel != null) {
			String totalAmount = "";
			String firstPart = "";
			String secondPart = "";
			
			// Split the amount into dollars and cents, keeping two decimals
			firstPart = Double.toString(amount);
			
			// Double.toString writes a decimal point for finite values, so the split yields a
			// whole part and a fraction part. For example, 12.5 gives 12 and 5, padded to 12.50,
			// and 3.456 gives 3 and 456, cut to 3.45 without rounding. An absent amount gives 0.0
			// and shows as 0.00.
			String[] stringPartsArray = firstPart.split("\\.");
			
			String dollar = stringPartsArray[0];
			String decimal = stringPartsArray[1];
			
			if (decimal.length() == 1) {
				secondPart = decimal.concat("0");
			} else if (decimal.length() == 0) {
				secondPart = decimal.concat("00");
			} else if (decimal.length() > 2) {
				secondPart = decimal.substring(0, 2);
			} else if (decimal.length() == 2) {
				secondPart = decimal;
			}
			
			firstPart = ((dollar.equals("")) ? "0" : dollar);
			totalAmount = firstPart + "." + secondPart;
			
			total_amount = totalAmount; 
			cashLabel.setText("$"+total_amount);
		}
		
		TextView orderLabel = (TextView) findViewById(R.id.order_label);
		orderLabel.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		if (orderLabel != null) {
			// Shows the order number as parsed, so a missing extra displays #0.
			orderLabel.setText("#"+String.valueOf(orderID));
		}
		
		full_name = (EditText) findViewById(R.id.full_name);
		full_name.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		
		email = (EditText) findViewById(R.id.email);
		email.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		
		phone = (EditText) findViewById(R.id.phone);
		phone.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
		
		// Set max length of chars for phone field
		InputFilter filter = new InputFilter.LengthFilter(20);
		
		setFieldValues(extras);
		// Applied after setFieldValues, so a phone number passed in the extras is shown as given
		// and the 20 character limit governs later edits. setFilters replaces any filters the
		// field already had.
		phone.setFilters(new InputFilter[] { filter });
		
		// Setup the side menu drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
     
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.icon_menu,  R.string.blank, R.string.blank) {

        	// Runs on every drawer state change, so the CRM entry stays hidden for crm "0" however
        	// the drawer is opened.
        	@Override
        	public void onDrawerStateChanged(int newState) {
        		if(crm.equals("0")){
        			findViewById(R.id.menu_crm).setVisibility(View.GONE);
        		}
        	}
        	
            public void onDrawerClosed(View view) {
            } 
            public void onDrawerOpened(View drawerView) {
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        SharedPreferences preferences = getSharedPreferences(
				"VBO_TOUCH_PREF_FILE",
				Context.MODE_PRIVATE);
		organizationID = preferences.getString("USER_ID", "0");
		
		// Load the event info
		m_ProgressDialog = ProgressDialog.show(CashActivity.this,
				getString(R.string.please_wait),
				getString(R.string.loading_data), true);
		
		// Runs the database reads on a plain thread instead of the UI thread; loadEventInfo posts
		// its outcome back with runOnUiThread.
		viewEvent = new Runnable() {
			public void run() {
				loadEventInfo();
			}
		};
		Thread thread = new Thread(null, viewEvent, "EventInfoLoader");
		thread.start();
	}
	
	/**
	 * Button handler that opens the left drawer when it is not visible and closes it otherwise,
	 * hiding the CRM entry first when crm is "0". The lookup covers a null drawer field.
	 */
	public void toggleMenuDrawer(View v) {
    	if (mDrawerLayout == null) {
    		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    	}
    	
    	if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)){
    		if(crm.equals("0")){
    			(findViewById(R.id.menu_crm)).setVisibility(View.GONE);
    		}
    		mDrawerLayout.openDrawer(Gravity.LEFT);
    	}else{
    		mDrawerLayout.closeDrawer(Gravity.LEFT);
    	}
    }
	
	/**
	 * Pre-fills name, phone and email from the fullName, phone and email extras; a key that is
	 * missing or holds empty text leaves the field as laid out.
	 */
	private void setFieldValues(Bundle extras) {
		String fullName = "";
		
		// Set the text fields with existing info
		fullName = (extras != null && extras.containsKey("fullName") ? extras.getString("fullName") : "");
		
		if (fullName != "" && fullName != null) {
			full_name.setText(fullName);
		}
		
		String phn = "";
		phn = (extras != null && extras.containsKey("phone") ? extras.getString("phone") : "");
		
		if (phn != "" && phn != null) {
			phone.setText(phn);
		}
		
		String emailAddress = "";
		
		emailAddress = (extras != null && extras.containsKey("email") ? extras.getString("email") : "");
		
		if (emailAddress != "") {
			email.setText(emailAddress);
		}
	}
	
	/**
	 * Cancels the order with a GET built from the order number, unique order id and the
	 * USER_ID_DOC preference ("0" when absent). CancelOrderTask reports to update, which leaves
	 * for SellActivity only when the reply's cartinfo element reads success.
	 */
	public void cancelButtonClicked(View v) {
		SharedPreferences preferences = this.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		String userDocId = preferences.getString("USER_ID_DOC", "0");
		
		String serviceURL = CommContants.getCancelOrderURL(orderID, uniqueOrderID, userDocId);
		
		// Show progress bar while waiting for response
		m_ProgressDialog = ProgressDialog.show(CashActivity.this, getString(R.string.please_wait), getString(R.string.canceling_order), true);
		cancelOrderTask = new CancelOrderTask();
		cancelOrderTask.execute(new String[] { serviceURL });
	}
	
	
	/**
	 * Step one validates the optional email and phone, then posts the buyer details. Either field
	 * may be left empty, because only non-empty text is matched against the regex resources.
	 * eventObj must already be loaded, since its ids are read when the task starts.
	 */
	public void continue1ButtonClicked(View v) {
		
		// Empty all error messages
		full_name.setError(null);
		phone.setError(null);
		email.setError(null);
		
		
		// Validate fields before save order
		boolean cancel = false;
		String errorMessage = "";
		View focusView = null;
		
		// Check for a valid email address
		if (email.getText().toString().length() > 0 && !Pattern.matches(getResources().getString(R.string.regex_email), email.getText().toString())) {
			cancel = true;
			errorMessage = getString(R.string.error_invalid_email);
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorMessage);
			ssbuilder.setSpan(fgcspan, 0, errorMessage.length(), 0);
			email.setError(ssbuilder);
			focusView = email;
		}
		
		// Check for valid phone
		if (phone.getText().toString().length() > 0 && !Pattern.matches(getResources().getString(R.string.regex_phone), phone.getText().toString())) {
			cancel = true;
			errorMessage = getString(R.string.error_invalid_phone);
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorMessage);
			ssbuilder.setSpan(fgcspan, 0, errorMessage.length(), 0);
			phone.setError(ssbuilder);
			// Phone is checked after email, so when both fail, focus goes to the phone field.
			focusView = phone;
		}
		
		if (cancel) {
			// There was an error; don't attempt step 2 and focus the last
			// form field with an error.
			focusView.requestFocus();
		} else {
			SharedPreferences preferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
			String userDocId = preferences.getString("USER_ID_DOC", "0");
			
			// The submit URL depends only on USER_ID_DOC; the order details travel in the form
			// body.
			String serviceURL = CommContants.getSubmitOrderURL(userDocId);
			String fullname = full_name.getText().toString();
			String ph = phone.getText().toString();
			String em = email.getText().toString();
			
			// Remove keyboard before display dialog
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(full_name.getWindowToken(), 0);
			
			// Perform the operation connecting to URL in background
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			// The earlier dismiss keeps a leftover dialog from staying on screen under this one.
			m_ProgressDialog = ProgressDialog.show(CashActivity.this, getString(R.string.please_wait), getString(R.string.submitting_information), true);
			submitOrderTask = new SubmitOrderTask();
			// Argument order is fixed by SubmitOrderTask.doInBackground: URL, full name, phone,
			// email, order number, unique order id, organization id, event id, event date id, then
			// billing type.
			submitOrderTask.execute(new String[] { serviceURL, fullname, ph, em, String.valueOf(orderID), String.valueOf(uniqueOrderID), organizationID, eventObj.getEventid(), eventObj.getEventdateid(),billing_info});
		}
	}
	
	/**
	 * Step two is reachable only after a successful submit has shown continue2. It sends the
	 * payment as a GET whose URL carries the organization id, order number, unique order id and
	 * USER_ID_DOC.
	 */
	public void continue2ButtonClicked(View v) {
		SharedPreferences preferences = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		String userDocId = preferences.getString("USER_ID_DOC", "0");
		
		String serviceURL = CommContants.getProcessPaymentURL(organizationID, orderID, uniqueOrderID, userDocId);
		
		// Show the progress dialog and send the process payment service
		m_ProgressDialog = ProgressDialog.show(CashActivity.this, getString(R.string.please_wait), getString(R.string.processing_information), true);
		processPaymentTask = new ProcessPaymentTask();
		processPaymentTask.execute(new String[] { serviceURL });
	}

	
	public void back1ButtonClicked(View v) {
		goBackToSellScreen();
	}
	
	
	public void back2ButtonClicked(View v) {
		handleBack2Clicked();
	}
	
	
	/**
	 * Returns to SellActivity with this screen's launch extras handed on through
	 * Utilities.moveBundle, then finishes this activity.
	 */
	private void goBackToSellScreen() {
		Bundle extras = getIntent().getExtras();
		 
		Intent i = new Intent(this, SellActivity.class);
		Utilities.moveBundle(extras, i);
        startActivity(i);
		finish();		
	}
	
	/**
	 * Undoes the step-two layout by restoring the back1 and continue1 buttons and the entry fields
	 * and hiding the details. Only visibility changes, so the typed text is kept and pressing
	 * continue1 again submits the order again.
	 */
	private void handleBack2Clicked() {
		((Button) findViewById(R.id.back2Button)).setVisibility(View.GONE);
		((Button) findViewById(R.id.back1Button)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.continue2Button)).setVisibility(View.GONE);
		((Button) findViewById(R.id.continue1Button)).setVisibility(View.VISIBLE);
		
		((LinearLayout) findViewById(R.id.detail_container)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.newCashStep2)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.fields_container)).setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Back acts like back2 while the step-two details show and leaves for SellActivity otherwise;
	 * isShown is false when the container or any ancestor is hidden.
	 */
	@Override
	public void onBackPressed() {
		LinearLayout details_container = (LinearLayout) findViewById(R.id.detail_container);
		// Go back to selling choices
		if (details_container.isShown()) {
			handleBack2Clicked();
		} else {
			goBackToSellScreen();			
		}
	}
	
	
	
	/**
	 * Runs on the UI thread, called from the tasks' onPostExecute and onCancelled. textResponse is
	 * either the raw server reply or one of the sentinels task_cancelled, process_failed or
	 * invalid_response, and each sentinel maps to its own message. Every branch starts from the
	 * generic response_error text and shows its message in an alert unless the step succeeded.
	 */
	@Override
	public void update(String sender, String textResponse) {
		
		
		// endsWith matches the literal names the tasks pass in, such as SubmitOrderTask.
		if (sender.endsWith("SubmitOrderTask")) {
			// A local message, separate from the field of the same name.
			String responseMessage = getString(R.string.response_error);
			boolean success = false;
			
			if (textResponse != "" 
					&& !textResponse.equals("task_cancelled") 
					&& !textResponse.equals("process_failed") 
					&& !textResponse.equals("invalid_response")) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The reply is trimmed before parsing, because leading whitespace before an
					// XML declaration makes the parser reject the document. Only top-level nodes
					// are walked, and the element among them is the root.
					Document xmlDoc = builder.parse(new ByteArrayInputStream(textResponse.trim().getBytes()));
					NodeList xmlNodeList = xmlDoc.getChildNodes();
					
					if (xmlNodeList != null && xmlNodeList.getLength() > 0) {
						for (int i = 0; i < xmlNodeList.getLength(); i++) {
							Node n = xmlNodeList.item(i);
							
							if (n.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element) n;
								// The msg, orderid and uniqueorderid tags must each be present
								// under the root. A missing one makes item(0) null, and the
								// resulting exception falls to the last catch, which shows the NE8
								// communication error.
								String msg = e.getElementsByTagName("msg").item(0).getTextContent();
								String orderID = e.getElementsByTagName("orderid").item(0).getTextContent();
								String uniqueOrderID = e.getElementsByTagName("uniqueorderid").item(0).getTextContent();
								String eventId = eventObj.getEventid();
								String eventDateId = eventObj.getEventdateid();
								GlobalDBAdapter globalDbAdapter = new GlobalDBAdapter(CashActivity.this);
								globalDbAdapter.open();
								// Each key is updated when it already exists and inserted
								// otherwise. The ids from the reply and the event ids from
								// eventObj are stored before msg is checked.
								if (globalDbAdapter.isKeyExist("ORDER_ID")) {
									globalDbAdapter.updateEntry("ORDER_ID", orderID);
								} else {
									globalDbAdapter.insertEntry("ORDER_ID", orderID);
								}
								if (globalDbAdapter.isKeyExist("UNIQUE_ORDER_ID")) {
									globalDbAdapter.updateEntry("UNIQUE_ORDER_ID", uniqueOrderID);
								} else {
									globalDbAdapter.insertEntry("UNIQUE_ORDER_ID", uniqueOrderID);
								}
								if (globalDbAdapter.isKeyExist("EVENT_ID")) {
									globalDbAdapter.updateEntry("EVENT_ID", eventId);
								} else {
									globalDbAdapter.insertEntry("EVENT_ID", eventId);
								}
								if (globalDbAdapter.isKeyExist("EVENT_DATE_ID")) {
									globalDbAdapter.updateEntry("EVENT_DATE_ID", eventDateId);
								} else {
									globalDbAdapter.insertEntry("EVENT_DATE_ID", eventDateId);
								}
								globalDbAdapter.close();
								
								// The comparison ignores case, so Success or SUCCESS also count.
								if (msg.toLowerCase().equals("success")) {
									success = true;
								} else {
									responseMessage = getString(R.string.error_canceling_order_information);
								}
							}
						}
					} else {
						responseMessage = getString(R.string.response_error);
					}
				} catch (final ParserConfigurationException pce) { 
					Log.e("CHECKIN_BACKGROUND_PROC", pce.getMessage());
					responseMessage = getString(R.string.response_error);
				} catch (final SAXException se) { 
					Log.e("CHECKIN_BACKGROUND_PROC", se.getMessage());
					responseMessage = getString(R.string.response_error);
				} catch (final IOException ioe) {
					Log.e("CHECKIN_BACKGROUND_PROC", ioe.getMessage());
					// The NE suffixes tell failures apart in the alert: NE7 for an I/O error while
					// parsing, NE8 for any other exception, and NE9 when the request itself
					// failed.
					responseMessage = getString(R.string.communication_error) + "NE7";
				} catch (final Exception ex) {
					Log.e("CHECKIN_BACKGROUND_PROC", ex.getMessage());
					responseMessage = getString(R.string.communication_error) + "NE8";
				}
			} else if (textResponse.equals("task_cancelled")) {
				responseMessage = getString(R.string.task_cancelled);
			} else if (textResponse.equals("process_failed")) {
				responseMessage = getString(R.string.communication_error) + "NE9";
			} else if (textResponse.equals("invalid_response")) {
				responseMessage = getString(R.string.response_error);
			}
			
			// Switches to step two: back2 and continue2 replace back1 and continue1, and the
			// entered values are copied into the read-only detail views.
			if (success) {
				// Change button from back to back2 to maintain the original info
				((Button) findViewById(R.id.back1Button)).setVisibility(View.GONE);
				Button back2Btn = (Button) findViewById(R.id.back2Button);
				back2Btn.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
				back2Btn.setVisibility(View.VISIBLE);
				// Change button from continue to continue2
				((Button) findViewById(R.id.continue1Button)).setVisibility(View.GONE);
				Button continue2Btn = (Button) findViewById(R.id.continue2Button);
				continue2Btn.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
				continue2Btn.setVisibility(View.VISIBLE);
				
				// Show the info containers with new values
				TextView stepName = (TextView) findViewById(R.id.full_name_text);
				stepName.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
				stepName.setText((!full_name.getText().toString().equals("") ? full_name.getText().toString() : ""));
				
				TextView orderPhone = (TextView) findViewById(R.id.phone_text);
				orderPhone.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
				orderPhone.setText(!phone.getText().toString().equals("") ? phone.getText().toString() : "");
				
				TextView orderEmail = (TextView) findViewById(R.id.email_text);
				orderEmail.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
				
				TextView ordered_text = (TextView) findViewById(R.id.ordereed);
				ordered_text.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
				orderEmail.setText(!email.getText().toString().equals("") ? email.getText().toString() : "");
		
				((LinearLayout) findViewById(R.id.fields_container)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.detail_container)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.newCashStep2)).setVisibility(View.VISIBLE);

				Toast.makeText(this, R.string.order_saved_successfully, Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(this).setTitle("").setMessage(responseMessage)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		} else if (sender.endsWith("ProcessPaymentTask")) {
			// The payment reply is handled as plain text, not XML.
			String responseMessage = getString(R.string.response_error);
			boolean success = false;
			
			if (textResponse != "" 
					&& !textResponse.equals("task_cancelled") 
					&& !textResponse.equals("process_failed") 
					&& !textResponse.equals("invalid_response")) {
				// Only replies whose code before the first pipe is 1 or 4 count as success, for
				// example 1|Approved.
				if (textResponse.startsWith("1|") || textResponse.startsWith("4|")) {
					responseMessage = getString(R.string.payment_information_saved);
					// Clear all services vars
					GlobalDBAdapter globalDbAdapter = new GlobalDBAdapter(CashActivity.this);
					globalDbAdapter.open();
					if (globalDbAdapter.isKeyExist("ORDER_ID")) {
						globalDbAdapter.removeEntry("ORDER_ID");
					}
					if (globalDbAdapter.isKeyExist("UNIQUE_ORDER_ID")) {
						globalDbAdapter.removeEntry("UNIQUE_ORDER_ID");
					}
					if (globalDbAdapter.isKeyExist("EVENT_ID")) {
						globalDbAdapter.removeEntry("EVENT_ID");
					}
					if (globalDbAdapter.isKeyExist("EVENT_DATE_ID")) {
						globalDbAdapter.removeEntry("EVENT_DATE_ID");
					}
					globalDbAdapter.close();
					success = true;
				} else {
					// Shows the reply from two characters past its first colon, so 3|Error:
					// Declined shows Declined; Math.min keeps the start index within the string.
					responseMessage = textResponse.substring(Math.min(textResponse.toLowerCase().indexOf(":") + 2, textResponse.length()));
				}
			} else if (textResponse.equals("task_cancelled")) {
				responseMessage = getString(R.string.task_cancelled);
			} else if (textResponse.equals("process_failed")) {
				responseMessage = getString(R.string.communication_error) + "NE10";
			} else if (textResponse.equals("invalid_response")) {
				responseMessage = getString(R.string.response_error);
			}
			
			if (success) {
				Toast.makeText(this, responseMessage, Toast.LENGTH_SHORT).show();
				String fullName = full_name.getText().toString();
				String ph = phone.getText().toString();
				String em = email.getText().toString();
				// The final screen gets the launch extras plus billing details. orderID and
				// uniqueOrderID are added only if missing, amount is replaced by the two-decimal
				// total_amount, the full name goes into BillFirstName with an empty BillLastName,
				// and paymenttype is always cash.
				Bundle extras = new Bundle();
				if (getIntent().getExtras() != null) {
					 extras = getIntent().getExtras();
			}
			if (!extras.containsKey("orderID")) {
				extras.putString("orderID", String.valueOf(orderID));
			}
			if (!extras.containsKey("uniqueOrderID")) {
				extras.putString("uniqueOrderID", uniqueOrderID);
			}
			if (extras.containsKey("amount")) {
				extras.remove("amount");
			}
			extras.putString("amount", total_amount);
			extras.putString("BillFirstName", fullName);
			extras.putString("BillLastName", "");
			extras.putString("BillPhone", ph);
			extras.putString("BillEmailAddress", em);
			// eventObj is read here too, so this path also needs the event load to have succeeded.
			extras.putString("eid", eventObj.getEventid());
			extras.putString("edid", eventObj.getEventdateid());
			extras.putString("paymenttype", "cash");
			
			Intent i = new Intent(this, SellFinalActivity.class);
			Utilities.moveBundle(extras, i);
	        startActivity(i);
			finish();				
			} else {
				new AlertDialog.Builder(this).setTitle("").setMessage(responseMessage)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		} else if (sender.endsWith("CancelOrderTask")) {
			// A local message, as in the submit branch.
			String responseMessage = getString(R.string.response_error);
			boolean success = false;
			
			if (textResponse != "" 
					&& !textResponse.equals("task_cancelled") 
					&& !textResponse.equals("process_failed") 
					&& !textResponse.equals("invalid_response")) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document xmlDoc = builder.parse(new ByteArrayInputStream(textResponse.trim().getBytes()));
					NodeList xmlNodeList = xmlDoc.getChildNodes();
					if (xmlNodeList != null && xmlNodeList.getLength() > 0) {
						for (int i = 0; i < xmlNodeList.getLength(); i++) {
							Node n = xmlNodeList.item(i);
							if (n.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element) n;
								// Cancellation succeeds only when a cartinfo element reads success
								// in any case; the stored keys are cleared only then.
								String cartInfo = e.getElementsByTagName("cartinfo").item(0).getTextContent();
								if (cartInfo.toLowerCase().equals("success")) {
									success = true;
									// Clear all services vars
									GlobalDBAdapter globalDbAdapter = new GlobalDBAdapter(CashActivity.this);
									globalDbAdapter.open();
									if (globalDbAdapter.isKeyExist("ORDER_ID")) {
										globalDbAdapter.removeEntry("ORDER_ID");
									}
									if (globalDbAdapter.isKeyExist("UNIQUE_ORDER_ID")) {
										globalDbAdapter.removeEntry("UNIQUE_ORDER_ID");
									}
									if (globalDbAdapter.isKeyExist("EVENT_ID")) {
										globalDbAdapter.removeEntry("EVENT_ID");
									}
									if (globalDbAdapter.isKeyExist("EVENT_DATE_ID")) {
										globalDbAdapter.removeEntry("EVENT_DATE_ID");
									}
									globalDbAdapter.close();
								} else {
									responseMessage = getString(R.string.error_canceling_order_information);
								}
							}
						}
					} else {
						responseMessage = getString(R.string.response_error);
					}
				} catch (final ParserConfigurationException pce) { 
					Log.e("CHECKIN_BACKGROUND_PROC", pce.getMessage());
					responseMessage = getString(R.string.response_error);
				} catch (final SAXException se) { 
					Log.e("CHECKIN_BACKGROUND_PROC", se.getMessage()); 
					responseMessage = getString(R.string.response_error);
				} catch (final IOException ioe) {
					Log.e("CHECKIN_BACKGROUND_PROC", ioe.getMessage());
					// For the cancel call, NE11 and NE12 mark failures while parsing and NE13
					// marks a failed request.
					responseMessage = getString(R.string.communication_error) + "NE11";
				} catch (final Exception ex) {
					Log.e("CHECKIN_BACKGROUND_PROC", ex.getMessage());
					responseMessage = getString(R.string.communication_error) + "NE12";
				}
			} else if (textResponse.equals("task_cancelled")) {
				responseMessage = getString(R.string.task_cancelled);
			} else if (textResponse.equals("process_failed")) {
				responseMessage = getString(R.string.communication_error) + "NE13";
			} else if (textResponse.equals("invalid_response")) {
				responseMessage = getString(R.string.response_error);
			}
			
			if (success) {
				Toast.makeText(this, R.string.order_canceled_successfully, Toast.LENGTH_SHORT).show();
				// Starts SellActivity without the launch extras, unlike goBackToSellScreen.
				Intent i = new Intent(this, SellActivity.class);
				startActivity(i);
				finish();
			} else {
				new AlertDialog.Builder(this).setTitle("").setMessage(responseMessage)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		}
	}
	
	
	/**
	 * Sends the payment GET and keeps the reply body as text. The Boolean result only says whether
	 * the request completed; onPostExecute turns it into the string that update expects.
	 */
	public class ProcessPaymentTask extends AsyncTask<String, Void, Boolean> {
		private String[] params;
		private String response;
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			
			// Service URL
			String serviceURL = params[0];
			
			// Create the connection parameters
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			// Only the connection timeout is set: 10000 ms, which is 10 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			ResponseHandler <String> responseHandler = new BasicResponseHandler();
			HttpGet httpget = new HttpGet(serviceURL);
			
			try {
				// BasicResponseHandler throws for a status of 300 or above, so such a reply counts
				// as a failure, just like a network error.
				response = client.execute(httpget, responseHandler);
				flag = true;
			} catch (ClientProtocolException cpex) {
				cpex.printStackTrace();
			} catch (IOException ioex) {
				ioex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return flag;
		}
		
		/**
		 * Runs on the UI thread. An empty or null body becomes invalid_response and a failed
		 * request becomes process_failed, so update sees either a sentinel or the raw reply.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			processPaymentTask = null;
			// Dismiss progress dialog
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			// Send response text
			if (success) {
				if (response == null || response.isEmpty()) {
					response = "invalid_response";
				}
			} else {
				response = "process_failed";
			}
			
			update("ProcessPaymentTask", response);
		}
		
		/**
		 * Called instead of onPostExecute when the task is cancelled; update then shows the
		 * task_cancelled message.
		 */
		@Override
		protected void onCancelled() {
			processPaymentTask = null;
			// Dismiss progress dialog
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			// Post info to main screen
			update("ProcessPaymentTask", "task_cancelled");
		}
	}


	/**
	 * Sends the same kind of GET as ProcessPaymentTask but reports under the CancelOrderTask name,
	 * so update reads the reply as the cancel XML.
	 */
	public class CancelOrderTask extends AsyncTask<String, Void, Boolean> {
		private String[] params;
		private String response;
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			
			// Service URL
			String serviceURL = params[0];
			
			// Create the connection parameters
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			ResponseHandler <String> responseHandler = new BasicResponseHandler();
			HttpGet httpget = new HttpGet(serviceURL);
			
			try {
				response = client.execute(httpget, responseHandler);
				flag = true;
			} catch (ClientProtocolException cpex) {
				cpex.printStackTrace();
			} catch (IOException ioex) {
				ioex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return flag;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			processPaymentTask = null;
			// Dismiss progress dialog
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			// Send response text
			if (success) {
				if (response == null || response.isEmpty()) {
					response = "invalid_response";
				}
			} else {
				response = "process_failed";
			}
			
			// The sender name decides which branch of update parses this reply.
			update("CancelOrderTask", response);
		}
		
		@Override
		protected void onCancelled() {
			processPaymentTask = null;
			// Dismiss progress dialog
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			// Post info to main screen
			update("CancelOrderTask", "task_cancelled");
		}
	}

	
	/**
	 * Posts the order's billing, contact and event details as a URL-encoded form with action
	 * save_order and shipping type eTicket. Its client is built with default parameters, and the
	 * success flag starts true; only a protocol or I/O error clears it.
	 */
	public class SubmitOrderTask extends AsyncTask<String, Void, Boolean> {
		private String[] params;
		private String response;

		@Override
		protected Boolean doInBackground(String... params) {
			this.params = params;
			boolean flag = true;

			// Service URL and order fields
			String serviceURL = params[0];
			// Positions match the array built in continue1ButtonClicked; index 9 is used directly
			// as paymenttype below.
			String bfn = params[1];
			String ph = params[2];
			String em = params[3];
			String oid = params[4];
			String uoid = params[5];
			String orgid = params[6];
			String eid = params[7];
			String edid = params[8];
			// Prepare the http client and post parameters
			HttpClient client = new DefaultHttpClient();

			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			HttpPost httppost = new HttpPost(serviceURL);

			// Build the post parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// The whole name is sent as BillFullName, while BillFirstName and BillLastName are
			// sent empty.
			nameValuePairs.add(new BasicNameValuePair("BillFullName", bfn));
			nameValuePairs.add(new BasicNameValuePair("BillFirstName", ""));
			nameValuePairs.add(new BasicNameValuePair("BillLastName", ""));
			nameValuePairs.add(new BasicNameValuePair("BillPhone", ph));
			nameValuePairs.add(new BasicNameValuePair("BillEmailaddress", em));
			nameValuePairs.add(new BasicNameValuePair("oid", oid));
			nameValuePairs.add(new BasicNameValuePair("uoid", uoid));
			nameValuePairs.add(new BasicNameValuePair("orgid", orgid));
			nameValuePairs.add(new BasicNameValuePair("eid", eid));
			nameValuePairs.add(new BasicNameValuePair("edid", edid));
			nameValuePairs.add(new BasicNameValuePair("a", "save_order"));
			nameValuePairs.add(new BasicNameValuePair("paymenttype", params[9]));
			nameValuePairs.add(new BasicNameValuePair("shippingtype", "eTicket"));
			
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
				httppost.setEntity(entity);
				httppost.setEntity(entity);
				// BasicResponseHandler throws HttpResponseException, a ClientProtocolException,
				// for a status of 300 or above, so such replies set flag to false.
				response = client.execute(httppost, responseHandler);
				entity.consumeContent();
			} catch (ClientProtocolException cpex) {
				cpex.printStackTrace();
				flag = false;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				flag = false;
			}
			return flag;
		}

		/**
		 * The local response shadows the field. It becomes invalid_response for an empty body,
		 * process_failed when the request failed, and the raw reply otherwise.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			submitOrderTask = null;
			// Dismiss progress dialog
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			// Send response text
			String response = "";
			if (success) {
				if (this.response == null || this.response.isEmpty()) {
					response = "invalid_response";
				} else {
					response = this.response;
				}
			} else {
				response = "process_failed";
			}

			update("SubmitOrderTask", response);
		}

		@Override
		protected void onCancelled() {
			submitOrderTask = null;
			// Dismiss progress dialog
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			// Post info to main screen
			update("SubmitOrderTask", "task_cancelled");
		}
	}
	
	
	/**
	 * Runs on the EventInfoLoader thread. It reads SELECTED_EVENT, splits it on underscores into
	 * event id and event date id (120_45 gives 120 and 45), and loads that event. Results reach
	 * the UI only through returnRes or responseError via runOnUiThread; any exception, including a
	 * value without an underscore, ends in responseError with the error_loading_information_em5
	 * text.
	 */
	private void loadEventInfo() {
		try {
			GlobalDBAdapter globalDbAdapter = new GlobalDBAdapter(CashActivity.this);
			globalDbAdapter.open();
			selected_event_id = globalDbAdapter.getKeyMetaValue("SELECTED_EVENT");
			globalDbAdapter.close();
			
			if (selected_event_id != "") {
				EventsDBAdapter dbAdapter = new EventsDBAdapter(CashActivity.this);
				dbAdapter.open();
				String eventid = selected_event_id.split("_")[0];
				String eventdateid = selected_event_id.split("_")[1];
				eventObj = dbAdapter.getSelectedEventInfo(eventid, eventdateid);
				dbAdapter.close();
				
				runOnUiThread(returnRes);
			} else {
				// responseMessage is assigned before the runnable is posted, so responseError
				// reads this text.
				responseMessage = getString(R.string.select_an_event);
				runOnUiThread(responseError);
			}
		} catch (final Exception ex) {
			Log.e("BACKGROUND_PROC", ex.getMessage());
			responseMessage = getString(R.string.error_loading_information_em5);
			runOnUiThread(responseError);
		}
	}
	
	/**
	 * On the UI thread, fills the title and long date from eventObj, sets up the menu and closes
	 * the loading dialog opened in onCreate.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			TextView title = (TextView) findViewById(R.id.titleText);
			title.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
			
			if (title != null) {
				title.setText(eventObj.get_title());
			}
			TextView eventDateLong = (TextView) findViewById(R.id.dateLongText);
			eventDateLong.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
			
			if (eventDateLong != null) {
				eventDateLong.setText(Utilities.getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
			}
			setupAppMenu();
			m_ProgressDialog.dismiss();
		}
	};
	
	/**
	 * Error path of the load: the menu is still set up, and the loading dialog is closed before
	 * the message is shown in an alert.
	 */
	private Runnable responseError = new Runnable() {
		public void run() {
			setupAppMenu();
			m_ProgressDialog.dismiss();
			Utilities.alert(CashActivity.this, "", responseMessage);
		}
	};
}

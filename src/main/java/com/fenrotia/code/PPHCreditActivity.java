/*
 * Runs the credit-card step of a sale. It takes the order id, unique order id and amount from the
 * intent extras, fills the form, and loads the selected event on a worker thread; returnRes then
 * fills the title, date and expiry spinners. Continue on the first step checks the fields and
 * posts them with SubmitOrderTask. Continue on the second step sends a payment request with
 * ProcessPaymentTask, and cancel sends a request with CancelOrderTask. Each task dismisses the
 * shared m_ProgressDialog and hands a result string to update, which stores or removes order keys
 * through GlobalDBAdapter and then switches views or leaves the screen.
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
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.Utilities;
import com.fenrotia.code.widgets.ArialBoldButton;
import com.fenrotia.code.widgets.ArialBoldTextView;
import com.fenrotia.code.widgets.ArialTextView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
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
 * Implements ObserverIfc so that the three network tasks can report back through update, which
 * picks the branch by the task-name suffix.
 */
public class PPHCreditActivity extends GlobalActivity implements ObserverIfc {
	private static final String LOG = "PPHCreditActivity";
	private static final int SIGNATURE_ACTIVITY_REQ_CODE = 654;
	private SharedPreferences shp;
	/**
	 * Holds the crm_Key preference; the value "0" hides the menu_crm entry each time the drawer
	 * changes state or is opened through toggleMenuDrawer.
	 */
	private String crm;
	/**
	 * Read from the SELECTED_EVENT meta entry and split on underscore into an event id and an
	 * event date id.
	 */
	private String selected_event_id = "";
	/**
	 * Comes from the USER_ID preference, with a default of "0". It is sent as orgid in the submit
	 * form and is used to build the process-payment URL.
	 */
	private String organizationID = "";
	/**
	 * Shared by every step: each action shows a new dialog here, and the task callbacks, returnRes
	 * or responseError dismiss whichever dialog this field holds at that point.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private SubmitOrderTask submitOrderTask;
	/**
	 * Written by loadEventInfo on the worker thread before it posts responseError, which shows it
	 * in an alert.
	 */
	private String responseMessage = "";
	/**
	 * Stays null until loadEventInfo finds the event; the submit step and update both read its
	 * event id and event date id.
	 */
	private Event eventObj;
	private ArrayList<String> months;
	private ArrayList<String> years;
	private EditText full_name, address, zipcode, credit_card_number, cvv_code;
	private Spinner month_options, year_options;
	private ProcessPaymentTask processPaymentTask;
	private CancelOrderTask cancelOrderTask;
	private int orderID;
	private String uniqueOrderID;
	private double amount;
	/**
	 * Posted as the CardSwipeData form field by the submit step; it starts empty.
	 */
	private String cardSwiperData = "";
	/**
	 * Chooses in handleBack2Clicked whether the swipe button or the order label is visible.
	 */
	private boolean isReaderConnected = false;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ArialBoldButton btnSwipeCard;
	private ArialBoldButton btnClearSwipe;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pphcredit);
		// The same preferences file supplies crm_Key, USER_ID and USER_ID_DOC across this class.
		shp = getSharedPreferences("VBO_TOUCH_PREF_FILE",Context.MODE_PRIVATE);
		crm=shp.getString("crm_Key", "");

		GlobalFlags.setIsShow(false);
		Bundle extras=this.getIntent().getExtras();
		// Extras carry numbers as strings. A missing key yields 0, but a present value that is not
		// numeric makes parseInt or parseDouble throw.
		orderID = extras!=null && extras.containsKey("orderID")?Integer.parseInt(extras.getString("orderID")):0;
		uniqueOrderID= extras!=null && extras.containsKey("uniqueOrderID")?extras.getString("uniqueOrderID"):"";
		amount = extras!=null && extras.containsKey("amount")?Double.parseDouble(extras.getString("amount")):0;
		ArialBoldTextView cashLabel = (ArialBoldTextView) findViewById(R.id.cash_label);
		// String.valueOf on a double always prints a decimal part, so an amount of 10 shows
		// "$10.0" and 12.5 shows "$12.5".
		if (cashLabel != null) cashLabel.setText("$" + String.valueOf(amount));
		ArialBoldTextView orderLabel = (ArialBoldTextView) findViewById(R.id.order_label);
		if (orderLabel != null) orderLabel.setText("#" + String.valueOf(orderID));

		full_name = (EditText) findViewById(R.id.full_name);
		address = (EditText) findViewById(R.id.address);
		zipcode = (EditText) findViewById(R.id.zipcode);
		credit_card_number = (EditText) findViewById(R.id.credit_card_number);
		cvv_code = (EditText) findViewById(R.id.cvv_code);
		month_options = (Spinner) findViewById(R.id.month_options);
		year_options = (Spinner) findViewById(R.id.year_options);
		// Must run after the EditText lookups above, because it writes into those views.
		setFieldValues(extras);
		// Navigation menu begin
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.icon_menu, R.string.blank, R.string.blank) {
			@Override
			public void onDrawerOpened(View drawerView) {
				
			}
			@Override
			public void onDrawerClosed(View view) {
				
			}
			@Override
			public void onDrawerStateChanged(int newState) {
				// Re-hides the CRM menu entry on any drawer state change, so it stays hidden even
				// when the drawer is opened by a swipe rather than by toggleMenuDrawer.
				if(crm.equals("0")){
					findViewById(R.id.menu_crm).setVisibility(View.GONE);
				}
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Navigation menu end
		organizationID = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID","0");
		GlobalDBAdapter mDbHelper = new GlobalDBAdapter(this);
		mDbHelper.open();
		// Ensures the key tables exist before the worker thread reads SELECTED_EVENT from them.
		mDbHelper.createTablesIFNotExists();
		mDbHelper.getKeyMetaValue("IDT_SWIPER_STATUS");
		mDbHelper.close();
		// The loading dialog stays up until returnRes or responseError dismisses it on the UI
		// thread.
		m_ProgressDialog = ProgressDialog.show(this,getString(R.string.please_wait),getString(R.string.loading_data),true);
		// call the main loading task to setup the interface
		viewEvent = new Runnable() {
			public void run() {
				loadEventInfo();
			}
		};
		new Thread(null,viewEvent,"EventInfoLoader").start();

	}
	@Override
	public void onResume() {
		super.onResume();
		// btnSwipeCard and btnClearSwipe are only looked up here. handleBack2Clicked, update,
		// showButtons and updateUIForCardTransaction all rely on onResume having run first.
		initializeUI();
	}
	@Override
	public void onPause(){
		super.onPause();
	}

	/**
	 * Opens the left drawer when it is not visible and closes it otherwise. Before opening, it
	 * hides the CRM entry when crm is "0".
	 */
	public void toggleMenuDrawer(View view) {
		// Looks up the drawer again if it is not yet set.
		if(mDrawerLayout==null)mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
			if(crm.equals("0")){
				findViewById(R.id.menu_crm).setVisibility(View.GONE);
			}
			mDrawerLayout.openDrawer(Gravity.LEFT);
		} else {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}
	private void initializeUI() {
		btnSwipeCard = (ArialBoldButton) findViewById(R.id.btn_swipeCard);
		btnClearSwipe = (ArialBoldButton) findViewById(R.id.btn_clearSwipeMode);
	}

	
	/**
	 * Builds the cancel URL from the order ids and the USER_ID_DOC preference. update handles the
	 * reply under "CancelOrderTask".
	 */
	public void cancelButtonClicked(View v){

		SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		String userID = shp.getString("USER_ID_DOC", "0");
		String url = CommContants.getCancelOrderURL(orderID,uniqueOrderID,userID);

		m_ProgressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait),
				getString(R.string.canceling_order),true);
		cancelOrderTask = new CancelOrderTask();
		cancelOrderTask.execute(new String[] { url});

	}
	/**
	 * The prompt dialog is stored in m_ProgressDialog, so onBackPressed dismisses it if it is
	 * still showing.
	 */
	public void enableSwipeMode(View v){
		m_ProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_swipe_card_now),true);
	}
	
	/**
	 * Prefills the form from the fullName, address, zipCode, cardNumber and cardCode extras. val
	 * is reset before each key so that one field's value cannot carry over into the next.
	 */
	private void setFieldValues(Bundle extras)
	{
		String val="";
		if (extras!=null && extras.containsKey("fullName")){
			val = extras.getString("fullName");
		}
		if (val!="" && val!=null){
			full_name.setText(val);
		}
		
		val="";
		if (extras!=null && extras.containsKey("address")){
			val = extras.getString("address");
		}
		if (val!="" && val!=null){
			address.setText(val);
		}

		val="";
		if (extras!=null && extras.containsKey("zipCode")){
			val = extras.getString("zipCode");
		}
		if (val!=""){
			zipcode.setText(val);
		}

		val="";
		if (extras!=null && extras.containsKey("cardNumber")){
		val = extras.getString("cardNumber");
		}
		if (val!=""){
			credit_card_number.setText(val);
		}

		val="";
		if (extras!=null && extras.containsKey("cardCode")){
			val = extras.getString("cardCode");
		}
		if (val!=""){
			cvv_code.setText(val);
		}
	}
	
	/**
	 * Validates the fields in a fixed order: name, zip, card number, then CVV. Every check after
	 * the name check also requires cancel to be false, so at most one error is shown and focused
	 * per press.
	 */
	public void continue1ButtonClicked(View v){
		// Clears errors from the previous press so that a corrected field does not keep its old
		// message.
		full_name.setError(null);
		address.setError(null);
		zipcode.setError(null);
		credit_card_number.setError(null);
		cvv_code.setError(null);
		View focusView = null;
		boolean cancel = false;

		String emsg="";
		ForegroundColorSpan fgcspan;
		SpannableStringBuilder ssbuilder;

		// The name is required; the address is never checked.
		if (full_name.getText().toString().equals("") ){
			emsg=getString(R.string.error_field_required);
			// Wraps the message in a red span so that the error popup text is drawn in red.
			fgcspan = new ForegroundColorSpan(Color.RED); 
			ssbuilder = new SpannableStringBuilder(emsg);
			ssbuilder.setSpan(fgcspan, 0,emsg.length(), 0);
			full_name.setError(ssbuilder);
			focusView=full_name;
			cancel=true;
		}

		// The zip code is optional. It is matched against the regex_zipcode resource only when it
		// is non-empty.
		if (!zipcode.getText().toString().equals("") ){
			if (!Pattern.matches(getResources().getString(R.string.regex_zipcode), zipcode.getText().toString())
					&& !cancel ){
				emsg=getString(R.string.error_invalid_zipcode);
				fgcspan = new ForegroundColorSpan(Color.RED); 
				ssbuilder = new SpannableStringBuilder(emsg);
				ssbuilder.setSpan(fgcspan, 0,emsg.length(), 0);
				zipcode.setError(ssbuilder);
				focusView=zipcode;
				cancel=true;
			}
		}

		// The card number is required. A number longer than 16 characters is rejected, so 17
		// digits fails while 15 passes.
		if ( credit_card_number.getText().toString().equals("") && !cancel ){
			emsg=getString(R.string.error_field_required);
			fgcspan = new ForegroundColorSpan(Color.RED); 
			ssbuilder = new SpannableStringBuilder(emsg);
			ssbuilder.setSpan(fgcspan, 0,emsg.length(), 0);
			credit_card_number.setError(ssbuilder);
			focusView=credit_card_number;
			cancel=true;
		}else if(!credit_card_number.getText().toString().equals("") && credit_card_number.getText().toString().length() > 16 && !cancel){
			emsg=getString(R.string.error_inavlid_credit_card);
			fgcspan = new ForegroundColorSpan(Color.RED); 
			ssbuilder = new SpannableStringBuilder(emsg);
			ssbuilder.setSpan(fgcspan, 0,emsg.length(), 0);
			credit_card_number.setError(ssbuilder);
			focusView=credit_card_number;
			cancel=true;
		}
		// The CVV is optional, but more than 4 characters is rejected.
		if(!cvv_code.getText().toString().equals("") && cvv_code.getText().toString().length() > 4 && !cancel){
			emsg=getString(R.string.error_inavlid_cvv);
			fgcspan = new ForegroundColorSpan(Color.RED); 
			ssbuilder = new SpannableStringBuilder(emsg);
			ssbuilder.setSpan(fgcspan, 0,emsg.length(), 0);
			cvv_code.setError(ssbuilder);
			focusView=cvv_code;
			cancel=true;
		}

		if (cancel){

			// focusView is set in every branch that sets cancel, so it is non-null here.
			focusView.requestFocus();
		}else{
			// Hides the scan and swipe controls while the order is being submitted;
			// handleBack2Clicked shows them again.
			LinearLayout sl = (LinearLayout)findViewById(R.id.scanAndswipelayout);
			sl.setVisibility(View.GONE);
			SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
			String userID = shp.getString("USER_ID_DOC", "0");
			String url = CommContants.getSubmitOrderURL(userID);
			
			String _full_name="";
			String _address="";
			String _zipcode="";
			String _credit_card_number="";
			String _cvv_code="";
			// Requires returnRes to have filled the spinners and loadEventInfo to have set
			// eventObj before this button is used.
			String _month= month_options.getSelectedItem().toString();
			String _year=year_options.getSelectedItem().toString();
			
			_full_name=full_name.getText().toString();
			_address=address.getText().toString();
			_zipcode=zipcode.getText().toString();
			_credit_card_number=credit_card_number.getText().toString();
			_cvv_code=cvv_code.getText().toString();
			
			// Hides the soft keyboard before the progress dialog appears.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(full_name.getWindowToken(), 0);
		    
			m_ProgressDialog = ProgressDialog.show(this,getString(R.string.please_wait),getString(R.string.submitting_information),true);
			submitOrderTask = new SubmitOrderTask();
			// The array positions must match the indexes read in SubmitOrderTask: 0 url, 1 name, 2
			// address, 3 zip, 4 month, 5 year, 6 CVV, 7 card, 8 swipe data, 9 order id, 10 unique
			// order id, 11 org id, 12 event id, 13 event date id.
			submitOrderTask.execute(new String[] { 
					url,
					_full_name,
					_address,
					_zipcode,
					_month,
					_year,
					_cvv_code,
					_credit_card_number,
					cardSwiperData,
					String.valueOf(orderID),
					uniqueOrderID,
					organizationID,
					eventObj.getEventid(),
					eventObj.getEventdateid()
			});
		}


		
	}

	/**
	 * Sends no card fields itself. The GET URL is built only from the organization, the order ids
	 * and the USER_ID_DOC preference, and the reply is handled under "ProcessPaymentTask".
	 */
	public void continue2ButtonClicked(View v){

		SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		String userID = shp.getString("USER_ID_DOC", "0");
		String url = CommContants.getProcessPaymentURL(organizationID,orderID,uniqueOrderID,userID);
		m_ProgressDialog = ProgressDialog.show(this,getString(R.string.please_wait),getString(R.string.processing_information),true);
		processPaymentTask = new ProcessPaymentTask();
		processPaymentTask.execute(new String[] { url});
	}

	public void back1ButtonClicked(View v){
		goBackToSellScreen();
	}

	public void back2ButtonClicked(View v){
		handleBack2Clicked();
	}
	/**
	 * Forwards this screen's original extras to SellActivity and finishes, so the sell screen gets
	 * the same order data back.
	 */
	private void goBackToSellScreen(){
		Bundle extras=this.getIntent().getExtras();
		Intent iSell = new Intent(this, SellActivity.class);
		Utilities.moveBundle(extras, iSell);
		startActivity(iSell);
		finish();
	}
	/**
	 * Returns to the first step. It swaps the back and continue buttons, shows the editable fields
	 * instead of the confirmation details, and shows the scan and swipe layout that the submit
	 * step hid.
	 */
	private void handleBack2Clicked(){
		((ArialBoldButton)this.findViewById(R.id.back2Button)).setVisibility(View.GONE);
		((ArialBoldButton)this.findViewById(R.id.back1Button)).setVisibility(View.VISIBLE);
		((ArialBoldButton)this.findViewById(R.id.continue2Button)).setVisibility(View.GONE);
		((ArialBoldButton)this.findViewById(R.id.continue1Button)).setVisibility(View.VISIBLE);

		((LinearLayout) this.findViewById(R.id.detail_container)).setVisibility(View.GONE);
		((LinearLayout) this.findViewById(R.id.fields_container)).setVisibility(View.VISIBLE);

		// With a reader connected, the swipe button takes the place of the order label; otherwise
		// the label is shown.
		if(isReaderConnected){
			btnSwipeCard.setVisibility(View.VISIBLE);
			ArialBoldTextView orderLabel = (ArialBoldTextView)findViewById(R.id.order_label);
			if(orderLabel != null)orderLabel.setVisibility(View.GONE);
		}
		else if(!isReaderConnected){
			btnSwipeCard.setVisibility(View.GONE);
			ArialBoldTextView orderLabel = (ArialBoldTextView)findViewById(R.id.order_label);
			if(orderLabel != null)orderLabel.setVisibility(View.VISIBLE);
		}
		LinearLayout slayout = (LinearLayout)this.findViewById(R.id.scanAndswipelayout);
		slayout.setVisibility(View.VISIBLE);
	}
    /**
     * On the confirmation step, back returns to the form. On the form, back leaves for
     * SellActivity.
     */
    @Override
    public void onBackPressed() {
        if (((LinearLayout) this.findViewById(R.id.detail_container)).isShown()) {
            handleBack2Clicked();
        } else {
            goBackToSellScreen();
        }

        // Runs after navigation so that a dialog left from a task or from the swipe prompt does
        // not outlive the screen.
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }
	/**
	 * The three branches share one pattern. task_cancelled, process_failed and invalid_response
	 * come from the task callbacks and map to fixed messages, while any other string is treated as
	 * a server body. Each communication error gets its own suffix, from NE34 to NE40.
	 */
	@Override
	public void update(String TaskName, String results) {
		if (TaskName.endsWith("SubmitOrderTask")){// Process the data
			String msg = getString(R.string.response_error);
			boolean success = false;
			if (results != "" && !results.equals("task_cancelled") && !results.equals("process_failed") && !results.equals("invalid_response")) {
				try {
					// Turns off entity-reference expansion on the parser before it reads the
					// server body.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputStream is = new ByteArrayInputStream(results.trim().getBytes());
					Document doc=builder.parse(is);
					// Walks the document's top-level nodes. For the root element, it reads the
					// first msg, orderid and uniqueorderid descendants. A missing tag makes
					// item(0) null, and the resulting exception lands in the generic catch with
					// suffix NE35.
					NodeList nL = doc.getChildNodes();
					if (nL != null && nL.getLength() > 0) {
						for (int i = 0; i < nL.getLength(); i++) {
							Node n = nL.item(i);
							if (n.getNodeType()==Node.ELEMENT_NODE) {
								Element el = (Element)n;
								String statusText = el.getElementsByTagName("msg").item(0).getTextContent();
								String oID = el.getElementsByTagName("orderid").item(0).getTextContent();
								String uoID = el.getElementsByTagName("uniqueorderid").item(0).getTextContent();
								// The order and event ids are stored before the status is checked,
								// so they are saved even when the status is not success.
								String eid = eventObj.getEventid();
								String edid = eventObj.getEventdateid();
								GlobalDBAdapter mDbHelper = new GlobalDBAdapter(this);
								mDbHelper.open();

								// Each key is updated when it exists and inserted otherwise, which
								// keeps one entry per key.
								if(mDbHelper.isKeyExist("ORDER_ID")){
									mDbHelper.updateEntry("ORDER_ID", oID);
								}
								else{
									mDbHelper.insertEntry("ORDER_ID", oID);
								}

								if(mDbHelper.isKeyExist("UNIQUE_ORDER_ID")){
									mDbHelper.updateEntry("UNIQUE_ORDER_ID", uoID);
								}
								else{
									mDbHelper.insertEntry("UNIQUE_ORDER_ID", uoID);
								}

								if(mDbHelper.isKeyExist("EVENT_ID")){
									mDbHelper.updateEntry("EVENT_ID", eid);
								}
								else{
									mDbHelper.insertEntry("EVENT_ID", eid);
								}

								if(mDbHelper.isKeyExist("EVENT_DATE_ID")){
									mDbHelper.updateEntry("EVENT_DATE_ID", edid);
								}
								else{
									mDbHelper.insertEntry("EVENT_DATE_ID", edid);
								}

								mDbHelper.close();

								// The status compare ignores case, so "SUCCESS" and "Success" both
								// count as success.
								if(statusText.toLowerCase().equals("success")){
									success = true;
								}else{
									msg = getString(R.string.error_canceling_order_information);
								}
							}
						}
					}else{
						msg = getString(R.string.response_error);
					}
				} catch (ParserConfigurationException e) {
					Log.e("CHECKIN_BACKGROUND_PROC",e.getMessage());
					msg = getString(R.string.response_error);
				} catch (SAXException e) {
					Log.e("CHECKIN_BACKGROUND_PROC",e.getMessage());
					msg = getString(R.string.response_error);
				} catch (IOException e) {
					Log.e("CHECKIN_BACKGROUND_PROC",e.getMessage());
					msg = getString(R.string.communication_error)+"NE34";
				} catch (Exception e) {
					Log.e("CHECKIN_BACKGROUND_PROC",e.getMessage());
					msg = getString(R.string.communication_error)+"NE35";
				}
			} else if (results.equals("task_cancelled")){
				success=false;
				msg = getString(R.string.task_cancelled);
			}else if (results.equals("process_failed")){
				success=false;
				msg = getString(R.string.communication_error)+"NE36";
			}else if (results.equals("invalid_response")){
				success=false;
				msg = getString(R.string.response_error);
			}
			// On success, moves to the confirmation step: it hides the swipe button, swaps the
			// buttons and fills the read-only detail texts.
			if (success){
				
				btnSwipeCard.setVisibility(View.GONE);
				ArialBoldTextView orderLabel = (ArialBoldTextView)findViewById(R.id.order_label);
				if(orderLabel != null)orderLabel.setVisibility(View.VISIBLE);

				((ArialBoldButton)this.findViewById(R.id.back1Button)).setVisibility(View.GONE);
				((ArialBoldButton)this.findViewById(R.id.back2Button)).setVisibility(View.VISIBLE);
				((ArialBoldButton)this.findViewById(R.id.continue1Button)).setVisibility(View.GONE);
				((ArialBoldButton)this.findViewById(R.id.continue2Button)).setVisibility(View.VISIBLE);

				String _full_name="";
				String _address="";
				String _credit_card_number="";

				if(!full_name.getText().toString().equals("")){
					_full_name=full_name.getText().toString();
				}

				// Joins the address and zip with a comma and space; an empty zip leaves the text
				// ending in ", ".
				_address=address.getText().toString()+", "+zipcode.getText().toString();
				_credit_card_number=credit_card_number.getText().toString();

				((ArialTextView)this.findViewById(R.id.full_name_text)).setText(_full_name);
				((ArialTextView)this.findViewById(R.id.address_text)).setText(_address);
				((ArialTextView)this.findViewById(R.id.card_number_text)).setText(_credit_card_number);

				ArialTextView expiredOnText = ((ArialTextView)this.findViewById(R.id.expired_on_text));
				String _month= month_options.getSelectedItem().toString();
				int currentMonthInt = Integer.parseInt(_month);
				// Month items are unpadded strings, so this pads them, turning "3" into "03" while
				// "11" stays as it is. substring(2) keeps the last two digits of the four-digit
				// year.
				String currentMonthString = (currentMonthInt<=9?"0"+String.valueOf(currentMonthInt):String.valueOf(currentMonthInt));
				expiredOnText.setText(currentMonthString+"/"+year_options.getSelectedItem().toString().substring(2) );

				((ArialTextView)this.findViewById(R.id.cvv_code_text)).setText(cvv_code.getText().toString());
				((LinearLayout) this.findViewById(R.id.fields_container)).setVisibility(View.GONE);
				((LinearLayout) this.findViewById(R.id.detail_container)).setVisibility(View.VISIBLE);
				Toast.makeText(this, R.string.order_saved_successfully, Toast.LENGTH_SHORT).show();
			}else {
				new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(msg)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			}
		}else if (TaskName.endsWith("ProcessPaymentTask")){
			// The payment reply is plain text, not XML. Only a body starting with "1|" or "4|"
			// counts as success.
			String msg = getString(R.string.response_error);
			boolean success = false;
			if (results != "" && !results.equals("task_cancelled") && !results.equals("process_failed") && !results.equals("invalid_response")) {
					if(results.startsWith("1|") || results.startsWith("4|")){
						msg = getString(R.string.payment_information_saved);
						success = true;
						// Removes the four keys that the submit step saved, since the order no
						// longer needs to be resumed.
						GlobalDBAdapter mDbHelper = new GlobalDBAdapter(this);
						mDbHelper.open();

						if(mDbHelper.isKeyExist("ORDER_ID")){
							mDbHelper.removeEntry("ORDER_ID");
						}

						if(mDbHelper.isKeyExist("UNIQUE_ORDER_ID")){
							mDbHelper.removeEntry("UNIQUE_ORDER_ID");
						}

						if(mDbHelper.isKeyExist("EVENT_ID")){
							mDbHelper.removeEntry("EVENT_ID");
						}

						if(mDbHelper.isKeyExist("EVENT_DATE_ID")){
							mDbHelper.removeEntry("EVENT_DATE_ID");
						}

						mDbHelper.close();
					}
					else{
						// A result without a "1|" or "4|" prefix is shown from two characters past
						// its first colon, which skips the colon and a space. For example, "2|x:
						// Declined" shows "Declined". With no colon, indexOf gives -1 and the text
						// from index 1 is shown; with nothing after the colon, no text.
						msg = results.substring(Math.min(results.toLowerCase().indexOf(":")+2, results.length()));
					}


			} else if (results.equals("task_cancelled")){
				success=false;
				msg = getString(R.string.task_cancelled);
			}else if (results.equals("process_failed")){
				success=false;
				msg = getString(R.string.communication_error)+"NE37";
			}else if (results.equals("invalid_response")){
				success=false;
				msg = getString(R.string.response_error);
			}
			// On success, packs the form values into extras for SellFinalActivity and finishes
			// this screen.
			if (success){
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

				String _full_name=full_name.getText().toString();
				String _address=address.getText().toString();
				String _zipcode=zipcode.getText().toString();
				String _credit_card_number=credit_card_number.getText().toString();
				String _cvv_code=cvv_code.getText().toString();
				String _month= month_options.getSelectedItem().toString();
				String _year=year_options.getSelectedItem().toString();

				Bundle extras;
				// Starts from a new Bundle when the screen was opened without extras.
				if(this.getIntent().getExtras() != null){
					extras = this.getIntent().getExtras();
				}
				else{
					extras = new Bundle();
				}

				// Adds the order fields only when they are missing, so incoming extras take
				// precedence.
				if (!extras.containsKey("orderID")){
					extras.putString("orderID", String.valueOf(orderID));}
				if (!extras.containsKey("uniqueOrderID")){
					extras.putString("uniqueOrderID", uniqueOrderID);}
				if (!extras.containsKey("amount")){
					extras.putString("amount", String.valueOf(amount));}
				// The full name goes into BillFirstName, while the last name, phone and email are
				// sent blank.
				extras.putString("BillFirstName", _full_name);
				extras.putString("BillLastName","");
				extras.putString("BillPhone","");
				extras.putString("BillEmailAddress", "");
				extras.putString("BillAddress1", _address);
				extras.putString("BillZipCode", _zipcode);
				extras.putString("ExpMonth", _month);
				extras.putString("ExpYear",_year);
				extras.putString("CVV2", _cvv_code);
				extras.putString("CreditCard", _credit_card_number);
				extras.putString("CardSwipeData", "");
				extras.putString("eid", eventObj.getEventid());
				extras.putString("edid", eventObj.getEventdateid());
				extras.putString("paymenttype", "credit");
				Intent iSellFinal = new Intent(this, SellFinalActivity.class);
				Utilities.moveBundle(extras, iSellFinal);
				startActivity(iSellFinal);
				finish();

			}else {
				new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(msg)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			}
		}else if (TaskName.endsWith("CancelOrderTask")) {
		// The cancel reply is XML, and its first cartinfo element carries the status, compared
		// without regard to case.
		String msg = getString(R.string.response_error);
		boolean success = false;
		if (results != "" && !results.equals("task_cancelled") && !results.equals("process_failed") && !results.equals("invalid_response")) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(results.trim().getBytes());
				Document doc = builder.parse(is);
				NodeList nL = doc.getChildNodes();
				if (nL != null && nL.getLength() > 0) {
					for (int i = 0; i < nL.getLength(); i++) {
						Node n = nL.item(i);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							Element el = (Element) n;
							String statusText = el.getElementsByTagName("cartinfo").item(0).getTextContent();
							if (statusText.toLowerCase().equals("success")) {
								success = true;

								// Removes the same four keys that the submit step saved.
								GlobalDBAdapter mDbHelper = new GlobalDBAdapter(this);
								mDbHelper.open();

								if (mDbHelper.isKeyExist("ORDER_ID")) {
									mDbHelper.removeEntry("ORDER_ID");
								}

								if (mDbHelper.isKeyExist("UNIQUE_ORDER_ID")) {
									mDbHelper.removeEntry("UNIQUE_ORDER_ID");
								}

								if (mDbHelper.isKeyExist("EVENT_ID")) {
									mDbHelper.removeEntry("EVENT_ID");
								}

								if (mDbHelper.isKeyExist("EVENT_DATE_ID")) {
									mDbHelper.removeEntry("EVENT_DATE_ID");
								}

								mDbHelper.close();
							} else {
								msg = getString(R.string.error_canceling_order_information);
							}
						}
					}
				} else {
					msg = getString(R.string.response_error);
				}
			} catch (ParserConfigurationException e) {
				Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
				msg = getString(R.string.response_error);
			} catch (SAXException e) {
				Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
				msg = getString(R.string.response_error);
			} catch (IOException e) {
				Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
				msg = getString(R.string.communication_error) + "NE38";
			} catch (Exception e) {
				Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
				msg = getString(R.string.communication_error) + "NE39";
			}
		} else if (results.equals("task_cancelled")) {
			success = false;
			msg = getString(R.string.task_cancelled);
		} else if (results.equals("process_failed")) {
			success = false;
			msg = getString(R.string.communication_error) + "NE40";
		} else if (results.equals("invalid_response")) {
			success = false;
			msg = getString(R.string.response_error);
		}

		if (success) {

			Toast.makeText(this, R.string.order_canceled_successfully, Toast.LENGTH_SHORT).show();
			// Unlike the back buttons, this opens SellActivity without forwarding the current
			// extras.
			Intent iSell = new Intent(this, SellActivity.class);
			startActivity(iSell);
			finish();

		} else {
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(msg)
					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
		}
	}
		
	}
	/**
	 * Posts the order form as URL-encoded pairs. The caller's array must follow the index order
	 * that continue1ButtonClicked builds.
	 */
	public class SubmitOrderTask extends AsyncTask<String, Void, Boolean> {
		private String[] params;
		private String response;

		@Override
		protected Boolean doInBackground(String... val) {
			boolean result = true;
			params=val;
			try {
				String url = params[0];
				HttpParams httpParameters = new BasicHttpParams();
				// Only the connection timeout is set, at 10000 ms.
				HttpConnectionParams.setConnectionTimeout(httpParameters,10000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, so such replies end up as "process_failed".
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				HttpPost httpPost = new HttpPost(url);
				// The 3 is only an initial capacity; the list grows to hold all the pairs.
				List<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>(3);

				_nameValuePairs.add(new BasicNameValuePair("BillFullName", params[1]));
				_nameValuePairs.add(new BasicNameValuePair("BillFirstName", ""));
				_nameValuePairs.add(new BasicNameValuePair("BillLastName", ""));
				_nameValuePairs.add(new BasicNameValuePair("BillPhone", ""));
				_nameValuePairs.add(new BasicNameValuePair("BillEmailaddress", ""));
				_nameValuePairs.add(new BasicNameValuePair("BillAddress1", params[2]));
				_nameValuePairs.add(new BasicNameValuePair("BillCity", ""));
				_nameValuePairs.add(new BasicNameValuePair("BillStateProvince", ""));
				_nameValuePairs.add(new BasicNameValuePair("BillZipCode", params[3]));
				_nameValuePairs.add(new BasicNameValuePair("BillCountry", ""));
				_nameValuePairs.add(new BasicNameValuePair("ExpMonth", params[4]));
				_nameValuePairs.add(new BasicNameValuePair("ExpYear", params[5]));
				_nameValuePairs.add(new BasicNameValuePair("CVV2", params[6]));
				_nameValuePairs.add(new BasicNameValuePair("CreditCard", params[7]));
				_nameValuePairs.add(new BasicNameValuePair("CardSwipeData", params[8]));
				_nameValuePairs.add(new BasicNameValuePair("oid", params[9]));
				_nameValuePairs.add(new BasicNameValuePair("uoid", params[10]));
				_nameValuePairs.add(new BasicNameValuePair("orgid", params[11]));
				_nameValuePairs.add(new BasicNameValuePair("eid", params[12]));
				_nameValuePairs.add(new BasicNameValuePair("edid", params[13]));
				// Fixed fields: the action is save_order, the payment type is credit and the
				// shipping type is eTicket.
				_nameValuePairs.add(new BasicNameValuePair("a", "save_order"));

				_nameValuePairs.add(new BasicNameValuePair("paymenttype", "credit"));
				_nameValuePairs.add(new BasicNameValuePair("shippingtype", "eTicket"));



				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(_nameValuePairs);
				httpPost.setEntity(formEntity);

				response = httpClient.execute(httpPost, responseHandler);
				formEntity.consumeContent();  
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result=false;
			} catch (IOException e) {
				e.printStackTrace();
				result=false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clears the task reference and dismisses the dialog on the UI thread before update
			// runs.
			submitOrderTask = null;
			if(m_ProgressDialog!=null)m_ProgressDialog.dismiss();	
			// A failed request is reported as "process_failed". A null or empty body is reported as
			// "invalid_response". Any other body is passed to update as-is.
			String results = (success?(response==null || response==""?"invalid_response":response):"process_failed");
			update("SubmitOrderTask",results);
		}

		@Override
		protected void onCancelled() {
			submitOrderTask = null;
			if(m_ProgressDialog!=null)m_ProgressDialog.dismiss();	
			update("SubmitOrderTask","task_cancelled");
		}
	}
	/**
	 * Sends the payment request as a GET with no body; the ids travel in the URL.
	 */
	public class ProcessPaymentTask extends AsyncTask<String, Void, Boolean> {
		private String[] params;
		private String response;

		@Override
		protected Boolean doInBackground(String... val) {
			boolean result = true;
			params=val;
			try {
				String url = params[0];
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,10000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				HttpGet httpGet = new HttpGet(url);

				response = httpClient.execute(httpGet, responseHandler);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result=false;
			} catch (IOException e) {
				e.printStackTrace();
				result=false;
			} catch(Exception e){
				e.printStackTrace();
				result=false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			processPaymentTask = null;
			if(m_ProgressDialog!=null)m_ProgressDialog.dismiss();	
			String results = (success?(response==null || response==""?"invalid_response":response):"process_failed");
			update("ProcessPaymentTask",results);
		}

		@Override
		protected void onCancelled() {
			processPaymentTask = null;
			if(m_ProgressDialog!=null)m_ProgressDialog.dismiss();	
			update("ProcessPaymentTask","task_cancelled");
		}
	}

	/**
	 * Sends the cancel request as a GET, with the ids in the URL built by cancelButtonClicked.
	 */
	public class CancelOrderTask extends AsyncTask<String, Void, Boolean> {
		private String[] params;
		private String response;

		@Override
		protected Boolean doInBackground(String... val) {
			boolean result = true;
			params=val;
			try {
				String url = params[0];
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,10000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				HttpGet httpGet = new HttpGet(url);

				response = httpClient.execute(httpGet, responseHandler);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result=false;
			} catch (IOException e) {
				e.printStackTrace();
				result=false;
			} catch(Exception e){
				e.printStackTrace();
				result=false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			processPaymentTask = null;
			if(m_ProgressDialog!=null)m_ProgressDialog.dismiss();
			String results = (success?(response==null || response==""?"invalid_response":response):"process_failed");
			update("CancelOrderTask",results);
		}

		@Override
		protected void onCancelled() {
			processPaymentTask = null;
			if(m_ProgressDialog!=null)m_ProgressDialog.dismiss();
			update("CancelOrderTask","task_cancelled");
		}
	}
	// Loads the selected event from the local database and fills the expiry spinners
	private Runnable viewEvent;
	/**
	 * Runs on the UI thread once eventObj is loaded. It shows the title and formatted date, fills
	 * the expiry spinners, sets up the menu and then closes the loading dialog.
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {


			ArialTextView tv = (ArialTextView)findViewById(R.id.titleText);
			if(tv!=null)tv.setText(eventObj.get_title());

			tv = (ArialTextView)findViewById(R.id.dateLongText);
			if(tv!=null)tv.setText(Utilities.getFormattedDate(eventObj.get_eventdate(),"EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));

			months = new ArrayList<String>();

			Calendar now = Calendar.getInstance();
			int currentMonth = now.get(Calendar.MONTH)+1;
			// Month items are "1" to "12" without padding. update pads them for display, and
			// onActivityResult finds a scanned month by its unpadded form.
			for(int i = 1; i <= 12;i++){
				months.add(Integer.toString(i));
			}

			ArrayAdapter<String> monthSpinnerArrayAdapter = new ArrayAdapter<String>(PPHCreditActivity.this, R.layout.simple_spinner_item, months);
			monthSpinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			month_options.setAdapter(monthSpinnerArrayAdapter);

			years = new ArrayList<String>();
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			// Lists eleven years, from the current year through the current year plus 10.
			for(int i = currentYear; i<= currentYear+10; i++){
				years.add(Integer.toString(i));
			}
			ArrayAdapter<String> yearSpinnerArrayAdapter = new ArrayAdapter<String>(PPHCreditActivity.this, R.layout.simple_spinner_item, years);
			yearSpinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			year_options.setAdapter(yearSpinnerArrayAdapter);
			
			setupAppMenu();
			m_ProgressDialog.dismiss();
		}
	};
	/**
	 * Used on any load failure or when no event is selected. It still sets up the menu, closes the
	 * dialog and shows responseMessage.
	 */
	private Runnable responseError = new Runnable() {
		@Override
		public void run() {
			setupAppMenu();
			m_ProgressDialog.dismiss();
			Utilities.alert(PPHCreditActivity.this, "", responseMessage);
		}
	};
	/**
	 * Runs on the EventInfoLoader thread. It reads SELECTED_EVENT, loads the event from
	 * EventsDBAdapter, and posts returnRes or responseError.
	 */
	private void loadEventInfo(){
		try{
			GlobalDBAdapter mDbHelper = new GlobalDBAdapter(PPHCreditActivity.this);
			mDbHelper.open();
			selected_event_id = mDbHelper.getKeyMetaValue("SELECTED_EVENT");
			mDbHelper.close();

			if (selected_event_id!=""){
				EventsDBAdapter eventsDB = new EventsDBAdapter(PPHCreditActivity.this);
				eventsDB.open();
				// Splits the key on underscore: "12_34" gives event id "12" and date id "34". A
				// key without an underscore throws at index 1, and the catch below then reports
				// error_loading_information_.
				String[] selectedEventArray = selected_event_id.split("_");
				eventObj = eventsDB.getSelectedEventInfo(selectedEventArray[0], selectedEventArray[1]);
				eventsDB.close();
				runOnUiThread(returnRes);
			}else{
				responseMessage = getString(R.string.select_an_event);
				runOnUiThread(responseError);
			}
		}catch (Exception e){
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.error_loading_information_);
			runOnUiThread(responseError);
		}
	}



	/**
	 * Must match the request code passed to startActivityForResult in onScanPress, since
	 * onActivityResult filters on it.
	 */
	private int MY_SCAN_REQUEST_CODE = 100;
	
	/**
	 * Reads the optional_server_list raw resource as UTF-8 text in 1024-character chunks. On an
	 * IOException, it returns whatever was read before the failure.
	 */
	private String getServerList() {
		InputStream inputStream = getResources().openRawResource(R.raw.optional_server_list);
	    Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    try {
	        Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	    } catch (IOException e) {

	    } finally {
	        try {
		        inputStream.close();
	        } catch (IOException ioe) {};
	    }
	    return writer.toString();
	}	
	
	/**
	 * Makes the swipe button and the order label mutually exclusive, like the isReaderConnected
	 * check in handleBack2Clicked.
	 */
	private void showButtons(boolean flag){
		if(flag){
			btnSwipeCard.setVisibility(View.VISIBLE);
			ArialBoldTextView orderLabel = (ArialBoldTextView)findViewById(R.id.order_label);
			if(orderLabel != null)orderLabel.setVisibility(View.GONE);
		}
		else{
			btnSwipeCard.setVisibility(View.GONE);
			ArialBoldTextView orderLabel = (ArialBoldTextView)findViewById(R.id.order_label);
			if(orderLabel != null)orderLabel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Replaces any showing dialog with a new one that shows the given state text.
	 */
	private void displayPaymentState(String strState){
		Log.d("PPHCreditActivity","state: "+strState);
		if(m_ProgressDialog!= null)m_ProgressDialog.dismiss();
		m_ProgressDialog = ProgressDialog.show(PPHCreditActivity.this,getString(R.string.please_wait),strState,true);
	}
	
	private void displayPaymentToast(String strState){
		Log.d("PPHCreditActivity","state: "+strState);
		Toast.makeText(this, strState, Toast.LENGTH_LONG);
	}

	private void onSignClicked(){
		Log.d("PPHCreditActivity","signature required");
	}
	
	private void finalizePayment(){
		// Shows the finalizing state through displayPaymentState.
		displayPaymentState("Finalizing the payment...");

	}
	
	/**
	 * Swaps the swipe button for the clear-swipe button while a card transaction is in progress.
	 */
	private void updateUIForCardTransaction(){

		btnSwipeCard.setVisibility(View.GONE);
   	 	btnClearSwipe.setVisibility(View.VISIBLE);

	}
	 
	 /**
	  * Restarts this activity with the same extras, which resets the form, the swipe state and the
	  * stored fields.
	  */
	 public void clearSwipeMode(View v){
		 Bundle extras=this.getIntent().getExtras();
		 Intent iSell = new Intent(this, PPHCreditActivity.class);
		 Utilities.moveBundle(extras,iSell);
		 startActivity(iSell);
		 finish();
	 }
	 
	 /**
	  * Opens the card.io scanner, which requires expiry, CVV and postal code, keeps manual entry
	  * and uses its own theme. The result arrives in onActivityResult.
	  */
	 public void onScanPress(View v){
		 Intent scanIntent = new Intent(this, CardIOActivity.class);

			scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
			scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
			scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true);
			scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
			scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false);
			startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
	 }
	
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);

		    if (requestCode == MY_SCAN_REQUEST_CODE) {


				// A missing scan result is treated as a cancelled scan, and the fields are left
				// unchanged.
				if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
					CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

					// Never log a raw card number
					String resultStr = getString(R.string.card_number) + ": " + scanResult.getRedactedCardNumber() + "\n";

					// Puts the full scanned card number into the form field, where the submit step
					// reads it.
					credit_card_number.setText(scanResult.cardNumber);

					if (scanResult.isExpiryValid()) {
						resultStr += getString(R.string.title_exp_date) + ": " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
						String currentMonth = ""+scanResult.expiryMonth;
						// Matches the month against the unpadded spinner items, so expiry month 3
						// finds "3". getPosition returns -1 for a value that is not listed.
						int monthSpinnerPostition = ((ArrayAdapter<String>)month_options.getAdapter()).getPosition(currentMonth);
						month_options.setSelection(monthSpinnerPostition);//set the default according to value

						String currentYear = ""+scanResult.expiryYear;
						// Matches the year against the eleven year items built in returnRes; a
						// year outside that range is not listed.
						int yearSpinnerPostition = ((ArrayAdapter<String>)year_options.getAdapter()).getPosition(currentYear);
						year_options.setSelection(yearSpinnerPostition);//set the default according to value
					}

					if (scanResult.cvv != null) {
						// Never log or display a CVV
						resultStr += getString(R.string.cvv_has) + " " + scanResult.cvv.length() + " " + getString(R.string.digits) + ".\n";
						cvv_code.setText(scanResult.cvv);
					}

					// Fills the zip field with the scanned postal code, which the submit step then
					// checks against regex_zipcode.
					if (scanResult.postalCode != null) {
						resultStr += getString(R.string.postal_code) + ": " + scanResult.postalCode + "\n";
						zipcode.setText(scanResult.postalCode);
					}

				}
				else {
					String resultDisplayStr = getString(R.string.scan_was_canceled);
				}

		    }

		}
}

/*
 * Shows the guests of the event chosen in the local database, filters them by typed text and
 * switches a guest between checked in and checked out on a remote server. onCreate starts a thread
 * running loadEventInfo, whose success runnable fills the header and starts loadGuestsInfo on
 * another thread. The loaders post an XML request, parse guests and counters into fields, and post
 * UI runnables to show them. Each filter keystroke starts searchGuests, which drops terms no
 * longer current. Tapping a row icon runs UpdateGuestStatusTask, whose result reaches update() and
 * adjusts the tapped guest and counters in place. The counters, m_guests, responseMessage and
 * clicked_position_id are written on worker threads and read by those UI runnables.
 */
package com.fenrotia.code;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.Guest;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.ThemeCustomization;
import com.fenrotia.code.widgets.ArialBoldTextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LookUpActivity extends GlobalActivity implements ObserverIfc{

	/**
	 * Wraps the list created in onCreate; the loaders build a new list in m_guests and
	 * returnGuestResult copies it into this adapter, so the adapter keeps its first backing list.
	 */
	private GuestsAdapter m_adapter;
	private Runnable viewEvent, viewGuests;
	
	/**
	 * selected_event_id holds two parts joined by an underscore, split in loadEventInfo;
	 * responseMessage is set on a worker thread just before an error runnable is posted to show
	 * it.
	 */
	private String selected_event_id = "", responseMessage = "", organizationID = "";
	// The filter text of the latest key; a search started for an earlier text is dropped.
	private volatile String searchTerm = "";
	private ListView guestsList;
	/**
	 * m_ProgressDialog is reused for every blocking step; each show replaces the reference, so the
	 * previous dialog must be dismissed first or it can no longer be reached.
	 */
	private ProgressDialog m_ProgressDialog = null, m_ProgressDialog1 = null;
	private ArrayList<Guest> m_guests = null;
	private Event eventObj;
	/**
	 * clicked_position_id is the adapter index of the row whose status request is pending, read
	 * back in update(); the counters come from the server and are then adjusted locally after each
	 * status change.
	 */
	private int clicked_position_id = 0, guests_total = 0, guests_checkedin = 0, guests_checkedout = 0;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from the loader threads run
	 * on the main thread.
	 */
	Handler guestHandler;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private SharedPreferences shp;
	/**
	 * A value of "0" hides the CRM menu entry whenever the drawer opens or changes state.
	 */
	private String crm;
	ImageButton clearFilterButton, searchButton;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_up);
        
        // One private preferences file supplies every setting read here: crm_Key, USER_ID for the
        // organization and USER_ID_DOC for requests.
        shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        
        //Check if CRM is enabled
        crm = shp.getString("crm_Key", "");
        
        //Set flag for show/hide of menu popup.
		GlobalFlags.setIsShow(false);
        
        // Must be built here on the main thread so later posts from worker threads land on the UI
        // looper.
        this.guestHandler = new Handler();
        
        //Main header customization
        ThemeCustomization.setLookUpCancelColor((ImageView) findViewById(R.id.ivGuestTotal));
        ThemeCustomization.setLookUpStdColor((ImageView) findViewById(R.id.ivGuestCheckIn));
        ThemeCustomization.setLookUpAltColor((ImageView) findViewById(R.id.ivGuestCheckOut));
        
        /* Setup navigation drawer */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only the state-change callback does work: it hides the CRM entry whenever the drawer
        // starts moving and the flag is "0".
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.icon_menu, R.string.blank, R.string.blank) {
        	public void onDrawerStateChanged(int newState) 
            {
            	if (crm.equals("0")) {
            		findViewById(R.id.menu_crm).setVisibility(View.GONE);
            	}
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };
        
        this.clearFilterButton = (ImageButton) findViewById(R.id.clearFilterButton);
        this.searchButton = (ImageButton) findViewById(R.id.searchButton);
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // organizationID falls back to "0" when no USER_ID is stored and is sent in every guest
        // and status URL.
        organizationID = shp.getString("USER_ID", "0");
        
        m_guests = new ArrayList<Guest>();
        // The adapter starts empty; rows appear only after a loader posts returnGuestResult.
        this.m_adapter = new GuestsAdapter(this, R.layout.guest_row, m_guests);
        
        guestsList = (ListView) findViewById(R.id.list_of_guests);       
        guestsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        guestsList.setAdapter(this.m_adapter);
        
        // Shown before the loader thread starts; returnRes or responseError dismisses it when
        // loadEventInfo finishes.
        m_ProgressDialog = ProgressDialog.show(LookUpActivity.this, getString(R.string.please_wait), getString(R.string.loading_data), true);
        viewEvent = new Runnable(){
        	public void run() {
        		loadEventInfo();
        	}
        };
    	
        // loadEventInfo opens the local databases, so it runs off the UI thread and reports back
        // through runOnUiThread.
        Thread thread =  new Thread(null, viewEvent, "EventInfoLoader"); 
        thread.start();
        
        EditText filter = (EditText) findViewById(R.id.lookup_filter);
        filter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// The latest text is stored before any thread starts, so a queued search for an
				// older text sees the mismatch and returns. Example: typing "a" then "ab" starts
				// two threads; if the "a" thread gets the lock after "ab" was typed, "a" differs
				// from searchTerm and it exits.
				searchTerm = text.toString();
				if(text.length() > 0) {
					viewGuests = new Runnable(){
			        	public void run() {
			        		// searchGuests is synchronized, so keystroke threads queue up and run
			        		// one at a time.
			        		searchGuests(text.toString());
			        	}
			        };
			        Thread thread =  new Thread(null, viewGuests, "GuestsInfoLoader"); 
			        thread.start();
			        
			        // With text present, the clear button replaces the search button; the else
			        // branch swaps them back.
			        if(clearFilterButton != null) clearFilterButton.setVisibility(View.VISIBLE);
			        if(searchButton != null) searchButton.setVisibility(View.GONE);
				} else {
					if(clearFilterButton != null) clearFilterButton.setVisibility(View.INVISIBLE);
			        if(searchButton != null) searchButton.setVisibility(View.VISIBLE);
			        
			        // Empty text, for instance after clearGuestsFilter, reloads the event after
			        // one second; loadEventInfo ends in returnRes, which fetches the unfiltered
			        // guest list.
			        final Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadEventInfo();
						}
					}, 1000);
				}
					
			}
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				
			}
		});
    }
    
    /**
     * Method to toggle menu options
     * @param v
     */
    public void toggleMenuDrawer(View v) {
        // Opening the drawer first hides the CRM entry when the flag is "0"; a visible drawer is
        // closed instead.
        if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
        	if (crm.equals("0")) {
        		findViewById(R.id.menu_crm).setVisibility(View.GONE);
        	}
        	
        	mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
        	mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }
    
    /**
     * Search button handler: hides the keyboard and runs loadGuestsInfo on a thread. It reads the
     * filter from the field itself, so an empty field fetches the full list.
     */
    public void filterGuestsList(View v)
    {
    	EditText edt = (EditText) findViewById(R.id.lookup_filter);
    	if(edt != null) 
    	{
    		// The clear button is shown only for non-empty text, but the search runs either way.
    		if(edt.getText().length() > 0)
			{
				ImageButton b = (ImageButton) findViewById(R.id.clearFilterButton);
				if(b !=  null) { 
					b.setVisibility(View.VISIBLE);
			       
				}
			} 
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    		// This dialog is dismissed by whichever result runnable loadGuestsInfo posts.
    		m_ProgressDialog = ProgressDialog.show(LookUpActivity.this, getString(R.string.please_wait), "Searching guests ...", true);
    		viewGuests = new Runnable(){
	        	public void run() {
	        		loadGuestsInfo();
	        	}
	        };
	        Thread thread =  new Thread(null, viewGuests, "GuestsInfoLoader"); 
	        thread.start();
    	}
    }
    
    /**
     * Clearing the text fires onTextChanged with an empty value, which restores the buttons and
     * schedules the one-second reload of the full list.
     */
    public void clearGuestsFilter(View v)
    {
    	EditText edt = (EditText) findViewById(R.id.lookup_filter);
    	String filter_str = "";
    	if(edt != null) 
    	{    		
    		edt.setText(filter_str);
    		((ImageButton)v).setVisibility(View.INVISIBLE);
    		
    		ImageButton b = (ImageButton) findViewById(R.id.searchButton);
			b.setVisibility(View.VISIBLE);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
            
    	}
    }
    
    /**
     * Observer callback; handles the result of UpdateGuestStatusTask.
     */
    @Override
	public void update(String listener, String result) {
		// Only results tagged with a name ending in UpdateGuestStatusTask are handled; the task's
		// onPostExecute and onCancelled call this on the UI thread.
		if(listener.endsWith("UpdateGuestStatusTask"))
		{
			String errmsg = getString(R.string.response_error);
			boolean status_change = false;
    		// The three sentinel strings come from UpdateGuestStatusTask and are mapped to their
    		// own messages below instead of being parsed as XML.
    		if(result != "" && ! result.equals("task_cancelled") && ! result.equals("process_failed") && ! result.equals("invalid_response"))
    		{
        		try {
        			//parse data
        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        			DocumentBuilder db = dbf.newDocumentBuilder();
        			Document doc = db.parse(new ByteArrayInputStream(result.trim().getBytes()));
        			// The document's direct children are scanned, so only the root element is
        			// examined; any other top-level node is skipped.
        			NodeList list = doc.getChildNodes();
        			if(list != null && list.getLength() > 0) {
        				for (int j = 0; j < list.getLength(); j++) {
        					Node node = list.item(j);
                            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                            Element el = (Element) node;
                            // A result of "success" (any case) changes the tapped guest; any other
                            // value shows the invalid ticket message and leaves the counts
                            // unchanged.
                            if(el.getElementsByTagName("result").item(0).getTextContent().equalsIgnoreCase("success"))
                            {
                            	// A scanstatus of "1" means the guest is now checked in; any other
                            	// value is treated as a check-out.
                            	if(el.getElementsByTagName("scanstatus").item(0).getTextContent().equalsIgnoreCase("1"))
                            	{
                            		//checked in.
                            		errmsg = getString(R.string.successful_checkin);
                            		//Update guest status in the list.
                            		m_adapter.getItem(this.clicked_position_id).set_checkinstatus(1); //checkin status
                            		// Example: a guest marked checked out is checked in with
                            		// counts in 10, out 3; afterwards in is 11 and out is 2 with
                            		// the checkout flag cleared.
                            		guests_checkedin = guests_checkedin + 1;
                            		if(m_adapter.getItem(this.clicked_position_id).get_checkoutstatus() == 1)
                            		{
                            			m_adapter.getItem(this.clicked_position_id).set_checkoutstatus(0); //uncheck checkout status
                            			
                            			// Decrements stop at zero, so a stale counter cannot go
                            			// negative.
                            			if(guests_checkedout > 0) guests_checkedout = guests_checkedout - 1;
                            		}
                            	}
                            	else {
                            		//checked out.
                            		errmsg = getString(R.string.successful_checkout);
                            		m_adapter.getItem(this.clicked_position_id).set_checkinstatus(0); //uncheck checkin status
                            		
                            		if(guests_checkedin > 0) guests_checkedin = guests_checkedin - 1;
                            		
                            		//Update guest status in the list.
                            		m_adapter.getItem(this.clicked_position_id).set_checkoutstatus(1);
                            		guests_checkedout = guests_checkedout + 1;
                            	}
                            	//Update status count views
                            	ArialBoldTextView checkedInView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedin);
            	             	if(checkedInView != null) 
            	             	{
            	             		checkedInView.setText(" " + String.valueOf(guests_checkedin));
            	             	}
            	             	ArialBoldTextView checkedOutView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedout);
            	             	if(checkedOutView != null) 
            	             	{
            	             		checkedOutView.setText(" " + String.valueOf(guests_checkedout));
            	             	}
            	             	m_adapter.notifyDataSetChanged();
            	             	// Marks a success so the message below is a short toast instead of
            	             	// a blocking alert.
            	             	status_change = true;
                            }
                            else {
                            	//InValid ticket
                            	errmsg = getString(R.string.invalid_ticket);
                            }
                            
                         }
                         
        			} else {
                        errmsg = getString(R.string.response_error);
                    }
                } catch(ParserConfigurationException pce) {
                    /* failed to parse xml file */
                	 Log.e("CHECKIN_BACKGROUND_PROC", pce.getMessage());
                     // Each failure branch appends its own code to the message, so the code shown
                     // tells which branch failed.
                     errmsg = getString(R.string.response_error) + " RE9";
                } catch(SAXException se) {
                    /* Failed to parse xml file */
                    Log.e("CHECKIN_BACKGROUND_PROC", se.getMessage());
                    errmsg = getString(R.string.response_error) + " RE10";
                } catch(IOException ioe) {
                    /* I/O Exception while parsing xml file (response) */
                    Log.e("CHECKIN_BACKGROUND_PROC", ioe.getMessage());
                    errmsg = getString(R.string.communication_error) + "NE28";
                } catch(Exception ex) {
                    /* Any other failure while handling the response */
                    Log.e("CHECKIN_BACKGROUND_PROC", ex.getMessage());
                    errmsg = getString(R.string.communication_error) + "NE29";
                }
    		}
    		else if(result.equals("task_cancelled")) {
                errmsg = getString(R.string.task_cancelled);
            } else if(result.equals("process_failed")) {
                errmsg = getString(R.string.communication_error)+ "NE30";
            } else if(result.equals("invalid_response")) {
                errmsg = getString(R.string.response_error) + " RE11";
            }
    		
    		// Successful changes show a toast; every failure, invalid ticket or cancellation shows
    		// an alert dialog.
    		if(status_change == true) {
    			Toast toast = Toast.makeText(this, errmsg, Toast.LENGTH_SHORT);
   	         	toast.show();
    		} else {
    			Utilities.alert(LookUpActivity.this, "", errmsg);
    		}
		}
	}
    
	/**
     * Load Event Information
     */
    private void loadEventInfo() {
		try {
    		GlobalDBAdapter gdba = new GlobalDBAdapter(this);
    		gdba.open();
    		//Event Id should be selected
    		selected_event_id = gdba.getKeyMetaValue("SELECTED_EVENT");
    		gdba.close();
    		
    		// An empty key means no event was chosen, which leads to the select-an-event message
    		// instead of a lookup.
    		if(selected_event_id != "") 
    		{
    			EventsDBAdapter dba = new EventsDBAdapter(this);
    			dba.open();
    			// Only the first two parts of the key are used; a key without an underscore
    			// throws, and the catch below shows the load error.
    			String elements[] = selected_event_id.split("_");
    			eventObj = dba.getSelectedEventInfo(elements[0], elements[1]);
    			dba.close();
    			runOnUiThread(returnRes);
    		}
    		else {
    			responseMessage = getString(R.string.select_an_event);
    			runOnUiThread(responseError);
    		}
    	} catch(Exception ex) {
    		 Log.e("BACKGROUND_PROC", ex.getMessage());
             responseMessage = getString(R.string.error_loading_event);
             runOnUiThread(responseError);
    	}
		
	}

	/**
	 * Runs on the UI thread after the event loads: fills the name and date header, builds the
	 * menu, then swaps the loading dialog for a guest-loading dialog and starts loadGuestsInfo.
	 */
	private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
        	/* Event Name */
        	TextView nameTV = (TextView)findViewById(R.id.select_event_nameTV);  
        	if(nameTV != null) 
        	{
        		nameTV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        		nameTV.setText(eventObj.get_title()); 
        	}
            /* Event Date */
        	TextView dateTV = (TextView)findViewById(R.id.selected_event_dateTV);
        	if(dateTV != null)
        	{
        		dateTV.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        		// The same pattern is given for input and output, so the date is reformatted
        		// without changing its layout.
        		dateTV.setText(Utilities.getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
        	}
        	setupAppMenu();
        	// The event dialog is dismissed before the next one is shown, because m_ProgressDialog
        	// is overwritten with the new dialog.
        	m_ProgressDialog.dismiss();
        	m_ProgressDialog = ProgressDialog.show(LookUpActivity.this, getString(R.string.please_wait), getString(R.string.loading_guests), true);
        	viewGuests = new Runnable(){
            	public void run() {
            		loadGuestsInfo();
            	}
            };
        	
            Thread thread =  new Thread(null, viewGuests, "GuestsInfoLoader"); 
            thread.start();
        }
    };
    
	/**
	 * Runs on the UI thread when the event cannot be loaded; the menu is still set up so
	 * navigation works even without an event.
	 */
	private Runnable responseError = new Runnable() {
        @Override
        public void run() {
        	setupAppMenu();
        	m_ProgressDialog.dismiss();
        	Utilities.alert(LookUpActivity.this, "", responseMessage);
        }
    };
    
    /**
     * Load Guest Info
     */   
    private synchronized void loadGuestsInfo() {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Only the connection timeout is set; reading the reply has no limit here.
			int timeoutConnection = 10000; //10 seconds timeout
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        
	        EditText et = (EditText)findViewById(R.id.lookup_filter);
	        String filter = "";
	        if(et != null && et.getText().length() > 0) { 
	              // Encoded as UTF-8 form data; for example, "Ann Lee" becomes "Ann+Lee".
	              filter = URLEncoder.encode(et.getText().toString(), "UTF-8");
	        }
	        
	        SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
	        // USER_ID_DOC is a separate preference from USER_ID, which supplies organizationID.
	        String userId = shp.getString("USER_ID_DOC", "0");
	        
			// eventObj must already be set by loadEventInfo; if it is null, the exception lands in
			// the generic catch below.
			String guestsUrl = CommContants.getGuestListUrl(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), filter, userId);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			HttpPost post = new HttpPost(guestsUrl);
			String response="";
			// BasicResponseHandler throws for HTTP status 300 and above; that exception is an
			// IOException and is reported with the NE32 message.
			response = httpClient.execute(post, responseHandler);
			if(response != null && response != "") {
				//parse data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    			DocumentBuilder db = dbf.newDocumentBuilder();
    			Document doc = db.parse(new ByteArrayInputStream(response.trim().getBytes()));
    			// The counters are read document-wide and are required; a missing tag or a
    			// non-number throws and ends in the generic error branch. The guests_noscan value
    			// fills the checked-out counter.
    			this.guests_total = Integer.parseInt(doc.getElementsByTagName("guests_total").item(0).getTextContent());
    			this.guests_checkedin = Integer.parseInt(doc.getElementsByTagName("guests_checkedin").item(0).getTextContent());
    			this.guests_checkedout = Integer.parseInt(doc.getElementsByTagName("guests_noscan").item(0).getTextContent());
    			// Resets the tapped-row index because the adapter rows are about to be replaced.
    			this.clicked_position_id = 0;
    			
    			NodeList list = doc.getElementsByTagName("guest");
    			if(list != null && list.getLength() > 0) {
    				ArrayList<Guest> guests = new ArrayList<Guest>();
	    			// Drops a returnGuestResult still waiting on the handler, so a newer list is
	    			// not followed by an older one.
	    			guestHandler.removeCallbacks(returnGuestResult);    			
	    			Guest guest;
	    			for (int j = 0; j < list.getLength(); j++) {
	    				Node node = list.item(j);
	                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
	                    Element el = (Element) node;
	                    guest = new Guest();
	                    String fname = el.getElementsByTagName("firstname").item(0).getTextContent();
	                    String lname = el.getElementsByTagName("lastname").item(0).getTextContent();
	                    // The display name is last name, a space, then first name, with every
	                    // "z..." removed and trimmed. Example: first "Ann", last "Lee" gives "Lee
	                    // Ann". Since last name stays blank, sorting by first name orders by last
	                    // name.
	                    guest.set_firstname((lname + " " + fname).replace("z...", "").trim());
	                    guest.set_lastname("");
	                    guest.set_orderid(el.getElementsByTagName("orderid").item(0).getTextContent());
	                    guest.set_ticketid(el.getElementsByTagName("ticketid").item(0).getTextContent());
	                    guest.set_ticketinfo(el.getElementsByTagName("ticketinfo").item(0).getTextContent());
	                    guest.set_phone(el.getElementsByTagName("phone").item(0).getTextContent());
	                    guest.set_email(el.getElementsByTagName("email").item(0).getTextContent());
	                    // Timestamp is the only optional child; every other child tag is required,
	                    // and a missing one throws before any list is published.
	                    if(el != null && el.getElementsByTagName("timestamp") != null && el.getElementsByTagName("timestamp").item(0) != null && el.getElementsByTagName("timestamp").item(0).getTextContent() != null) {
	                    	guest.setTimestamp(el.getElementsByTagName("timestamp").item(0).getTextContent());
	                    }
	                    
	                    // Status values must parse as integers; a non-number throws
	                    // NumberFormatException, which ends in the generic error branch.
	                    int check_status = Integer.parseInt(el.getElementsByTagName("checkinstatus").item(0).getTextContent());
	                    guest.set_checkinstatus(check_status);//check in status
	                    int checkout_status = Integer.parseInt(el.getElementsByTagName("checkoutstatus").item(0).getTextContent());
	                    guest.set_checkoutstatus(checkout_status);//check out status
	                    
	                    guests.add(guest);
	    			}     			
	    			// The finished list is published to the field before the UI runnable is
	    			// posted, so the runnable reads a complete list.
	    			m_guests = guests;
	    			Log.i("ARRAY", "" + m_guests.size());
	    			guestHandler.post(returnGuestResult);
    			} else {
    				//no guests found
    				guestHandler.removeCallbacks(returnGuestResult);
    				// A reply with no guest elements clears the rows but still shows the parsed
    				// counters.
    				runOnUiThread(returnNoGuestResult);
    			}
			} else {
				// An empty reply body is treated as a communication error.
				responseMessage = getString(R.string.communication_error) + "NE31";
		        runOnUiThread(guestResponseError);
			}
		} catch(ParserConfigurationException pce) {
            /* failed to parse xml file */
        	 Log.e("BACKGROUND_PROC", pce.getMessage());
             responseMessage = getString(R.string.response_error) + " RE12";
             runOnUiThread(guestResponseError);
        } catch(SAXException se) {
            /* Failed to parse xml file */
            Log.e("BACKGROUND_PROC", se.getMessage());
            responseMessage = getString(R.string.response_error) + " RE13";
            runOnUiThread(guestResponseError);
        } catch(IOException ioe) {
            /* I/O Exception while requesting or parsing the response */
            Log.e("BACKGROUND_PROC", ioe.getMessage());
            responseMessage = getString(R.string.communication_error) + "NE32";
            runOnUiThread(guestResponseError);
        } catch(Exception ex) {
            /* Any other failure while loading guests */
            Log.e("BACKGROUND_PROC", ex.getMessage());
            responseMessage = getString(R.string.communication_error) + "NE33";
            runOnUiThread(guestResponseError);
        }
    }
	
	/**
	 * Does the same request and parsing as loadGuestsInfo, but takes the term as an argument and
	 * has its own no-result runnable.
	 */
	private synchronized void searchGuests(String term) {
		// Runs under the activity lock, so by the time a queued call gets here the user may have
		// typed more; a term that is no longer current is skipped without a request.
		if(!term.equals(searchTerm)) return;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000; //10 seconds timeout
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        
	        EditText et = (EditText)findViewById(R.id.lookup_filter);
	        String filter = "";
	        if(term != null && term.length() > 0) { 
	              filter = URLEncoder.encode(term, "UTF-8");
	        }
	        
	        SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
	        String userId = shp.getString("USER_ID_DOC", "0");
	        
			String guestsUrl = CommContants.getGuestListUrl(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), filter, userId);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			HttpPost post = new HttpPost(guestsUrl);
			String response="";
			response = httpClient.execute(post, responseHandler);
			if(response != null && response != "") {
				//parse data
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    			DocumentBuilder db = dbf.newDocumentBuilder();
    			Document doc = db.parse(new ByteArrayInputStream(response.trim().getBytes()));
    			// The tapped-row index is reset before the rows change, as in loadGuestsInfo.
    			this.clicked_position_id = 0;
    			this.guests_total = Integer.parseInt(doc.getElementsByTagName("guests_total").item(0).getTextContent());
    			this.guests_checkedin = Integer.parseInt(doc.getElementsByTagName("guests_checkedin").item(0).getTextContent());
    			this.guests_checkedout = Integer.parseInt(doc.getElementsByTagName("guests_noscan").item(0).getTextContent());
    			NodeList list = doc.getElementsByTagName("guest");
    			if(list != null && list.getLength() > 0) {
    				ArrayList<Guest> guests = new ArrayList<Guest>();
	    			guestHandler.removeCallbacks(returnGuestResult);    			
	    			Guest guest;
	    			for (int j = 0; j < list.getLength(); j++) {
	    				Node node = list.item(j);
	                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
	                    Element el = (Element) node;
	                    guest = new Guest();
	                    String fname = el.getElementsByTagName("firstname").item(0).getTextContent();
	                    String lname = el.getElementsByTagName("lastname").item(0).getTextContent();
	                    guest.set_firstname((lname + " " + fname).replace("z...", "").trim());
	                    guest.set_lastname("");
	                    guest.set_orderid(el.getElementsByTagName("orderid").item(0).getTextContent());
	                    guest.set_ticketid(el.getElementsByTagName("ticketid").item(0).getTextContent());
	                    guest.set_ticketinfo(el.getElementsByTagName("ticketinfo").item(0).getTextContent());
	                    guest.set_phone(el.getElementsByTagName("phone").item(0).getTextContent());
	                    guest.set_email(el.getElementsByTagName("email").item(0).getTextContent());
	                    if(el != null && el.getElementsByTagName("timestamp") != null && el.getElementsByTagName("timestamp").item(0) != null && el.getElementsByTagName("timestamp").item(0).getTextContent() != null) {
	                    	guest.setTimestamp(el.getElementsByTagName("timestamp").item(0).getTextContent());
	                    }
	                    int check_status = Integer.parseInt(el.getElementsByTagName("checkinstatus").item(0).getTextContent());
	                    guest.set_checkinstatus(check_status);//check in status
	                    int checkout_status = Integer.parseInt(el.getElementsByTagName("checkoutstatus").item(0).getTextContent());
	                    guest.set_checkoutstatus(checkout_status);//check out status
	                    
	                    guests.add(guest);
	    			}     			
	    			m_guests = guests;
	    			Log.i("ARRAY", "" + m_guests.size());
	    			// returnGuestResult is shared with loadGuestsInfo and sorts and shows
	    			// whichever list was published last.
	    			guestHandler.post(returnGuestResult);
    			} else {
    				//no guests found
    				guestHandler.removeCallbacks(returnGuestResult);
    				// Unlike loadGuestsInfo, an empty search result always shows the no-guests
    				// panel, whatever the event total.
    				runOnUiThread(returnNoGuestResultFromSearch);
    			}
			} else {
				responseMessage = getString(R.string.communication_error) + "NE31";
		        runOnUiThread(guestResponseError);
			}
		} catch(ParserConfigurationException pce) {
            /* failed to parse xml file */
        	 Log.e("BACKGROUND_PROC", pce.getMessage());
             responseMessage = getString(R.string.response_error) + " RE12";
             runOnUiThread(guestResponseError);
        } catch(SAXException se) {
            /* Failed to parse xml file */
            Log.e("BACKGROUND_PROC", se.getMessage());
            responseMessage = getString(R.string.response_error) + " RE13";
            runOnUiThread(guestResponseError);
        } catch(IOException ioe) {
            /* I/O Exception while requesting or parsing the response */
            Log.e("BACKGROUND_PROC", ioe.getMessage());
            responseMessage = getString(R.string.communication_error) + "NE32";
            runOnUiThread(guestResponseError);
        } catch(Exception ex) {
            /* Any other failure while searching guests */
            Log.e("BACKGROUND_PROC", ex.getMessage());
            responseMessage = getString(R.string.communication_error) + "NE33";
            runOnUiThread(guestResponseError);
        }
    }
	
	/**
	 * Clears the rows and shows the counters. The panel depends on the event total: with a total
	 * of 40 the guests container stays visible even though no rows match; with 0 the no-guests
	 * container appears.
	 */
	private Runnable returnNoGuestResult = new Runnable() { 
		@Override
		public void run() {
			m_adapter.clear();
			ArialBoldTextView totalView = (ArialBoldTextView) findViewById(R.id.stats_guests_total);
         	if(totalView != null) 
         	{
         		totalView.setText(" " + String.valueOf(guests_total));
         	}
         	ArialBoldTextView checkedInView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedin);
         	if(checkedInView != null) 
         	{
         		checkedInView.setText(" " + String.valueOf(guests_checkedin));
         	}
         	ArialBoldTextView checkedOutView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedout);
         	if(checkedOutView != null) 
         	{
         		checkedOutView.setText(" " + String.valueOf(guests_checkedout));
         	}
 			RelativeLayout guestsContainer = (RelativeLayout) findViewById(R.id.guests_container);
 			RelativeLayout noGuestsContainer = (RelativeLayout) findViewById(R.id.no_guests_container);
        	
        	if(guests_total > 0) {
        		if(guestsContainer != null) guestsContainer.setVisibility(View.VISIBLE);
        		if(noGuestsContainer != null) noGuestsContainer.setVisibility(View.GONE);
        	}
        	else {
        		if(guestsContainer != null) guestsContainer.setVisibility(View.GONE);
        		if(noGuestsContainer != null) noGuestsContainer.setVisibility(View.VISIBLE);
        	}
         	m_ProgressDialog.dismiss();
         	m_adapter.notifyDataSetChanged();
		}
	};
	
	 /**
	  * Copies m_guests, sorts the copy by display name ignoring case, and refills the adapter.
	  * Example: "lee Ann" sorts before "Moss Ben". It then refreshes the counters, hides both
	  * panels and closes the dialog.
	  */
	 private Runnable returnGuestResult = new Runnable() {
         @Override
         public void run() {
         	
         	// An empty list leaves the existing rows unchanged; only the counters and panels are
         	// updated.
         	if(m_guests != null && m_guests.size() > 0){
         		ArrayList<Guest> sorted_list = new ArrayList<Guest>();
         		sorted_list.addAll(m_guests);
         		
         		Collections.sort(sorted_list, new Comparator<Guest>() {
                     @Override public int compare(final Guest g1, final Guest g2) {
                         return g1.get_firstname().compareToIgnoreCase(g2.get_firstname());
                     }

                 } );
         		
         		// Clearing and re-adding changes the adapter's own backing list, not m_guests.
         		m_adapter.clear();
 		        for(int i=0; i<sorted_list.size(); i++){
 		            m_adapter.add(sorted_list.get(i));		
 		        }
 	        }
         	//Set Status counts
         	ArialBoldTextView totalView = (ArialBoldTextView) findViewById(R.id.stats_guests_total);
         	if(totalView != null) 
         	{
         		totalView.setText(" " + String.valueOf(guests_total));
         	}
         	ArialBoldTextView checkedInView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedin);
         	if(checkedInView != null) 
         	{
         		checkedInView.setText(" " + String.valueOf(guests_checkedin));
         	}
         	ArialBoldTextView checkedOutView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedout);
         	if(checkedOutView != null) 
         	{
         		checkedOutView.setText(" " + String.valueOf(guests_checkedout));
         	}
 			RelativeLayout guestsContainer = (RelativeLayout) findViewById(R.id.guests_container);
         	// Both the guests and no-guests containers are hidden once rows exist.
         	if(guestsContainer != null) guestsContainer.setVisibility(View.GONE);
 			RelativeLayout noGuestsContainer = (RelativeLayout) findViewById(R.id.no_guests_container);
         	if(noGuestsContainer != null) noGuestsContainer.setVisibility(View.GONE);
         	
         	m_ProgressDialog.dismiss();
         	if(m_ProgressDialog1 != null) m_ProgressDialog1.dismiss();
         	m_adapter.notifyDataSetChanged();
         }
    };
    
    /**
     * Used only by searchGuests: the no-guests container is shown and the guests container hidden,
     * whatever guests_total is.
     */
    private Runnable returnNoGuestResultFromSearch = new Runnable() { 
		@Override
		public void run() {
			m_adapter.clear();
			ArialBoldTextView totalView = (ArialBoldTextView) findViewById(R.id.stats_guests_total);
         	if(totalView != null) 
         	{
         		totalView.setText(" " + String.valueOf(guests_total));
         	}
         	ArialBoldTextView checkedInView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedin);
         	if(checkedInView != null) 
         	{
         		checkedInView.setText(" " + String.valueOf(guests_checkedin));
         	}
         	ArialBoldTextView checkedOutView = (ArialBoldTextView) findViewById(R.id.stats_guests_checkedout);
         	if(checkedOutView != null) 
         	{
         		checkedOutView.setText(" " + String.valueOf(guests_checkedout));
         	}
 			RelativeLayout guestsContainer = (RelativeLayout) findViewById(R.id.guests_container);
 			RelativeLayout noGuestsContainer = (RelativeLayout) findViewById(R.id.no_guests_container);
        	if(guestsContainer != null) guestsContainer.setVisibility(View.GONE);
    		if(noGuestsContainer != null) noGuestsContainer.setVisibility(View.VISIBLE);
         	m_ProgressDialog.dismiss();
         	m_adapter.notifyDataSetChanged();
		}
	};
    
    /**
     * Shared error display for both guest loaders; responseMessage was set on the worker thread
     * just before this was posted.
     */
    private Runnable guestResponseError = new Runnable() {
        @Override
        public void run() {
        	m_ProgressDialog.dismiss();
        	Utilities.alert(LookUpActivity.this, "", responseMessage);
        }
    };
    
	/**
	 * Builds each guest row and attaches the tap handler that starts a status change for that row.
	 */
	private class GuestsAdapter extends ArrayAdapter<Guest> {
		private ArrayList<Guest> items;
		private int[] colors = new int[] { Color.parseColor("#EBEBEB"), Color.parseColor("#FFFFFF") };
		private int[] text_colors = new int[] { Color.parseColor("#3d4f51"), Color.parseColor("#999999") };

		public GuestsAdapter(Context context, int textViewResourceId, ArrayList<Guest> items) {
			super(context, textViewResourceId, items);
			// Kept to read rows by position; it is the same list the adapter clear and add calls
			// change.
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused; otherwise a new row is inflated from guest_row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.guest_row, null);
			}

			TextView name = (TextView) v.findViewById(R.id.guestNameText);
	       	TextView order_number = (TextView) v.findViewById(R.id.orderNumberText);
	       	TextView ticket_info = (TextView) v.findViewById(R.id.ticketInfoText);
	       	final TextView timestamp = (TextView) v.findViewById(R.id.timestamp_tv);
	       	Guest guest = items.get(position);
			if (guest != null) {
	       		if (name != null) {
	       			name.setText(guest.get_full_name());
	       			name.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
	       			// These colors stay only when the row has no status icon view; otherwise the
	       			// icon block below sets status colors on every text.
	       			if(guest.get_checkinstatus() == 1) 
	       			{
	       				name.setTextColor(text_colors[1]);
	       			} else if(guest.get_checkoutstatus() == 1){
           				name.setTextColor(text_colors[0]);
	       			} else {
	       				name.setTextColor(text_colors[0]);
	       			}                   
	       		}
	       		if(order_number != null) {
	       			// Shown as a comma and hash before the order id, following the name.
	       			order_number.setText(", #" + guest.get_orderid());
	       			order_number.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
	       			if(guest.get_checkinstatus() == 1) 
	       			{
	       				order_number.setTextColor(text_colors[1]);
	       			} else if(guest.get_checkoutstatus() == 1){
	       				order_number.setTextColor(text_colors[0]);
	       			} else {
	       				order_number.setTextColor(text_colors[0]);
	       			}
	       		}
	       		if(ticket_info != null) {
	       			ticket_info.setText(guest.get_ticketinfo());
	       			ticket_info.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
	       			if(guest.get_checkinstatus() == 1) 
	       			{
	       				ticket_info.setTextColor(text_colors[1]);
	       			} else if(guest.get_checkoutstatus() == 1){
	       				ticket_info.setTextColor(text_colors[0]);
	       			} else {
	       				ticket_info.setTextColor(text_colors[0]);
	       			}
	       		}
	       		
	       		if(timestamp != null) {
	       			// A guest without a timestamp gets an empty text, so a recycled row does not
	       			// keep another guest's time.
	       			if(guest.getTimestamp() != null) {
	       				timestamp.setText(guest.getTimestamp());
	       			} else {
	       				timestamp.setText("");
	       			}
	       		}
	       		
	   			ImageView guest_status_icon = (ImageView) v.findViewById(R.id.guest_status_icon);
	   			
	   			final RelativeLayout leinfo = (RelativeLayout) v.findViewById(R.id.eInfoRL); 
	   			
	   			final LinearLayout iconlayout = (LinearLayout) v.findViewById(R.id.image_layout);
	   			// The listener is set again on every bind, so the captured position always matches
	   			// the row now shown.
	   			iconlayout.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Stored so update() knows which adapter row to change when the reply
						// arrives.
						clicked_position_id = position;
						
						String btn_text = "Checking in ...", status = "1";
						Guest clickedGuest = m_adapter.getItem(position);
	               		// A checked-in guest sends status "2" to check out; any other guest,
	               		// including one checked out, sends "1" to check in.
	               		if(clickedGuest.get_checkinstatus() == 1) 
	               		{
	               			btn_text = "Checking out ...";
	               			status = "2";
	               		} 
	               		SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
	                   	String userId = shp.getString("USER_ID_DOC", "0");

	                   	String update_url = CommContants.updateGuestStatusUrl(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), m_adapter.getItem(position).get_ticketid(), status, userId);
						m_ProgressDialog = ProgressDialog.show(LookUpActivity.this, getString(R.string.please_wait), btn_text, true);
						// The task is kept in a field; onPostExecute and onCancelled set the field
						// back to null.
						update_status_task = new UpdateGuestStatusTask();
						update_status_task.execute(new String[] { update_url });
					}
				}); 
	   			
	   			if (guest_status_icon != null) {	   				
	   				// Checked-in wins over checked-out; each state sets its own icon, text color
	   				// and background on the info and icon areas.
	   				if(guest.get_checkinstatus() == 1 ){
	       				guest_status_icon.setImageResource(R.drawable.user_green);
	       				name.setTextColor(getResources().getColor(R.color.green_solid));
	       				order_number.setTextColor(getResources().getColor(R.color.green_solid));
	       				ticket_info.setTextColor(getResources().getColor(R.color.green_solid));
	       				timestamp.setTextColor(getResources().getColor(R.color.green_solid));
	       				
	       				ThemeCustomization.setLookUpStdColor(leinfo);
	       				ThemeCustomization.setLookUpStdColor(iconlayout);	       				
	       			} 
	   				else if(guest.get_checkoutstatus() == 1) {
	   					guest_status_icon.setImageResource(R.drawable.user_blue_not);
	   					name.setTextColor(getResources().getColor(R.color.blue_solid));
	       				order_number.setTextColor(getResources().getColor(R.color.blue_solid));
	       				ticket_info.setTextColor(getResources().getColor(R.color.blue_solid));
	       				timestamp.setTextColor(getResources().getColor(R.color.blue_solid));
	       				
	       				ThemeCustomization.setLookUpAltColor(leinfo);
		       			ThemeCustomization.setLookUpAltColor(iconlayout);
	       			} else {
	       				guest_status_icon.setImageResource(R.drawable.user_gray);
	       				name.setTextColor(getResources().getColor(R.color.gray_solid_dark));
	       				order_number.setTextColor(getResources().getColor(R.color.gray_solid_dark));
	       				ticket_info.setTextColor(getResources().getColor(R.color.gray_solid_dark));
	       				timestamp.setTextColor(getResources().getColor(R.color.gray_solid_dark));
	       				
	       				ThemeCustomization.setLookUpCancelColor(leinfo);
	       				ThemeCustomization.setLookUpCancelColor(iconlayout);
	       			}
	   			}
	       		
			}	
			return v;
		}
	}
	
	/**
     * Sends the guest checkin/checkout status request to the URL given as first parameter.
     */
	public class UpdateGuestStatusTask extends AsyncTask<String, Void, Boolean>{

		/**
		 * response holds the raw body from the GET and is read in onPostExecute on the UI thread.
		 */
		private String response;
		private String[] params; 

		@Override
		protected Boolean doInBackground(String... params) {
			this.params = params;
			boolean net_status = false;
			
			HttpParams httpParameters = new BasicHttpParams();
	        int timeoutConnection = 10000; //Timeout of 10 seconds
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        
	        String loginUrl = params[0];
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			HttpGet get = new HttpGet(loginUrl);
			try {
				// BasicResponseHandler throws for HTTP status 300 and above, so net_status stays
				// false for error statuses as well as network failures.
				this.response = httpClient.execute(get, responseHandler);
				net_status = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return net_status;
		}
		
		@Override
    	protected void onPostExecute(final Boolean success) {
			// The field is cleared and the dialog closed before update() runs, which may open an
			// alert.
			update_status_task = null;
			if(m_ProgressDialog != null) m_ProgressDialog.dismiss();
	    	
			String response = "";
    		// Maps the outcome to update's inputs: a body is passed as is, an empty body becomes
    		// "invalid_response", and a failed request becomes "process_failed".
    		if(success){
    			if(this.response != null && ! this.response.equals("")) {
    				response = this.response;
    			} else {
    				response = "invalid_response";
    			}
    		} else {
    			response = "process_failed";
    		}
    		update("UpdateGuestStatusTask", response);
    	}
		
		@Override
        protected void onCancelled() {
			// A cancelled task reports "task_cancelled" so update() shows the cancellation message
			// instead of parsing a reply.
			update_status_task = null;
			if(m_ProgressDialog != null) m_ProgressDialog.dismiss();
            update("UpdateGuestStatusTask", "task_cancelled");
        }	
	}
	
    // Current task sending the guest checkin/checkout status
    private UpdateGuestStatusTask update_status_task = null;

}

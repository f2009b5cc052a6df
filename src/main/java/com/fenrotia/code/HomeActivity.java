/*
 * Lists the events the user has pinned in the local SQLite database, with a side drawer menu and a
 * dismissible ticket notice. onCreate checks for pinned rows; if any exist, it builds the adapter
 * and starts a worker thread running getEvents. getEvents posts back to the UI thread, where
 * returnRes or responseError dismisses the progress dialog. Tapping a row stores the choice under
 * the SELECTED_EVENT key and fetches that event's tickets on another thread. The ticket XML is
 * parsed by getTicketsDetails and saved as JSON in shared preferences. m_events is shared with the
 * adapter and is changed only on the UI thread.
 */
package com.fenrotia.code;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.gson.Gson;
import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.util.AppConstants;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.google.zxing.client.android.camera.CameraManager;
import com.fenrotia.code.utils.ThemeCustomization;
import com.fenrotia.runtime.permissions.RunTimePermissions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity is also its own drawer listener, which is used only when no pinned events exist, so
 * the CRM entry is still hidden on drawer changes.
 */
public class HomeActivity extends GlobalActivity implements DrawerLayout.DrawerListener
{
	private ListView eventsList;
	/**
	 * Created only in the pinned-events branch of onCreate; pinIconClicked and returnRes
	 * dereference it.
	 */
	private EventAdapter m_adapter;
	/**
	 * Shown only in the pinned-events branch; both result runnables dismiss it.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * The same list instance is handed to the adapter, so getEvents appends to it instead of
	 * replacing it, and the adapter sees the new rows after notifyDataSetChanged.
	 */
	private ArrayList<Event> m_events = null;
	private Runnable viewEvents;
	/**
	 * Written by the worker thread just before responseError is posted, and read by that runnable
	 * for the alert text.
	 */
	private String responseMessage = "";
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Read from the crm_Key preference with an empty default; only the exact value "0" hides the
	 * CRM menu entry.
	 */
	private String crm;
	/**
	 * True means the ticket notice has been dismissed and stays hidden.
	 */
	Boolean isTicketEnabled;
	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String isTicketRequired = "is_ticket_required";
    private LinearLayout ticket_box;
    private TextView crossButton;
    private SharedPreferences shp;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// crm is read once per creation, so a later change to the preference is seen only when the
		// activity is created again.
		shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		crm = shp.getString("crm_Key","");

		// Runtime permission requests exist only from API 23; older devices get them at install
		// time. Request code 0 is passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			RunTimePermissions runTimePermissions = new RunTimePermissions(this);
			if (!runTimePermissions.hasPermissions(AppConstants.PERMISSIONS)) {
				requestPermissions(AppConstants.PERMISSIONS, 0);
			}
		}

		boolean has_pinned_events = false;

		// Display size picks the scanner frame limits below.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Checking screen size to change frame sizes for scanner.
		if((width < 1024) && (height < 1024))
		{
			// Both dimensions must be under 1024 for the small frame: for example, a 800x1280
			// screen fails the height test and gets 1200x675. These are static fields, so every
			// later scanner use sees them.
			CameraManager.MAX_FRAME_WIDTH = 480;
			CameraManager.MAX_FRAME_HEIGHT = 330;
		}
		else
		{
			CameraManager.MAX_FRAME_HEIGHT = 675;
			CameraManager.MAX_FRAME_WIDTH = 1200;
		}
		GlobalFlags.setIsShow(false);

		//This is to handle data preference for ticket screen is required or not
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // The default is false, so the notice shows on first run until the cross button is
        // pressed.
        isTicketEnabled = sharedpreferences.getBoolean(isTicketRequired, false);

		EventsDBAdapter dbHelper = new EventsDBAdapter(this);
		dbHelper.open();

		// Tables are created before the query so the first launch on an empty database does not
		// fail.
		dbHelper.createTablesIFNotExists();

		// Only the presence of a row matters here; the cursor is closed before the database is
		// closed.
		Cursor c = dbHelper.getAllEventEntries("is_pinned = 1 and is_deleted = 0 ");
		if(c.getCount() > 0) {
			if (c.moveToFirst()) {
				has_pinned_events = true;
			}
		}
		c.close();

		dbHelper.close();

		ticket_box = (LinearLayout) findViewById(R.id.ticket_box);
		if(isTicketEnabled){
            ticket_box.setVisibility(View.GONE);
        }

        crossButton = (TextView) findViewById(R.id.crossButton);
        // commit writes synchronously, so the dismissal persists and onCreate hides the box on
        // every later launch.
        crossButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTicketEnabled = true;
                SharedPreferences shrd = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shrd.edit();
                editor.putBoolean(isTicketRequired, isTicketEnabled);
                editor.commit();

                ticket_box.setVisibility(View.GONE);

			}
		});

		// If there is any previously "PINNED EVENT" available in the database then the following "if" statement gets executed.
		if(has_pinned_events)
		{
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			// The toggle replaces this activity as drawer listener; its state-change override
			// hides the CRM entry on each drawer state change when crm is "0".
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.icon_menu, R.string.blank, R.string.blank)
			{
				public void onDrawerClosed(View view) {
				}

				public void onDrawerOpened(View drawerView) {
				}

				@Override
				public void onDrawerStateChanged(int newState)
				{
					if(crm.equals("0"))
					{
						findViewById(R.id.menu_crm).setVisibility(View.GONE);
					}
				}
			};

			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			m_events = new ArrayList<Event>();
			// The row resource passed here is not used by the overridden getView, which inflates
			// event_row itself.
			m_adapter = new EventAdapter(this, R.layout.home_event_row, m_events);

			// LIST OF PINNED EVENTS
			eventsList = (ListView) findViewById(R.id.list_of_events);

			eventsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			eventsList.setAdapter(m_adapter);
			// A tap clears every item's selected flag, stores "eventid_eventdateid" (event 12,
			// date 7 gives "12_7"), marks the tapped item, redraws, then fetches its tickets.
			eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, View view, final int position, long id) {
					// Once user selects an item from PINNED EVENTS List.

					for(int i=0; i<m_adapter.items.size(); i++) {
						m_adapter.getItem(i).setSelected(false);
					}
					view.setSelected(true);

					// (at very first time) put "SELECTED_EVENT" key_value in database with selected event_id.
					GlobalDBAdapter dbHelper = new GlobalDBAdapter(HomeActivity.this);
					dbHelper.open();

					// Insert on the first selection ever, update afterwards, so the key holds a
					// single value.
					if(!dbHelper.isKeyExist("SELECTED_EVENT"))
					{
						// insert new row with new selected value.
						dbHelper.insertEntry("SELECTED_EVENT", m_adapter.getItem(position).getEventid() + "_" + m_adapter.getItem(position).getEventdateid());
					}
					else
					{
						dbHelper.updateEntry("SELECTED_EVENT", m_adapter.getItem(position).getEventid() + "_" + m_adapter.getItem(position).getEventdateid());
					}
					dbHelper.close();

					// Missing user ids fall back to "0" when the ticket URL is built.
					SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
					String organizationID = shp.getString("USER_ID", "0");
					String userIdDoc = shp.getString("USER_ID_DOC", "0");

					// Built on the UI thread and captured as final by the worker below.
					final String apiUrl = CommContants.getTickOfSelectedEventUrl(m_adapter.getItem(position).getEventdateid(), organizationID, userIdDoc);


					// Set after the database write; notifyDataSetChanged then redraws every row's
					// highlight from the flags.
					m_adapter.getItem(position).setSelected(true);

					m_adapter.notifyDataSetChanged();
					// Network work runs off the main thread, since Android rejects network calls
					// on the UI thread.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							// Get all Tickets against the Event.
							getTicketsAll(apiUrl);
						}
					});
					thread.start();
				}
			});

			// LOADING LIST OF PINNED EVENTS IN BACKGROUND.
			viewEvents = new Runnable() {
				@Override
				public void run() {
					getEvents();
				}
			};
			// Loading starts first, and the modal dialog blocks the screen until returnRes or
			// responseError dismisses it.
			Thread thread = new Thread(null, viewEvents, "MagentoBackground");
			thread.start();
			m_ProgressDialog = ProgressDialog.show(HomeActivity.this, getString(R.string.please_wait), getString(R.string.loading_data),  true);



		}
		else
		{
			// NO PINNED EVENT in DB yet. (Applicable for the very first time)  .... or ... USER has not PINNED any EVENT yet ...
			// Showing EMPTY Events list.
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			// In this branch the list gets no adapter, so it stays empty.
			mDrawerLayout.setDrawerListener(this);
			eventsList = (ListView) findViewById(R.id.list_of_events);
		}
	}

	/**
	 * Runs on a worker thread. It posts to the URL, turns the XML reply into ticket objects and
	 * stores them as JSON under vbo_ticket_selected_event_response_key. BasicResponseHandler
	 * throws an IOException subclass for status codes of 300 or more, so on any failure the
	 * previously stored value is kept.
	 */
	private void getTicketsAll(String apiUrl)
	{
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 100000 ms is a 100 second limit on connecting only; no read timeout is set.
		int timeoutConnection = 100000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		ResponseHandler<String> respHandler = new BasicResponseHandler();
		HttpPost httpPost = new HttpPost(apiUrl);

		try
		{
			String response = httpClient.execute(httpPost, respHandler);
			ArrayList<VBOTicketsType> ticketsListDetails = getTicketsDetails(response);
			Gson gson = new Gson();
			// An empty ticket list is stored as "[]", which overwrites tickets saved for an
			// earlier event.
			String jsonTickeList = gson.toJson(ticketsListDetails);
			SharedPreferences sharedPref = getSharedPreferences("vbo_ticket_selected_event_response", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("vbo_ticket_selected_event_response_key", jsonTickeList);
			// commit blocks until written, which is acceptable on this worker thread.
			editor.commit();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns tickets only when the document contains an rss element. Each ticket element anywhere
	 * in the tree adds one entry, in document order. Each ticket needs tixid and tixname children,
	 * because item(0) yields null when a child is absent. Parser and IO errors are printed and the
	 * list built so far is returned.
	 */
	private ArrayList<VBOTicketsType> getTicketsDetails(String response) {

		ArrayList<VBOTicketsType> ticket_lists = new ArrayList<>();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations to keep external entities out.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Used when the parser does not support the DOCTYPE feature, so entity references are
			// at least left unexpanded.
			dbFactory.setExpandEntityReferences(false);
		}
		DocumentBuilder dBuilder;
		Document doc;
		try
		{
			dBuilder = dbFactory.newDocumentBuilder();
			// Trimming removes whitespace before the XML declaration, which would otherwise make
			// the parse fail; bytes use the platform default charset.
			doc = dBuilder.parse(new ByteArrayInputStream(response.trim().getBytes()));

			NodeList rss = doc.getElementsByTagName("rss");

			if(rss!=null)
			{
				if(rss.getLength() > 0)
				{
					NodeList channel = doc.getElementsByTagName("channel");
					NodeList ticketNode = doc.getElementsByTagName("ticket");

					if(ticketNode!=null)
					{
						if(ticketNode.getLength() > 0)
						{
							for (int temp = 0; temp < ticketNode.getLength(); temp++)
							{
								Node ticket_node = ticketNode.item(temp);
								// Check if element is actually an element
								// node
								if (ticket_node.getNodeType() == Node.ELEMENT_NODE) {
									Element ticket_Element = (Element) ticket_node;

									VBOTicketsType obj_ticket = new VBOTicketsType();

									String ticketId = ticket_Element.getElementsByTagName("tixid").item(0).getTextContent();
									String ticketName = ticket_Element.getElementsByTagName("tixname").item(0).getTextContent();
									obj_ticket.setTicketId(ticketId);
									obj_ticket.setTicketName(ticketName);
									// Every parsed ticket starts checked.
									obj_ticket.setIsChecked(true);
									ticket_lists.add(obj_ticket);
								}
								else
								{
									Log.i("checkit", "notworkedElementNode");
								}
							}
						}
					}
				}
			}

		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ticket_lists;

	}

	/**
	 * Opens the left drawer when it is hidden and closes it otherwise. The CRM entry is hidden
	 * before opening so it never shows during the slide.
	 */
	public void toggleMenuDrawer(View view)
	{
		if(!mDrawerLayout.isDrawerVisible(Gravity.LEFT))
		{
			// Hide the CRM menu when the stored crm flag is "0".
			if(crm.equals("0"))
			{
				findViewById(R.id.menu_crm).setVisibility(View.GONE);
			}

			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
		else
		{
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}

	/**
	 * The clicked view must be the row layout holding the pin image, whose tags getView set. The
	 * method flips is_pinned in the database and on the matching list item. An unpinned event
	 * stays in the list with an inactive pin until the list is loaded again, because getEvents
	 * reads only pinned rows.
	 */
	public void pinIconClicked(View view)
	{
		ImageView pin = (ImageView)((RelativeLayout)view).findViewById(R.id.event_pin);
		String eventId = (String) pin.getTag(R.string.pinned_event_id);
		String dateId = (String) pin.getTag(R.string.pinned_event_date_id);

		// Toggling the pinned flag (is_pinned) in the database
		EventsDBAdapter dbHelper = new EventsDBAdapter(this);
		dbHelper.open();

		if(!dbHelper.isPinnedEvent(eventId,dateId))
		{
			dbHelper.setPinnedValue(1, eventId, dateId);

			// Event Items List updated in memory as well.
			m_adapter.getItem(Integer.valueOf(pin.getTag(R.string.pinned_position).toString())).set_is_pinned(1);
		}
		else
		{
			dbHelper.setPinnedValue(0, eventId, dateId);

			// Event Items List updated in memory as well.
			m_adapter.getItem(Integer.valueOf(pin.getTag(R.string.pinned_position).toString())).set_is_pinned(0);
		}

		dbHelper.close();

		m_adapter.notifyDataSetChanged();
	}



	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// LIST VIEW
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class EventAdapter extends ArrayAdapter<Event>
	{
		/**
		 * Row colours alternate by position; both entries are white.
		 */
		private int[] colors = new int[] { Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF") };

		/**
		 * The same list as the superclass holds, and the same as m_events.
		 */
		private ArrayList<Event> items;
		/**
		 * Row built by the latest getView call; the layout listener below reads this field when it
		 * fires.
		 */
		View v;

		public EventAdapter(Context context, int textViewResourceId, ArrayList<Event> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused. Every branch below sets its values, so leftovers from a
			// previous event are overwritten.
			v = convertView;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.event_row, null);
			}

			// For example, position 5 gives 5 % 2 = 1.
			int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);

			final Event event = items.get(position);

			if (event != null)
			{
				// The month box and long date are filled only when a date is present.
				if (event.get_eventdate() != null && event.get_eventdate() != "")
				{
					TextView monthText = (TextView) v.findViewById(R.id.mDateText);
					if (monthText != null)
					{
						// Get the month to display on the bottom of the box
						String tmpMonth = Utilities.getFormattedDate(event.get_eventdate(), "MMM", "EEEE, MMMM dd, yyyy @ hh:mm aa") ;
						monthText.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
						monthText.setText(tmpMonth);
					}

					TextView longDateText = (TextView) v.findViewById(R.id.dateLongText);
					if(longDateText != null)
					{
						longDateText.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
						longDateText.setText(Utilities.getFormattedDate(event.get_eventdate(),"EEEE, MMMM dd, yyyy @ hh:mm aa" ,"EEEE, MMMM dd, yyyy @ hh:mm aa") );
					}

				}

				TextView t = (TextView) v.findViewById(R.id.titleText);
				if (t != null)
				{
					t.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
					t.setText(event.get_title());
				}

				// The long date is set again here whether or not the date check above passed.
				TextView longDateText = (TextView) v.findViewById(R.id.dateLongText);
				if(longDateText != null)
				{
					longDateText.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
					longDateText.setText(Utilities.getFormattedDate(event.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
				}


				// These tags are what pinIconClicked reads back; the position is stored as an
				// Integer.
				ImageView pin = (ImageView) v.findViewById(R.id.event_pin);
				pin.setTag(R.string.pinned_event_id, event.getEventid());
				pin.setTag(R.string.pinned_event_date_id, event.getEventdateid());
				pin.setTag(R.string.pinned_position, position);

				if(event.get_is_pinned() == 1)
				{
					pin.setImageResource(R.drawable.pin_active);
					ThemeCustomization.setBodyIconColorActive(pin);
				}
				else
				{
					pin.setImageResource(R.drawable.pin_inactive);
					ThemeCustomization.setBodyIconColor(pin);
				}

				final LinearLayout highlighter = (LinearLayout) v.findViewById(R.id.selected_event_item_highlighter);

				// DYNAMICALLY resizing selected-item highlighter view as per desired/required Height (Height of Main layout)
				ViewTreeObserver vto = v.getViewTreeObserver();
				// One-shot listener that removes itself on the first layout, then gives the
				// highlighter the row's measured height so the highlight fills the whole row. The
				// removal method was renamed in API 16, hence the version branch.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						int width = v.getMeasuredWidth();
						int height = v.getMeasuredHeight();
						highlighter.setMinimumHeight(height);
					}
				});

				// A selected row gets the highlight colour and a transparent row background so the
				// highlight shows through; otherwise the highlighter is cleared.
				if(event.isSelected())
				{
					v.setSelected(true);
					// HIGHLIGHT SELECTED ITEM.
					highlighter.setBackgroundColor(getResources().getColor(R.color.selected_event_item));
					ThemeCustomization.setBodyHighlightColor(highlighter);
					// TRANSPARENT whole List Item ROW.
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				else
				{
					v.setSelected(false);
					highlighter.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			}
			return v;
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// RUNNABLES
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {

			// Runs on the UI thread after a successful load: builds the menu, closes the dialog
			// and redraws the list from m_events.
			setupAppMenu();
			m_ProgressDialog.dismiss();
			m_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs on the UI thread after a failure and shows responseMessage in an alert with an empty
	 * title.
	 */
	private Runnable responseError = new Runnable() {
		@Override
		public void run() {

			setupAppMenu();
			m_ProgressDialog.dismiss();
			Utilities.alert(HomeActivity.this, "", responseMessage);
		}
	};
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDrawerClosed(View arg0) {
	}

	@Override
	public void onDrawerOpened(View arg0) {
	}

	@Override
	public void onDrawerSlide(View arg0, float arg1) {
	}

	/**
	 * Active only when no pinned events exist; in the other case the toggle's override does the
	 * same work.
	 */
	@Override
	public void onDrawerStateChanged(int arg0) {

		// Hide the CRM menu when the stored crm flag is "0".
		if(crm.equals("0"))
		{
			findViewById(R.id.menu_crm).setVisibility(View.GONE);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OLD API based CODE
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void getEvents_OLD()
	{
		// Fetches open events from the server and builds Event objects. For each event it looks up
		// the pinned flag and the stored selection, opening and closing both databases once per
		// event. The code suffix added to each message tells which step failed: NE24 for an empty
		// reply, RE3 and RE4 for parser setup and XML syntax, NE25 for IO, NE26 for anything else.
		try {
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;

			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
			String apiUrl = CommContants.getEventsURL(shp.getString("USER_ID", "0"), "open", shp.getString("USER_ID_DOC", "0"));
			ResponseHandler<String> respHandler = new BasicResponseHandler();
			final HttpPost httpPost = new HttpPost(apiUrl);
			String response = httpClient.execute(httpPost, respHandler);

			if(response == null || response == "")
			{
				responseMessage = getString(R.string.communication_error) + "NE24";
				runOnUiThread(responseError);
				return;
			}

			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
			Document doc;

			try
			{
				dbFactory = DocumentBuilderFactory.newInstance();
				try {
					// Refuse DOCTYPE declarations to keep external entities out.
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					dbFactory.setExpandEntityReferences(false);
				}
				dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(new ByteArrayInputStream(response.trim().getBytes()));

				NodeList eventNode = doc.getElementsByTagName("event");

				if(eventNode != null)
				{
					if(eventNode.getLength() > 0)
					{
						// This assigns a new list to m_events rather than filling the one the
						// adapter holds.
						m_events = new ArrayList<Event>();

						for (int temp = 0; temp < eventNode.getLength(); temp++)
						{
							Node event_node = eventNode.item(temp);
							//this check makes sure we only look at Element nodes and not text content
							if (event_node.getNodeType() == Node.ELEMENT_NODE)
							{
								Element eventElement = (Element) event_node;
								Event eventObj = new Event();
								eventObj.setEventid(eventElement.getElementsByTagName("eventid").item(0).getTextContent());
								eventObj.setEventdateid(eventElement.getElementsByTagName("eventdateid").item(0).getTextContent());
								eventObj.set_title(eventElement.getElementsByTagName("title").item(0).getTextContent());
								eventObj.set_description(eventElement.getElementsByTagName("description").item(0).getTextContent());
								eventObj.set_eventlink(eventElement.getElementsByTagName("eventlink").item(0).getTextContent());
								eventObj.set_reglink(eventElement.getElementsByTagName("reglink").item(0).getTextContent());
								eventObj.set_eventdate(eventElement.getElementsByTagName("eventdate").item(0).getTextContent());
								eventObj.set_showregbutton(eventElement.getElementsByTagName("showregbutton").item(0).getTextContent());

								EventsDBAdapter dbHelper = new EventsDBAdapter(this);
								dbHelper.open();
								int is_pinned_flag_exists = 0;
								if(dbHelper.isPinnedEvent(eventObj.getEventid(), eventObj.getEventdateid()))
								{
									is_pinned_flag_exists = 1;
								}
								eventObj.set_is_pinned(is_pinned_flag_exists);
								dbHelper.close();

								// mark the event as selected if it matches the stored selection
								GlobalDBAdapter globalDbHelper = new GlobalDBAdapter(this);
								globalDbHelper.open();
								// Matches the same "eventid_eventdateid" form that the row click
								// stores.
								boolean is_this_event_selected = globalDbHelper.isMatched("SELECTED_EVENT", eventObj.getEventid() + "_" + eventObj.getEventdateid());
								globalDbHelper.close();
								eventObj.setSelected(is_this_event_selected);

								m_events.add(eventObj);
							}
						}

						Log.i("ARRAY", "" + m_events.size());
						runOnUiThread(returnRes);
					}
					else
					{
						responseMessage = getString(R.string.no_event);
						runOnUiThread(responseError);
					}
				}
				else
				{
					responseMessage = getString(R.string.no_event);
					runOnUiThread(responseError);
				}
			}
			catch (ParserConfigurationException e)
			{
				Log.e("BACKGROUND_PROC", e.getMessage());
				responseMessage = getString(R.string.response_error) + " RE3";
				runOnUiThread(responseError);
			}
			catch (SAXException e)
			{
				Log.e("BACKGROUND_PROC", e.getMessage());
				responseMessage = getString(R.string.response_error) + " RE4";
				runOnUiThread(responseError);
			}
			catch (IOException e)
			{
				Log.e("BACKGROUND_PROC", e.getMessage());
				responseMessage = getString(R.string.communication_error) + "NE25";
				runOnUiThread(responseError);
			}
		}
		catch (IOException e)
		{
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.communication_error) + "NE25";
			runOnUiThread(responseError);
		}
		catch (Exception e)

		{
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.communication_error) + "NE26";
			runOnUiThread(responseError);
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


	private void getEvents() {

		// Runs on the worker thread started in onCreate. It reads pinned, non-deleted rows into a
		// local list, marks the stored selection and hands the list to the UI thread. Any
		// exception, including a database failure, becomes a load_error alert.
		try
		{
			// QUERYING SQLITE DB for all list of PINNED EVENTS.
			EventsDBAdapter dbHelper = new EventsDBAdapter(this);
			dbHelper.open();

			Cursor c = dbHelper.getAllEventEntries("is_pinned = 1 and is_deleted = 0 ");
			// Filled here and handed to the adapter's list on the UI thread.
			final ArrayList<Event> events = new ArrayList<Event>();

			if(c.getCount() > 0)
			{
				if(c.moveToFirst())
				{
					do
					{
						Event eventObj = new Event();

						// COL Index query starts with 0.

						eventObj.setEventid(c.getString(1));
						eventObj.setEventdateid(c.getString(2));
						if(!c.isNull(3)) {
							eventObj.set_title(c.getString(3));
						}
						if(!c.isNull(4)) {
							eventObj.set_description(c.getString(4));
						}
						if (!c.isNull(8)) {
							eventObj.set_eventdate(c.getString(8));
						}
						if(!c.isNull(11)) {
							// A NULL pinned flag is treated as 0.
							eventObj.set_is_pinned(c.getInt(11));
						}
						else
							{
							eventObj.set_is_pinned(0);
						}

						events.add(eventObj);
					}while(c.moveToNext());
				}
			}
			c.close();

			dbHelper.close();

			// mark the stored selected event in the list
			GlobalDBAdapter globalDbHelper = new GlobalDBAdapter(this);
			globalDbHelper.open();

			// No stored selection gives null, and equalsIgnoreCase(null) is false, so no row is
			// marked.
			String selectedEventValue = globalDbHelper.getKeyMetaValue("SELECTED_EVENT");
			globalDbHelper.close();


			if(events.size() > 0)
			{
				for(int i=0; i<events.size(); i++) {

					String tmpEventId = events.get(i).getEventid() + "_" + events.get(i).getEventdateid();
					// Case is ignored: for example, "12_7" matches a stored "12_7", and that event
					// alone is marked selected.
					if (tmpEventId.equalsIgnoreCase(selectedEventValue)) {
						events.get(i).setSelected(true);
					} else
					{
						events.get(i).setSelected(false);
					}
				}
			}

			Log.i("ARRAY", "" + events.size());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter's list is changed only here on the UI thread. returnRes is then
					// run inline because this code is already on that thread.
					m_events.addAll(events);
					returnRes.run();
				}
			});
		}
		catch (Exception e)
		{
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.load_error);
			runOnUiThread(responseError);
		}
	}

}

/*
 * Lists the user's open events from a server XML feed and lets the user pin an event or make one
 * the working event. onCreate starts a background thread that runs getEvents, which fetches the
 * feed, writes each event into the local events table with its pinned and selected flags, and
 * posts returnRes or responseError to the UI thread. Tapping a row builds a CSV of the locally
 * sold tickets and posts it through UploadTicketDataPost. That task's outcome, or a direct
 * "success" when no sold-ticket table exists, reaches update, which clears the local ticket
 * tables, stores the tapped event as SELECTED_EVENT and fetches that event's ticket list into
 * shared preferences. The fields responseMessage, result, eventObj and m_events are written by one
 * step and read by a later one.
 */
package com.fenrotia.code;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.daldenix.type.Tickets;
import com.daldenix.util.AllTicketListDBAdapter;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.ThemeCustomization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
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
 * Registers itself as the drawer listener so the menu_crm entry can be hidden on every drawer
 * state change. Its update method is where every upload outcome arrives, from the upload task or
 * straight from the row click.
 */
public class EventsActivity extends GlobalActivity implements
		DrawerLayout.DrawerListener, Observer {

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Shown at the end of onCreate and dismissed by returnRes, responseError and the upload task's
	 * callbacks.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private EventAdapter m_adapter;
	private Runnable viewEvents;
	/**
	 * The list handed to the adapter in onCreate. getEvents later assigns a new list to this
	 * field, but the adapter keeps the first one, so returnRes has to copy entries across with
	 * clear and add.
	 */
	private ArrayList<Event> m_events = null;

	/**
	 * Set on each row tap that starts an upload, and reset to null when that upload finishes or is
	 * cancelled.
	 */
	private UploadTicketDataPost uploadTicketDataTaskPost;

	/**
	 * Written by a background step just before responseError is posted, so the alert shows the
	 * message of the step that failed.
	 */
	private String responseMessage = "";
	private String organizationID = "";
	private String selected_scan_mode = "0", selected_event_id = "";

	TextView selectHintHeader, pinHintHeader;
	private SharedPreferences shp;
	/**
	 * When this is "0", the menu_crm entry is hidden before the drawer opens and on each drawer
	 * state change.
	 */
	private String crm;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);
		shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
		crm = shp.getString("crm_Key", "");

		GlobalFlags.setIsShow(false);
		/** Setting Left slider menu screen start **/
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(this);
		m_events = new ArrayList<Event>();
		// The adapter and its items field both refer to this same list object. update relies on
		// that when it walks m_adapter.items.
		this.m_adapter = new EventAdapter(this, R.layout.event_row, m_events);

		selectHintHeader = (TextView) findViewById(R.id.select_event_header_hint);
		pinHintHeader = (TextView) findViewById(R.id.select_event_header_hint2);
		selectHintHeader.setTypeface(TextFont
				.robotoRegularFont(getApplicationContext()));
		pinHintHeader.setTypeface(TextFont.robotoLightFont(getApplicationContext()));

		eventsList = (ListView) findViewById(R.id.list_of_events);
		// Single choice lets one row at a time take the selected state. The highlight itself comes
		// from each Event's selected flag in getView.
		eventsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		eventsList.setAdapter(this.m_adapter);

		// Flow on tap: look up the stored selected event, upload its sold tickets, then let update
		// switch the selection to the tapped row. Without an upload, the switch happens at once.
		eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, long id) {
				SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE",
						Context.MODE_PRIVATE);
				organizationID = shp.getString("USER_ID", "0");
				try {
					GlobalDBAdapter _GlobalDBAdapter = new GlobalDBAdapter(EventsActivity.this);
					_GlobalDBAdapter.open();
					// SELECTED_EVENT holds "<eventid>_<eventdateid>". For "120_45" the split gives
					// "120" as the event id and "45" as the date id, and these are used to load
					// eventObj.
					String _eventInfo = _GlobalDBAdapter.getKeyMetaValue("SELECTED_EVENT");
					_GlobalDBAdapter.getKeyMetaValue("IS_OFFLINE_MODE");
					_GlobalDBAdapter.close();

					if ((_eventInfo != "") && (!_eventInfo.equalsIgnoreCase("0"))) {
						EventsDBAdapter _EventsDBAdapter = new EventsDBAdapter(EventsActivity.this);
						_EventsDBAdapter.open();
						String[] selectedEVENT_INFO = _eventInfo.split("_");
						eventObj = _EventsDBAdapter.getSelectedEventInfo(selectedEVENT_INFO[0], selectedEVENT_INFO[1]);
						_EventsDBAdapter.close();
					}
				} catch (Exception e) {
					// A lookup failure shows error_loading_information, but the handler still goes
					// on to the upload step with whatever eventObj already holds.
					Log.e("BACKGROUND_PROC", e.getMessage());
					System.out.println("***********"
							+ Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					responseMessage = getString(R.string.error_loading_information);
					runOnUiThread(responseError);
				}

				SelledTicketDBAdapter _SelledTicketDBAdapter = new SelledTicketDBAdapter(EventsActivity.this);
				_SelledTicketDBAdapter.open();
				// A sold-ticket table means local sales may need uploading first. Without one,
				// update is called directly with "success", which passes its failure checks.
				if(_SelledTicketDBAdapter.isTableExists()){
					try {
						SelledTicketDBAdapter _SelledTicketDBAdapter1 = new SelledTicketDBAdapter(EventsActivity.this);
						_SelledTicketDBAdapter1.open();
						if(_SelledTicketDBAdapter1.isTableExists()){
							// Reset so that a table with no rows leaves result null rather than
							// the CSV from an earlier tap.
							result = null;
							Cursor _CursorAvailable = _SelledTicketDBAdapter1.getAllTicketEntries();
							getString(R.string.app_name);
							if ((_CursorAvailable.getCount() > 0) && (_CursorAvailable.moveToFirst())) {
								// The CSV has a fixed header of sixteen names and then one line
								// per cursor row. Columns 1 to 16 are written in order and column
								// 0 is skipped. Each value is wrapped in double quotes and
								// separated by commas, and the last value ends the line. For
								// example, a row whose columns 1 and 2 are 9 and 2020 starts with
								// "9","2020",.
								result = "OrderID,OrderDate,OrgID,OrderTotal,FirstName,LastName,EmailAddress,Phone,ItemID,Qty," +
										"Price,ServiceFee,ServiceFeePromoter,FacilityFee,Total,TimeEntry\n";

								do {
									result += "\"" + _CursorAvailable.getString(1) + "\",";
									result += "\"" + _CursorAvailable.getString(2) + "\",";
									result += "\"" + _CursorAvailable.getString(3) + "\",";
									result += "\"" + _CursorAvailable.getString(4) + "\",";
									result += "\"" + _CursorAvailable.getString(5) + "\",";
									result += "\"" + _CursorAvailable.getString(6) + "\",";
									result += "\"" + _CursorAvailable.getString(7) + "\",";
									result += "\"" + _CursorAvailable.getString(8) + "\",";
									result += "\"" + _CursorAvailable.getString(9) + "\",";
									result += "\"" + _CursorAvailable.getString(10) + "\",";
									result += "\"" + _CursorAvailable.getString(11) + "\",";
									result += "\"" + _CursorAvailable.getString(12) + "\",";
									result += "\"" + _CursorAvailable.getString(13) + "\",";
									result += "\"" + _CursorAvailable.getString(14) + "\",";
									result += "\"" + _CursorAvailable.getString(15) + "\",";
									result += "\"" + _CursorAvailable.getString(16) + "\"\n";
								} while (_CursorAvailable.moveToNext());
							}
						} else {
							Log.e("TAG", "no data for upload");
						}

						_SelledTicketDBAdapter1.close();
						Log.e("TAG", "result " + result);
						String uploadPath = CommContants.getTicketUploadDataURL();
						uploadTicketDataTaskPost = new UploadTicketDataPost(view, position);
						if(eventObj != null){
							// The argument order matters: doInBackground reads index 1 as the
							// event id, index 2 as the event date id and index 5 as the CSV. When
							// eventObj is null, nothing is posted and update is not reached for
							// this tap.
							uploadTicketDataTaskPost.execute(uploadPath, eventObj.getEventid(),
									eventObj.getEventdateid(), "", organizationID, result);
						}

					} catch (Exception e) {
						Log.e("BACKGROUND_PROC", e.getMessage());

						// After a failure here, no update call follows, so the selection stays
						// unchanged.
						m_ProgressDialog.dismiss();
					}
				} else {
					update("UploadTicketDataTask", "success", view, position);
				}

				_SelledTicketDBAdapter.close();
			}
		});

		viewEvents = new Runnable() {
			public void run() {
				getEvents();
			}
		};

		// The dialog is assigned after the thread starts, but the runnables that dismiss it are
		// posted to the UI thread. They can only run after onCreate returns, so m_ProgressDialog
		// is set by then.
		Thread thread = new Thread(null, viewEvents, "MagentoBackground");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(EventsActivity.this, getString(R.string.please_wait),
				"Retrieving data ...", true);
	}

	/**
	 * Opens the left drawer when it is hidden and closes it otherwise. The menu_crm entry is
	 * hidden before opening when crm is "0".
	 */
	public void toggleMenuDrawer(View view) {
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
	 * The tapped view must be the RelativeLayout that holds the event_pin icon, because the event
	 * ids and the row position are read from tags that getView put on that icon.
	 */
	public void pinIconClicked(View view) {
		// Cast tapped view to RelativeLayout
		RelativeLayout relativeLayout = (RelativeLayout) view;
		// Get the pin ImageView from tapped RelativeLayout
		ImageView pin_icon = (ImageView) relativeLayout
				.findViewById(R.id.event_pin);
		String pinnedId = (String) pin_icon.getTag(R.string.pinned_event_id);
		String pinnedDateId = (String) pin_icon.getTag(R.string.pinned_event_date_id);
		EventsDBAdapter _EventsDBAdapter = new EventsDBAdapter(EventsActivity.this);
		_EventsDBAdapter.open();
		// Toggles the pin. An unpinned event is stored as 1 and a pinned one as 0, and the adapter
		// item at the tagged position gets the same value. notifyDataSetChanged then redraws the
		// icon.
		if (!_EventsDBAdapter.isPinnedEvent(pinnedId, pinnedDateId)) {
			_EventsDBAdapter.setPinnedValue(1, pinnedId, pinnedDateId);
			m_adapter.getItem(
					Integer.valueOf(pin_icon.getTag(R.string.pinned_position)
							.toString())).set_is_pinned(1);
		} else {
			_EventsDBAdapter.setPinnedValue(0, pinnedId, pinnedDateId);
			m_adapter.getItem(
					Integer.valueOf(pin_icon.getTag(R.string.pinned_position)
							.toString())).set_is_pinned(0);
		}
		_EventsDBAdapter.close();
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the worker thread started by update. It posts to the ticket URL for the selected
	 * event date, parses the XML reply into ticket entries, and stores them as a Gson JSON array
	 * under a fixed key in the selected-event preferences file. If an IOException occurs, nothing
	 * is stored and the previous value stays.
	 */
	private void getAllTickets(String myUrl){
		HttpParams myParams = new BasicHttpParams();

		// 100000 ms is a 100 second connection timeout, ten times the 10000 ms used by getEvents.
		HttpConnectionParams.setConnectionTimeout(myParams, 100000);
		DefaultHttpClient httpClient = new DefaultHttpClient(myParams);

		// BasicResponseHandler returns the body as a String and throws an HttpResponseException,
		// which is an IOException, for a status of 300 or above.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		HttpPost httpPost = new HttpPost(myUrl);


		try {
			String result = httpClient.execute(httpPost, responseHandler);

			ArrayList<VBOTicketsType> ticketList = getTicketsDetails(result);

			Gson gson = new Gson();
			String json = gson.toJson(ticketList);

			SharedPreferences shareSelectedEventResponse = getSharedPreferences("vbo_ticket_selected_event_response", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shareSelectedEventResponse.edit();
			editor.putString("vbo_ticket_selected_event_response_key", json);

			// commit writes synchronously, which is acceptable here because this runs off the UI
			// thread.
			editor.commit();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The event named by SELECTED_EVENT at the last row tap. Its ids identify which event the
	 * uploaded sales belong to.
	 */
	private Event eventObj;

	private ListView eventsList;
	/**
	 * The sold-ticket CSV built during the last row tap, or null when there were no rows.
	 */
	private String result;

	/**
	 * Parses ticket XML only when an rss element is present. It then collects every ticket element
	 * anywhere in the document, reading the text of its first tixid and tixname children, and
	 * marks each entry as checked. Parser and IO errors are printed, and the list built so far is
	 * returned, which may be empty.
	 */
	private ArrayList<VBOTicketsType> getTicketsDetails(String response) {
		ArrayList<VBOTicketsType> ticketList = new ArrayList<VBOTicketsType>();
		DocumentBuilderFactory xmlfactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = xmlfactory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(response
					.trim().getBytes()));
			NodeList resultNode = doc.getElementsByTagName("rss");

			if (resultNode != null && resultNode.getLength() > 0) {
				doc.getElementsByTagName("channel");

				NodeList ticketNodes = doc
						.getElementsByTagName("ticket");
				if (ticketNodes != null
						&& ticketNodes.getLength() > 0) {

					VBOTicketsType ticket = null;
					for (int ticketCount = 0; ticketCount < ticketNodes
							.getLength(); ticketCount++) {
						Node curNode = ticketNodes.item(ticketCount);

						if (curNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) curNode;

							ticket = new VBOTicketsType();

							String ticket_id = eElement
									.getElementsByTagName("tixid").item(0)
									.getTextContent();
							String ticket_name = eElement
									.getElementsByTagName("tixname").item(0)
									.getTextContent();

							ticket.setTicketId(ticket_id);
							ticket.setTicketName(ticket_name);
							ticket.setIsChecked(true);
							ticketList.add(ticket);
						} else {
							Log.i("checkit", "notworkedElementNode");
						}
					}

				}

			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ticketList;
	}

	// XML Handing Code
	private void getEvents() {
		// Runs on the background thread from onCreate. It fetches the open events, rewrites the
		// events table, and fills m_events with fully flagged Event objects. Every path ends by
		// posting either returnRes or responseError, so the progress dialog gets dismissed.
		try {
			String urlPath;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;
			HttpParams myParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
			DefaultHttpClient httpClient = new DefaultHttpClient(myParams);
			SharedPreferences shp = getSharedPreferences("VBO_TOUCH_PREF_FILE",
					Context.MODE_PRIVATE);
			// The user ids default to "0" when they are missing from preferences, so a request is
			// still sent before login data exists.
			urlPath = CommContants.getEventsURL(shp.getString("USER_ID", "0"),
					"open", shp.getString("USER_ID_DOC", "0"));

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			HttpPost httpPost = new HttpPost(urlPath);
			String response = httpClient.execute(httpPost, responseHandler);

			// An empty body is reported as a communication error with code NE21.
			if (response != null && !response.isEmpty()) {
				builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new ByteArrayInputStream(response
						.trim().getBytes()));
				NodeList eventNodes = doc
						.getElementsByTagName("event");

				// At least one event element is needed before the tables are touched, so a reply
				// with no events leaves the stored events as they were and shows no_event.
				if (eventNodes != null
						&& eventNodes.getLength() > 0) {

					EventsDBAdapter _EventsDBAdapter = new EventsDBAdapter(EventsActivity.this);
					_EventsDBAdapter.open();
					_EventsDBAdapter.createTablesIFNotExists();
					_EventsDBAdapter.deleteAllEvents();
					_EventsDBAdapter.close();

					GlobalDBAdapter _GlobalDBAdapter = new GlobalDBAdapter(EventsActivity.this);
					_GlobalDBAdapter.open();
					_GlobalDBAdapter.createTablesIFNotExists();
					_GlobalDBAdapter.close();
					// A new list is built here, and returnRes copies it into the adapter's own
					// list on the UI thread.
					m_events = new ArrayList<Event>();
					Event event = null;
					for (int eventCount = 0; eventCount < eventNodes
							.getLength(); eventCount++) {
						Node curNode = eventNodes.item(eventCount);

						if (curNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) curNode;

							event = new Event();

							event.setEventid(eElement
									.getElementsByTagName("eventid").item(0)
									.getTextContent());
							event.setEventdateid(eElement
									.getElementsByTagName("eventdateid")
									.item(0).getTextContent());
							event.set_title(eElement
									.getElementsByTagName("title").item(0)
									.getTextContent());
							event.set_description(eElement
									.getElementsByTagName("description")
									.item(0).getTextContent());
							event.set_eventlink(eElement
									.getElementsByTagName("eventlink").item(0)
									.getTextContent());
							event.set_reglink(eElement
									.getElementsByTagName("reglink").item(0)
									.getTextContent());
							event.set_eventdate(eElement
									.getElementsByTagName("eventdate").item(0)
									.getTextContent());
							event.set_showregbutton(eElement
									.getElementsByTagName("showregbutton")
									.item(0).getTextContent());
							_EventsDBAdapter.open();
							// An event already in the table is updated with is_deleted set to 0;
							// otherwise it is inserted. The pinned flag is then read back from the
							// table so an earlier pin carries over to the refreshed event.
							if (_EventsDBAdapter.isExist(event.getEventid(), event.getEventdateid())) {
								event.set_is_deleted(0);
								_EventsDBAdapter.updateEntry(event,
										event.getEventid(), event.getEventdateid());
							} else {
								_EventsDBAdapter.insertEventEntry(event);
							}
							int _is_pinned = (_EventsDBAdapter.isPinnedEvent(event.getEventid(), event.getEventdateid())) ? 1
									: 0;
							event.set_is_pinned(_is_pinned);
							_EventsDBAdapter.close();
							_GlobalDBAdapter.open();
							// The event is marked selected when SELECTED_EVENT equals its
							// "<eventid>_<eventdateid>" key, for example "120_45". getView
							// highlights that row.
							boolean isMathed = _GlobalDBAdapter.isMatched("SELECTED_EVENT",event.getEventid() + "_" + event.getEventdateid());
							_GlobalDBAdapter.close();
							event.setSelected(isMathed);
							m_events.add(event);
						}
					}
					Log.i("ARRAY", "" + m_events.size());
					runOnUiThread(returnRes);

				} else {
					responseMessage = getString(R.string.no_event);
					runOnUiThread(responseError);
				}
			} else {
				responseMessage = getString(R.string.communication_error)
						+ "NE21";
				runOnUiThread(responseError);
			}
		} catch (ParserConfigurationException e) {
			// The suffixes RE1, RE2, NE22 and NE23 tell which kind of exception ended the fetch:
			// parser setup, XML syntax, IO, or anything else.
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.response_error) + " RE1";
			runOnUiThread(responseError);
		} catch (SAXException e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.response_error) + " RE2";
			runOnUiThread(responseError);
		} catch (IOException e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.communication_error) + "NE22";
			runOnUiThread(responseError);
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
			responseMessage = getString(R.string.communication_error) + "NE23";
			runOnUiThread(responseError);
		}
	}

	/**
	 * Renders each Event as an event_row view with its dates, title, pin icon and selection
	 * highlight.
	 */
	private class EventAdapter extends ArrayAdapter<Event> {

		private ArrayList<Event> items;
		/**
		 * The row index modulo 2 picks one of these two entries, and both are white.
		 */
		private int[] colors = new int[] { Color.parseColor("#FFFFFF"),
				Color.parseColor("#FFFFFF") };
		View v;

		public EventAdapter(Context context, int textViewResourceId,
				ArrayList<Event> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused and only inflated when none is supplied. Every field
			// below is reset so that no state from a previous event carries over.
			v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.event_row, null);
			}
			// For example, position 5 gives 5 % 2 = 1, the second color.
			final int colorPos = position % colors.length;
			v.setBackgroundColor(colors[colorPos]);
			Event event = items.get(position);
			if (event != null) {
				TextView mDateText = (TextView) v.findViewById(R.id.mDateText);
				if (mDateText != null) {
					mDateText.setTypeface(TextFont
							.robotoLightFont(getApplicationContext()));
					// The short and long date views both come from get_eventdate through
					// Utilities.getFormattedDate, called with different pattern arguments.
					mDateText.setText(Utilities.getFormattedDate(
							event.get_eventdate(), "MMM",
							"EEEE, MMMM dd, yyyy @ hh:mm aa"));
				}
				TextView titleText = (TextView) v.findViewById(R.id.titleText);
				if (titleText != null) {
					titleText.setTypeface(TextFont
							.robotoRegularFont(getApplicationContext()));
					titleText.setText(event.get_title());
				}

				TextView mDateLongText = (TextView) v
						.findViewById(R.id.dateLongText);
				if (mDateLongText != null) {
					mDateLongText.setTypeface(TextFont
							.robotoLightFont(getApplicationContext()));
					mDateLongText.setText(Utilities.getFormattedDate(
							event.get_eventdate(),
							"EEEE, MMMM dd, yyyy @ hh:mm aa",
							"EEEE, MMMM dd, yyyy @ hh:mm aa"));
				}
				// pinIconClicked reads these three tags back from the icon, so they must be set on
				// every bind, including for recycled views.
				ImageView pin_icon = (ImageView) v.findViewById(R.id.event_pin);
				pin_icon.setTag(R.string.pinned_event_id, event.getEventid());
				pin_icon.setTag(R.string.pinned_event_date_id,
						event.getEventdateid());
				pin_icon.setTag(R.string.pinned_position, position);
				if (event.get_is_pinned() == 1) {
					pin_icon.setImageResource(R.drawable.pin_active);
					ThemeCustomization.setBodyIconColorActive(pin_icon);
				} else {
					pin_icon.setImageResource(R.drawable.pin_inactive);
					ThemeCustomization.setBodyIconColor(pin_icon);
				}

				final LinearLayout selected_event_item_highlighter = (LinearLayout) v
						.findViewById(R.id.selected_event_item_highlighter);
				// The listener removes itself on its first call, using the older method name
				// before Jelly Bean. It then sets the highlighter's minimum height to the row's
				// measured height.
				v.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Ensure you call it only once :
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									v.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								} else {
									v.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								}
								// Stretch the highlighter to the measured row height
								v.getMeasuredWidth();
								int l_pars_height = v.getMeasuredHeight();

								selected_event_item_highlighter
										.setMinimumHeight(l_pars_height);
							}
						});

				// A selected row gets a transparent background so the themed highlighter shows
				// through. An unselected row clears the highlighter and keeps the white row color.
				if (event.isSelected()) {
					v.setSelected(true);
					selected_event_item_highlighter
							.setBackgroundColor(getResources().getColor(
									R.color.dark_pink));
					ThemeCustomization
							.setBodyHighlightColor(selected_event_item_highlighter);
					v.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				} else {
					v.setSelected(false);

					selected_event_item_highlighter
							.setBackgroundColor(getResources().getColor(
									R.color.transparent));
				}
			}
			return v;
		}
	}

	/**
	 * Runs on the UI thread after getEvents succeeds. The adapter's list is replaced only when
	 * events were parsed; otherwise the rows shown earlier stay.
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			if (m_events != null && m_events.size() > 0) {
				m_adapter.clear();
				for (int i = 0; i < m_events.size(); i++) {
					m_adapter.add(m_events.get(i));
				}
			}
			setupAppMenu();
			m_ProgressDialog.dismiss();
			m_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs on the UI thread after a failed step. It closes the dialog and shows whatever
	 * responseMessage was set just before this was posted.
	 */
	private Runnable responseError = new Runnable() {
		@Override
		public void run() {
			setupAppMenu();
			m_ProgressDialog.dismiss();
			Utilities.alert(EventsActivity.this, "", responseMessage);
		}
	};

	/**
	 * Required by DrawerListener. Only state changes need handling here.
	 */
	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// Hides the menu_crm entry on every drawer state change while crm is "0".
		if (crm.equals("0")) {
			findViewById(R.id.menu_crm).setVisibility(View.GONE);
		}
	}

	/**
	 * Parses ticket XML. When it finds at least one ticket element, it empties the all-tickets and
	 * sold-tickets tables, then upserts each ticket into the all-tickets table by itemid. Parser
	 * and IO errors are printed and the tables are left as they were.
	 */
	private void saveTicketData(String result) {
		if (result != null && result != "") {
			DocumentBuilderFactory xmlfactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;
			try {
				builder = xmlfactory.newDocumentBuilder();
				Document doc = builder.parse(new ByteArrayInputStream(result
						.trim().getBytes()));
				NodeList resultNode = doc.getElementsByTagName("ticket");

				if (resultNode != null && resultNode.getLength() > 0) {
					AllTicketListDBAdapter _AllTicketListDBAdapter = new AllTicketListDBAdapter(EventsActivity.this);
					_AllTicketListDBAdapter.open();
					_AllTicketListDBAdapter.createTablesIFNotExists();
					_AllTicketListDBAdapter.deleteAllData();
					_AllTicketListDBAdapter.createTablesIFNotExists();
					_AllTicketListDBAdapter.close();

					SelledTicketDBAdapter _SelledTicketDBAdapter = new SelledTicketDBAdapter(EventsActivity.this);
					_SelledTicketDBAdapter.open();
					_SelledTicketDBAdapter.createTablesIFNotExists();
					_SelledTicketDBAdapter.deleteAllData();
					_SelledTicketDBAdapter.close();

					ArrayList<Tickets> ticketList = new ArrayList<Tickets>();

					Tickets ticket = null;
					for (int ticketCount = 0; ticketCount < resultNode
							.getLength(); ticketCount++) {
						Node curNode = resultNode.item(ticketCount);

						if (curNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) curNode;

							ticket = new Tickets();

							ticket.setItemid(eElement
									.getElementsByTagName("itemid").item(0)
									.getTextContent());
							ticket.setItemsection(eElement
									.getElementsByTagName("itemsection")
									.item(0).getTextContent());
							ticket.setItemname(eElement
									.getElementsByTagName("itemname").item(0)
									.getTextContent());
							// qty must be a plain integer string such as "3". Any other text
							// throws a NumberFormatException, which none of the catch blocks below
							// handle.
							ticket.setQty(Integer.parseInt(eElement
									.getElementsByTagName("qty").item(0)
									.getTextContent()));
							ticket.setPrice(eElement
									.getElementsByTagName("price").item(0)
									.getTextContent());
							ticket.setServicefee(eElement
									.getElementsByTagName("servicefee").item(0)
									.getTextContent());
							ticket.setServicefeepromoter(eElement
									.getElementsByTagName("servicefeepromoter")
									.item(0).getTextContent());
							ticket.setFacilityfee(eElement
									.getElementsByTagName("facilityfee")
									.item(0).getTextContent());
							ticket.setTotal(eElement
									.getElementsByTagName("total").item(0)
									.getTextContent());
							ticket.setTimedentry(eElement
									.getElementsByTagName("timedentry").item(0)
									.getTextContent());
							ticket.setIsprimary(eElement
									.getElementsByTagName("isprimary").item(0)
									.getTextContent());
							ticket.setIssecondary(eElement
									.getElementsByTagName("issecondary")
									.item(0).getTextContent());
							ticket.setPrimaryno(eElement
									.getElementsByTagName("primaryno").item(0)
									.getTextContent());
							ticket.setSecondaryno(eElement
									.getElementsByTagName("secondaryno")
									.item(0).getTextContent());

							_AllTicketListDBAdapter.open();
							// Upserting by itemid means that a repeated itemid in the same reply
							// overwrites the row written for its earlier occurrence.
							if (_AllTicketListDBAdapter.isExist(ticket.getItemid())) {
								_AllTicketListDBAdapter.updateEntry(ticket,
										ticket.getItemid());
							} else {
								_AllTicketListDBAdapter.insertTicketEntry(ticket);
							}
							_AllTicketListDBAdapter.close();

							ticketList.add(ticket);

						}
					}

				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void update(final String className, final String result,
			final View view, final int position) {
		// Matching the class name with endsWith accepts both the upload task's results and the
		// direct call from the row click.
		if (className.endsWith("UploadTicketDataTask")) {

			// Any non-empty text other than the three failure markers counts as success, so the
			// server's reply body is not inspected beyond that.
			if (result != null && !TextUtils.isEmpty(result) && !result.equals("upload_failed")
					&& !result.equals("invalid_response") && !result.equals("task_cancelled")) {

				SelledTicketDBAdapter _SelledTicketDBAdapter = new SelledTicketDBAdapter(EventsActivity.this);
				_SelledTicketDBAdapter.open();
				// After a successful upload, the local sold and listed tickets are discarded
				// before the new event is selected.
				_SelledTicketDBAdapter.deleteAllData();
				_SelledTicketDBAdapter.close();

				AllTicketListDBAdapter _AllTicketListDBAdapter = new AllTicketListDBAdapter(EventsActivity.this);
				_AllTicketListDBAdapter.open();
				if (_AllTicketListDBAdapter.isTableExists()) {
					_AllTicketListDBAdapter.deleteAllData();
				}
				_AllTicketListDBAdapter.close();

				// m_adapter.items is the list the adapter displays, so this clears the selected
				// flag on every row before the tapped one is marked.
				for (int i = 0; i < m_adapter.items.size(); i++) {
					m_adapter.getItem(i).setSelected(false);
				}

				view.setSelected(true);

				GlobalDBAdapter _GlobalDBAdapter = new GlobalDBAdapter(EventsActivity.this);
				_GlobalDBAdapter.open();
				// The key is inserted on first use and updated afterwards, so only one
				// SELECTED_EVENT entry ever exists. Its value has the form
				// "<eventid>_<eventdateid>".
				if (!_GlobalDBAdapter.isKeyExist("SELECTED_EVENT")) {
					_GlobalDBAdapter.insertEntry("SELECTED_EVENT",
							m_adapter.getItem(position).getEventid()
									+ "_"
									+ m_adapter.getItem(position)
											.getEventdateid());
				} else {
					_GlobalDBAdapter.updateEntry("SELECTED_EVENT",
							m_adapter.getItem(position).getEventid()
									+ "_"
									+ m_adapter.getItem(position)
											.getEventdateid());
				}
				_GlobalDBAdapter.close();

				final String _uID = shp.getString("USER_ID", "0");
				final String _uIDDoc = shp.getString("USER_ID_DOC", "0");

				final String myUrl = CommContants.getTickOfSelectedEventUrl(m_adapter.getItem(position).getEventdateid(), _uID, _uIDDoc);

				m_adapter.getItem(position).setSelected(true);
				m_adapter.notifyDataSetChanged();

				// The ticket fetch does network IO, so it runs on a new thread. Its result only
				// reaches preferences, not the UI.
				new Thread(new Runnable() {
					public void run() {
						getAllTickets(myUrl);
					}
				}).start();
			} else {
				// Reached for upload_failed, invalid_response and task_cancelled. The previous
				// selection and the local ticket tables stay unchanged.
				Utilities.alert(EventsActivity.this, "", getString(R.string.upload_failed));
			}
		}
	}

	/**
	 * Posts a sold-ticket CSV for one event and reports the outcome to update, along with the
	 * tapped row's view and position. It expects the URL, event id, event date id, an unused slot,
	 * the organization id and the CSV, in that order.
	 */
	public class UploadTicketDataPost extends
			AsyncTask<String, Void, Boolean> {
		private String response;
		private View v;
		private int position;
		private String[] params;

		public UploadTicketDataPost(View v, int position) {
			this.v = v;
			this.position = position;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			this.params = params;
			try {
				String url = params[0];

				// This client is built with default parameters, without the explicit connection
				// timeouts that getEvents and getAllTickets set.
				HttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				HttpPost httpPost = new HttpPost(url);

				// Only indices 1, 2 and 5 are sent, as the form fields eid, edid and info. For
				// example, the arguments (url, "120", "45", "", "7", csv) send eid=120, edid=45
				// and info=csv, form-encoded.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("eid", params[1]));
				nameValuePairs.add(new BasicNameValuePair("edid", params[2]));
				nameValuePairs.add(new BasicNameValuePair("info", params[5]));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				response = httpclient.execute(httpPost, responseHandler);
				Log.e("TAG", "" + response);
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
		protected void onPostExecute(Boolean isSuccess) {
			// Runs on the UI thread, so the row view can be updated and alerts shown from update.
			uploadTicketDataTaskPost = null;
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			String responseValue = null;
			// Maps the outcome to what update expects: a failure becomes "upload_failed", a
			// success with a null or empty body becomes "invalid_response", and otherwise the body
			// itself is passed on.
			if (isSuccess) {
				if (response != null && response != "") {
					responseValue = response;
				} else {
					responseValue = "invalid_response";
				}
			} else {
				responseValue = "upload_failed";
			}
			update("UploadTicketDataTask", responseValue, v, position);
		}

		@Override
		protected void onCancelled() {
			// A cancelled upload is reported as "task_cancelled", which update treats as a
			// failure.
			uploadTicketDataTaskPost = null;
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			update("UploadTicketDataTask", "task_cancelled", v, position);
		}
	}

}

/*
 * Hosts a web checkout page for the event selected elsewhere in the app: it first obtains an order
 * identifier, then loads the sell page, and afterwards routes the sale to a payment screen or a
 * final screen. onCreate sends System.out and System.err to a log file, builds the WebView with a
 * JavaScript bridge, and posts loadEventInfo. loadEventInfo reads the selected event from the
 * local database and either loads the sell page straight away, using ids from the intent extras,
 * or starts GetOrderIDTask. Both AsyncTasks report through update(type, response), which parses
 * the XML reply and picks the next step. The fields orderID, uniqueOrderID, button_tag and
 * m_ProgressDialog are shared across these steps, so eventObj must be set before any URL is built.
 */
package com.fenrotia.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.gson.Gson;
import com.daldenix.post.CommContants;
import com.daldenix.type.Event;
import com.daldenix.type.ObserverIfc;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.FileManager;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.LocaleManager;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity implements ObserverIfc so that both background tasks can hand their result strings
 * to update on the main thread, tagged with the task's name.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SellActivity extends GlobalActivity implements ObserverIfc {
	
	/**
	 * Key read from the global database. loadEventInfo splits it on "_" and takes the first two
	 * parts as the event id and the event date id, so "12_34" gives "12" and "34".
	 */
	private String 							selected_event_id 		= "";
	/**
	 * Read in onCreate from the USER_ID preference, falling back to "0" when the preference is
	 * absent. It is sent as the first parameter of the order-id and sell-page URLs.
	 */
	private String							organizationID			= "";
	/**
	 * Paired with orderID. Both are set from the intent extras, from the order-id XML reply, or
	 * from the ORDER_ID/UNIQUE_ORDER_ID values stored for the same event date, and both are
	 * forwarded to the next screens.
	 */
	private String							uniqueOrderID		= "";
	/**
	 * Set in loadEventInfo. returnRes, retryOrderId and every sell-URL builder call dereference
	 * it, so none of them may run before the event has been loaded.
	 */
	private Event 							eventObj;
	private Runnable 						viewEvent;
	/**
	 * Cart total parsed from the carttotal element of the order-information reply. It is forwarded
	 * to the payment screen as the string extra "amount", for example 12.5 becomes "12.5".
	 */
	private double							amount					= 0.00;
	private DrawerLayout 					mDrawerLayout;
	private WebView 						mWebView;
	public String 							userAgent;
	/**
	 * One dialog reference shared by onCreate, the show/hide helpers, the WebChromeClient, both
	 * tasks and the error runnables. hideProgressDialog sets it back to null, so code that
	 * dismisses it directly checks for null first.
	 */
	private ProgressDialog 					m_ProgressDialog 		= null;
	/**
	 * Text shown by the responseError runnable, so it must be assigned before that runnable is
	 * posted.
	 */
	private String							responseMessage			= "";
	/**
	 * References to the running tasks. They are cleared in each task's onPostExecute and
	 * onCancelled, and again in finish.
	 */
	private GetOrderIDTask 					get_OID_task			= null;
	private GetOrderInformationTask 		get_order_information_task	= null;
	/**
	 * Zero means no order yet. handleButtonClicked will not check the cart while it is zero and
	 * offers a retry of the order-id request instead.
	 */
	private int 							orderID;
	private FrameLayout 					webview_container;
	private String deviceName;
	
	/**
	 * When this preference value is "0", the CRM menu entry is hidden each time the drawer changes
	 * state or is opened through toggleMenuDrawer.
	 */
	private String 							crm;
	private SharedPreferences 				shp;
	
	/**
	 * Sent with every sell-page load. It carries the "lang" header taken from the stored language
	 * preference.
	 */
	private Map<String, String> 			extraHeaders;
	
	private ActionBarDrawerToggle 			mDrawerToggle;
	/**
	 * Tag of the payment button last pressed. update compares it with "cash" and "other" to choose
	 * the next screen, and any other tag takes the card path.
	 */
	private String 							button_tag				= "";
	private String gateWay;
	
	/**
	 * orgStream keeps the console stream that existed before the redirect. fileStream is the
	 * appending log file that receives both standard output and standard error from onCreate
	 * onward.
	 */
	PrintStream orgStream = null;
	PrintStream fileStream = null;
	/**
	 * Taken from the boolean extra keyed by the new_Order string resource. When true, the sell
	 * page is requested through getSellURLforNewOrder with the extra "neworder" argument instead
	 * of getSellURL.
	 */
	private boolean is_newOrder;
	/**
	 * Passed as the version argument to both sell-URL builders.
	 */
	private String appver = "2.1";
	
	/**
	 * Last raw string the page passed to changeActivity.
	 */
	private String jsonData="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell);
		// The headers are built before anything else so they already hold the language when
		// loadEventInfo or update first loads the sell page.
		extraHeaders = new HashMap<String, String>();
		extraHeaders.put("lang", LocaleManager.getLanguagePref(SellActivity.this));
		GlobalFlags.setIsShow(false);
		
		is_newOrder = getIntent().getBooleanExtra(getString(R.string.new_Order), false);
		
		// Device name, CRM flag and gateway come from the same private preference file that the
		// other reads in this class use.
		SharedPreferences s = getSharedPreferences(
				"VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
		deviceName = s.getString("offline_settings_info_device_name_key", "");
		crm = s.getString("crm_Key", "");
		gateWay = s.getString("gateway_Key", "");
		
		// Everything from the log redirect to posting loadEventInfo sits in one try. If the log
		// file cannot be opened, the view setup and the event load are skipped as well, because
		// the PrintStream is created first.
		try {
			orgStream = System.out;
			// The true flag opens the log in append mode, so each start adds to earlier output.
			// From here on println and printStackTrace in this process write to that file.
			fileStream = new PrintStream(new FileOutputStream(FileManager.getLogFilePath(SellActivity.this), true));
			System.setOut(fileStream);
			System.setErr(fileStream);
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tStarting Sell Activity");
			webview_container		= (FrameLayout) findViewById(R.id.webview_container);
			mDrawerLayout 	=	(DrawerLayout) findViewById(R.id.drawer_layout);
			
			mDrawerToggle 	=	new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.icon_menu, 
												R.string.blank, R.string.blank) {
				public void onDrawerClosed(View view) {
					
				}
				@Override
				public void onDrawerOpened(View drawerView) {
					
				}
				
				// Re-hides the CRM entry on every drawer state change when crm is "0", so it stays
				// hidden whether the drawer is swiped open or opened through the menu button.
				@Override
				public void onDrawerStateChanged(int newState) {
					if ((crm.equals("0"))) {
						findViewById(R.id.menu_crm).setVisibility(View.GONE);
					}
				}
			};
			
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			
			organizationID		= getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID", "0");
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tCurrent logged in organization id: " + organizationID);
			// The platform agent with " Mobile" appended. onProgressChanged applies it again on
			// every progress callback.
			userAgent	= System.getProperty("http.agent") + " Mobile";
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tInitialing web view.");
			// On a new instance mWebView has not been assigned yet, so this block builds and
			// configures the view exactly once per activity.
			if(mWebView == null) {
				mWebView= new WebView(this);
				mWebView.getSettings().setUserAgentString(userAgent);
				mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setDomStorageEnabled(true);
				// Cache, history and form data are cleared so the checkout page starts without
				// pages or entries left from an earlier load in this WebView.
				mWebView.clearCache(true);
				mWebView.clearHistory();
				mWebView.clearFormData();
				// Exposes the bridge to page scripts under the name JSInterface. The script
				// injected in onPageFinished calls window.JSInterface.changeActivity through it.
				mWebView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface"); 
				mWebView.setWebViewClient(new WebViewClient() {
					// Picks a message from the primary SSL error and keeps the generic
					// certificate-error text for any other code. Either button calls
					// handler.cancel, so the request is cancelled whichever button is pressed.
					public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				        Log.e("msg", "SSL error receive called");
				        AlertDialog.Builder builder = new AlertDialog.Builder(SellActivity.this);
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
				            default:
				            	break;
				        }
				        builder.setTitle(getString(R.string.ssl_certificate_error));
				        builder.setMessage(message);
				        
				        builder.setPositiveButton(getString(R.string.ok_), 
				        new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {
				                handler.cancel();
				            }
				        });
				        builder.setNegativeButton(getString(R.string.cancel_), 
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                handler.cancel();
				            }
				        });
				        AlertDialog dialog = builder.create();
				        dialog.show();
				    }
					
					@Override
					public void onPageFinished(WebView view, String url) {
						// Failures of the substring check or of the script injection are printed
						// to the log file and not shown to the user.
						try
						{
							// A substring test, so any URL that contains confirm.asp anywhere,
							// including in its query, triggers the handoff of the response_json
							// field's value.
							if(url.contains("confirm.asp"))
							{
								// hand the confirmation JSON of the page over to the native side
								view.loadUrl("javascript:( function () { window.JSInterface.changeActivity(document.getElementById('response_json').value); } () )");
							}
							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				mWebView.setWebChromeClient( new WebChromeClient()
				{
					// Progress below 100 shows the loading dialog and exactly 100 hides it. A
					// sequence of 10, 60 and 100 creates one dialog, because showProgressDialog
					// skips creation while a dialog is showing, and then dismisses it.
					public void onProgressChanged(WebView webView, int progress)
					{
						webView.getSettings().setUserAgentString(userAgent);
						if(progress < 100)
							showProgressDialog();
						if(progress == 100)
							hideProgressDialog();
					}
				});	
			}
			// The view is added only after it is configured. finish later removes it again by
			// clearing the container.
			webview_container.addView(mWebView);
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tWeb view initialized and added to parent container view.");
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tLoading event information");
			// The dialog appears before the event load starts. loadEventInfo is posted to the main
			// looper, so it runs on the UI thread after onCreate returns and can safely touch the
			// WebView.
			m_ProgressDialog	= ProgressDialog.show(SellActivity.this, getString(R.string.please_wait), getString(R.string.loading_data), true);
			new Handler().post(new Runnable() {
		         public void run() {
		             loadEventInfo();
		         }
			});
		}
		catch(Exception e)
		{
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}	
	@Override
	public void onPause() {
		super.onPause();
		hideProgressDialog();		
	}
	@Override
	public void finish() {
		webview_container.removeAllViews();
		viewEvent			= null;
		get_OID_task		= null;
		get_order_information_task	= null;
		super.finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	        mWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Creates a new dialog only when there is none or the current one is not showing, so repeated
	 * progress callbacks never stack dialogs.
	 */
	public void showProgressDialog() {
		if(m_ProgressDialog == null || !m_ProgressDialog.isShowing())
			m_ProgressDialog = ProgressDialog.show(SellActivity.this, getString(R.string.please_wait), getString(R.string.loading_information), true);
	}
	
	/**
	 * Dismisses the dialog and clears the reference. A second call finds null and does nothing.
	 */
	public void hideProgressDialog() {
		if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
	}
	
	/**
	 * Finds the drawer again if the field is still null, hides the CRM entry when crm is "0", then
	 * opens the left drawer or closes it if it is already visible.
	 */
	public void toggleMenuDrawer(View view) {
		if(mDrawerLayout == null)
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
			if ((crm.equals("0"))) {
				findViewById(R.id.menu_crm).setVisibility(View.GONE);
			}
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
		else
			mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	
	/**
	 * Runs only with a non-zero orderID and a non-empty organizationID; otherwise it offers a
	 * retry of the order-id request or a return home. A view whose tag is null, or that is not a
	 * Button, throws, and the outer catch only logs the error.
	 */
	public void handleButtonClicked(View v) {
		try {
		if(orderID != 0 && organizationID != null && !organizationID.equals("")) {
			// The tag is stored because the order-information task's callback has no other way to
			// know which payment button started it.
			button_tag = ((Button)v).getTag().toString();
			m_ProgressDialog	= ProgressDialog.show(SellActivity.this, getString(R.string.please_wait), getString(R.string.checking_cart), true);			
			// USER_ID_DOC (default "0") and the device name go into the order-information URL
			// together with the unique order id.
			String userCode			= getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");
			String orderInfoUrl		= CommContants.getOrderInformatinURL(uniqueOrderID, userCode, deviceName);
			Log.d("ORDERURL", orderInfoUrl);
			get_order_information_task	= new GetOrderInformationTask();
			get_order_information_task.execute(orderInfoUrl);
		} else
		{
			new AlertDialog.Builder(SellActivity.this)
			.setTitle("")
			.setMessage(getString(R.string.invalid_order_information))
			.setPositiveButton(getString(R.string.retry), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					retryOrderId();
				}
			})
			.setNegativeButton(getString(R.string.cancel), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent home		= new Intent(SellActivity.this, HomeActivity.class);
					startActivity(home);
					finish();
				}
			})
			.create().show();
		}
		}
		catch(Exception e)
		{
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}
	
	/**
	 * Restarts this activity with show_edit_order "1" and the current order ids in the extras.
	 * loadEventInfo then finds both ids and loads the sell page directly without requesting a new
	 * order. The WebView is destroyed before the new instance starts.
	 */
	public void editCartButtonClicked(View v) {
		Bundle extras 	= 	getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		extras.putString("show_edit_order", "1");
		extras.putString("orderID", String.valueOf(orderID));
		extras.putString("uniqueOrderID", uniqueOrderID);
		Intent intent	= 	new Intent(SellActivity.this, SellActivity.class);
		destroyWebView();
		Utilities.moveBundle(extras, intent);
		startActivity(intent);
		finish();
	}

	@Override
	public void update(String type, String response) {
		// The tasks pass exactly "GetOrderIDTask" or "GetOrderInformationTask", which the suffix
		// tests match. Any other type is ignored.
		if(type.endsWith("GetOrderIDTask")) {
			String msg		= getString(R.string.response_error);
			
			boolean order_loaded = false;
			// The three sentinel strings come from the tasks' onPostExecute and onCancelled. Only
			// a reply that is none of them is parsed as XML.
			if(response != "" && !response.equals("task_cancelled") && !response.equals("process_failed") && !response.equals("invalid_response")) {
				try {
					DocumentBuilderFactory dbf	= DocumentBuilderFactory.newInstance();
					DocumentBuilder db			= dbf.newDocumentBuilder();
		            InputStream is				= new ByteArrayInputStream(response.trim().getBytes());
					Document doc 				= db.parse(is);
					// getChildNodes on the Document returns its top-level nodes, normally the
					// single root element. The ids are read from the first orderid and
					// uniqueorderid elements beneath it, for example root > orderid 57 and
					// uniqueorderid "ab" give orderID 57 and uniqueOrderID "ab".
					NodeList oid_list			= doc.getChildNodes();
					if(oid_list != null && oid_list.getLength() > 0) {
						for(int i=0; i < oid_list.getLength(); i++) {
							Node nNode 		=	oid_list.item(i);
							if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement = (Element) nNode;
								// A missing orderid element makes item(0) null, and a non-numeric
								// value makes parseInt throw. Both land in the generic catch and
								// report a communication error.
								orderID			=	Integer.parseInt(eElement.getElementsByTagName("orderid").item(0).getTextContent());
								uniqueOrderID	=	eElement.getElementsByTagName("uniqueorderid").item(0).getTextContent();
								if(orderID != 0 && !"".equals(uniqueOrderID)) {
									// The view is cleared and reloaded before the new sell URL is
									// loaded over it.
									mWebView.clearCache(true);
									mWebView.clearView();
									mWebView.reload();
									String userCode			= getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");
									GlobalDBAdapter currentDB	= new GlobalDBAdapter(SellActivity.this);
									currentDB.open();
									// an order already stored for the same event date takes precedence
									if(currentDB.getKeyMetaValue("EVENT_ID").equalsIgnoreCase(eventObj.getEventid()) && 
											currentDB.getKeyMetaValue("EVENT_DATE_ID").equalsIgnoreCase(eventObj.getEventdateid()) && 
											currentDB.isKeyExist("ORDER_ID")) {
										// In that case the ids just parsed from the reply are
										// discarded, and the stored pair is used for the URL and
										// for every later screen.
										orderID				= Integer.parseInt(currentDB.getKeyMetaValue("ORDER_ID"));
										uniqueOrderID		= currentDB.getKeyMetaValue("UNIQUE_ORDER_ID");
									}
									currentDB.close();
									if(is_newOrder) {
										mWebView.loadUrl(CommContants.getSellURLforNewOrder(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), orderID, uniqueOrderID, userCode, deviceName, "neworder", appver), extraHeaders);
									} else {
										mWebView.loadUrl(CommContants.getSellURL(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), orderID, uniqueOrderID, userCode, deviceName, appver), extraHeaders);
									}
									// Remains false when the reply holds a zero id or an empty
									// unique id, and the message then becomes
									// invalid_order_information.
									order_loaded = true;
								}
								else
									msg		= getString(R.string.invalid_order_information);
							}
						}
					}
					else
						msg		= getString(R.string.response_error);
				}
				catch(ParserConfigurationException e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.response_error);
					order_loaded = false;
				}
				catch(SAXException e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.response_error);
					order_loaded = false;
				}
				catch(IOException e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.communication_error) + "NE41";
					order_loaded = false;
				}
				catch(Exception e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.communication_error) + "NE42";
					order_loaded = false;
				}
			}
			else {
				if(response.equals("task_cancelled"))
					msg		= getString(R.string.task_cancelled);
				else if(response.equals("process_failed"))
					msg		= getString(R.string.communication_error) + "NE43";
				else if(response.equals("invalid_response"))
					msg		= getString(R.string.response_error);
			}
			// Every failure, including the sentinel replies, ends in this dialog. Retry starts a
			// fresh GetOrderIDTask through retryOrderId, and cancel returns to the home screen.
			if(!order_loaded) {
				new AlertDialog.Builder(SellActivity.this)
				.setTitle("")
				.setMessage(msg)
				.setPositiveButton(getString(R.string.retry), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						retryOrderId();
					}
				})
				.setNegativeButton(getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent home		= new Intent(SellActivity.this, HomeActivity.class);
						startActivity(home);
						finish();
					}
				})
				.create().show();
			}
		}
		else if(type.endsWith("GetOrderInformationTask")) {
			// Starts as a generic response error and is replaced with cart_empty once a reply
			// parses, so a parsed cart with zero items shows the empty-cart text instead.
			String msg					= getString(R.string.response_error);
			
			
			String fullName				= "";
			String billAddress1			= "";
			String billZipCode			= "";
			String billEmailAddress		= "";
			String cardNumber			= "";
			String cardCode				= "";
			String phoneNumber			= "";
			
			int cart_count				= 0;
			// Same sentinel filter as the order-id branch. Each field below comes from the first
			// element with that tag name under the root.
			if(response != "" && !response.equals("task_cancelled") && !response.equals("process_failed") && !response.equals("invalid_response")) {
				try {
					DocumentBuilderFactory dbf	= DocumentBuilderFactory.newInstance();
					DocumentBuilder db			= dbf.newDocumentBuilder();
		            InputStream is				= new ByteArrayInputStream(response.trim().getBytes());
					Document doc 				= db.parse(is);
					NodeList info_list			= doc.getChildNodes();
					if(info_list != null && info_list.getLength() > 0) {
						for(int i=0; i < info_list.getLength(); i++) {
							Node nNode 		=	info_list.item(i);
							if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement 	= 	(Element) nNode;
								cart_count			=	Integer.parseInt(eElement.getElementsByTagName("cartcount").item(0).getTextContent());
								amount				=	Double.parseDouble(eElement.getElementsByTagName("carttotal").item(0).getTextContent());
								cardNumber			=	eElement.getElementsByTagName("creditcard").item(0).getTextContent();
								if(cardNumber != "") {
									// Trims the card number and turns dashes into spaces, so
									// "12-34" becomes "12 34".
									cardNumber			=	eElement.getElementsByTagName("creditcard").item(0).getTextContent().trim().replace("-", " ");
								}
								
								cardCode			=	eElement.getElementsByTagName("cardcode").item(0).getTextContent();
								billAddress1		=	eElement.getElementsByTagName("billaddress1").item(0).getTextContent();
								billZipCode			=	eElement.getElementsByTagName("billzipcode").item(0).getTextContent();
								String billFirstName	=	eElement.getElementsByTagName("billfirstname").item(0).getTextContent();
								String billLastName		=	eElement.getElementsByTagName("billlastname").item(0).getTextContent();
								// The name is built when at least one part is non-empty. First "A"
								// with last "" gives "A " with a trailing space.
								if(!"".equals(billFirstName) || !"".equals(billLastName)) {
									fullName			=	billFirstName + " " + billLastName;
								}
								phoneNumber			=	eElement.getElementsByTagName("billphone").item(0).getTextContent();
								billEmailAddress	=	eElement.getElementsByTagName("billemailaddress").item(0).getTextContent();
								msg					=	getString(R.string.cart_empty);
							}
						}
					}
					else
						msg		= getString(R.string.response_error) + " RE14";
				}
				catch(ParserConfigurationException e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.response_error) + " RE15";
				}
				catch(SAXException e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.response_error) + " RE16";
				}
				catch(IOException e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.communication_error) + "NE44";
				}
				catch(Exception e) {
					Log.e("CHECKIN_BACKGROUND_PROC", e.getMessage());
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
					msg		= getString(R.string.communication_error) + "NE45";
				}
			}
			else {
				if(response.equals("task_cancelled"))
					msg		= getString(R.string.task_cancelled);
				else if(response.equals("process_failed"))
					msg		= getString(R.string.communication_error) + "NE46";
				else if(response.equals("invalid_response"))
					msg		= getString(R.string.response_error) + " RE17";
			}
			// Only a positive cart count moves on to payment. Otherwise the last message is shown
			// in an alert and the user stays on the sell page.
			if(cart_count > 0) {
				// cart data is good to proceed. show activity
				try {
					Intent nextActivity = null;
					// Starts from the incoming extras. Each key is removed and written again so
					// values from this request replace those carried in.
					Bundle extras 		= 	(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
					
					if (extras.containsKey("orderID")) {
						extras.remove("orderID");
					}
					extras.putString("orderID", String.valueOf(orderID));
					
					if (extras.containsKey("uniqueOrderID")) {
						extras.remove("uniqueOrderID");
					}
					extras.putString("uniqueOrderID", uniqueOrderID);
					
					if (extras.containsKey("amount")) {
						extras.remove("amount");
					}
					extras.putString("amount", String.valueOf(amount));
					
					// "cash" opens CashActivity with name, phone and email. "other" opens
					// CashActivity with no billing extras. Any other tag takes the card path with
					// the full billing set.
					if(button_tag.equals("cash"))
					{
						nextActivity	= new Intent(SellActivity.this, CashActivity.class);
						if (extras.containsKey("fullName")) {
							extras.remove("fullName");
						}
						extras.putString("fullName", fullName);
						
						if (extras.containsKey("phone")) {
							extras.remove("phone");
						}
						extras.putString("phone", phoneNumber);
						
						if (extras.containsKey("email")) {
							extras.remove("email");
						}
						extras.putString("email", billEmailAddress);
						nextActivity.putExtra("payment_type", "cash");
						
					}
					else if(button_tag.equals("other"))
					{
						nextActivity	= new Intent(SellActivity.this, CashActivity.class);
						nextActivity.putExtra("payment_type", "other");
					}
					else
					{
						SharedPreferences s = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
						// An IS_PPH_ENABLED value of "1" sends the card path to PPHCreditActivity;
						// any other value, including the default "0", sends it to CreditActivity.
						String pph_flag = s.getString("IS_PPH_ENABLED", "0");
						if (extras.containsKey("fullName")) {
							extras.remove("fullName");
						}
						extras.putString("fullName", fullName);
						
						if (extras.containsKey("address")) {
							extras.remove("address");
						}
						extras.putString("address", billAddress1);
						
						if (extras.containsKey("zipCode")) {
							extras.remove("zipCode");
						}
						extras.putString("zipCode", String.valueOf(billZipCode));
						
						if (extras.containsKey("cardNumber")) {
							extras.remove("cardNumber");
						}
						extras.putString("cardNumber", cardNumber);
						
						if (extras.containsKey("cardCode")) {
							extras.remove("cardCode");
						}
						extras.putString("cardCode", String.valueOf(cardCode));
						
						if (extras.containsKey("phone")) {
							extras.remove("phone");
						}
						extras.putString("phone", phoneNumber);
						
						if (extras.containsKey("email")) {
							extras.remove("email");
						}
						extras.putString("email", billEmailAddress);
						
						if (pph_flag.equals("1")) {
							nextActivity	= new Intent(SellActivity.this, PPHCreditActivity.class);
						}
						else
						{
							nextActivity	= new Intent(SellActivity.this, CreditActivity.class);
						}				
					}
					// Loading is stopped and the WebView destroyed before leaving, so the page
					// does no more work once the payment screen starts.
					mWebView.stopLoading();
					destroyWebView();
					Utilities.moveBundle(extras, nextActivity);
					startActivity(nextActivity);
					finish();
				}
				catch(Exception e) {
					System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
					e.printStackTrace();
					System.out.println("***********");
				}
			}
			else {
				Utilities.alert(SellActivity.this, "", msg);
			}
		}
	}
	
	/**
	 * Shows the loading dialog and starts a new order-id request for the current event. eventObj
	 * must already be loaded, because its ids form part of the URL.
	 */
	private void retryOrderId() {
		m_ProgressDialog	= ProgressDialog.show(SellActivity.this, 
				getString(R.string.please_wait), 
				getString(R.string.loading_data), true);
		String userCode			= getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");
		String oidURL		= CommContants.getOrderIDURL(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), userCode, deviceName);
		get_OID_task	= new GetOrderIDTask();
		get_OID_task.execute(oidURL);
	}
	
	/**
	 * Runs on the UI thread because onCreate posts it through a Handler. An empty SELECTED_EVENT
	 * value shows the select_an_event alert, and a key without "_" makes the split index fail,
	 * which the catch reports as error_loading_information.
	 */
	private void loadEventInfo() {
		try {
			GlobalDBAdapter gDB		= new GlobalDBAdapter(SellActivity.this);
			gDB.open();
			selected_event_id			= gDB.getKeyMetaValue("SELECTED_EVENT");
			gDB.close();
			if(!selected_event_id.equals("")) {
				EventsDBAdapter eventsDB	= new EventsDBAdapter(SellActivity.this);
				eventsDB.open();
				String[] eventParts 		= selected_event_id.split("_");
				eventObj					= eventsDB.getSelectedEventInfo(eventParts[0], eventParts[1]);
				eventsDB.close();
				
				// Because this already runs on the UI thread, runOnUiThread runs returnRes at
				// once, and the header shows the event before any network request starts.
				this.runOnUiThread(this.returnRes);
				
				if(organizationID != null && !organizationID.equals("")) {
					if(getIntent().getExtras() != null)
					{
						Bundle extras 	= 	getIntent().getExtras();
						// A missing orderID extra gives 0 and a missing uniqueOrderID gives "".
						// The extra string must be numeric, or parseInt throws into the outer
						// catch.
						orderID			=	extras != null && extras.containsKey("orderID") ? Integer.parseInt(extras.getString("orderID")) : 0;
						uniqueOrderID	=	extras != null && extras.containsKey("uniqueOrderID") ? extras.getString("uniqueOrderID") : "";
						if(extras != null && extras.containsKey("show_edit_order")) {
							extras.getString("show_edit_order");
						}
					}
					
					// With both ids present the sell page loads directly. Otherwise GetOrderIDTask
					// fetches the ids, and update loads the page when it gets them.
					if(orderID != 0 && !uniqueOrderID.equalsIgnoreCase("")) {
						mWebView.clearCache(true);
						mWebView.clearView();
						mWebView.reload();
						String userCode		= getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");
						GlobalDBAdapter currentDB	= new GlobalDBAdapter(SellActivity.this);
						currentDB.open();
						
						// if EVENT_ID and EVENT_DATE_ID are the same, use the ORDER_ID stored for them
						if(currentDB.getKeyMetaValue("EVENT_ID").equalsIgnoreCase(eventObj.getEventid()) && 
								currentDB.getKeyMetaValue("EVENT_DATE_ID").equalsIgnoreCase(eventObj.getEventdateid()) && 
								currentDB.isKeyExist("ORDER_ID")) {
							orderID				= Integer.parseInt(currentDB.getKeyMetaValue("ORDER_ID"));
							uniqueOrderID		= currentDB.getKeyMetaValue("UNIQUE_ORDER_ID");
						}
						
						currentDB.close();
						if(is_newOrder) {
							mWebView.loadUrl(CommContants.getSellURLforNewOrder(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), orderID, uniqueOrderID, userCode, deviceName, "neworder", appver), extraHeaders);
						} else {
							mWebView.loadUrl(CommContants.getSellURL(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), orderID, uniqueOrderID, userCode, deviceName, appver), extraHeaders);
						}
					} else {
						String userCode			= getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID_DOC", "0");
						String oidURL		= CommContants.getOrderIDURL(organizationID, eventObj.getEventid(), eventObj.getEventdateid(), userCode, deviceName);
						get_OID_task	= new GetOrderIDTask();
						get_OID_task.execute(oidURL);
					}
				} else {
					// With no usable account id the loading dialog is closed, and the user is sent
					// to the login screen after acknowledging the alert.
					m_ProgressDialog.dismiss();
					new AlertDialog.Builder(SellActivity.this)
					.setTitle("")
					.setMessage("Invalid Account ID. Please Sign In again!")
					.setPositiveButton(getString(R.string.button_ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent login		= new Intent(SellActivity.this, LoginActivity.class);
							startActivity(login);
							finish();
						}
					})
					.create().show();
				}
			}
			else {
				responseMessage		= getString(R.string.select_an_event);
				this.runOnUiThread(responseError);
			}
		}
		catch(Exception e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
			e.printStackTrace();
			System.out.println("***********");
			responseMessage = getString(R.string.error_loading_information);
			this.runOnUiThread(responseError);
		}
		// Printed after both the success and the failure paths, since it follows the try and
		// catch.
		System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tEvent information loaded");
	}
	
	/**
	 * Fills the header with the event title and formatted date, applies the fonts, shows the cash
	 * button, hides the credit button and builds the app menu. Any exception is only logged.
	 */
	private Runnable returnRes = 	new Runnable() {
		@Override
		public void run() {
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tAdding event information to U.I elements");
			try {
				TextView eventTitleTV 				= (TextView) findViewById(R.id.titleText);
				eventTitleTV.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
				if(eventTitleTV != null) {
					eventTitleTV.setText(eventObj.get_title());
				}
				TextView eventDateLongTV			= (TextView) findViewById(R.id.dateLongText);
				eventDateLongTV.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
				if(eventDateLongTV != null) {
					eventDateLongTV.setText(Utilities.getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa", "EEEE, MMMM dd, yyyy @ hh:mm aa"));
				}
				
				TextView titleCheckOut 	= ((TextView)findViewById(R.id.checkOutTitle));
				titleCheckOut.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
				
					
				Button cashButton 		= ((Button)findViewById(R.id.cashButton));
				if(cashButton != null) {
					cashButton.setVisibility(View.VISIBLE);
				}
				((Button)findViewById(R.id.creditButton)).setVisibility(View.GONE);	
					
				setupAppMenu();
			}
			catch(Exception e) {
				System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
				e.printStackTrace();
				System.out.println("***********");
			}
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "\t\tEvent information added to U.I");
		}
	};
	
	/**
	 * Builds the menu, closes the loading dialog and shows responseMessage. Callers set the
	 * message before posting this runnable.
	 */
	private Runnable responseError	= new Runnable() {
		@Override
		public void run() {
			setupAppMenu();
			m_ProgressDialog.dismiss();
			Utilities.alert(SellActivity.this, "", responseMessage);
		}
	};
	
	/**
	 * HTTP/1.1 client with a UTF-8 content charset, plain sockets on port 80 and the default SSL
	 * socket factory on port 443, behind a thread-safe connection manager. If any step throws, a
	 * plain DefaultHttpClient is returned instead. GetOrderIDTask is its one caller here.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	    }
	    return new DefaultHttpClient();
	}
	
	/**
	 * Performs the order-id GET off the main thread. onPostExecute and onCancelled then turn the
	 * outcome into a response string or sentinel for update.
	 */
	public class GetOrderIDTask extends AsyncTask<String, Void, Boolean> {
		private String response;
		private String[] params;
		
		@Override
		protected Boolean doInBackground(String... params) {
			this.params				= params;
			HttpClient client = getNewHttpClient();
			
	        // Send request to service URL
	        boolean processResult	= false;
	        String service_url		= params[0];
	        // BasicResponseHandler returns the body as a string for a 2xx status and throws an
	        // HttpResponseException, a ClientProtocolException, for 300 and above, so
	        // processResult becomes true only when a body came back.
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        HttpGet getRequest		= new HttpGet(service_url);
	        try { 
	            // Execute the GET call and obtain the response
	            response			= client.execute(getRequest, responseHandler);
	            processResult		= true;
	        } 
	        catch(ClientProtocolException e) {
	        	System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
				e.printStackTrace();
				System.out.println("***********");
	        }
	        catch(IOException e) {
	        	Log.i("***********", Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS"));
				e.printStackTrace();
				System.out.println("***********");
	        }
	        catch(Exception e) {
	        	System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
				e.printStackTrace();
				System.out.println("***********");
	        }
	        return processResult;
		}
		
		@Override
	    protected void onPostExecute(final Boolean success) {
			get_OID_task			= null;
			if(m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			String resultData				= "";
			if(success) {
				resultData					= this.response;
				if(this.response == null || this.response == "")
					resultData				= "invalid_response";
			}
			else {
				resultData					= "process_failed";
			}
			update("GetOrderIDTask", resultData);
	    }
		
		@Override
		protected void onCancelled() {
			get_OID_task			= null;
	    	if(m_ProgressDialog != null) {
	    		m_ProgressDialog.dismiss();
			}
	    	update("GetOrderIDTask", "task_cancelled");
	    }
	}

	/**
	 * Same pattern as GetOrderIDTask, for the cart-information request started by a payment
	 * button.
	 */
	public class GetOrderInformationTask extends AsyncTask<String, Void, Boolean> {
		private String response;
		private String[] params;
		@Override
		protected Boolean doInBackground(String... params) {
			this.params				= params;
			
			HttpParams httpParameters = new BasicHttpParams();
			// Only the connection timeout, 10000 ms, is set on this client. Reading the reply uses
			// the client's defaults.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

	        // Send request to service URL
	        boolean processResult	= false;
	        String service_url		= params[0];
	        ResponseHandler<String> responseHandler	= new BasicResponseHandler();
	        HttpGet getRequest		= new HttpGet(service_url);
	        try { 
	            // Execute the GET call and obtain the response
	            response			= httpClient.execute(getRequest, responseHandler);
	            processResult		= true;
	        } 
	        catch(ClientProtocolException e) {
	        	System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
				e.printStackTrace();
				System.out.println("***********");
	        }
	        catch(IOException e) {
	        	System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
				e.printStackTrace();
				System.out.println("***********");
	        }
	        catch(Exception e) {
	        	System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
				e.printStackTrace();
				System.out.println("***********");
	        }
			
			return processResult;
		}
		
		/**
		 * Same mapping as in GetOrderIDTask: an empty or null body becomes "invalid_response" and
		 * a failed request becomes "process_failed".
		 */
		protected void onPostExecute(final Boolean success) {
			get_order_information_task			= null;
			if(m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}
			String resultData				= "";
			if(success) {
				resultData					= this.response;
				if(this.response == null || this.response == "")
					resultData				= "invalid_response";
			}
			else {
				resultData					= "process_failed";
			}
			update("GetOrderInformationTask", resultData);
	    }
		
		protected void onCancelled() {
			get_order_information_task			= null;
	    	if(m_ProgressDialog != null) {
	    		m_ProgressDialog.dismiss();
			}
	    	update("GetOrderInformationTask", "task_cancelled");
	    }
	}
	
	@Override
	public void menuItemClicked(View v) {
		destroyWebView();
		super.menuItemClicked(v);
	}
	
	/**
	 * Removes the view's children and then destroys it. mWebView still refers to the destroyed
	 * instance afterwards, and any exception is only logged.
	 */
	private void destroyWebView() {
		try {
			if(mWebView != null) {
				mWebView.removeAllViews(); 
				mWebView.destroy();
			}
		} catch(Exception e) {
			System.out.println("***********" + Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "***********");
			e.printStackTrace();
			System.out.println("***********");
		}
	}
	
	public class JavaScriptInterface 
    {

        Context mContext;
        
        JavaScriptInterface(Context c) 
        {
            mContext = c;
        }
        /**
         * Called by the injected confirm.asp script with the value of the response_json field.
         * WebView runs bridge calls on its own thread, not the main thread.
         */
        @JavascriptInterface

        public void changeActivity(String data)
        {
        	jsonData = data.toString();
        	String name="";
        	String phone="";
        	String email="";
        	String price="";
        	try {
				RootModel rm=new Gson().fromJson(jsonData,RootModel.class);
			}
			catch (Exception e){
				e.printStackTrace();
			}

        	// Each of name, phone, price and email is copied only when present and non-empty,
        	// otherwise it stays "". For example {"name":"A","price":"10"} gives name "A", price
        	// "10", and empty phone and email.
        	try {
				JSONObject mainJSONObject=new JSONObject(jsonData);
				try {
					if(mainJSONObject.has("name") && mainJSONObject.optString("name")!=null && !mainJSONObject.optString("name").equalsIgnoreCase("")) {
						name = mainJSONObject.optString("name");
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
				try {
					if(mainJSONObject.has("phone") && mainJSONObject.optString("phone")!=null && !mainJSONObject.optString("phone").equalsIgnoreCase("")) {
						phone = mainJSONObject.optString("phone");
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
				try {
					if(mainJSONObject.has("price") && mainJSONObject.optString("price")!=null && !mainJSONObject.optString("price").equalsIgnoreCase("")) {
						price = mainJSONObject.optString("price");
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
				try {
					if(mainJSONObject.has("email") && mainJSONObject.optString("email")!=null && !mainJSONObject.optString("email").equalsIgnoreCase("")) {
						email = mainJSONObject.optString("email");
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
	        	// A fresh bundle is used rather than the intent extras, so it holds exactly these
	        	// four billing values and the two order ids.
	        	Bundle extras 		= 	new Bundle();
				extras.putString("BillFirstName", name);
				extras.putString("BillPhone", phone);
				extras.putString("BillEmailAddress", email);
				extras.putString("BillPrice", price);
				extras.putString("orderID", String.valueOf(orderID));
				extras.putString("uniqueOrderID", String.valueOf(uniqueOrderID));

				Intent nextActivity	= new Intent(SellActivity.this, SellFinalActivity.class);
				Utilities.moveBundle(extras, nextActivity);
				// This activity is not finished here, so going back from the final screen returns
				// to the checkout page.
				startActivity(nextActivity);
				Log.d("OUTPUT", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
}

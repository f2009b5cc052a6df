/*
 * Builds the URLs the app sends to its event server and to a local scanning server. Each method
 * joins a scheme from Utilities.getURLSchemeDeviceBasis, the host from getAppDomain and an
 * endpoint path, then appends its arguments as query values exactly as passed; nothing here
 * escapes them. Many URLs also add a timestamp "t" built from the current time and a device id
 * under MobileId. The two local-scanning methods share one stored setting: isServerConnectedURL
 * saves the address under "local_scanning_url" in GlobalDBAdapter, and
 * getCheckInOrOutLocalScaningURL reads it back, so the first must have run for the second to get a
 * host. The two timing methods supply the connection timeouts of the request tasks in this
 * package.
 */
package com.daldenix.post;

import android.content.Context;
import android.util.Log;

import com.daldenix.util.AppConstants;
import com.daldenix.util.GlobalDBAdapter;

public class CommContants {

	/**
	 * The user name and password become the un and pw query values unchanged, so a value
	 * containing & or = alters the query's structure.
	 */
	public static String getAuthenticationURL(String userName, String password) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/authentication.xml.asp?un=" + userName
				+ "&pw=" + password;
	}

	/**
	 * eventCoverage is sent as the type parameter and orgId as orgid.
	 */
	public static String getEventsURL(String orgId, String eventCoverage,
			String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/events.xml.asp?orgid=" + orgId + "&type="
				+ eventCoverage + "&uid=" + userId;
	}

	/**
	 * For example, eventId "12", eventDateID "34" and barcode "ABC" give
	 * "...receive_single.xml.asp?eid=12&edid=34&bc=ABC&check=" followed by checkInOrOut and the
	 * remaining values; deviceName goes last, as dName.
	 */
	public static String getCheckInOrOutURL(String checkInOrOut,
			String eventId, String eventDateID, String barcode,
			String group, String scanPic, String userId,
			String deviceName) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis()
				+ getAppDomain() + "/_modules/xml/receive_single.xml.asp?eid="
				+ eventId + "&edid=" + eventDateID + "&bc=" + barcode
				+ "&check=" + checkInOrOut + "&MobileId="
				+ com.daldenix.util.Utilities.getDeviceId() + "&group="
				+ group + "&scanpic=" + scanPic + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId + "&dName=" + deviceName;
	}

	/**
	 * Builds the same query as getCheckInOrOutURL, but sends it to the locally stored scanning
	 * host over plain http on AppConstants.PORT_NUMBER, with no path before the query.
	 */
	public static String getCheckInOrOutLocalScaningURL(String checkInOrOut,
			String eventId, String eventDateID, String barcode,
			String group, String scanPic, String userId,
			Context context, String deviceName) {
		GlobalDBAdapter dbAdapter;
		String localSacanningUrl = "";
		// Any exception from opening the database or reading the key is swallowed, and the method
		// still returns a URL.
		try {
			dbAdapter = new GlobalDBAdapter(context);
			dbAdapter.open();
			localSacanningUrl = dbAdapter.getKeyMetaValue("local_scanning_url");
		} catch (Exception e) {
		}

		// The scheme is fixed to http here, not taken from getURLSchemeDeviceBasis as it is for
		// the server URLs.
		return "http://"
				+ localSacanningUrl + ":" + AppConstants.PORT_NUMBER + "?eid=" + eventId + "&edid="
				+ eventDateID + "&bc=" + barcode + "&check=" + checkInOrOut
				+ "&MobileId=" + com.daldenix.util.Utilities.getDeviceId()
				+ "&group=" + group + "&scanpic=" + scanPic + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId + "&dName=" + deviceName;

	}
	
	// Stores the local scanning server address before building the check URL.
	public static String isServerConnectedURL(Context context,String serverAddress) {
		
		GlobalDBAdapter currDB;
		try {
			currDB = new GlobalDBAdapter(context);
			currDB.open();
			// Updates the key when it exists and inserts it otherwise, so repeated calls overwrite
			// the one setting that getCheckInOrOutLocalScaningURL reads.
			if(currDB.isKeyExist("local_scanning_url")){
				currDB.updateEntry("local_scanning_url", serverAddress);
			}else{
				currDB.insertEntry("local_scanning_url", serverAddress);
			}
		} catch (Exception e) {
		}
		// The probe URL is returned even if storing the address failed, since that exception is
		// swallowed above.
		return "http://"
				+ serverAddress + ":" + AppConstants.PORT_NUMBER + "?isConnected=Hi";

	}

	/**
	 * The host is written out literally instead of through getAppDomain, so changing that method
	 * does not change this URL.
	 */
	public static String getTickOfSelectedEventUrl(String eentDateID,
			String orgId, String userId) {

		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis()
				+ "www.eventhost.example/_modules/xml/events_tickettypes.xml.asp?edid="
				+ eentDateID + "&orgid=" + orgId + "&uid=" + userId;
	}

	/**
	 * Uses action list_guests; filterString is passed as the filter value without change.
	 */
	public static String getGuestListUrl(String orgId, String eventID,
			String eventDateID, String filterString, String userId) {

		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis()
				+ getAppDomain()
				+ "/_modules/xml/guestlist.xml.asp?a=list_guests&orgid="
				+ orgId + "&edid=" + eventDateID + "&eid=" + eventID
				+ "&filter=" + filterString + "&uid=" + userId;

	}

	/**
	 * Uses action set_gueststatus on the same endpoint as the guest list, with the ticket sent as
	 * TicketID and scanStatus as the last parameter.
	 */
	public static String updateGuestStatusUrl(String orgId, String eventID,
			String eventDateID, String ticketID, String scanStatus,
			String userId) {

		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis()
				+ getAppDomain()
				+ "/_modules/xml/guestlist.xml.asp?a=set_gueststatus&orgid="
				+ orgId + "&edid=" + eventDateID + "&eid=" + eventID
				+ "&TicketID=" + ticketID + "&uid=" + userId + "&scanstatus="
				+ scanStatus;

	}


	/**
	 * Takes no arguments and adds no query string.
	 */
	public static String getPictureUploadURL() {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/badge_get.xml.asp";
	}

	public static String getSignatureUploadURL() {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/signature_get.xml.asp";
	}

	/**
	 * Asks for an order id (action get_order_id) and adds the device's language under lang as well
	 * as the timestamp and MobileId.
	 */
	public static String getOrderIDURL(String orgId, String eventId,
			String eventDateID, String userId, String deviceName) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/boxoffice.xml.asp?a=get_order_id&eid="
				+ eventId + "&edid=" + eventDateID + "&orgid=" + orgId + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId + "&dName=" + deviceName + "&lang="
				+ com.daldenix.util.Utilities.getLanguage() + "&MobileId="
				+ com.daldenix.util.Utilities.getDeviceId();
	}

	/**
	 * Looks an order up by orderNumber alone, sent as uoid; no event or organisation id is
	 * included.
	 */
	public static String getOrderInformatinURL(String orderNumber,
			String userId, String deviceName) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/boxoffice.xml.asp?a=get_order_info&uoid="
				+ orderNumber + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId + "&dName=" + deviceName + "&lang="
				+ com.daldenix.util.Utilities.getLanguage() + "&MobileId="
				+ com.daldenix.util.Utilities.getDeviceId();
	}

	/**
	 * orderId is an int and is written in decimal, so 0 gives "oid=0"; userOrderId goes separately
	 * as uoid.
	 */
	public static String getSellURL(String orgId, String eventId,
			String eventDateID, int orderId, String userOrderId,
			String userId, String deviceName, String appVersionNumber) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/app/sell.asp?eid=" + eventId + "&edid=" + eventDateID
				+ "&orgid=" + orgId + "&oid=" + orderId + "&uoid="
				+ userOrderId + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId + "&appver=" + appVersionNumber + "&dName="
				+ deviceName + "&lang=" + com.daldenix.util.Utilities.getLanguage()
				+ "&MobileId=" + com.daldenix.util.Utilities.getDeviceId();
	}

	/**
	 * Matches getSellURL except that action is inserted as "a" between uid and appver.
	 */
	public static String getSellURLforNewOrder(String orgId, String eventId,
			String eventDateID, int orderId, String userOrderId,
			String userId, String deviceName, String action,
			String appVersionNumber) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/app/sell.asp?eid=" + eventId + "&edid=" + eventDateID
				+ "&orgid=" + orgId + "&oid=" + orderId + "&uoid="
				+ userOrderId + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId + "&a=" + action + "&appver=" + appVersionNumber
				+ "&dName=" + deviceName + "&lang="
				+ com.daldenix.util.Utilities.getLanguage() + "&MobileId="
				+ com.daldenix.util.Utilities.getDeviceId();
	}

	/**
	 * orgId is sent under the userid parameter, and userId under uid.
	 */
	public static String getCartURL(String orgId, String eventId,
			String eventDateID, int orderId, String userOrderId, String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/app/cart.asp?eid=" + eventId + "&edid=" + eventDateID
				+ "&userid=" + orgId + "&oid=" + orderId + "&uoid="
				+ userOrderId + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId;
	}

	/**
	 * Only the user id is put in the query.
	 */
	public static String getSubmitOrderURL(String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/boxoffice.xml.asp?uid=" + userId;
	}

	/**
	 * refundid is always 0 here, and orderNumber is sent as oid.
	 */
	public static String getProcessPaymentURL(String processorUID,
			int orderNumber, String userOrderId, String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_gateway/processor_boxoffice.asp?refundid=0&uid="
				+ processorUID + "&oid=" + orderNumber + "&uoid="
				+ userOrderId + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId;
	}

	/**
	 * Cancels a cart (action cancel_cart) identified by both uoid and oid.
	 */
	public static String getCancelOrderURL(int orderNumber,
			String userOrderId, String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/boxoffice.xml.asp?a=cancel_cart&uoid="
				+ userOrderId + "&oid=" + orderNumber + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId;
	}

	/**
	 * deviceId is supplied by the caller as mid, not taken from Utilities.getDeviceId, and
	 * devicetype is always android.
	 */
	public static String getScannerIdURL(String orgId, String eventId,
			String eventDateID, String deviceId, String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/scannerids.xml.asp?eid=" + eventId + "&edid="
				+ eventDateID + "&userid=" + orgId + "&mid=" + deviceId
				+ "&devicetype=android&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId;
	}

	/**
	 * Requests the barcode list as XML (type=xml); orgId again goes under userid.
	 */
	public static String getDownloadDataURL(String orgId, String eventId,
			String eventDateID, String deviceId, String userId) {
		String url = com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/list_barcodes.asp?eid=" + eventId + "&edid="
				+ eventDateID + "&userid=" + orgId + "&mid=" + deviceId
				+ "&type=xml&devicetype=android&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId;
		// Writes the full URL to the error log under the tag "TAG" before returning it.
		Log.e("TAG", url);
		return url;
	}

	/**
	 * Unlike most URLs here, it has no timestamp and no user id.
	 */
	public static String getTicketDownloadDataURL(String orgId, String eventId,
			String eventDateID) {
		String url = com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/tickets.xml.asp?eid=" + eventId + "&edid="
				+ eventDateID + "&orgid=" + orgId;
		Log.e("TAG", url);
		return url;
	}

	/**
	 * Ends with a bare "?" and no parameters.
	 */
	public static String getUploadDataURLPOST() {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/receive_multi.xml.asp?";
	}

	/**
	 * The scanned in and out data are placed directly in the query as In and Out, so their length
	 * and characters go into the URL unchanged.
	 */
	public static String getUploadDataURL(String orgId, String eventId,
			String eventDateID, String scannerId, String inData,
			String outData, String userId) {
		return com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/receive_multi.xml.asp?eid=" + eventId
				+ "&edid=" + eventDateID + "&userid=" + orgId + "&SID="
				+ scannerId + "&devicetype=android&In=" + inData + "&Out="
				+ outData + "&t="
				+ com.daldenix.util.Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS") + "&uid="
				+ userId;
	}

	/**
	 * Logs the URL at error level, as the other download and upload helpers do.
	 */
	public static String getTicketUploadDataURL() {
		String url = com.daldenix.util.Utilities.getURLSchemeDeviceBasis() + getAppDomain()
				+ "/_modules/xml/receive_tickets.asp";
		Log.e("TAG", url);
		return url;
	}

	/**
	 * Host for every server URL here except getTickOfSelectedEventUrl and the two local-scanning
	 * URLs.
	 */
	public static String getAppDomain() {
		return "www.eventhost.example";
	}

	/**
	 * In milliseconds, so 10 seconds; HttpRequestProcessor uses it as its connection timeout.
	 */
	public static int getConnectionTimeOut() {
		return 10000;
	}

	
	/**
	 * ServerStatusNotifier uses this as its connection timeout, not as a pause.
	 */
	public static int getDelay() {
		return 3000; // in milliseconds => here it is 3 seconds
	}
	
	
}

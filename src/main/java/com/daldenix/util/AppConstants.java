/*
 * Gathers process-wide constants: key and file-name strings, date patterns, permission request
 * codes, a runtime permission list and HTML fragments for an invoice. The invoice is assembled by
 * concatenating the numbered fragments in order, with data placed between them. The fragments open
 * and close nested tables, bold runs and floated divs across their boundaries, so each one only
 * forms valid markup next to its neighbours. Several public static non-final strings hold
 * per-order values shared by every reader in the process until overwritten. getIpAddress scans the
 * device's network interfaces for a site-local address.
 */
package com.daldenix.util;

import android.Manifest;

import com.fenrotia.code.utils.DataHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class AppConstants {
    public static final String SELECTED_EVENT_ID_META_KEY = "SELECTED_EVENT";
    public static final String GROUP_BUTTON_SAVE_KEY = "group_button_save_key_for_scan";
    public static final String OFFLINE_USERNAME_SAVE_KEY = "offline_user_info_xml_username_save_key";
    public static final String OFFLINE_USERPASSWORD_SAVE_KEY = "offline_user_info_xml_userpassword_save_key";
    public static final String SETTINGS_DEVICENAME_KEY = "offline_settings_info_device_name_key";
    public static final String IDT_SWIPER_META_KEY = "IDT_SWIPER_STATUS";
    public static final String OFFLINE_MODE_META_KEY = "IS_OFFLINE_MODE";
    public static final String ENGLISH = "English";
    public static final String GERMAN = "German";
    public static final String FILE_NAME_SHARED_PREF = "app_pref";
    public static final String FILE_NAME_SHARED_PREF_FIRST_RUN = "app_pref_first_run";
    public static final String APP_PREFS_FILE_NAME = "VBO_TOUCH_PREF_FILE";
    public static final String USER_XML_FILE_NAME = "user_xml";
    public static final String SP_LANGUAGE = "language";
    public static final String KEY_LANG = "lang";
    public static final String DEFAULT_SCAN_TYPE = "scan_type";
    public static final String USER_ID_PREF_NAME = "USER_ID";
    public static final String USER_ID_DOC = "USER_ID_DOC";
    public static final String OPTICON_IS_ENABLE = "Opticon_isEnable";
    public static final String LOCALSCANNING_URL = "local_scanning_url";
    public static final String LOCALSCANNING_IS_ENABLE = "local_scanning_isEnable";
    public static final String PAYWORKS_IS_ENABLE = "payworks_isEnable";
    public static final String CREDIT_IS_ENABLE = "credit_isEnable";
    /**
     * A SimpleDateFormat-style pattern in which EEEE and MMMM give full day and month names, and
     * hh is a 12-hour clock paired with the aa AM/PM marker, so half past eight in the evening
     * prints as 08:30 PM.
     */
    public static final String EVENT_DATE_FORMAT = "EEEE, MMMM dd, yyyy @ hh:mm aa";
    /**
     * Same layout but with HH, a 24-hour clock without a marker, so the same time prints as 20:30,
     * while day and month names still follow the formatter's locale.
     */
    public static final String EVENT_DATE_FORMAT_GERMAN = "EEEE, MMMM dd, yyyy @ HH:mm";
    public static final String LOGIN_INFO_FILE_NAME = "user_login";
    public static final String CONTACT_URL = "contact_url";
    public static final String CONTACT_EMAIL = "contact_email";
    public static final String CONTACT_PHONE = "contact_pone";
    public static final String SP_CAMERA_LIGHT = "camera_light";
    public static final String PPH_PREF_NAME = "IS_PPH_ENABLED";
    public static final String CHECK_IN_CHECK_OUT_BTN = "checkInOut";
    public static final String PROFILE_PICTURE_META_KEY = "PROFILE_PICTURE_REQUIRED";
    public static final String KEY_LANGUAGE_ALERT = "language_alert";
    public static final String VBO_OFFLINE_PREF = "offline_user_info_xml";
    public static final String VBO_TICKETS_RESPONSE = "vbo_ticket_selected_event_response";
    public static final String VBO_TICKETS_RESPONSE_KEY = "vbo_ticket_selected_event_response_key";
    public static final String CRM_STATUS = "crm_Key";
    public static final String SCAN_STATUS = "scan_key";
    public static final String STATS_STATUS = "status_Key";
    public static final String GATEWAY_STATUS = "gateway_Key";
    public static final String SETUP_STATUS = "setup_key";
    public static final String EVENT_STATUS = "event_key";
    public static final String GUEST_LIST = "guestlist_key";
    public static final String SELL_STATUS = "sell_Key";
    public static final String PAYWORKS = "payworks";
    public static final String PAYWORKSINFO = "payworks_info";
    public static final String new_order = "neworder";
    public static final String SERVER_CLIENT_KEY_DETECTOR = "server_client_key_detector";

    /**
     * Mutable and initially empty, so readers see the empty string until some code assigns a
     * value.
     */
    public static String SERVER_RESPONSE_CODE = "";
    public static final int PORT_NUMBER = 9020;
    /**
     * Request codes are arbitrary ints that only need to differ from one another, and the two
     * storage codes differ by one, which keeps read and write results distinguishable.
     */
    public static final int CAMERA_PERMISSION_CODE = 127651;
    public static final int STORAGE_PERMISSION_READ_CODE = 199027811;
    public static final int STORAGE_PERMISSION_WRITE_CODE = 199027812;

    public static final String SERVER_ADDRESS = "nanohttpd_server_address";



    // Access Permissions
    public static final String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
    };


    public static final String ORDER_ID = "ORDER_ID";
    public static final String UNIQUE_ORDER_ID = "UNIQUE_ORDER_ID";
    public static final String EVENT_ID = "EVENT_ID";
    public static final String EVENT_DATE_ID = "EVENT_DATE_ID";
    public static final String KEY_IS_SCROLL = "IS_SCROLL";

    // Invoice HTML fragments
    // Built on each call, so the header shows the logo saved at the latest login.
    public static String HTML_1() {
        // Opens a 350-pixel white outer table with a centred logo row, then a nested full-width
        // table, and leaves a bold cell open for the first value, which HTML_2 closes.
        return "<table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" style=\"font-family: 'Roboto', Arial, Helvetica, sans-serif; font-size: 18px;\"> <tr> <td colspan=\"2\" style=\"padding: 10px 10px 10px 10px;\" align=\"center\"><img src='" + DataHandler.getStringPreferences("hdr_logo") + "' width=\"55%\" height=\"55%\" /></td> </tr> <tr> <td><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"> <tr> <td style=\"padding: 5px 0;\"><b>";
    }
    /**
     * Each fragment closes what the previous one left open and opens the slot for the next value,
     * so the order 1, 2, 3 up to 19 must be kept when concatenating.
     */
    public static final String HTML_2 = "</b></td> </tr> <tr> <td style=\"padding: 5px 0; border-bottom: 1px solid #000; font-size: 18px;\"><b>";
    public static final String HTML_3 = "</b><br>";
    public static final String HTML_4 = "<br><br>";
    public static final String HTML_5 = "<br>";
    public static final String HTML_6 = "<br>";
    public static final String HTML_7 = "</td> </tr> <tr> <td hight=\"5\">&nbsp;</td> </tr> <tr> <td style=\"padding: 5px 0; font-size: 18px;\"><b>";
    public static final String HTML_8 = "</b></td> </tr> <tr> <td style=\"padding: 5px 0; font-size: 18px;\">";
    public static final String HTML_9 = "</b></td> </tr> <tr> <td style=\"padding: 5px 0; font-size: 18px;\">";
    /**
     * Closes the header cell, draws a ruled spacer row, and opens the nested table that the item
     * and amount rows are written into.
     */
    public static final String HTML_10 = "</td> </tr> <tr> <td height=\"5\" style=\"border-bottom: 1px solid #000;\">&nbsp;</td> </tr> <tr> <td height=\"5\">&nbsp;</td> </tr> <tr> <td><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">";
    public static final String HTML_11 = "<tr> <td height=\"5\">&nbsp;</td> <td height=\"5\">&nbsp;</td> </tr> <tr> <td colspan=\"2\" style=\"font-size: 18px;\"><div style=\"float: left;\">";
    public static final String HTML_12 = "</div></td> </tr>";
    public static final String HTML_13 = "<tr> <td colspan=\"2\" style=\"font-size: 18px;\"><div style=\"float: left;\">";
    public static final String HTML_14 = "</div></td> </tr>";
    public static final String HTML_15 = "<tr> <td colspan=\"2\" style=\"font-size: 18px;\"><div style=\"float: left;\">";
    public static final String HTML_16 = "</div></td> </tr>";
    public static final String HTML_17 = "<tr> <td colspan=\"2\" style=\"font-size: 18px;\"><div style=\"float: left;\">";
    /**
     * Closes the span and bold run opened by HTML_CURRENCY_CODE_END_TAG and starts a new bold run
     * that HTML_19 closes.
     */
    public static final String HTML_18 = "</b></span> <b>";
    /**
     * After a 50-pixel spacer row, closes every remaining open element, down to the outer table
     * opened by HTML_1.
     */
    public static final String HTML_19 = "</b> </div></td> </tr> </table></td> </tr> <tr> <td height=\"50\">&nbsp;</td> </tr> </table></td> </tr> </table>";


    /**
     * Non-final slots like this one start empty and are shared by all readers, so a value set for
     * one invoice remains until the next assignment.
     */
    public static String HTML_ORDER_ID = "";

    public static String HTML_SALE_END_TAG = " <b>";
    public static String HTML_SALE_TOTAL = "";

    public static String HTML_PAYMENT_END_TAG = "</td> </tr> <tr> <td style=\"padding: 5px 0; font-size: 18px;\">";
    public static String HTML_PAYMENT = "";

    public static String HTML_ITEM_TICKET_TYPE = "";
    /**
     * One item row is HTML_ITEM_1, HTML_ITEM_TICKET_TYPE, HTML_ITEM_2, HTML_ITEM_TICKET_PRICE,
     * HTML_ITEM_3, HTML_ITEM_EVENT_NAME, HTML_ITEM_4, HTML_ITEM_DATE_TIME_TICKET_TYPE and
     * HTML_ITEM_5. That yields a bold cell beside a 75-pixel right-aligned bold cell, then a
     * full-width detail cell and a ruled separator row.
     */
    public static final String HTML_ITEM_1 = "<tr> <td valign=\"top\" style=\"font-size: 18px;\"><b>";
    public static final String HTML_ITEM_2 = "</b></td> <td width=\"75\" valign=\"top\" align=\"right\" style=\"font-size: 18px;\"><b>";
    public static String HTML_ITEM_TICKET_PRICE = "";
    public static final String HTML_ITEM_3 = "</b></td> </tr> <tr> <td colspan=\"2\" style=\"padding: 5px 0 0 0; font-size: 18px;\">";
    public static String HTML_ITEM_EVENT_NAME = "";
    public static final String HTML_ITEM_4 = "<br>";
    public static String HTML_ITEM_DATE_TIME_TICKET_TYPE = "";
    public static final String HTML_ITEM_5 = "</td></tr><tr> <td colspan=\"2\" style=\"padding: 0 0 10px 0; border-bottom: 1px solid #000;\" align=\"center\"></td> </tr><tr> <td height=\"5\">&nbsp;</td> <td height=\"5\">&nbsp;</td> </tr>";

    /**
     * Each *_END_TAG closes a left-floated div, such as the one HTML_11 opens, and opens a
     * right-floated one, so a label and its amount sit at opposite ends of the same line.
     */
    public static String HTML_SUBTOTAL_END_TAG = "</div> <div style=\"float: right;\">";
    public static String HTML_SUBTOTAL = "";

    public static String HTML_SERVICE_FEE_END_TAG = "</div> <div style=\"float: right;\">";
    public static String HTML_SERVICE_FEE = "";

    public static String HTML_FACILITY_FEE_END_TAG = "</div> <div style=\"float: right;\">";
    public static String HTML_FACILITY_FEE = "";

    /**
     * Unlike the other end tags, it also opens a 14-pixel span and a bold run, which HTML_18
     * closes.
     */
    public static String HTML_CURRENCY_CODE_END_TAG = "</div> <div style=\"float: right;\"> <span style=\"font-size: 14px;\"><b>";
    public static String HTML_TOTAL = "";


    // Returns the last site-local address found, or the error message on failure.
    public static final String getIpAddress(){
        // Stays empty when no interface carries a site-local address, so the caller receives an
        // empty string rather than null.
        String str_ip_address = "";
        try {

        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();

                // isSiteLocalAddress is true for the private IPv4 ranges 10/8, 172.16/12 and
                // 192.168/16 and for IPv6 fec0::/10, so loopback and public addresses are skipped.
                if (inetAddress.isSiteLocalAddress()) {
                    str_ip_address = inetAddress.getHostAddress();
                }
            }
        }

        } catch (SocketException ex) {
            // A newline is appended to the message, and a null message yields the text null
            // followed by a newline.
            str_ip_address = ex.getMessage() + "\n";
        }

        return str_ip_address;
    }

}

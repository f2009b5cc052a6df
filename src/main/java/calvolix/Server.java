/*
 * Runs an embedded NanoHTTPD server that answers barcode scan requests sent as query parameters.
 * Each request reads the selected event, stored as "eventId_dateId", from the global metadata
 * table. A request with isConnected=Hi gets the plain answer "yes". Any other request with a
 * barcode has the barcode checked against that event and the scan log database; a new check-in is
 * written there. The answer is an XML document carrying a status number, and that number is also
 * copied into AppConstants.SERVER_RESPONSE_CODE for the notification that follows.
 */
package calvolix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.daldenix.util.AppConstants;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.Utilities;
import com.fenrotia.code.R;
import com.fenrotia.code.SettingsActivity;

import fi.iki.elonen.NanoHTTPD;

import java.math.BigInteger;
import java.util.Map;
import java.util.Random;

public class Server extends NanoHTTPD {

    /**
     * Context used for both database adapters and for building and posting notifications.
     */
    private Context mContext;
    private ScanLogDBAdapter dbAdapter;
    /**
     * Holds the selected event id after splitting, and is overwritten on every request;
     * splitBarCode also writes this field.
     */
    private String eventId = "";
    private String eventDateID = "";

    public Server(int port, Context context) {
        super(port);
        this.mContext = context;
    }

    /**
     * Synchronized, so one request at a time updates the eventId and eventDateID fields and the
     * static response code.
     */
    @Override
    public synchronized Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {

        // The selected event is re-read on every request, so a change of event takes effect from
        // the next scan onward.
        GlobalDBAdapter globalAdapter = new GlobalDBAdapter(mContext);
        globalAdapter.open();
        eventId = globalAdapter.getKeyMetaValue("SELECTED_EVENT");
        globalAdapter.close();

        String barcode = "";
        String status = "";
        String connectionCheck = "";
        String scanEventDate = "";
        String scanEventId = "";
        String deviceName = "";
        String result = "";

        // Expects a value such as "12_3", which yields eventId "12" and eventDateID "3". A value
        // without an underscore makes splitEvent[1] throw here, outside the try block below.
        String[] splitEvent = eventId.split("_");
        eventId = splitEvent[0];
        eventDateID = splitEvent[1];

        // Parameter keys are unique in the map, so each field is set at most once; keys that are
        // absent leave their field as "".
        for (Map.Entry<String, String> entry : parms.entrySet()) {
            if (entry.getKey().equals("bc"))
                barcode = entry.getValue();

            if (entry.getKey().equals("check"))
                status = entry.getValue();

            if (entry.getKey().equals("eid"))
                scanEventId = entry.getValue();

            if (entry.getKey().equals("edid"))
                scanEventDate = entry.getValue();

            if (entry.getKey().equals("isConnected"))
                connectionCheck = entry.getValue();

            if (entry.getKey().equals("dName"))
                deviceName = entry.getValue();

        }

        // A connectivity probe is answered before the scan log is touched, and no notification is
        // posted for it.
        if (connectionCheck.equals("Hi")) {
            result = "yes";
            return newFixedLengthResponse(result);
        }
        // Created before the try so the finally block can close it, but opened only when a barcode
        // was sent. With no barcode the response body is the empty result.
        dbAdapter = new ScanLogDBAdapter(this.mContext);
        try {
            if (!barcode.isEmpty()) {
                dbAdapter.open();
                // Together with the else branch, this lets the scan go further only when both eid
                // and edid match the selected event. A matching event on another date, or any
                // other event, gets status 5 at once and skips the notification.
                if (scanEventId.equals(eventId)) {
                    if (!scanEventDate.equals(eventDateID)) {
                        result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>5</Status>" +
                                "<ScanDate>" + Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a") + "</ScanDate>" +
                                "</Barcode>";
                        AppConstants.SERVER_RESPONSE_CODE = "5";
                        return newFixedLengthResponse(result);

                    }
                } else {
                    if (!scanEventId.equals(eventId)) {
                        result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>5</Status>" +
                                "<ScanDate>" + Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a") + "</ScanDate>" +
                                "</Barcode>";
                        AppConstants.SERVER_RESPONSE_CODE = "5";
                        return newFixedLengthResponse(result);
                    }
                }
                // eid and edid must parse as integers here. A NumberFormatException lands in the
                // catch below, and the response then carries whatever result held at that point.
                if (dbAdapter.isExitsBarCode(barcode, Integer.parseInt(scanEventId), Integer.parseInt(scanEventDate))) {
                    //Barcode Exists
                    result = dbAdapter.verifyBCAndUpdateDB(barcode, status, Integer.parseInt(scanEventId), Integer.parseInt(scanEventDate));

                } else {
                    // A barcode not yet in the log is split on '-'. Its fifth segment is read as a
                    // base-36 number and written in decimal, for example "C" becomes "12". That
                    // decimal value must equal either the event id or the date id.
                    String[] splitCode = barcode.split("-");
                    String qrCodeId = "";
                    // A mismatch returns status 5 immediately, without a notification.
                    if (splitCode.length > 4) {
                        BigInteger decodeInt = new BigInteger(splitCode[4], 36);
                        qrCodeId = decodeInt.toString(10).toUpperCase();
                        if (!qrCodeId.equals(eventId) && !qrCodeId.equals(eventDateID)) {
                            result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>5</Status>" +
                                    "<ScanDate>" + Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a") + "</ScanDate>" +
                                    "</Barcode>";
                            AppConstants.SERVER_RESPONSE_CODE = "5";
                            return newFixedLengthResponse(result);
                        }
                    }
                    // A barcode with fewer than five dash-separated segments falls through to the
                    // else branch and gets status 5.
                    if (splitCode.length > 4) {
                        BigInteger decodeInt = new BigInteger(splitCode[4], 36);
                        qrCodeId = decodeInt.toString(10).toUpperCase();
                        if (!qrCodeId.equals(eventId) && !qrCodeId.equals(eventDateID)) {
                            result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>5</Status>" +
                                    "<ScanDate>" + Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a") + "</ScanDate>" +
                                    "</Barcode>";
                            AppConstants.SERVER_RESPONSE_CODE = "5";
                        } else {

                            // Only a check-in writes a new scan log row, stamped with the
                            // formatted current time and the timestamp derived from it. The status
                            // 1 reply carries fixed placeholder fields.
                            if (status.equals("in")) {
                                String currentFormattedDate = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
                                String time = Utilities.getTimeStampFromDate(currentFormattedDate);
                                dbAdapter.insertEntry(scanEventId, scanEventDate, barcode, "in", currentFormattedDate, time);

                                result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>1</Status>" +
                                        "<Name>ODS</Name>" +
                                        "<OrderID>#ODS</OrderID>" +
                                        "<Seat>ODS</Seat>" +
                                        "<NoOfSeat>1/1</NoOfSeat>" +
                                        "<IsTixPic>0</IsTixPic>" +
                                        "<TixPic></TixPic></Barcode>";
                                AppConstants.SERVER_RESPONSE_CODE = "1";
                            } else {
                                // Any status other than "in" on an unknown barcode gets status 4,
                                // and nothing is inserted.
                                result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>4</Status><ScanDate>" + Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a") + "</ScanDate></Barcode>";
                                AppConstants.SERVER_RESPONSE_CODE = "4";
                            }
                        }
                    } else {  //Invalid Barcode
                        result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Barcode><Status>5</Status>" +
                                "<ScanDate>" + Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a") + "</ScanDate>" +
                                "</Barcode>";
                        AppConstants.SERVER_RESPONSE_CODE = "5";
                    }
                }

                // Posted for every barcode outcome that reaches this point, and it reports the
                // response code set just above.
                Notify(deviceName, status, barcode);
            }
        }catch(Exception e){}
        finally{
            // Runs on every exit from the try, including the early status 5 returns.
            dbAdapter.close();
        }
            return newFixedLengthResponse(result);

    }

    /**
     * Posts one notification per scan, titled with the sending device's name. The body joins
     * string resources with the check direction, the barcode and the last stored response code.
     */
    private void Notify(String notificationTitle, String status, String newBarCode) {
        try {
            Intent resultIntent = new Intent(mContext, SettingsActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "lan_scans");

            // Any status other than "in" is labelled with the check-out text.
            String statusType = status.equals("in") ? mContext.getString(R.string.check_in_text) : mContext.getString(R.string.check_out_text);
            String notificationContent = mContext.getString(R.string.req) + statusType
                + mContext.getString(R.string.bar) + newBarCode + " " + mContext.getString(R.string.res) + AppConstants.SERVER_RESPONSE_CODE;

            Random r = new Random();
            // nextInt(8999) yields 0 to 8998, so ids run from 1000 to 9998. Successive
            // notifications usually stack instead of replacing each other, though ids can repeat.
            int randomNumber = r.nextInt(8999) + 1000;

            // The second setDefaults call replaces the first, so the notification ends up with
            // sound and lights only.
            Notification mNotification = mBuilder
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.app_icon)
                    .setTicker("EventPass")
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationContent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setContentInfo("").build();

            NotificationManager mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id must match the one passed to the builder. Creating a channel that
            // already exists does not duplicate it.
            mNotificationManager.createNotificationChannel(new NotificationChannel("lan_scans", "LAN scans", NotificationManager.IMPORTANCE_DEFAULT));
            mNotificationManager.notify(randomNumber, mNotification);

        } catch (Exception e) {
            Log.d("Excetption", e.getMessage());
        }
    }

    /**
     * For a barcode such as "a-b-c-d-e", this sets eventId to the raw fifth segment "e" and
     * returns "a-b-c-d". A barcode with fewer than five segments is returned unchanged and leaves
     * eventId as it was.
     */
    public String splitBarCode(String barcode) {
        String[] splitCode = barcode.split("-");
        String newBarCode = "";
        if (splitCode.length >= 5) {
            eventId = splitCode[4];
            for (int i = 0; i < 4; i++) {
                if (i == 3) {
                    newBarCode = newBarCode + splitCode[i];
                } else {
                    newBarCode = newBarCode + splitCode[i] + "-";
                }
            }
            barcode = newBarCode;
        }
        return barcode;

    }

}

/*
 * Shared helpers for screens. They fill spinners, check connectivity, copy JSON or Bundle entries
 * into Intent extras as strings, and convert between date text and Unix-second timestamps. They
 * also show OK-only alerts, build a device string from Build fields, switch the app locale, and
 * read or print decimal numbers. Many methods catch their own exceptions and return an empty
 * string, false or the unchanged input instead of throwing. Language-dependent methods read
 * preferences through DataHandler and LocaleManager, and getFormattedDate and getLanguage read
 * AppController.appContext, so those must be ready before these methods are called.
 */
package com.daldenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.fenrotia.code.AppController;
import com.fenrotia.code.R;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.LocaleManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Utilities {

    /**
     * Uses the platform's simple item layout for the closed spinner and the dialog item layout for
     * the rows of the open drop-down.
     */
    public void populateDD(Context context, Spinner spinner, String[] list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Returns true as soon as any of the given ConnectivityManager type constants reports
     * CONNECTED, and skips types with no info. An empty array, or any exception such as a failed
     * service lookup, gives false.
     */
    public static boolean isNetworkAvailable(Activity activity, int[] networkTypes) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int networkType: networkTypes) {
                NetworkInfo activeNetwork = cm.getNetworkInfo(networkType);
                if (activeNetwork != null) {
                    if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies each top-level key into the intent as a String extra, using the value's toString, so
     * numbers and nested objects arrive as their text. A null object leaves the intent untouched.
     * If an exception occurs, keys already copied stay and the rest are dropped.
     */
    public void jsonToBundle(JSONObject json, Intent intent) {
        if (json == null) {
            return;
        }
        Iterator<?> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                intent.putExtra(key, json.get(key).toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Values are read with getString, which returns null for non-String entries, so such keys
     * arrive as null extras. A null bundle is ignored.
     */
    public static void moveBundle(Bundle input, Intent intent) {
        if (input == null) {
            return;
        }
        Iterator keys = input.keySet().iterator();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                intent.putExtra(key, input.getString(key));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Never returns null: a missing bundle, a missing key or a non-String value all give an empty
     * string.
     */
    public static String getValue(Bundle bundle, String index) {
        String value = "";
        if (bundle != null) {
            value = bundle.getString(index);
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    /**
     * The pattern is used as given, with the default locale and the device zone. An invalid
     * pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    public static String getCurrentFormattedDate(String format) {
        SimpleDateFormat TimeFormat = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        return TimeFormat.format(cal.getTime());
    }

    /**
     * Turns text with a day, a full month name, a year and a 12-hour time with AM/PM into Unix
     * seconds as a string. The text is parsed in the default zone and locale. A parse failure is
     * logged and returns an empty string.
     */
    public static String getTimeStampFromDate(String timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy hh:mm:ss a");
        String timeStampDate = "";
        try {
            Log.w("getTimeStampFromDate", "Input " + timeStamp);
            Date date = sdf.parse(timeStamp);
            // The formatter and its GMT zone only carry the calendar. getTimeInMillis is an
            // absolute instant, so the result does not depend on either zone.
            DateFormat formatter = DateFormat.getTimeInstance();
            formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            formatter.setCalendar(calendar);
            Log.w("getTimeStampFromDate", "Output " + formatter.getCalendar().getTimeInMillis() / 1000);
            // Integer division drops the milliseconds, so 1500 ms becomes "1".
            timeStampDate = "" + formatter.getCalendar().getTimeInMillis() / 1000;
        } catch (ParseException e) {
            Log.v("Exception", e.getLocalizedMessage());
            timeStampDate = "";
        }
        return timeStampDate;
    }

    /**
     * The reverse of getTimeStampFromDate: it takes Unix seconds as text, multiplies them by 1000
     * and prints them with the same pattern. Null or empty input gives an empty string.
     * Non-numeric text is caught and also returns an empty string.
     */
    public static String getDateFromTimeStamp(String timeStamp) {
        if (timeStamp != null && !timeStamp.isEmpty()) {
            String value = "";
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy hh:mm:ss a");
            try {
                Log.w("getDateFromTimeStamp", "Input " + timeStamp);
                DateFormat formatter = DateFormat.getTimeInstance();
                formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(timeStamp) * 1000);
                formatter.setCalendar(calendar);
                // sdf has no zone of its own, so the printed text is in the device's default zone.
                // The GMT zone set on the formatter does not reach it.
                value = sdf.format(formatter.getCalendar().getTime());
                Log.w("getDateFromTimeStamp", "OutPut " + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
        return "";
    }

    /**
     * Makes the same conversion as getDateFromTimeStamp, but prints a numeric month/day/year with
     * a 12-hour time in the device zone. Null, empty or non-numeric input gives an empty string.
     */
    public static String getDateTimeFromTimeStamp(String timeStamp) {
        if (timeStamp != null && !timeStamp.isEmpty()) {
            Log.w("Scanned Time", timeStamp);
            String value = "";
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
            try {
                Log.w("DateTimeFromTimeStamp", "Input " + timeStamp);
                DateFormat formatter = DateFormat.getTimeInstance();
                formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(timeStamp) * 1000);
                formatter.setCalendar(calendar);
                value = sdf.format(formatter.getCalendar().getTime());
                Log.w("DateTimeFromTimeStamp", "OutPut " + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
        return "";
    }

    /**
     * Reads English text written in GMT-5 and logs the same instant in device-local time. Nothing
     * is returned.
     */
    public static void getDateTimeFromTimeZone(String formattedDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd, yyyy @ hh:mm aa", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-5"));
        try {
            Date date = sdf.parse(formattedDate);
            // Changing the zone after parsing makes format render the parsed instant in the device
            // zone instead of GMT-5.
            sdf.setTimeZone(TimeZone.getDefault());
            Log.e("Formated Date", sdf.format(date));
        } catch (ParseException e) {
            Log.e("Exception", e.getMessage());
        }
    }

    /**
     * Parses dateTime with inputFormat in the US locale, then formats it with outputFormat in the
     * app language's locale. If parsing fails, the input text is returned unchanged.
     */
    public static String getFormattedDate(String dateTime, String outputFormat, String inputFormat) {
        String language = DataHandler.getLanguagePreference("language");

        // When the stored language is German, both caller formats are replaced: the input is read
        // as the 12-hour English pattern and the output is written in 24-hour time.
        if(language.equalsIgnoreCase("German")) {
            outputFormat = "EEEE, MMMM dd, yyyy @ HH:mm";
            inputFormat = "EEEE, MMMM dd, yyyy @ hh:mm aa";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, Locale.US);

        String appLanguage = LocaleManager.getLanguagePref(AppController.appContext);

        Locale locale = new Locale(appLanguage);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat, locale);

        try {
            Date date = sdf.parse(dateTime);
            dateTime = outputDateFormat.format(date);

            // " Uhr" is added only after a successful parse, so a failed parse never gets the
            // suffix.
            if(language.equalsIgnoreCase("German")) {
                dateTime = dateTime + " Uhr";
            }

        } catch (ParseException e) {
            Log.e("VBO TOUCH -> Utility", e.getMessage());
        }

        return dateTime;
    }

    /**
     * Returns the English ordinal suffix for a day given as text, for example 1 gives st, 22 gives
     * nd and 13 gives th. Numbers 11 to 13 are checked first because they end in 1 to 3 yet take
     * th. Non-numeric text throws NumberFormatException.
     */
    public static String getDayOfMonthSuffix(String n) {
        int number = Integer.parseInt(n);
        if (number >= 11 && number <= 13) {
            return "th";
        }
        switch (number % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Rewrites MM/dd/yyyy text as weekday, full month, day and year in the default locale. Text
     * that cannot be parsed is returned as given.
     */
    public String longDate(String dateStr) {
        SimpleDateFormat sdfDestination = new SimpleDateFormat("EEEE MMMM dd, yyyy");
        SimpleDateFormat sdfSource = new SimpleDateFormat("MM/dd/yyyy");
        Date tempDate = null;
        try {
            tempDate = sdfSource.parse(dateStr);
            dateStr = sdfDestination.format(tempDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    /**
     * Returns the later of two MM/dd/yyyy strings. If the dates are equal, or either one fails to
     * parse, the first string is returned.
     */
    public String greater(String date1Str, String date2Str) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse(date1Str);
            date2 = sdf.parse(date2Str);
            if (date1.before(date2)) {
                date1Str = date2Str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date1Str;
    }

    /**
     * The dialog has a single OK button with no listener, which only dismisses it. A null context
     * does nothing, and errors while building or showing the dialog are only printed.
     */
    public static void alert(Context context, String title, String msg) {
        if (context != null) {
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(title);
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton(context.getString(R.string.ok_), null);
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a 15-character string: the fixed two-digit prefix, then one digit for each of 13
     * Build fields, each being that field's length modulo 10. Devices whose field lengths match
     * give the same string.
     */
    public static String getDeviceId() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);
        return m_szDevIDShort;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getURLSchemeDeviceBasis() {
        if (Build.VERSION.SDK_INT < 19)
            return "http://";
        else
            return "https://";
    }

    /**
     * Saves the new language, then relaunches the current intent with IS_SCROLL set.
     * finishAffinity then closes this activity and those below it that share its affinity, so the
     * screen is rebuilt under the new locale.
     */
    public static void setNewLocale(Activity activity, String language) {
        LocaleManager.setNewLocale(activity, language);
        Intent i = activity.getIntent();
        i.putExtra("IS_SCROLL", true);
        activity.startActivity(i);
        activity.finishAffinity();
    }

    /**
     * The US locale forces a dot as the decimal separator, and rounding keeps two decimals, so
     * 3.456f gives "3.46".
     */
    public static String formatString(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Parses with the device locale's NumberFormat and re-reads its text form, so "1,5" under a
     * German locale becomes 1.5. If that parse fails, it falls back to Float.parseFloat on the raw
     * text, which throws NumberFormatException if that also fails.
     */
    public static Float parseValue(String value) {
        Float f;
        try {
            f = Float.parseFloat(NumberFormat.getInstance().parse(value).toString());
        } catch (ParseException e) {
            f = Float.parseFloat(value);
            e.printStackTrace();
        }
        return f;
    }

    /**
     * The camera_light preference defaults to the on text, and comparisons ignore case. "on"
     * lights the torch, "auto" leaves it as it is, and any other value turns it off.
     */
    public static void showCameraLight(Context context, DecoratedBarcodeView barcodeView) {
        String lightMode = DataHandler.getStringPreferences("camera_light", context.getString(R.string.on_text));

        if (!lightMode.equalsIgnoreCase(context.getString(R.string.auto_text))) {
            if (lightMode.equalsIgnoreCase(context.getString(R.string.on_text))) {
                barcodeView.setTorchOn();
            } else {
                barcodeView.setTorchOff();
            }
        }
    }

    /**
     * Reads through the application context, so no activity is needed.
     */
    public static String getLanguage() {
        return LocaleManager.getLanguagePref(AppController.appContext);
    }

}

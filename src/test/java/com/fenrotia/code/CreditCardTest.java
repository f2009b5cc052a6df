package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import IDTech.MSR.uniMag.uniMagReader;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/** J29: card payment on CreditActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.card.payment")
public class CreditCardTest {

    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;

    static void selectEvent(String eid, String edid, String title) {
        Event e = new Event();
        e.setEventid(eid);
        e.setEventdateid(edid);
        e.set_title(title);
        e.set_eventdate("2026-12-31 20:00:00");
        EventsDBAdapter events = new EventsDBAdapter(RuntimeEnvironment.getApplication());
        events.open();
        events.insertEventEntry(e);
        events.close();
        GlobalDBAdapter globals = new GlobalDBAdapter(RuntimeEnvironment.getApplication());
        globals.open();
        globals.createTablesIFNotExists();
        globals.insertEntry("SELECTED_EVENT", eid + "_" + edid);
        globals.close();
    }

    static <T extends Activity> T open(Class<T> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("orderID", "5001").putExtra("uniqueOrderID", "U5001").putExtra("amount", "25.5");
        T screen = Host.start(intent);
        Host.waitFor(() -> ((Spinner) screen.findViewById(R.id.year_options)).getAdapter() != null);
        return screen;
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void swipedTrackFillsNameNumberAndExpiry() {
        selectEvent("101", "201", "Gala");
        CreditActivity screen = open(CreditActivity.class);
        View swipe = screen.findViewById(R.id.btn_swipeCard);
        Host.waitFor(swipe::isShown);
        swipe.performClick();
        Host.waitFor(() -> uniMagReader.swipe("%B4111111111111111^DOE/JOHN^" + (YEAR % 100) + "07101000000?"));
        Host.waitFor(() -> text(screen, R.id.credit_card_number).length() > 0);
        assertEquals("4111111111111111", text(screen, R.id.credit_card_number));
        assertEquals("DOE JOHN", text(screen, R.id.full_name));
        assertEquals("7", ((Spinner) screen.findViewById(R.id.month_options)).getSelectedItem());
        assertEquals(String.valueOf(YEAR), ((Spinner) screen.findViewById(R.id.year_options)).getSelectedItem());
    }

    @Test
    public void cameraScanFillsNumberExpiryCvvAndZip() {
        selectEvent("101", "201", "Gala");
        CreditActivity screen = open(CreditActivity.class);
        screen.findViewById(R.id.btn_temp).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4012888888881881", 11, YEAR, "123", "10115", null));
        shadowOf(screen).receiveResult(scan.intent, CardIOActivity.RESULT_SCAN_SUPPRESSED, result);
        assertEquals("4012888888881881", text(screen, R.id.credit_card_number));
        assertEquals("11", ((Spinner) screen.findViewById(R.id.month_options)).getSelectedItem());
        assertEquals(String.valueOf(YEAR), ((Spinner) screen.findViewById(R.id.year_options)).getSelectedItem());
        assertEquals("123", text(screen, R.id.cvv_code));
        assertEquals("10115", text(screen, R.id.zipcode));
    }

    static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    static CharSequence errorAfterContinue(Activity screen, int field) {
        screen.findViewById(R.id.continue1Button).performClick();
        return ((EditText) screen.findViewById(field)).getError();
    }

    @Test
    public void keyedCardIsGroupedAndEachBadFieldGetsItsMessage() {
        selectEvent("101", "201", "Gala");
        CreditActivity screen = open(CreditActivity.class);
        EditText number = screen.findViewById(R.id.credit_card_number);
        type(number, "41111111111111112");
        assertEquals("4111 1111 1111 11112", number.getText().toString());

        assertEquals(screen.getString(R.string.error_field_required), String.valueOf(errorAfterContinue(screen, R.id.full_name)));
        ((EditText) screen.findViewById(R.id.full_name)).setText("Jane Doe");
        ((EditText) screen.findViewById(R.id.zipcode)).setText("1#");
        assertEquals(screen.getString(R.string.error_invalid_zipcode), String.valueOf(errorAfterContinue(screen, R.id.zipcode)));
        ((EditText) screen.findViewById(R.id.zipcode)).setText("10115");
        assertEquals(screen.getString(R.string.error_inavlid_credit_card), String.valueOf(errorAfterContinue(screen, R.id.credit_card_number)));
        number.setText("4111111111111111");
        ((EditText) screen.findViewById(R.id.cvv_code)).setText("12345");
        assertEquals(screen.getString(R.string.error_inavlid_cvv), String.valueOf(errorAfterContinue(screen, R.id.cvv_code)));
    }
}

/*
 * Drives the card payment screens through Robolectric against the in-process Backend, checking
 * what the screens show, what the backend records for the order and which screen or result
 * follows. Each test starts from setUp's signed-in state with one event selected, then
 * checkoutByCard opens the sell page, puts two ticket items in the backend order's cart and opens
 * the card screen. Keyed entry has two steps, a form that is saved to the order and a review that
 * charges it; the scan and swipe paths fill the same form, and chip and PIN hands the charge to
 * the payment library's activity. serverUnreachable stops and restarts the backend around one
 * click to check the error each step reports.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldenix.type.Event;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import IDTech.MSR.uniMag.uniMagReader;
import backend.Backend;
import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;
import io.mpos.ui.shared.MposUi;
import io.mpos.ui.shared.TransactionActivity;

/** Card payment on CreditActivity: keyed, camera scan, swiper, chip and PIN. */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {

    /**
     * Expiry year two ahead of the clock, so the test card is never in the past when the tests
     * run; the screens show it as YEAR % 100 and send it as four digits.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;
    /**
     * The backend order of the current test, read after checkout so that assertions can follow its
     * status and bill.
     */
    Backend.Order order;

    /**
     * Runs before each test: the backend is started and reset, and approveForTests is set false so
     * the chip and PIN test's first payment is declined until that test sets the flag.
     */
    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        MposUi.approveForTests = false;
        signedInWithEvent();
    }

    /** What the login and the event choice leave behind. */
    static void signedInWithEvent() {
        // External storage is mounted, as on a device, before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        // The user and CRM keys a login leaves; commit writes synchronously, so screens built
        // right after read them.
        app.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).edit().putString("USER_ID", "4127")
                .putString("USER_ID_DOC", "88213").putString("crm_Key", "1").commit();
        // One event, id 1201 on date id 5301, stored locally; the SELECTED_EVENT value joins the
        // two ids with an underscore, giving 1201_5301.
        Event e = new Event();
        e.setEventid("1201");
        e.setEventdateid("5301");
        e.set_title("Spring Gala");
        e.set_eventdate("Saturday, May 17, 2030 @ 07:30 PM");
        EventsDBAdapter events = new EventsDBAdapter(app);
        events.open();
        events.insertEventEntry(e);
        events.close();
        setting("SELECTED_EVENT", "1201_5301");
    }

    /**
     * Writes one key into the global settings table, creating the tables first so that the call
     * also works on a fresh database.
     */
    static void setting(String key, String value) {
        GlobalDBAdapter globals = new GlobalDBAdapter(RuntimeEnvironment.getApplication());
        globals.open();
        globals.createTablesIFNotExists();
        globals.insertEntry(key, value);
        globals.close();
    }

    /** Checkout on the sell screen with a General Admission and a VIP ticket ($94.00) in the cart. */
    static <T extends Activity> T checkoutByCard() {
        // The later lines take the backend's first order as this checkout's order, so the sell
        // page must have created it.
        SellActivity sell = Host.start(new Intent(RuntimeEnvironment.getApplication(), SellActivity.class));
        SellOnlineTest.sellPage(sell);
        // Items 71 and 72 get one each, which the card screen totals to $94.0; the cart is changed
        // while holding the Backend class lock.
        synchronized (Backend.class) { // the buyer's picks on the sell page
            Backend.orders.values().iterator().next().cart.put("71", 1);
            Backend.orders.values().iterator().next().cart.put("72", 1);
        }
        sell.findViewById(R.id.creditButton).performClick();
        // Opens whatever the credit button started, CreditActivity or PPHCreditActivity depending
        // on the IS_PPH_ENABLED preference; the type parameter lets the caller name which one it
        // expects.
        T screen = Host.follow();
        // The expiry spinners are filled after the screen appears, so setSelection calls on them
        // must wait for the year adapter.
        Host.waitFor(() -> ((Spinner) screen.findViewById(R.id.year_options)).getAdapter() != null);
        return screen;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Appends one character at a time so that the field's text watchers run per key, as with a
     * keyboard; this is how the number ends up grouped in fours.
     */
    static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * Polls, because the save step answers asynchronously before the review views show.
     */
    static void waitShown(Activity screen, int id) {
        Host.waitFor(() -> screen.findViewById(id).isShown());
    }

    /**
     * Resets the recorded alert first so that one left by an earlier step is not taken as this
     * click's; ProgressDialog is a subclass of AlertDialog and is skipped, so the wait ends on the
     * message alert.
     */
    static String alertAfter(Runnable click) {
        ShadowAlertDialog.reset();
        click.run();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The alert that the click leads to while nothing answers at the server's address. */
    static String serverUnreachable(Runnable click) {
        // The finally block restarts the backend even when the wait fails, so the steps and tests
        // that follow find it running.
        Backend.stop();
        try {
            return alertAfter(click);
        } finally {
            Backend.start();
        }
    }

    /**
     * Fills every field the first step checks; month index 6 is sent as ExpMonth 7 and year index
     * 2 as YEAR, as the keyed test asserts.
     */
    static void fillForm(Activity screen) {
        ((EditText) screen.findViewById(R.id.full_name)).setText("Jane Doe");
        ((EditText) screen.findViewById(R.id.address)).setText("1 Main St");
        ((EditText) screen.findViewById(R.id.zipcode)).setText("10115");
        type(screen.findViewById(R.id.credit_card_number), "4111111111111111");
        ((Spinner) screen.findViewById(R.id.month_options)).setSelection(6);
        ((Spinner) screen.findViewById(R.id.year_options)).setSelection(2);
        ((EditText) screen.findViewById(R.id.cvv_code)).setText("123");
    }

    /**
     * Walks the keyed path in order: a failed save, a saved form and its review, a failed charge,
     * a declined charge, and an approved one whose result starts the receipt screen with the bill
     * in its extras.
     */
    @Test
    public void keyedCardIsSavedReviewedDeclinedThenApproved() {
        CreditActivity screen = checkoutByCard();
        order = Backend.orders.values().iterator().next();
        assertEquals("Spring Gala", text(screen, R.id.titleText));
        // The two-item cart total, shown with one decimal place.
        assertEquals("$94.0", text(screen, R.id.cash_label));
        fillForm(screen);
        assertEquals("4111 1111 1111 1111", text(screen, R.id.credit_card_number));
        // The save fails while the backend is down; the order stays open and the form stays up for
        // the retry below.
        assertEquals(screen.getString(R.string.communication_error) + "NE16",
                serverUnreachable(() -> screen.findViewById(R.id.continue1Button).performClick()));
        assertEquals("open", order.status);

        screen.findViewById(R.id.continue1Button).performClick();
        waitShown(screen, R.id.continue2Button);
        // A successful save marks the order saved and stores the number without the display
        // spaces.
        assertEquals("saved", order.status);
        assertEquals("4111111111111111", order.bill.get("CreditCard"));
        assertEquals("7", order.bill.get("ExpMonth"));
        assertEquals("Jane Doe", text(screen, R.id.full_name_text));
        assertEquals("1 Main St, 10115", text(screen, R.id.address_text));
        assertEquals("4111 1111 1111 1111", text(screen, R.id.card_number_text));
        assertEquals("Expires: 07/" + (YEAR % 100), text(screen, R.id.expired_on_text));
        assertEquals("CVV: 123", text(screen, R.id.cvv_code_text));
        // The review step hides the form fields.
        assertFalse(screen.findViewById(R.id.full_name).isShown());
        assertEquals(screen.getString(R.string.communication_error) + "NE17",
                serverUnreachable(() -> screen.findViewById(R.id.continue2Button).performClick()));

        // approveCards is still false, so the backend declines; the payment is recorded as not
        // approved and no activity is started.
        assertEquals("This transaction has been declined.", alertAfter(() -> screen.findViewById(R.id.continue2Button).performClick()));
        assertFalse(Backend.payments.get(0).approved);
        assertTrue(Host.nextStarted() == null);

        // With approveCards on, the same button charges successfully, starts SellFinalActivity and
        // finishes this screen.
        Backend.approveCards = true;
        screen.findViewById(R.id.continue2Button).performClick();
        Intent receipt = Host.started();
        assertEquals(SellFinalActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("paid", order.status);
        assertEquals(String.valueOf(order.id), receipt.getStringExtra("orderID"));
        assertEquals(order.uoid, receipt.getStringExtra("uniqueOrderID"));
        assertEquals("94.0", receipt.getStringExtra("amount"));
        assertEquals("Jane Doe", receipt.getStringExtra("BillFirstName"));
        assertEquals("1 Main St", receipt.getStringExtra("BillAddress1"));
        assertEquals("10115", receipt.getStringExtra("BillZipCode"));
        // The receipt gets the grouped display number, unlike the bill saved to the order.
        assertEquals("4111 1111 1111 1111", receipt.getStringExtra("CreditCard"));
        assertEquals("7", receipt.getStringExtra("ExpMonth"));
        assertEquals(String.valueOf(YEAR), receipt.getStringExtra("ExpYear"));
        assertEquals("123", receipt.getStringExtra("CVV2"));
        assertEquals("1201", receipt.getStringExtra("eid"));
        assertEquals("5301", receipt.getStringExtra("edid"));
        assertEquals("credit", receipt.getStringExtra("paymenttype"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Checks number grouping and each validation message; no error lets the order leave the open
     * status.
     */
    @Test
    public void keyedCardIsGroupedAndEachBadFieldGetsItsMessage() {
        CreditActivity screen = checkoutByCard();
        order = Backend.orders.values().iterator().next();
        EditText number = screen.findViewById(R.id.credit_card_number);
        // Seventeen digits come out as four groups of four, with the extra digit kept in the last
        // group.
        type(number, "41111111111111112");
        assertEquals("4111 1111 1111 11112", number.getText().toString());
        // Deleting from index 13 to the end cuts the third group short; the formatter leaves
        // eleven digits grouped with no trailing space.
        number.getText().delete(13, 20);
        assertEquals("4111 1111 111", number.getText().toString());

        // With every field empty, the full name field carries the required-field error.
        assertEquals(screen.getString(R.string.error_field_required), String.valueOf(errorAfterContinue(screen, R.id.full_name)));
        ((EditText) screen.findViewById(R.id.full_name)).setText("Jane Doe");
        ((EditText) screen.findViewById(R.id.zipcode)).setText("1#");
        assertEquals(screen.getString(R.string.error_invalid_zipcode), String.valueOf(errorAfterContinue(screen, R.id.zipcode)));
        ((EditText) screen.findViewById(R.id.zipcode)).setText("10115");
        // setText skips per-key typing; the seventeen-digit number is rejected as a card number.
        number.setText("41111111111111112");
        assertEquals(screen.getString(R.string.error_inavlid_credit_card), String.valueOf(errorAfterContinue(screen, R.id.credit_card_number)));
        number.setText("4111111111111111");
        ((EditText) screen.findViewById(R.id.cvv_code)).setText("12345");
        assertEquals(screen.getString(R.string.error_inavlid_cvv), String.valueOf(errorAfterContinue(screen, R.id.cvv_code)));
        assertEquals("open", order.status);
    }

    /**
     * Clicks the first continue and returns the field's error; on invalid input the screen sets
     * the error and stays on the form.
     */
    static CharSequence errorAfterContinue(Activity screen, int field) {
        screen.findViewById(R.id.continue1Button).performClick();
        return ((EditText) screen.findViewById(field)).getError();
    }

    /**
     * Back from review restores the form; cancel then fails once with the backend down, and with
     * it up cancels the order, returns to the sell screen and shows a toast.
     */
    @Test
    public void backFromReviewThenCancelCancelsTheCart() {
        CreditActivity screen = checkoutByCard();
        order = Backend.orders.values().iterator().next();
        fillForm(screen);
        screen.findViewById(R.id.continue1Button).performClick();
        waitShown(screen, R.id.continue2Button);
        screen.findViewById(R.id.back2Button).performClick();
        assertTrue(screen.findViewById(R.id.full_name).isShown());
        assertTrue(screen.findViewById(R.id.continue1Button).isShown());
        assertEquals(screen.getString(R.string.communication_error) + "NE20",
                serverUnreachable(() -> screen.findViewById(R.id.cancelButton).performClick()));

        screen.findViewById(R.id.cancelButton).performClick();
        Intent next = Host.started();
        assertEquals(SellActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cancelled", order.status);
        // The backend records the cancellation by the order's unique id.
        assertTrue(Backend.cancellations.contains(order.uoid));
        assertEquals(screen.getString(R.string.order_canceled_successfully), ShadowToast.getTextOfLatestToast());
    }

    /** Scan card: with no camera here card.io falls back to its manual entry, whose card fills each card screen. */
    @Test
    public void cameraScanThroughCardIoFillsBothCardScreens() {
        CreditActivity screen = checkoutByCard();
        scanCard(screen, screen.findViewById(R.id.btn_temp));
        assertEquals("4012888888881881", text(screen, R.id.credit_card_number));
        assertEquals("11", ((Spinner) screen.findViewById(R.id.month_options)).getSelectedItem());
        assertEquals(String.valueOf(YEAR), ((Spinner) screen.findViewById(R.id.year_options)).getSelectedItem());
        assertEquals("123", text(screen, R.id.cvv_code));
        // The postal code typed in card.io reaches the zip field.
        assertEquals("10115", text(screen, R.id.zipcode));

        // A fresh backend, so the second checkout's order is again the first one in the map.
        Backend.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).edit()
                .putString("IS_PPH_ENABLED", "1").commit(); // what a login with pph on stores
        PPHCreditActivity pph = checkoutByCard();
        // On the PPH screen the scan button is the first child of its scan-and-swipe layout.
        scanCard(pph, ((ViewGroup) pph.findViewById(R.id.scanAndswipelayout)).getChildAt(0));
        assertEquals("4012888888881881", text(pph, R.id.credit_card_number));
        assertEquals("11", ((Spinner) pph.findViewById(R.id.month_options)).getSelectedItem());
        assertEquals(String.valueOf(YEAR), ((Spinner) pph.findViewById(R.id.year_options)).getSelectedItem());
    }

    /** Taps scan, follows card.io's activity into its manual entry, types a card there and hands the result back. */
    static void scanCard(Activity screen, View scanButton) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // as granted on Home
        scanButton.performClick();
        Intent scan = Host.started();
        CardIOActivity cardIo = Host.start(scan);
        Intent manual = Host.started();
        assertEquals(DataEntryActivity.class.getName(), manual.getComponent().getClassName());
        DataEntryActivity entry = Host.start(manual);
        type(entry.findViewById(100), "4012888888881881"); // card.io's fields: number, expiry, CVV, postal code
        type(entry.findViewById(101), "11" + (YEAR % 100));
        type(entry.findViewById(102), "123");
        type(entry.findViewById(103), "10115");
        // The Done button is found by its visible text.
        ArrayList<View> done = new ArrayList<>();
        entry.getWindow().getDecorView().findViewsWithText(done, "Done", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        assertTrue(entry.isFinishing());
        // Results travel back in order, from the entry screen to card.io and then from card.io to
        // the card screen, each carrying the code and intent the finished activity set.
        shadowOf(cardIo).receiveResult(manual, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertTrue(cardIo.isFinishing());
        shadowOf(screen).receiveResult(scan, shadowOf(cardIo).getResultCode(), shadowOf(cardIo).getResultIntent());
    }

    /**
     * The swiper setting is enabled before the screen is built; the screen then shows the swipe
     * button and hides chip and PIN.
     */
    @Test
    public void swipedTrackFillsNameNumberAndExpiry() {
        setting("IDT_SWIPER_STATUS", "enabled"); // the swiper setting on
        CreditActivity screen = checkoutByCard();
        order = Backend.orders.values().iterator().next();
        View swipe = screen.findViewById(R.id.btn_swipeCard);
        Host.waitFor(swipe::isShown);
        assertFalse(screen.findViewById(R.id.chip_plus_pin).isShown());
        swipe.performClick();
        // The swipe call is retried until it returns true. The track has YEAR % 100 followed by
        // 07, which the screen reads as year YEAR and month 7.
        Host.waitFor(() -> uniMagReader.swipe("%B4111111111111111^DOE/JOHN^" + (YEAR % 100) + "07101000000?"));
        Host.waitFor(() -> text(screen, R.id.credit_card_number).length() > 0);
        assertEquals("4111111111111111", text(screen, R.id.credit_card_number));
        assertEquals("DOE JOHN", text(screen, R.id.full_name));
        assertEquals("7", ((Spinner) screen.findViewById(R.id.month_options)).getSelectedItem());
        assertEquals(String.valueOf(YEAR), ((Spinner) screen.findViewById(R.id.year_options)).getSelectedItem());

        EditText number = screen.findViewById(R.id.credit_card_number); // another card typed instead
        number.setText("");
        type(number, "4012888888881881");
        screen.findViewById(R.id.continue1Button).performClick();
        waitShown(screen, R.id.continue2Button);
        assertEquals("4012888888881881", order.bill.get("CreditCard"));
        // Retyping the number leaves CardSwipeData empty in the saved bill.
        assertEquals("", order.bill.get("CardSwipeData"));
    }

    /** Chip and PIN: the swiper set off and payworks on in the settings, merchant keys from the login. */
    @Test
    public void chipAndPinChargesTheCartDeclinedThenApproved() {
        setting("IDT_SWIPER_STATUS", "disabled");
        RuntimeEnvironment.getApplication().getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).edit()
                .putString("payworks", "1").putString("payworks_info", "merchant-1|secret-1").commit();
        CreditActivity screen = checkoutByCard();
        order = Backend.orders.values().iterator().next();
        assertTrue(screen.findViewById(R.id.chip_plus_pin).isShown());

        pay(screen);
        // A decline shows a toast and starts nothing.
        assertEquals(screen.getString(R.string.trasaction_was_declined), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.nextStarted() == null);

        MposUi.approveForTests = true;
        pay(screen);
        Intent receipt = Host.nextStarted();
        assertEquals(SellFinalActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(String.valueOf(order.id), receipt.getStringExtra("orderID"));
        assertEquals(order.uoid, receipt.getStringExtra("uniqueOrderID"));
        assertEquals("94.0", receipt.getStringExtra("amount"));
    }

    /** Taps chip and PIN, checks the charge the app asks for, and hands the payment UI's answer back. */
    static void pay(CreditActivity screen) {
        screen.findViewById(R.id.chip_plus_pin).performClick();
        Intent charge = Host.started();
        assertEquals(TransactionActivity.class.getName(), charge.getComponent().getClassName());
        // Before starting the charge, the app fetched the cart by the order's uoid, which is also
        // the key of the orders map; the request log is used as the failure message.
        assertTrue(Backend.requests.toString(), Backend.requests.toString().contains("a=get_cart&uoid=" + Backend.orders.keySet().iterator().next()));
        // The subject joins the item names with commas; the amount and currency come from the same
        // cart.
        assertEquals("General Admission,VIP", charge.getStringExtra(MposUi.EXTRA_SUBJECT));
        assertEquals("94.0", charge.getStringExtra(MposUi.EXTRA_AMOUNT));
        assertEquals("USD", charge.getStringExtra(MposUi.EXTRA_CURRENCY));
        // The payment library's activity is built from the app's intent, and its result depends on
        // approveForTests.
        TransactionActivity ui = Robolectric.buildActivity(TransactionActivity.class, charge).setup().get();
        // Hands that result to the card screen as an activity result.
        shadowOf(screen).receiveResult(charge, shadowOf(ui).getResultCode(), shadowOf(ui).getResultIntent());
    }
}

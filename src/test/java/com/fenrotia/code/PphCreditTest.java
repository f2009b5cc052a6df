/*
 * Tests that setting the organisation's "pph" flag before login sends a card checkout to
 * PPHCreditActivity. The test then walks that screen's keyed-card path. The first continue saves
 * the bill on the order, and the second charges it, after the server-unreachable and declined
 * cases. Approval opens the receipt with the bill details as extras. A second test confirms that
 * without the flag the same checkout opens CreditActivity.
 */
package com.fenrotia.code;

import static com.fenrotia.code.CreditCardTest.alertAfter;
import static com.fenrotia.code.CreditCardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** A login with PPH on sends the card checkout to PPHCreditActivity; its keyed path. */
@RunWith(RobolectricTestRunner.class)
public class PphCreditTest {

    /**
     * Gives each test a fresh backend, so the order and payment lists below hold only what that
     * test creates.
     */
    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void pphLoginSendsCardCheckoutToPphScreenWhoseKeyedCardPays() {
        // Set before the login, since the flag comes from the organisation data that the login
        // reply carries.
        Backend.data.org.put("pph", "1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(Backend.data.user.email);
        ((EditText) login.findViewById(R.id.password)).setText(Backend.data.user.password);
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(HomeActivity.class.getName(), Host.started().getComponent().getClassName());

        CreditCardTest.signedInWithEvent();
        PPHCreditActivity screen = CreditCardTest.checkoutByCard();
        // Only one order exists after the reset, so the first value is the order this checkout
        // created.
        Backend.Order order = Backend.orders.values().iterator().next();
        assertEquals("Spring Gala", text(screen, R.id.titleText));
        assertEquals("$94.0", text(screen, R.id.cash_label));
        assertEquals("#" + order.id, text(screen, R.id.order_label));
        CreditCardTest.fillForm(screen);
        // With the server unreachable, the first continue shows the communication error followed
        // by code NE36.
        assertEquals(screen.getString(R.string.communication_error) + "NE36",
                CreditCardTest.serverUnreachable(() -> screen.findViewById(R.id.continue1Button).performClick()));

        // The retry saves the bill on the order before the second step appears: the order is
        // marked "saved" and holds the card number.
        screen.findViewById(R.id.continue1Button).performClick();
        CreditCardTest.waitShown(screen, R.id.continue2Button);
        assertEquals("saved", order.status);
        assertEquals("4111111111111111", order.bill.get("CreditCard"));
        assertFalse(screen.findViewById(R.id.scanAndswipelayout).isShown());
        assertEquals("Jane Doe", text(screen, R.id.full_name_text));
        assertEquals("1 Main St, 10115", text(screen, R.id.address_text));
        assertEquals("07/" + (CreditCardTest.YEAR % 100), text(screen, R.id.expired_on_text));
        // The second step has its own error code, NE37, so the two calls can be told apart.
        assertEquals(screen.getString(R.string.communication_error) + "NE37",
                CreditCardTest.serverUnreachable(() -> screen.findViewById(R.id.continue2Button).performClick()));

        // approveCards is set only below, so this first charge is declined and recorded as not
        // approved.
        assertEquals("This transaction has been declined.", alertAfter(() -> screen.findViewById(R.id.continue2Button).performClick()));
        assertFalse(Backend.payments.get(0).approved);

        Backend.approveCards = true;
        screen.findViewById(R.id.continue2Button).performClick();
        // After approval the screen starts the receipt and finishes itself, passing the bill
        // fields as intent extras.
        Intent receipt = Host.started();
        assertEquals(SellFinalActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("paid", order.status);
        assertEquals(String.valueOf(order.id), receipt.getStringExtra("orderID"));
        assertEquals("Jane Doe", receipt.getStringExtra("BillFirstName"));
        assertEquals("4111111111111111", receipt.getStringExtra("CreditCard"));
        assertEquals("7", receipt.getStringExtra("ExpMonth"));
        assertEquals("123", receipt.getStringExtra("CVV2"));
        assertEquals("credit", receipt.getStringExtra("paymenttype"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPphCardCheckoutOpensCreditActivity() {
        CreditCardTest.signedInWithEvent();
        CreditActivity screen = CreditCardTest.checkoutByCard();
        assertEquals("$94.0", text(screen, R.id.cash_label));
    }
}

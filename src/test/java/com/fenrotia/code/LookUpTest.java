/*
 * Before each test the local Backend is reset, a user is logged in with an online event in
 * English, LookUpActivity is opened and the test waits until the list shows the four guests. Rows
 * are made through the adapter's getView with no view to reuse, so each call binds a fresh row to
 * the adapter's current data. Tests change server data under the Backend.class lock and then wait
 * on list counts or the totals, because loading and check-ins finish on the main loop later.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The guest list of the selected event with its totals, the filter, checking a guest in and out. */
@RunWith(RobolectricTestRunner.class)
public class LookUpTest {

    /**
     * Both are set again by openLookUp before every test.
     */
    private LookUpActivity screen;
    private ListView list;

    @Before
    public void openLookUp() {
        Backend.start();
        Backend.reset();
        StatsPagesTest.loggedInWithEvent("online", "en");
        screen = Robolectric.buildActivity(LookUpActivity.class).setup().get();
        list = screen.findViewById(R.id.list_of_guests);
        Host.waitFor(() -> list.getCount() == 4);
    }

    private String text(int id) {
        // trim drops any padding around the totals, so comparisons are on the bare number.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    private View row(int position) {
        // With null as the view to reuse, the row is inflated anew each time, so after a check-in
        // the icon is read from a newly bound row.
        return list.getAdapter().getView(position, null, list);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.guestNameText)).getText().toString();
    }

    @Test
    public void listsGuestsWithTotalsFiltersAndClears() {
        assertEquals("4", text(R.id.stats_guests_total));
        assertEquals("0", text(R.id.stats_guests_checkedin));
        assertEquals("0", text(R.id.stats_guests_checkedout));
        // Rows show the last name first, and the order number is prefixed with a comma and a hash.
        assertEquals("Babbage Charles", name(0));
        assertEquals("Turing Alan", name(3));
        assertEquals(", #1002", ((TextView) row(3).findViewById(R.id.orderNumberText)).getText().toString());
        assertEquals("VIP - Balcony B4", ((TextView) row(3).findViewById(R.id.ticketInfoText)).getText().toString());

        ((EditText) screen.findViewById(R.id.lookup_filter)).setText("hopper");
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals("Hopper Grace", name(0));
        // The clear button is visible while the filter holds text; clearing it brings back all
        // four guests and the search button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clearFilterButton).getVisibility());

        ((EditText) screen.findViewById(R.id.lookup_filter)).setText("nobody");
        Host.waitFor(() -> list.getCount() == 0);
        assertTrue(screen.findViewById(R.id.no_guests_container).isShown());

        screen.findViewById(R.id.clearFilterButton).performClick();
        Host.waitFor(() -> list.getCount() == 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchButton).getVisibility());
    }

    @Test
    public void aNameWithAZIsShownWholeInTheSearchAndTheList() {
        synchronized (Backend.class) {
            // Guest 0's name is changed on the server after the list loaded. Finding it by the new
            // name, and seeing it at position 1 after clearing, shows both lists come from the
            // changed data.
            Backend.data.guests.get(0).firstname = "Franz";
            Backend.data.guests.get(0).lastname = "Liszt";
        }
        ((EditText) screen.findViewById(R.id.lookup_filter)).setText("liszt");
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals("Liszt Franz", name(0));

        screen.findViewById(R.id.clearFilterButton).performClick();
        Host.waitFor(() -> list.getCount() == 4);
        assertEquals("Liszt Franz", name(1));
    }

    @Test
    public void tappingTheStatusChecksTheGuestInThenOut() {
        ((EditText) screen.findViewById(R.id.lookup_filter)).setText("hopper");
        Host.waitFor(() -> list.getCount() == 1);

        // The first tap checks the guest in: totals 1 in, the success toast, the server state "in"
        // and a green icon. The second tap checks them out, and the in total drops back to 0.
        row(0).findViewById(R.id.image_layout).performClick();
        Host.waitFor(() -> "1".equals(text(R.id.stats_guests_checkedin)));
        assertEquals(screen.getString(R.string.successful_checkin), ShadowToast.getTextOfLatestToast());
        // The single guest left by the hopper filter is the server's guest 0, so its state there
        // is checked directly.
        assertEquals("in", Backend.data.guests.get(0).state);
        assertEquals(R.drawable.user_green, shadowOf(((ImageView) row(0).findViewById(R.id.guest_status_icon)).getDrawable()).getCreatedFromResId());

        row(0).findViewById(R.id.image_layout).performClick();
        Host.waitFor(() -> "1".equals(text(R.id.stats_guests_checkedout)));
        assertEquals("0", text(R.id.stats_guests_checkedin));
        assertEquals(screen.getString(R.string.successful_checkout), ShadowToast.getTextOfLatestToast());
        assertEquals("out", Backend.data.guests.get(0).state);
        assertEquals(R.drawable.user_blue_not, shadowOf(((ImageView) row(0).findViewById(R.id.guest_status_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTicketTheServerNoLongerKnowsGetsTheInvalidTicketMessage() {
        synchronized (Backend.class) {
            // With the server's first ticket removed, checking in the guest at row 2 is refused.
            Backend.data.tickets.remove(0);
        }
        row(2).findViewById(R.id.image_layout).performClick();
        String message = screen.getString(R.string.invalid_ticket);
        // The wait checks the text as well as the dialog, so it ends only when the invalid_ticket
        // dialog is the latest one.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The check-in total stays 0, so a refused check-in does not count.
        assertEquals("0", text(R.id.stats_guests_checkedin));
    }
}

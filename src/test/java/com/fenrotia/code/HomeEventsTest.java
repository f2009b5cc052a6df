/*
 * Exercises the event screens against the Backend: opening Events from Home's menu, pinning and
 * selecting rows, and reading back what the app stores, namely the SELECTED_EVENT key in the
 * global table, ticket types in shared preferences and pin flags in the events table. The second
 * test shows that changing event first uploads offline sales kept in the sold-ticket table, and
 * that a failed upload keeps both the old selection and the sales.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.daldenix.type.OrderDetail;
import com.daldenix.type.Tickets;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Events screen lists, pins and selects the backend's open events; Home shows, selects and unpins them. */
@RunWith(RobolectricTestRunner.class)
public class HomeEventsTest {

    /**
     * Each test gets a started, reset backend.
     */
    @Before
    public void server() {
        Backend.start();
        Backend.reset();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens Events from Home's menu and waits until its list has rows, which arrive from the
     * backend after the screen is built.
     */
    static EventsActivity openEvents(HomeActivity home) {
        home.findViewById(R.id.menu_events).performClick();
        EventsActivity events = Host.follow();
        ListView list = events.findViewById(R.id.list_of_events);
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        return events;
    }

    /** The row the list shows at a position, bound by the screen's own adapter. */
    static View row(ListView list, int position) {
        // Passing null makes the adapter build a new row, not the one on screen; clicks on it
        // still run the listeners the adapter bound.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of the screen's list. */
    static void tap(ListView list, int position) {
        // The position doubles as the row id.
        list.performItemClick(row(list, position), position, position);
    }

    static String selectedEvent() {
        GlobalDBAdapter db = new GlobalDBAdapter(app());
        db.open();
        String value = db.getKeyMetaValue("SELECTED_EVENT");
        db.close();
        return value;
    }

    /**
     * The selected event's ticket types, stored as the response text under one key; empty until
     * one has been fetched.
     */
    static String ticketTypes() {
        return app().getSharedPreferences("vbo_ticket_selected_event_response", 0)
                .getString("vbo_ticket_selected_event_response_key", "");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eventsAreListedPinnedAndSelectedThenHomeSelectsAndUnpins() {
        HomeActivity home = LoginTest.signedIn();
        // Home requested permissions with request code 0 and has no list adapter before any event
        // is pinned.
        assertEquals(0, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(null, ((ListView) home.findViewById(R.id.list_of_events)).getAdapter());

        EventsActivity events = openEvents(home);
        ListView list = events.findViewById(R.id.list_of_events);
        // The backend offers two open events, in this order.
        assertEquals(2, list.getAdapter().getCount());
        View gala = row(list, 0);
        assertEquals("Spring Gala", text(gala, R.id.titleText));
        assertEquals("Friday, May 17, 2030 @ 07:30 PM", text(gala, R.id.dateLongText));
        assertEquals("May", text(gala, R.id.mDateText));
        assertEquals("Jazz Night", text(row(list, 1), R.id.titleText));

        // Pins the first event; tapping the second then selects 1202_5302 and fetches its ticket
        // types.
        gala.findViewById(R.id.event_pin_box).performClick();
        tap(list, 1);
        assertEquals("1202_5302", selectedEvent());
        Host.waitFor(() -> ticketTypes().contains("Early Entry"));
        assertTrue(ticketTypes().contains("\"ticketId\":\"81\""));

        events.findViewById(R.id.menu_home).performClick();
        // Home shows just the pinned event, so one row is expected.
        HomeActivity pinned = Host.follow();
        ListView homeList = pinned.findViewById(R.id.list_of_events);
        Host.waitFor(() -> homeList.getAdapter().getCount() == 1);
        assertEquals("Spring Gala", text(row(homeList, 0), R.id.titleText));
        tap(homeList, 0);
        // Selecting on Home stores the choice too and fetches General Admission and VIP.
        assertEquals("1201_5301", selectedEvent());
        Host.waitFor(() -> ticketTypes().contains("General Admission") && ticketTypes().contains("VIP"));

        // Unpinning on Home clears the flag in the events table.
        row(homeList, 0).findViewById(R.id.event_pin_box).performClick();
        EventsDBAdapter db = new EventsDBAdapter(app());
        db.open();
        assertFalse(db.isPinnedEvent("1201", "5301"));
        db.close();

        View box = pinned.findViewById(R.id.ticket_box);
        assertTrue(box.isShown());
        // The cross button closes the ticket box, and a newly built Home keeps it closed, so the
        // choice is stored.
        pinned.findViewById(R.id.crossButton).performClick();
        assertFalse(box.isShown());
        assertFalse(Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.ticket_box).isShown());
    }

    /**
     * A failed upload must not lose offline sales: the selection and the stored sale stay, and a
     * later tap uploads them before switching event.
     */
    @Test
    public void selectingAnotherEventFirstUploadsStoredOfflineSales() {
        EventsActivity events = openEvents(LoginTest.signedIn());
        ListView list = events.findViewById(R.id.list_of_events);
        tap(list, 0);
        assertEquals("1201_5301", selectedEvent());
        storeOfflineSale();
        // With the backend stopped, the upload that this tap starts fails with upload_failed.
        assertEquals(events.getString(R.string.upload_failed), CreditCardTest.serverUnreachable(() -> tap(list, 1)));
        assertEquals("1201_5301", selectedEvent());
        SelledTicketDBAdapter kept = new SelledTicketDBAdapter(app());
        kept.open();
        assertEquals(1, kept.getAllTicketEntries().getCount());
        kept.close();

        tap(list, 1);
        Host.waitFor(() -> "1202_5302".equals(selectedEvent()));
        // The backend got the single stored sale, item 71 with quantity 2, through a
        // receive_tickets.asp request.
        assertEquals(1, Backend.offlineSales.size());
        assertEquals("71", Backend.offlineSales.get(0).get("ItemID"));
        assertEquals("2", Backend.offlineSales.get(0).get("Qty"));
        assertTrue(Backend.requests.stream().anyMatch(r -> r.contains("receive_tickets.asp")));
        SelledTicketDBAdapter sales = new SelledTicketDBAdapter(app());
        sales.open();
        // After a successful upload the sold-ticket table is dropped, not just emptied.
        assertFalse(sales.isTableExists());
        sales.close();
    }

    /** One offline sale of two General Admission tickets, as the offline sale screen stores it. */
    static void storeOfflineSale() {
        // Per-ticket fees add up to 2 × (25.00 + 2.50 + 0.00 + 1.00) = 57.00, the same figure as
        // the order total.
        Tickets ticket = new Tickets();
        ticket.setItemid("71");
        ticket.setSelectedQty(2);
        ticket.setPrice("25.00");
        ticket.setServicefee("2.50");
        ticket.setServicefeepromoter("0.00");
        ticket.setFacilityfee("1.00");
        ticket.setTotal("57.00");
        OrderDetail order = new OrderDetail();
        order.setOrderId("OFF-1");
        order.setOrderDate("2030-05-17");
        order.setOrgId("4127");
        order.setOrderTotal("57.00");
        // The table is created first, since a fresh database or a finished upload leaves none.
        SelledTicketDBAdapter sales = new SelledTicketDBAdapter(app());
        sales.open();
        sales.createTablesIFNotExists();
        sales.insertTicketEntry(ticket, order);
        sales.close();
    }
}

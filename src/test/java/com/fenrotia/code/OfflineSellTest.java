/*
 * Tests offline selling from the ticket stock that the settings screen downloads into
 * AllTicketListDBAdapter. The stock feeds OfflineSellActivity's list, totals and time-slot
 * spinner. A checkout writes each sale to SelledTicketDBAdapter and lowers the local stock, and
 * the receipt comes from SellFinalActivity. A later upload from SettingsActivity sends the stored
 * sale to Backend. Each test starts from a reset Backend and a signed-in user with event 1202 and
 * date 5302 selected. Tests that skip the download insert stock directly through stockDownloaded
 * or their own loop.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.type.Tickets;
import com.daldenix.util.AllTicketListDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** Selling from the downloaded ticket stock, with the receipt storing the sale for upload. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSellTest {

    /**
     * Robolectric's application context, shared by the database adapters and the intents built
     * below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that Backend's orders, stock and recorded uploads never carry over
     * from an earlier test.
     */
    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        SellOnlineTest.signedInWithEvent("1202", "5302", "Jazz Night");
    }

    /** The stock of the event date as the ticket download stores it. */
    private void stockDownloaded() {
        // Writes the two rows directly, so tests using it don't depend on the download request;
        // item 82 alone has a timed entry.
        AllTicketListDBAdapter stock = new AllTicketListDBAdapter(app);
        stock.open();
        stock.createTablesIFNotExists();
        stock.insertTicketEntry(ticket("81", "Standing", 200, "18.00", ""));
        stock.insertTicketEntry(ticket("82", "Early Entry", 40, "22.00", "07:00 PM"));
        stock.close();
    }

    /**
     * Builds one stock row whose fees and total are the same for every item: a 1.50 service fee, a
     * 0.50 facility fee and a 20.00 total. Only the price changes per item, so for item 81 the
     * total is 18.00 + 1.50 + 0.50.
     */
    private static Tickets ticket(String id, String name, int qty, String price, String timedEntry) {
        Tickets t = new Tickets();
        t.setItemid(id);
        t.setItemsection("Hall");
        t.setItemname(name);
        t.setQty(qty);
        t.setPrice(price);
        t.setServicefee("1.50");
        t.setServicefeepromoter("0.00");
        t.setFacilityfee("0.50");
        t.setTotal("20.00");
        t.setTimedentry(timedEntry);
        t.setIsprimary("0");
        t.setIssecondary("1");
        t.setPrimaryno("0");
        t.setSecondaryno("0");
        return t;
    }

    /**
     * Drives the full offline path: switch to offline mode, download, sell two tickets, check the
     * receipt and stored row, start a new sale, then upload.
     */
    @Test
    public void checkoutStoresSaleAndTakesItOffTheStockForUpload() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_ScanMode_offline).performClick();
        settings.findViewById(R.id.downloadTicketButton).performClick();
        // The download runs asynchronously; stockLeft returns -1 until row 82 exists, so this
        // waits for the stored count of 40.
        Host.waitFor(() -> stockLeft("82") == 40);
        OfflineSellActivity screen = Host.start(new Intent(app, OfflineSellActivity.class));
        View row = row(screen);
        assertEquals("Standing", text(row, R.id.itemName));
        assertTrue(text(row, R.id.tvPrice).startsWith("18.00"));
        assertEquals("200", text(row, R.id.totalqty));
        // With nothing chosen, the total box shows this zero format rather than "0.00".
        assertEquals("00.00", text(screen.findViewById(R.id.tv_total_amount_box)));
        // Item 82 is the only downloaded row with a timed entry, so the spinner holds exactly that
        // one slot.
        Spinner slots = screen.findViewById(R.id.time_slot_selector);
        assertEquals(1, slots.getAdapter().getCount());
        assertEquals("07:00 PM", slots.getAdapter().getItem(0));

        // Three plus clicks and one minus click leave two selected, which checks that minus undoes
        // a plus.
        row.findViewById(R.id.ivPlus).performClick();
        row.findViewById(R.id.ivPlus).performClick();
        row.findViewById(R.id.ivPlus).performClick();
        row.findViewById(R.id.ivMinus).performClick();
        assertEquals("2", text(row, R.id.selectedqty));
        // The shown count falls as tickets are chosen: 200 - 2 = 198, before any checkout.
        assertEquals("198", text(row, R.id.totalqty));
        // 2 x the 20.00 per-ticket total gives 40.00.
        assertEquals("40.00", text(screen.findViewById(R.id.tv_total_amount_box)));
        // With a non-zero selection the green checkout button is the one shown; the cancel test
        // shows the plain one at zero.
        assertTrue(screen.findViewById(R.id.checkoutButtonGreen).isShown());
        String orderId = text(screen.findViewById(R.id.tvOrderId));

        screen.findViewById(R.id.checkoutButtonGreen).performClick();
        SellFinalActivity receipt = Host.follow();
        String invoice = SellOnlineTest.invoice(receipt);
        // The order number appears in the invoice without the first character of the label text.
        assertTrue(invoice, invoice.contains("Order #" + orderId.substring(1)));
        assertTrue(invoice, invoice.contains("2 x Standing"));
        // These are the per-line sums for two tickets: 2 x 18.00 price = 36.00, 2 x 1.50 service
        // fee = 3.00, 2 x 0.50 facility fee = 1.00.
        assertTrue(invoice, invoice.contains("36.00</div>") && invoice.contains("3.00</div>") && invoice.contains("1.00</div>"));
        assertTrue(invoice, invoice.contains("$40.00"));

        SelledTicketDBAdapter sales = new SelledTicketDBAdapter(app);
        sales.open();
        Cursor sold = sales.getAllTicketEntries();
        // A single checkout of one item type stores exactly one row, whatever its quantity.
        assertEquals(1, sold.getCount());
        sold.moveToFirst();
        assertEquals(orderId, sold.getString(SelledTicketDBAdapter.ORDERID_COLUMN));
        assertEquals("81", sold.getString(SelledTicketDBAdapter.ITEMID_COLUMN));
        assertEquals("Standing", sold.getString(SelledTicketDBAdapter.ITEM_NAME_COLUMN));
        assertEquals("2", sold.getString(SelledTicketDBAdapter.QTY_COLUMN));
        assertEquals("40.00", sold.getString(SelledTicketDBAdapter.TOTAL_COLUMN));
        // The sale carries the spinner's selected slot even though the sold item has no timed
        // entry of its own.
        assertEquals("07:00 PM", sold.getString(SelledTicketDBAdapter.TIMED_ENTRY_COLUMN));
        sold.close();
        sales.close();
        // Both the sold item's row and item 82's row are expected to fall by the two tickets sold.
        assertEquals(198, stockLeft("81"));
        assertEquals(38, stockLeft("82"));

        receipt.findViewById(R.id.new_sale_button).performClick();
        // The new-sale button opens a fresh selling screen instead of returning to an earlier one.
        assertEquals(OfflineSellActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // A second SettingsActivity starts the upload; the sale rows written above are what it
        // sends.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.uploadTicketButton).performClick();
        // The upload is asynchronous, so this polls until Backend has received exactly one offline
        // sale.
        Host.waitFor(() -> Backend.offlineSales.size() == 1);
        assertEquals("81", Backend.offlineSales.get(0).get("ItemID"));
        assertEquals("2", Backend.offlineSales.get(0).get("Qty"));
        // Backend's own stock for item 81 matches the local count after the upload.
        assertEquals(198, Backend.type("81").stock);
    }

    @Test
    public void cancelResetsAndPayByCashKeepsTheBuyer() {
        stockDownloaded();
        OfflineSellActivity screen = Host.start(new Intent(app, OfflineSellActivity.class));
        row(screen).findViewById(R.id.ivPlus).performClick();
        screen.findViewById(R.id.cancelButton).performClick();
        View row = row(screen);
        // After cancel the row is rebuilt from the stock: nothing selected and the full count of
        // 200 shown again.
        assertEquals("0", text(row, R.id.selectedqty));
        assertEquals("200", text(row, R.id.totalqty));
        assertEquals("00.00", text(screen.findViewById(R.id.tv_total_amount_box)));
        assertTrue(screen.findViewById(R.id.checkoutButton).isShown());

        row.findViewById(R.id.ivPlus).performClick();
        // The buyer button swaps the ticket list for the buyer fields, so the list must be hidden.
        screen.findViewById(R.id.buyerButton).performClick();
        assertTrue(screen.findViewById(R.id.fields_container).isShown());
        assertTrue(!screen.findViewById(R.id.recyclerView).isShown());
        ((EditText) screen.findViewById(R.id.first_name)).setText("Ella");
        ((EditText) screen.findViewById(R.id.last_name)).setText("Stone");
        ((EditText) screen.findViewById(R.id.phone)).setText("555-0142");
        ((EditText) screen.findViewById(R.id.email)).setText("ella@example.org");
        // Paying by cash from the buyer form checks out directly, carrying the typed details into
        // the receipt and the stored sale.
        screen.findViewById(R.id.payByCashButton).performClick();

        String invoice = SellOnlineTest.invoice(Host.follow());
        assertTrue(invoice, invoice.contains("<b>Ella Stone</b>"));
        assertTrue(invoice, invoice.contains("1 x Standing"));
        SelledTicketDBAdapter sales = new SelledTicketDBAdapter(app);
        sales.open();
        Cursor sold = sales.getAllTicketEntries();
        sold.moveToFirst();
        assertEquals("Ella", sold.getString(SelledTicketDBAdapter.FIRST_NAME_COLUMN));
        assertEquals("Stone", sold.getString(SelledTicketDBAdapter.LAST_NAME_COLUMN));
        assertEquals("555-0142", sold.getString(SelledTicketDBAdapter.PHONE_COLUMN));
        assertEquals("ella@example.org", sold.getString(SelledTicketDBAdapter.EMAIL_ADDRESS_COLUMN));
        // One ticket at the 20.00 per-ticket total.
        assertEquals("20.00", sold.getString(SelledTicketDBAdapter.ORDER_TOTAL_COLUMN));
        sold.close();
        sales.close();
        // Only one ticket was sold after the cancel, so 200 - 1 = 199.
        assertEquals(199, stockLeft("81"));
    }

    /** A long stock list: every third seat is a timed ticket (its row hidden); both Standing tickets left are chosen. */
    @Test
    public void rowsScrolledAwayAndBackShowTheirTicketsAndSelection() {
        // Adapter position 0 is item 81, and positions 1 to 79 are "Seat 1" to "Seat 79". Only 2
        // of item 81 are in stock, so the two plus clicks take all of it.
        AllTicketListDBAdapter stock = new AllTicketListDBAdapter(app);
        stock.open();
        stock.createTablesIFNotExists();
        stock.insertTicketEntry(ticket("81", "Standing", 2, "18.00", ""));
        // Each i divisible by 3 gets a timed entry. Those rows must be hidden in the list, so, for
        // example, Seat 3 is hidden and Seat 4 is shown.
        for (int i = 1; i < 80; i++) {
            stock.insertTicketEntry(ticket(String.valueOf(100 + i), "Seat " + i, 5, "10.00", i % 3 == 0 ? "07:00 PM" : ""));
        }
        stock.close();
        OfflineSellActivity screen = Host.start(new Intent(app, OfflineSellActivity.class));
        View row = row(screen);
        row.findViewById(R.id.ivPlus).performClick();
        row.findViewById(R.id.ivPlus).performClick();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Scrolling by 3000 pixels moves far from the top, so the views shown are recycled ones,
        // bound again for other positions.
        list.scrollBy(0, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            // A recycled view must take the visibility of its new position, not of the row it last
            // showed.
            assertEquals("Seat " + position, position % 3 == 0 ? View.GONE : View.VISIBLE, list.getChildAt(i).getVisibility());
        }
        // Scrolling back rebinds position 0; the selection of 2 must come from the adapter's
        // state, not from the old view.
        list.scrollBy(0, -3000);
        row = row(screen);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("2", text(row, R.id.selectedqty));
        // Minus then plus stays within the stock of 2 and recomputes the total: 2 x 20.00 = 40.00.
        row.findViewById(R.id.ivMinus).performClick();
        row.findViewById(R.id.ivPlus).performClick();
        assertEquals("40.00", text(screen.findViewById(R.id.tv_total_amount_box)));
    }

    @Test
    public void receiptShowsTheLogoOfTheLatestLogin() {
        // Checks that the receipt takes its header logo from the most recent login, not from an
        // earlier one.
        stockDownloaded();
        LoginTest.signedIn();
        SellOnlineTest.signedInWithEvent("1202", "5302", "Jazz Night"); // a new user's login clears the events
        assertTrue(soldOne().contains("<img src='https://www.eventhost.example/images/logo.png'"));
        // Changes the backend's organisation data while holding the Backend class lock.
        synchronized (Backend.class) {
            Backend.data.org.put("hdrlogo", "https://www.eventhost.example/images/logo-new.png");
        }
        // Signs in again so the app picks up the changed logo; the next receipt must show it.
        LoginTest.signedIn();
        assertTrue(soldOne().contains("<img src='https://www.eventhost.example/images/logo-new.png'"));
    }

    /**
     * Sells one ticket of the first row through the green checkout and returns the receipt's
     * invoice HTML.
     */
    private String soldOne() {
        OfflineSellActivity screen = Host.start(new Intent(app, OfflineSellActivity.class));
        row(screen).findViewById(R.id.ivPlus).performClick();
        screen.findViewById(R.id.checkoutButtonGreen).performClick();
        return SellOnlineTest.invoice(Host.follow());
    }

    @Test
    public void withoutDownloadedStockTheAppSaysSo() {
        // No stock rows exist in this test, so opening the screen must raise an alert asking for a
        // download.
        OfflineSellActivity screen = Host.start(new Intent(app, OfflineSellActivity.class));
        assertEquals(screen.getString(R.string.please_download_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Measures and lays out the list at a fixed 720 x 1200 size so the RecyclerView creates its
     * views under Robolectric. Without this, findViewHolderForAdapterPosition would have no holder
     * for position 0.
     */
    private static View row(OfflineSellActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Returns the stored count of one item, or -1 if no row has that item id. When several rows
     * match, the last one read wins.
     */
    private int stockLeft(String itemId) {
        AllTicketListDBAdapter stock = new AllTicketListDBAdapter(app);
        stock.open();
        // Creates the table if needed, so the query also works before any download has written it.
        stock.createTablesIFNotExists();
        Cursor c = stock.getAllTicketEntries();
        int qty = -1;
        while (c.moveToNext()) {
            if (itemId.equals(c.getString(AllTicketListDBAdapter.ITEMID_COLUMN))) {
                qty = c.getInt(AllTicketListDBAdapter.QTY_COLUMN);
            }
        }
        c.close();
        stock.close();
        return qty;
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

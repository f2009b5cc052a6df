/*
 * Robolectric tests that drive the settings screen's offline sync against Backend, which each test
 * starts, resets and then inspects for the requests, scans, sales and stock it has recorded.
 * Before each test, a log-in through the real login screen runs and event 1201_5301 is stored as
 * selected. Each test then switches the settings screen to offline mode before pressing any
 * download or upload button. The tests read results through Host.waitFor on the local databases or
 * on Backend's lists, not right after the click. The one test that edits Backend.data does so
 * while holding a lock on Backend.class.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.daldenix.type.Event;
import com.daldenix.type.OrderDetail;
import com.daldenix.type.Tickets;
import com.daldenix.util.AllTicketListDBAdapter;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.ScanLogDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

/** Barcodes and offline ticket stock synced with the backend from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The Robolectric application, whose databases all the adapters in this class open.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs in through the login screen and selects the Spring Gala (1201_5301) as the events screen stores it. */
    @Before
    public void loginAndSelectEvent() {
        // Logging in first stores USER_ID 4127 before the event rows are written.
        logIn();

        EventsDBAdapter events = new EventsDBAdapter(app);
        events.open();
        events.createTablesIFNotExists();
        Event gala = new Event();
        gala.setEventid("1201");
        gala.setEventdateid("5301");
        gala.set_title("Spring Gala");
        // There is no existence check here, so this relies on each test starting with empty
        // databases.
        events.insertEventEntry(gala);
        events.close();
        GlobalDBAdapter global = new GlobalDBAdapter(app);
        global.open();
        global.createTablesIFNotExists();
        global.insertEntry("SELECTED_EVENT", "1201_5301");
        global.close();
    }

    /** Starts the backend replacement afresh and logs in through the login screen. */
    static void logIn() {
        // reset follows start, so each test begins from Backend's initial data; the fixed counts
        // below (three barcodes, two stock rows, stock 20 before sales) depend on it.
        Backend.start();
        Backend.reset();
        signIn();
    }

    /** Logs in through the login screen with the backend replacement's user. */
    static void signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(Backend.data.user.email);
        ((EditText) login.findViewById(R.id.password)).setText(Backend.data.user.password);
        // Sign-in finishes after the click returns, so the wait for USER_ID 4127 in the login
        // screen's preferences marks its end; code after signIn can rely on that stored id.
        login.findViewById(R.id.sign_in_button).performClick();
        Host.waitFor(() -> "4127".equals(login.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE).getString("USER_ID", "")));
    }

    /**
     * Opens the scan log and makes sure its table exists; the caller must close the adapter.
     */
    private ScanLogDBAdapter scanLog() {
        ScanLogDBAdapter log = new ScanLogDBAdapter(app);
        log.open();
        log.createTablesIFNotExists();
        return log;
    }

    /**
     * Counts scan-log barcodes through an adapter opened and closed on each call, so it can be
     * polled inside a wait condition.
     */
    private int barcodes() {
        ScanLogDBAdapter log = scanLog();
        int n = log.getBarcodes();
        log.close();
        return n;
    }

    @Test
    public void barcodesDownloadUploadAndDelete() {
        // Marking one backend ticket as checked in gives the download a state to carry over,
        // checked below as "in" beside "NA" for a ticket nobody scanned.
        Backend.ticket("4127-1002-0001-B9TC-XD").state = "in";
        Backend.ticket("4127-1002-0001-B9TC-XD").time = 1900000000000L;
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Offline mode is chosen before any sync button, and the upload later depends on it to
        // download the barcodes again.
        s.findViewById(R.id.btn_ScanMode_offline).performClick();
        s.findViewById(R.id.downloadButton).performClick();
        // Backend's initial data is expected to yield three barcodes for the selected event.
        Host.waitFor(() -> barcodes() == 3);
        ScanLogDBAdapter log = scanLog();
        assertEquals("in", log.oldCheckType("1201", "5301", "4127-1002-0001-B9TC-XD"));
        assertEquals("NA", log.oldCheckType("1201", "5301", "4127-1001-0001-K7QM-XD"));
        // a ticket scanned offline at the door
        assertTrue(log.verifyBCAndUpdateDB("4127-1001-0001-K7QM-XD", "in", 1201, 5301).contains("<Status>1</Status>"));
        log.close();

        s.findViewById(R.id.uploadButton).performClick();
        // Each uploaded scan is recorded as a string starting with check type and barcode joined
        // by colons; the door scan must be the first of the two.
        Host.waitFor(() -> Backend.uploadedScans.size() == 2);
        assertTrue(Backend.uploadedScans.toString(), Backend.uploadedScans.get(0).startsWith("in:4127-1001-0001-K7QM-XD:"));
        assertEquals("in", Backend.ticket("4127-1001-0001-K7QM-XD").state);
        // Backend is expected to have recorded exactly one scanner by the end of the upload.
        assertEquals(1, Backend.scanners.size());
        // offline mode downloads the barcodes again after an upload
        Host.waitFor(() -> Backend.requests.stream().filter(r -> r.contains("list_barcodes")).count() == 2
                && s.getString(R.string.download_completed_successfully).equals(ShadowToast.getTextOfLatestToast()));

        // Delete asks for confirmation, and only OK on the latest dialog goes on to empty the scan
        // log.
        s.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> barcodes() == 0);
    }

    @Test
    public void scansTheBackendRefusesAreReportedAsAFailedUpload() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_ScanMode_offline).performClick();
        s.findViewById(R.id.downloadButton).performClick();
        Host.waitFor(() -> barcodes() == 3);
        ScanLogDBAdapter log = scanLog();
        // The door scan leaves one local row that the upload will send.
        log.verifyBCAndUpdateDB("4127-1001-0001-K7QM-XD", "in", 1201, 5301);
        log.close();
        // The test takes this lock before changing Backend.data, because the backend's data is
        // shared with the running sync.
        synchronized (Backend.class) {
            Backend.data.tickets.remove(0); // the scanned ticket is refunded before the upload
        }

        s.findViewById(R.id.uploadButton).performClick();
        // The refused scan is expected to surface as the upload_failed toast.
        Host.waitFor(() -> s.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ticketStockDownloadAndSalesUpload() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_ScanMode_offline).performClick();
        // Ticket stock is a separate download from the barcodes, and fills the AllTicketList table
        // with two rows from Backend's data.
        s.findViewById(R.id.downloadTicketButton).performClick();
        AllTicketListDBAdapter stock = new AllTicketListDBAdapter(app);
        // The adapter is reopened and the table created on every poll, since the download may not
        // have created it yet.
        Host.waitFor(() -> {
            stock.open();
            stock.createTablesIFNotExists();
            int n = stock.getAllTicketEntries().getCount();
            stock.close();
            return n == 2;
        });

        // a sale made offline, as the receipt screen stores it
        Tickets vip = new Tickets();
        vip.setItemid("72");
        vip.setSelectedQty(2);
        vip.setPrice("60.00");
        vip.setServicefee("4.00");
        vip.setServicefeepromoter("0.00");
        vip.setFacilityfee("1.50");
        // Worked total: (60.00 price + 4.00 service fee + 0.00 promoter fee + 1.50 facility fee) x
        // 2 tickets = 131.00, the same as the order total.
        vip.setTotal("131.00");
        OrderDetail order = new OrderDetail();
        order.setOrderId("OFF-1");
        order.setOrderDate("2030-05-17");
        order.setOrgId("4127");
        order.setOrderTotal("131.00");
        order.setFirstName("Ada");
        order.setLastName("Lovelace");
        order.setEmailAddress("ada@example.org");
        order.setPhone("5550101");
        order.setTimedEntry("");
        SelledTicketDBAdapter sold = new SelledTicketDBAdapter(app);
        sold.open();
        sold.createTablesIFNotExists();
        // One sold-ticket row joins the ticket line with its order; it waits in the table until
        // the upload.
        sold.insertTicketEntry(vip, order);
        sold.close();

        s.findViewById(R.id.uploadTicketButton).performClick();
        // Backend records each uploaded sale as a map, keyed by the names checked below.
        Host.waitFor(() -> Backend.offlineSales.size() == 1);
        Map<String, String> row = Backend.offlineSales.get(0);
        assertEquals("OFF-1", row.get("OrderID"));
        assertEquals("72", row.get("ItemID"));
        assertEquals("2", row.get("Qty"));
        // Stock for type 72 drops by the two sold, from 20 to 18.
        assertEquals(18, Backend.type("72").stock);
        Host.waitFor(() -> {
            sold.open();
            // After a successful upload the sold-ticket table is dropped, not just emptied, so the
            // wait checks isTableExists.
            boolean cleared = !sold.isTableExists();
            sold.close();
            return cleared;
        });

        // a later sale not yet uploaded when the stock is downloaded again goes up first
        order.setOrderId("OFF-2");
        // The same ticket and order objects, now with id OFF-2, make a second sale of two tickets.
        sold.open();
        sold.createTablesIFNotExists();
        sold.insertTicketEntry(vip, order);
        sold.close();
        s.findViewById(R.id.downloadTicketButton).performClick();
        // The download has to push the pending sale before fetching stock: offlineSales grows to
        // two and stock falls by two more, to 16.
        Host.waitFor(() -> Backend.offlineSales.size() == 2
                && s.getString(R.string.download_completed_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OFF-2", Backend.offlineSales.get(1).get("OrderID"));
        assertEquals(16, Backend.type("72").stock);
    }
}

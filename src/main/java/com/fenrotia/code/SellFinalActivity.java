/*
 * Reads the order and ticket lists from the intent extras and treats the sale as offline exactly
 * when an OrderDetail extra is present. In that case it fills the buyer fields and writes the sale
 * to the database on first creation. buildInvoice then sets the shared static AppConstants HTML
 * fields, joins the fragments in a fixed order into one page and loads it into the WebView.
 * itemRow reads those same static fields, so each one must be set before it runs. isOffline also
 * decides the payment label and which screen newSaleClicked opens.
 */
package com.fenrotia.code;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.daldenix.type.Event;
import com.daldenix.type.OrderDetail;
import com.daldenix.type.Tickets;
import com.daldenix.util.AllTicketListDBAdapter;
import com.daldenix.util.AppConstants;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.SelledTicketDBAdapter;
import com.daldenix.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The receipt, last screen of every sale (sell page, cash, card and offline). It shows the invoice
 * built from AppConstants' HTML fragments, stores an offline sale in selled_ticket and takes its
 * tickets off ticket_list, and leads on to the next sale.
 */
public class SellFinalActivity extends GlobalActivity {

    private DrawerLayout mDrawerLayout;
    private boolean isOffline;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_final);
        setupAppMenu();
        // With no extras, an empty Bundle is used instead, so every lookup below reads from a
        // Bundle rather than from null.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        OrderDetail order = (OrderDetail) extras.getSerializable("OrderDetail");
        ArrayList<Tickets> sold = (ArrayList<Tickets>) extras.getSerializable("SellTicket");
        // A missing OrderDetail means nothing is stored, and buyer data comes from the extras
        // alone.
        isOffline = order != null;
        if (isOffline) {
            order.setFirstName(Utilities.getValue(extras, "BillFirstName"));
            order.setLastName(Utilities.getValue(extras, "BillLastName"));
            order.setPhone(Utilities.getValue(extras, "BillPhone"));
            order.setEmailAddress(Utilities.getValue(extras, "BillEmailAddress"));
            // stored once, not again when the screen is recreated
            if (savedInstanceState == null) {
                storeOfflineSale(order, sold, (ArrayList<Tickets>) extras.getSerializable("UpdateTicket"));
            }
        }
        WebView invoice = (WebView) findViewById(R.id.sale_invoice);
        invoice.loadDataWithBaseURL(null, buildInvoice(extras, order, sold), "text/html", "utf-8", null);
    }

    /**
     * Inserts each sold ticket together with the order, then writes each ticket of the
     * UpdateTicket list back to ticket_list by its item id. A null list skips its step, and the
     * second step is also skipped when the ticket table does not exist.
     */
    private void storeOfflineSale(OrderDetail order, ArrayList<Tickets> sold, ArrayList<Tickets> stock) {
        SelledTicketDBAdapter sales = new SelledTicketDBAdapter(this);
        sales.open();
        sales.createTablesIFNotExists();
        if (sold != null) {
            for (Tickets ticket : sold) {
                sales.insertTicketEntry(ticket, order);
            }
        }
        sales.close();
        // the list the sale screen counted down holds the tickets left of each type
        AllTicketListDBAdapter tickets = new AllTicketListDBAdapter(this);
        tickets.open();
        if (stock != null && tickets.isTableExists()) {
            for (Tickets ticket : stock) {
                tickets.updateEntry(ticket, ticket.getItemid());
            }
        }
        tickets.close();
    }

    private String buildInvoice(Bundle extras, OrderDetail order, ArrayList<Tickets> sold) {
        // With no selected event, the event name and date are empty strings in every row and
        // header.
        Event event = selectedEvent();
        String eventName = event != null ? TextUtils.htmlEncode(event.get_title()) : "";
        String eventDate = event != null ? Utilities.getFormattedDate(event.get_eventdate(),
                AppConstants.EVENT_DATE_FORMAT, AppConstants.EVENT_DATE_FORMAT) : "";
        // Takes the first non-empty value of amount, BillPrice and the order total. For example,
        // amount "" and BillPrice "25" give "25"; if all three are empty the result is "", which
        // money shows as "0.00".
        String amount = first(Utilities.getValue(extras, "amount"), Utilities.getValue(extras, "BillPrice"),
                order != null ? order.getOrderTotal() : "");
        String name = (Utilities.getValue(extras, "BillFirstName") + " " + Utilities.getValue(extras, "BillLastName")).trim();

        // The orderID extra wins over the order's own id, and "#1042" becomes "1042".
        AppConstants.HTML_ORDER_ID = first(Utilities.getValue(extras, "orderID"), order != null ? order.getOrderId() : "").replace("#", "");
        // Sale total and grand total both show this same amount; the fee sums below are not added
        // to it.
        AppConstants.HTML_SALE_TOTAL = money(amount);
        AppConstants.HTML_TOTAL = money(amount);
        AppConstants.HTML_PAYMENT = payment(extras);

        StringBuilder items = new StringBuilder();
        // Sums are weighted by quantity: two tickets at "10.00" with a service fee of "1.50" add
        // 20 to the subtotal and 3 to the service fee.
        float subtotal = 0, serviceFee = 0, facilityFee = 0;
        if (sold != null && !sold.isEmpty()) {
            String timedEntry = order != null && !TextUtils.isEmpty(order.getTimedEntry()) ? " " + order.getTimedEntry() : "";
            for (Tickets ticket : sold) {
                int qty = ticket.getSelectedQty();
                subtotal += qty * number(ticket.getPrice());
                serviceFee += qty * number(ticket.getServicefee());
                facilityFee += qty * number(ticket.getFacilityfee());
                // Each pass overwrites the shared item fields and appends one row, so rows follow
                // the order of the sold list.
                AppConstants.HTML_ITEM_TICKET_TYPE = qty + " x " + TextUtils.htmlEncode(ticket.getItemname());
                // The row shows the ticket's own total as given, not a quantity-times-price
                // product computed here.
                AppConstants.HTML_ITEM_TICKET_PRICE = money(ticket.getTotal());
                AppConstants.HTML_ITEM_EVENT_NAME = eventName;
                AppConstants.HTML_ITEM_DATE_TIME_TICKET_TYPE = eventDate + timedEntry;
                items.append(itemRow());
            }
        } else {
            // an online order comes with its amount only: one row for its tickets
            AppConstants.HTML_ITEM_TICKET_TYPE = getString(R.string.sell_invoice_tickets);
            AppConstants.HTML_ITEM_TICKET_PRICE = money(amount);
            AppConstants.HTML_ITEM_EVENT_NAME = eventName;
            AppConstants.HTML_ITEM_DATE_TIME_TICKET_TYPE = eventDate;
            items.append(itemRow());
            // The subtotal equals the whole amount here, and the fees stay 0.
            subtotal = number(amount);
        }
        // String.valueOf gives text such as "20.0", which money parses back into a number before
        // formatting.
        AppConstants.HTML_SUBTOTAL = money(String.valueOf(subtotal));
        AppConstants.HTML_SERVICE_FEE = money(String.valueOf(serviceFee));
        AppConstants.HTML_FACILITY_FEE = money(String.valueOf(facilityFee));

        // Locale.US keeps the date digits and order fixed whatever language the app uses.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Calendar.getInstance().getTime());
        // Each value is placed between two numbered fragments. Buyer fields are HTML-escaped here,
        // while eventName was already escaped when it was read. The service and facility fee
        // block, HTML_13 to HTML_16, appears only when a sold list exists.
        return AppConstants.HTML_1() + getString(R.string.sell_invoice_order, AppConstants.HTML_ORDER_ID)
                + AppConstants.HTML_2 + TextUtils.htmlEncode(name)
                + AppConstants.HTML_3 + TextUtils.htmlEncode(Utilities.getValue(extras, "BillPhone"))
                + AppConstants.HTML_4 + TextUtils.htmlEncode(Utilities.getValue(extras, "BillEmailAddress"))
                + AppConstants.HTML_5 + eventName
                + AppConstants.HTML_6 + eventDate
                + AppConstants.HTML_7 + getString(R.string.sell_invoice_sale) + AppConstants.HTML_SALE_END_TAG + "$" + AppConstants.HTML_SALE_TOTAL
                + AppConstants.HTML_8 + getString(R.string.sell_invoice_payment) + AppConstants.HTML_PAYMENT_END_TAG + AppConstants.HTML_PAYMENT
                + AppConstants.HTML_9 + today
                + AppConstants.HTML_10 + items
                + AppConstants.HTML_11 + getString(R.string.sell_invoice_subtotal) + AppConstants.HTML_SUBTOTAL_END_TAG + AppConstants.HTML_SUBTOTAL
                + AppConstants.HTML_12
                // the fees are known per ticket only; an online amount already holds them
                + (sold == null || sold.isEmpty() ? "" : AppConstants.HTML_13 + getString(R.string.sell_invoice_service_fee) + AppConstants.HTML_SERVICE_FEE_END_TAG + AppConstants.HTML_SERVICE_FEE
                + AppConstants.HTML_14
                + AppConstants.HTML_15 + getString(R.string.sell_invoice_facility_fee) + AppConstants.HTML_FACILITY_FEE_END_TAG + AppConstants.HTML_FACILITY_FEE
                + AppConstants.HTML_16)
                + AppConstants.HTML_17 + getString(R.string.sell_invoice_total) + AppConstants.HTML_CURRENCY_CODE_END_TAG + "USD"
                + AppConstants.HTML_18 + "$" + AppConstants.HTML_TOTAL
                + AppConstants.HTML_19;
    }

    /**
     * Reads the shared item fields when called, so callers set all four item fields before each
     * call.
     */
    private static String itemRow() {
        return AppConstants.HTML_ITEM_1 + AppConstants.HTML_ITEM_TICKET_TYPE + AppConstants.HTML_ITEM_2 + "$" + AppConstants.HTML_ITEM_TICKET_PRICE
                + AppConstants.HTML_ITEM_3 + AppConstants.HTML_ITEM_EVENT_NAME + AppConstants.HTML_ITEM_4
                + AppConstants.HTML_ITEM_DATE_TIME_TICKET_TYPE + AppConstants.HTML_ITEM_5;
    }

    /**
     * For "credit", shows the card label plus the last four digits once spaces are removed: "4111
     * 1111 1111 1234" gives " **** 1234", and four digits or fewer give the label alone. Otherwise
     * a payment_type of "other" comes next, then offline or "cash" gives the cash label, and
     * anything else gives the box office label.
     */
    private String payment(Bundle extras) {
        String type = Utilities.getValue(extras, "paymenttype");
        if (type.equals("credit")) {
            String card = Utilities.getValue(extras, "CreditCard").replace(" ", "");
            return getString(R.string.sell_payment_card) + (card.length() > 4 ? " **** " + card.substring(card.length() - 4) : "");
        }
        if ("other".equals(Utilities.getValue(extras, "payment_type"))) {
            return getString(R.string.sell_payment_other);
        }
        return getString(isOffline || type.equals("cash") ? R.string.sell_payment_cash : R.string.sell_payment_box_office);
    }

    /**
     * SELECTED_EVENT holds two keys joined by '_', and its first two parts are passed to the event
     * lookup. A value that is null or has no '_' returns null.
     */
    private Event selectedEvent() {
        GlobalDBAdapter globalDB = new GlobalDBAdapter(this);
        globalDB.open();
        String selected = globalDB.getKeyMetaValue("SELECTED_EVENT");
        globalDB.close();
        if (selected == null || !selected.contains("_")) {
            return null;
        }
        EventsDBAdapter eventsDB = new EventsDBAdapter(this);
        eventsDB.open();
        Event event = eventsDB.getSelectedEventInfo(selected.split("_")[0], selected.split("_")[1]);
        eventsDB.close();
        return event;
    }

    /**
     * Returns "" when every value is null or empty.
     */
    private static String first(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Accepts comma decimals, so "12,50" gives 12.5; null or unparsable text lands in the catch
     * and gives 0.
     */
    private static float number(String value) {
        try {
            return Float.parseFloat(value.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null or empty input gives "0.00" without calling the formatter.
     */
    private static String money(String value) {
        return TextUtils.isEmpty(value) ? "0.00" : Utilities.formatString(number(value));
    }

    /** The next sale: a new order on the sell page, or the offline sale screen again. */
    public void newSaleClicked(View view) {
        // Offline sales go back to the offline sale screen, and either target gets the new_Order
        // flag set to true.
        Intent next = new Intent(this, isOffline ? OfflineSellActivity.class : SellActivity.class);
        next.putExtra(getString(R.string.new_Order), true);
        startActivity(next);
        // Finishing means Back from the next sale does not return to this receipt.
        finish();
    }

    public void toggleMenuDrawer(View view) {
        // Looked up on first use and kept for later toggles.
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            // A crm_Key of "0" hides the CRM entry before the drawer opens; any other value leaves
            // its visibility unchanged.
            if (getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE).getString("crm_Key", "").equals("0")) {
                findViewById(R.id.menu_crm).setVisibility(View.GONE);
            }
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }
}

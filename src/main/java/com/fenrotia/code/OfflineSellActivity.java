/*
 * Runs an offline ticket sale. It loads the selected event and every ticket row from local
 * databases and lists the tickets in a RecyclerView. The list's adapter reports selection changes
 * back through updateUi. The current selected count controls which buttons and time-slot spinner
 * are shown. The tickets list is shared with the adapter, so it is cleared and refilled in place
 * rather than replaced. At checkout it builds an OrderDetail and subtracts the count from the
 * ticket that matches the chosen time slot. It then passes the order, the selection and the
 * updated tickets to SellFinalActivity, optionally with buyer details collected in an extra step.
 */
package com.fenrotia.code;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.type.Event;
import com.daldenix.type.OrderDetail;
import com.daldenix.type.Tickets;
import com.daldenix.util.AllTicketListDBAdapter;
import com.daldenix.util.EventsDBAdapter;
import com.daldenix.util.GlobalDBAdapter;
import com.daldenix.util.TextFont;
import com.daldenix.util.Utilities;
import com.fenrotia.code.adapter.TicketDetailsAdapter;
import com.fenrotia.code.interfaces.UpdateListener;
import com.fenrotia.code.utils.ThemeCustomization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class OfflineSellActivity extends GlobalActivity implements DrawerLayout.DrawerListener, UpdateListener {

    /**
     * Set by loadEventInfo from the event stored under SELECTED_EVENT. init reads its title and
     * date.
     */
    private Event eventObj;
    /**
     * Comes from the USER_ID preference, defaulting to "0". It is added to the end of each order
     * ID and stored in the order.
     */
    private String organizationID = "";
    private SharedPreferences shp;
    private UpdateListener mListener;
    /**
     * The same list instance is held by TicketDetailsAdapter. getTickets fills it, and
     * setOrderDetail changes quantities in it.
     */
    private ArrayList<Tickets> tickets;
    /**
     * Replaced by the adapter's list on each updateUi call, and cleared when the sale is
     * cancelled.
     */
    private ArrayList<Tickets> selectedTicket;

    private TextView tvOrderId;
    private TextView tvAmount;
    private TextView titleText;
    private TextView dateLongText;
    private RecyclerView recyclerView;
    private TextView btnCancel;
    private TextView btnCheckout;
    private TextView btnCheckoutGreen;
    private TextView btnPaybyCash;
    private EditText etName;
    private EditText etLastName;
    private EditText etPhone;
    private EditText etEmail;
    private LinearLayout layoutField;
    private DrawerLayout mDrawerLayout;
    private OrderDetail orderDetail;
    /**
     * The number of selected tickets reported by the adapter. It decides which buttons are shown,
     * which slots are offered and how many units are subtracted at checkout.
     */
    private int count;
    private TicketDetailsAdapter ticketDetailsAdapter;
    /**
     * The backing list of timeSlotAdapter. It is refilled in place and followed by
     * notifyDataSetChanged, so the spinner shows the new entries.
     */
    private ArrayList<String> timeSlots;
    private AppCompatSpinner timeSlotSelector;
    private ArrayAdapter timeSlotAdapter;
    private LinearLayout layout_time_slot;
    private String responseMessage = "";
    /**
     * Becomes true when updateTimeSlots finds a ticket with a timed entry whose quantity covers
     * count.
     */
    private boolean isTimedTicket;
    /**
     * The timed entry of the ticket whose quantity setOrderDetail last reduced. It is copied into
     * the order.
     */
    private String timedEntry;
    /**
     * The crm_Key preference. A value of "0" hides the CRM item in the menu drawer.
     */
    private String crm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_offline);
        shp = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        crm = shp.getString("crm_Key", "");
        isTimedTicket = false;
        setupAppMenu();
        init();
    }

    private void init() {
        SharedPreferences pref = getSharedPreferences("VBO_TOUCH_PREF_FILE", MODE_PRIVATE);
        organizationID = pref.getString("USER_ID", "0");
        // The activity is its own UpdateListener, so the adapter's selection changes come back to
        // updateUi.
        mListener = this;
        tickets = new ArrayList<Tickets>();
        selectedTicket = new ArrayList<Tickets>();
        tvOrderId = (TextView) findViewById(R.id.tvOrderId);
        tvAmount = (TextView) findViewById(R.id.tv_total_amount_box);
        // Must run after tvOrderId and tvAmount are found, because it writes a new order ID and a
        // zero amount into them. loadEventInfo must run before the title and date below are read
        // from eventObj.
        getTickets();
        loadEventInfo();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        etName = (EditText) findViewById(R.id.first_name);
        etLastName = (EditText) findViewById(R.id.last_name);
        layoutField = (LinearLayout) findViewById(R.id.fields_container);
        etPhone = (EditText) findViewById(R.id.phone);
        etEmail = (EditText) findViewById(R.id.email);
        btnCancel = (TextView) findViewById(R.id.cancelButton);
        btnCheckout = (TextView) findViewById(R.id.checkoutButton);
        btnCheckoutGreen = (TextView) findViewById(R.id.checkoutButtonGreen);
        btnPaybyCash = (TextView) findViewById(R.id.payByCashButton);

        LinearLayoutManager layoutManager = new LinearLayoutManager(OfflineSellActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same tickets instance, which is why later reloads clear and refill
        // that list instead of making a new one.
        ticketDetailsAdapter = new TicketDetailsAdapter(OfflineSellActivity.this, tickets, mListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(ticketDetailsAdapter);
        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setTypeface(TextFont.robotoRegularFont(getApplicationContext()));
        if (titleText != null) {
            titleText.setText(eventObj.get_title());
        }
        dateLongText = (TextView) findViewById(R.id.dateLongText);
        dateLongText.setTypeface(TextFont.robotoLightFont(getApplicationContext()));
        if (dateLongText != null) {
            // The event date is formatted with the same pattern for reading and for writing it.
            String formattedDate = Utilities
                    .getFormattedDate(eventObj.get_eventdate(), "EEEE, MMMM dd, yyyy @ hh:mm aa",
                            "EEEE, MMMM dd, yyyy @ hh:mm aa");
            dateLongText.setText(formattedDate);
        }
        timeSlotSelector = (AppCompatSpinner) findViewById(R.id.time_slot_selector);
        layout_time_slot = (LinearLayout) findViewById(R.id.layout_time__slot);
        timeSlots = new ArrayList<>();
        timeSlotAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, timeSlots);
        timeSlotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSlotSelector.setAdapter(timeSlotAdapter);
        // count starts at 0, so the first updateTimeSlots shows the unselected state: the grey
        // Checkout is shown, and Cancel and the green Checkout are hidden.
        count = 0;
        updateTimeSlots();
    }

    private void loadEventInfo() {
        GlobalDBAdapter dbAdapter = new GlobalDBAdapter(OfflineSellActivity.this);
        dbAdapter.open();
        String activeEvent = dbAdapter.getKeyMetaValue("SELECTED_EVENT");
        dbAdapter.close();

        if (activeEvent != "") {
            EventsDBAdapter eventsDBAdapter = new EventsDBAdapter(OfflineSellActivity.this);
            eventsDBAdapter.open();

            // The stored value is two parts joined by "_". For example, "12_34" looks up the event
            // with "12" and "34".
            String[] event_arr = activeEvent.split("_");
            eventObj = eventsDBAdapter.getSelectedEventInfo(event_arr[0],
                    event_arr[1]);
            eventsDBAdapter.close();
        }
    }

    /**
     * Undoes the buyer-details step and the selection. It shows the list again and reloads tickets
     * from the database, which also makes a new order ID and resets the amount to "00.00". It then
     * sets count back to 0 so the buttons return to the unselected state.
     */
    public void cancelClick(View view) {

        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutField.setVisibility(View.GONE);
        }
        if (btnCheckout.getVisibility() == View.GONE) {
            btnCheckout.setVisibility(View.VISIBLE);
        }
        btnPaybyCash.setVisibility(View.GONE);
        findViewById(R.id.buyerButton).setVisibility(View.VISIBLE);
        // Clearing in place keeps the adapter bound to the same list before getTickets refills it.
        tickets.clear();
        selectedTicket.clear();
        getTickets();
        ticketDetailsAdapter.notifyDataSetChanged();
        count = 0;
        updateTimeSlots();
    }

    public void handleButtonClicked(View view) {
        Bundle bundle;
        Intent intent;
        switch (view.getId()) {
            case R.id.checkoutButtonGreen:
                // Must run first, because it subtracts count from the matching ticket and builds
                // the orderDetail put into the bundle.
                setOrderDetail();
                bundle = new Bundle();
                bundle.putSerializable("OrderDetail", orderDetail);
                bundle.putInt("Count", count);
                bundle.putSerializable("SellTicket", selectedTicket);
                // UpdateTicket carries the whole ticket list after the subtraction, so the next
                // screen sees the reduced quantities.
                bundle.putSerializable("UpdateTicket", tickets);
                intent = new Intent(this, SellFinalActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.payByCashButton:
                // The cash path also sends the buyer fields, the amount and the order ID as the
                // text on screen, but it does not send Count.
                setOrderDetail();
                bundle = new Bundle();
                bundle.putString("BillFirstName", etName.getText().toString());
                bundle.putString("BillLastName", etLastName.getText().toString());
                bundle.putString("BillPhone", etPhone.getText().toString());
                bundle.putString("BillEmailAddress", etEmail.getText().toString());
                bundle.putString("BillPrice", tvAmount.getText().toString());
                bundle.putString("orderID", tvOrderId.getText().toString());
                bundle.putSerializable("OrderDetail", orderDetail);
                bundle.putSerializable("SellTicket", selectedTicket);
                bundle.putSerializable("UpdateTicket", tickets);
                intent = new Intent(OfflineSellActivity.this, SellFinalActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.buyerButton:
                // The buyer step hides the ticket list and the grey Checkout, and shows the buyer
                // fields, Pay by Cash and Cancel. cancelClick reverses this.
                view.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                layoutField.setVisibility(View.VISIBLE);
                btnCheckout.setVisibility(View.GONE);
                btnPaybyCash.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void toggleMenuDrawer(View view) {
        if (mDrawerLayout == null) {
            // The drawer is looked up the first time it is toggled and kept after that.
            mDrawerLayout = findViewById(R.id.drawer_layout);
        }
        if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {

            // When crm is "0", the CRM item is hidden every time the drawer opens. No code here
            // makes it visible again.
            if (crm.equals("0")) {
                findViewById(R.id.menu_crm).setVisibility(View.GONE);
            }
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void updateUi(int count, String total, boolean isPack,
                         ArrayList<Tickets> selectedTicketList) {
        // The total is worked out again from each selected ticket's own total. For example, totals
        // "10.00" and "5.50" add up to 15.5, which is then formatted by Utilities.formatString.
        float value = 0;
        for (int i = 0; i < selectedTicketList.size(); i++) {
            value += Utilities.parseValue(selectedTicketList.get(i).getTotal());
        }
        tvAmount.setText(Utilities.formatString(value));

        // count must be stored before updateTimeSlots, because that method filters slots by it.
        this.count = count;
        selectedTicket = selectedTicketList;
        updateTimeSlots();

    }

    private void updateTimeSlots() {

        // Rebuilds the spinner from the tickets that have a non-empty timed entry and a quantity
        // of at least count. For example, count 3 keeps a slot with quantity 5 and drops one with
        // quantity 2. With count 0, every timed ticket qualifies.
        timeSlots.clear();

        for (int i = 0; i < tickets.size(); i++) {
            if (!TextUtils.isEmpty(tickets.get(i).getTimedentry())) {
                if (tickets.get(i).getQty() >= count) {
                    isTimedTicket = true;
                    timeSlots.add(tickets.get(i).getTimedentry());
                }
            }
        }

        // With slots available, count above 0 shows Cancel and the green Checkout, and count 0
        // shows only the grey Checkout. When no slot has enough quantity, the spinner is hidden
        // and the grey Checkout is shown.
        if (isTimedTicket) {
            if (timeSlots.size() > 0) {
                layout_time_slot.setVisibility(View.VISIBLE);
                if (count > 0) {
                    btnCancel.setVisibility(View.VISIBLE);
                    btnCheckout.setVisibility(View.GONE);
                    btnCheckoutGreen.setVisibility(View.VISIBLE);
                } else {
                    btnCancel.setVisibility(View.GONE);
                    btnCheckout.setVisibility(View.VISIBLE);
                    btnCheckoutGreen.setVisibility(View.GONE);
                }
            } else {
                layout_time_slot.setVisibility(View.GONE);
                btnCheckout.setVisibility(View.VISIBLE);
                btnCheckoutGreen.setVisibility(View.GONE);
            }
            // Needed because timeSlots was changed in place behind the ArrayAdapter.
            timeSlotAdapter.notifyDataSetChanged();
        } else {
            if (count > 0) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCheckout.setVisibility(View.GONE);
                btnCheckoutGreen.setVisibility(View.VISIBLE);
            } else {
                btnCancel.setVisibility(View.GONE);
                btnCheckout.setVisibility(View.VISIBLE);
                btnCheckoutGreen.setVisibility(View.GONE);
            }
        }
    }

    private void getTickets() {
        AllTicketListDBAdapter dbAdapter = new AllTicketListDBAdapter(OfflineSellActivity.this);
        dbAdapter.open();
        if (dbAdapter.isTableExists()) {
            // A new order ID and a zero amount are set every time tickets are loaded, including
            // after a cancel.
            tvOrderId.setText("#" + createOrderID(7));
            tvAmount.setText("00.00");
            // Columns are read by position: 1 is the item id, 2 the section, and 3 to 14 the name
            // through the secondary number. Columns 3 to 14 are only set when not null, so a null
            // column leaves that Tickets field as it was.
            Cursor cursor = dbAdapter.getAllTicketEntries();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Tickets ticket = new Tickets();
                        ticket.setItemid(cursor.getString(1));
                        ticket.setItemsection(cursor.getString(2));
                        if (!cursor.isNull(3)) {
                            ticket.setItemname(cursor.getString(3));
                        }
                        if (!cursor.isNull(4)) {
                            ticket.setQty(cursor.getInt(4));
                        }
                        if (!cursor.isNull(5)) {
                            ticket.setPrice(cursor.getString(5));
                        }
                        if (!cursor.isNull(6)) {
                            ticket.setServicefee(cursor.getString(6));
                        }
                        if (!cursor.isNull(7)) {
                            ticket.setServicefeepromoter(cursor.getString(7));
                        }
                        if (!cursor.isNull(8)) {
                            ticket.setFacilityfee(cursor.getString(8));
                        }
                        if (!cursor.isNull(9)) {
                            ticket.setTotal(cursor.getString(9));
                        }
                        if (!cursor.isNull(10)) {
                            ticket.setTimedentry(cursor.getString(10));
                        }
                        if (!cursor.isNull(11)) {
                            ticket.setIsprimary(cursor.getString(11));
                        }
                        if (!cursor.isNull(12)) {
                            ticket.setIssecondary(cursor.getString(12));
                        }
                        if (!cursor.isNull(13)) {
                            ticket.setPrimaryno(cursor.getString(13));
                        }
                        if (!cursor.isNull(14)) {
                            ticket.setSecondaryno(cursor.getString(14));
                        }
                        if (!cursor.isNull(3)) {
                            ticket.setItemname(cursor.getString(3));
                        }
                        tickets.add(ticket);
                    } while (cursor.moveToNext());
                }
            }
        } else {
            // If the ticket table does not exist, no tickets are added and an alert with the
            // please_download_data string is shown.
            Utilities.alert(OfflineSellActivity.this, "", getString(R.string.please_download_data));
        }
        // The adapter is closed in both branches.
        dbAdapter.close();
    }

    /**
     * Builds the ID from twelve time digits in yyMMddHHmmss order, followed by organizationID.
     * With organization "0" the ID is 13 characters long.
     */
    private String createOrderID(int count) {
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        String currentDateandTime = df.format(Calendar.getInstance().getTime());
        return currentDateandTime + organizationID;
    }

    private void setOrderDetail() {
        String timedEntry = null;
        Tickets ticket;
        // Only a ticket whose timed entry matches the selected spinner text, ignoring case, is
        // changed, and only when its quantity covers count. For example, quantity 5 with count 2
        // leaves 3, while quantity 1 with count 2 is left unchanged.
        if (timeSlotSelector.getSelectedItem() != null) {
            timedEntry = timeSlotSelector.getSelectedItem().toString();
        }
        for (int i = 0; i < tickets.size(); i++) {
            ticket = tickets.get(i);
            if (timedEntry != null) {
                if (timedEntry.equalsIgnoreCase(ticket.getTimedentry())) {
                    if (count <= ticket.getQty()) {
                        ticket.setQty(ticket.getQty() - count);
                        this.timedEntry = ticket.getTimedentry();
                    }
                }
            }
        }
        // The order date uses the MM/dd/yyyy format, and the total is the amount text currently on
        // screen.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        String currentDate = df.format(Calendar.getInstance().getTime());
        orderDetail = new OrderDetail();
        orderDetail.setOrderId(tvOrderId.getText().toString());
        orderDetail.setOrderDate(currentDate);
        orderDetail.setOrgId(organizationID);
        orderDetail.setOrderTotal(tvAmount.getText().toString());
        // The order's timed entry is "" when no ticket has been reduced.
        if (this.timedEntry == null) {
            orderDetail.setTimedEntry("");
        } else {
            orderDetail.setTimedEntry(this.timedEntry);
        }
    }

    @Override
    public void onDrawerSlide(@NonNull View view, float v) {

    }

    @Override
    public void onDrawerOpened(@NonNull View view) {

    }

    @Override
    public void onDrawerClosed(@NonNull View view) {

    }

    @Override
    public void onDrawerStateChanged(int i) {

    }

    /**
     * Colors are applied in onStart, after onCreate has found the buttons. Cancel and the grey
     * Checkout get the cancel color, and the green Checkout gets the standard color.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ThemeCustomization.setButtonCancelColor(btnCancel);
        ThemeCustomization.setButtonCancelColor(btnCheckout);
        ThemeCustomization.setButtonStdColor(btnCheckoutGreen);
    }
}

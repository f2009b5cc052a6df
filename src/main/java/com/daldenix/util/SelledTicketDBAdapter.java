/*
 * Stores each sold ticket of an order as one row of the selled_ticket table. Order-level fields
 * (order id, date, organisation, order total, buyer name and contact, timed entry) sit beside
 * ticket-level fields (item, quantity, price, fees, total, item name). open() must run first to
 * set db. Because the database file is shared, createTablesIFNotExists is what guarantees this
 * table exists when another helper created the file. deleteAllData drops the whole table, so a
 * later insert needs createTablesIFNotExists again, and isTableExists lets callers check that
 * state. Rows are read back in bulk through getAllTicketEntries.
 */
package com.daldenix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldenix.type.OrderDetail;
import com.daldenix.type.Tickets;

public class SelledTicketDBAdapter {
	/**
	 * Column indices follow the CREATE order, not the declaration order. itemname was appended
	 * last, after timedentry at 16, so ITEM_NAME_COLUMN is 17 while QTY_COLUMN is 10.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_ORDERID = "orderId";
	public static final int ORDERID_COLUMN = 1;
	public static final String KEY_ORDERDATE = "orderDate";
	public static final int ORDERDATE_COLUMN = 2;

	public static final String KEY_ORGID = "orgID";
	public static final int ORGID_COLUMN = 3;
	public static final String KEY_ORDER_TOTAL = "orderTotal";
	public static final int ORDER_TOTAL_COLUMN = 4;

	public static final String KEY_FIRST_NAME = "firstName";
	public static final int FIRST_NAME_COLUMN = 5;
	public static final String KEY_LAST_NAME = "lastName";
	public static final int LAST_NAME_COLUMN = 6;

	public static final String KEY_EMAIL_ADDRESS = "emailAddress";
	public static final int EMAIL_ADDRESS_COLUMN = 7;
	public static final String KEY_PHONE = "phone";
	public static final int PHONE_COLUMN = 8;

	public static final String KEY_ITEMID = "itmemId";
	public static final int ITEMID_COLUMN = 9;

	public static final String KEY_ITEM_NAME = "itemname";
	public static final int ITEM_NAME_COLUMN = 17;

	public static final String KEY_QTY = "qty";
	public static final int QTY_COLUMN = 10;

	public static final String KEY_PRICE = "price";
	public static final int PRICE_COLUMN = 11;

	public static final String KEY_SERVICE_FEE = "servicefee";
	public static final int SERVICE_FEE_COLUMN = 12;

	public static final String KEY_SERVICEFEE_PROMOTOR = "servicefeepromoter";
	public static final int SERVICEFEE_PROMOTOR_COLUMN = 13;

	public static final String KEY_FACILITY_FEE = "facilityfee";
	public static final int FACILITY_FEE_COLUMN = 14;

	public static final String KEY_TOTAL = "total";
	public static final int TOTAL_COLUMN = 15;

	public static final String KEY_TIMED_ENTRY = "timedentry";
	public static final int TIMED_ENTRY_COLUMN = 16;


	/**
	 * Only orderId, orgID and orderTotal are not null; a null value in any of them makes the
	 * insert fail and return -1.
	 */
	private static final String DATABASE_CREATE =
			"create table if not exists selled_ticket "
					+ "(_id INTEGER primary key autoincrement, "
					+ KEY_ORDERID + " TEXT not null, "
					+ KEY_ORDERDATE + " TEXT , "
					+ KEY_ORGID + " INTEGER not null, "
					+ KEY_ORDER_TOTAL + " TEXT not null, "
					+ KEY_FIRST_NAME + " TEXT, "
					+ KEY_LAST_NAME + " TEXT, "
					+ KEY_EMAIL_ADDRESS + " TEXT, "
					+ KEY_PHONE + " TEXT, "
					+ KEY_ITEMID + " TEXT, "
					+ KEY_QTY + " TEXT, "
					+ KEY_PRICE + " TEXT, "
					+ KEY_SERVICE_FEE + " TEXT, "
					+ KEY_SERVICEFEE_PROMOTOR + " TEXT, "
					+ KEY_FACILITY_FEE + " TEXT, "
					+ KEY_TOTAL + " TEXT,"
					+ KEY_TIMED_ENTRY + " TEXT,"
					+ KEY_ITEM_NAME + " TEXT"+");";

	/**
	 * Shared with the scan-log adapter, so this helper's onCreate may never run; see
	 * createTablesIFNotExists.
	 */
	public static final String DATABASE_NAME = "VBOTouch.db";
	private static final String DATABASE_TABLE = "selled_ticket";
	public static final int DATABASE_VERSION = 2;

	// Variable to hold the database instance
	private SQLiteDatabase db;
	// Context of the application using the database.
	private final Context context;
	// Database open/upgrade helper
	private myDbHelper dbHelper;

	public SelledTicketDBAdapter(Context _context) {
		context = _context;
		dbHelper = new myDbHelper(context, DATABASE_NAME,
		                          null, DATABASE_VERSION);
	}

	public SelledTicketDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Drops the table rather than deleting its rows, so every later query or insert fails until
	 * createTablesIFNotExists runs again.
	 */
	public void deleteAllData() {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	}

	public void close() {
		db.close();
	}

	/**
	 * Recreates the table after deleteAllData. It also covers the case where another adapter's
	 * helper created the shared file, since this helper's onCreate then never runs.
	 */
	public void createTablesIFNotExists() {
		db.execSQL(DATABASE_CREATE);
	}

	// Check if an entry for the item already exists
	public boolean isExist(String itemId) {
		boolean exist = false;

		// Matches by item id alone across all orders, so any earlier order containing the item
		// makes this true.
		String where_statement = KEY_ITEMID + "=?";

		Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID}, where_statement,
				new String[]{String.valueOf(itemId)},
				null,
				null,
				null);

		if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
			exist = true;
		}
		cursor.close();
		return exist;
	}

	/**
	 * Looks up the table by name in sqlite_master, so it reflects a drop made by deleteAllData; it
	 * returns true only while the table is present.
	 */
	public boolean isTableExists() {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'selled_ticket'", null);
		if(cursor!=null) {
			if(cursor.getCount()>0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	// Insert a new sold ticket entry
	public long insertTicketEntry(Tickets pTicket, OrderDetail pOrderDetail) {
		// Builds one row per ticket, repeating the order fields on each ticket row of the same
		// order. The quantity comes from the ticket's selected quantity, and timedentry comes from
		// the order, not the ticket.
		ContentValues newTicketValues = new ContentValues();
		// Assign values for each row.
		newTicketValues.put(KEY_ORDERID, pOrderDetail.getOrderId());
		newTicketValues.put(KEY_ORDERDATE, pOrderDetail.getOrderDate());
		newTicketValues.put(KEY_ORGID, pOrderDetail.getOrgId());
		newTicketValues.put(KEY_ORDER_TOTAL, pOrderDetail.getOrderTotal());
		newTicketValues.put(KEY_FIRST_NAME, pOrderDetail.getFirstName());
		newTicketValues.put(KEY_LAST_NAME, pOrderDetail.getLastName());
		newTicketValues.put(KEY_EMAIL_ADDRESS, pOrderDetail.getEmailAddress());
		newTicketValues.put(KEY_PHONE, pOrderDetail.getPhone());

		newTicketValues.put(KEY_ITEMID, pTicket.getItemid());
		newTicketValues.put(KEY_QTY, pTicket.getSelectedQty());
		newTicketValues.put(KEY_PRICE, pTicket.getPrice());
		newTicketValues.put(KEY_SERVICE_FEE, pTicket.getServicefee());
		newTicketValues.put(KEY_SERVICEFEE_PROMOTOR, pTicket.getServicefeepromoter());
		newTicketValues.put(KEY_FACILITY_FEE, pTicket.getFacilityfee());
		newTicketValues.put(KEY_TOTAL, pTicket.getTotal());
		newTicketValues.put(KEY_TIMED_ENTRY, pOrderDetail.getTimedEntry());
		newTicketValues.put(KEY_ITEM_NAME, pTicket.getItemname());

		// Returns the new row id, or -1 if a not-null column was given null.
		return db.insert(DATABASE_TABLE, null, newTicketValues);
	}

	// Get all of the Selled ticket Entry from the database.
	public Cursor getAllTicketEntries() {
		// SELECT * yields columns in table order, so the *_COLUMN constants index this cursor
		// directly; the caller must close it.
		return db.rawQuery("SELECT  * FROM " + DATABASE_TABLE, null);
	}

	private static class myDbHelper extends SQLiteOpenHelper {

		public myDbHelper(Context context, String name,
		                  SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Log the version upgrade.
			Log.w("TaskDBAdapter", "Upgrading from version scan"
					+ _oldVersion + " to "
					+ _newVersion + ", which will destroy all old data");

			// The upgrade only writes log lines; the selled_ticket schema is left unchanged here.
			Log.w("TaskDBAdapter", "ALTER TABLE scan_log  ADD COLUMN time_stamp TEXT");
		}
	}
}

/*
 * Persists Tickets objects in the ticket_list table of a local SQLite database and reads them back
 * through a raw cursor. The constructor only builds the SQLiteOpenHelper. open() must run before
 * any other method, because every query uses the db field it sets, and close() releases that
 * database. Rows get an autoincrement _id, but lookups and updates match on itemid. deleteAllData
 * drops the whole table, so createTablesIFNotExists must run again before the next insert.
 */
package com.daldenix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldenix.type.Tickets;

public class AllTicketListDBAdapter {

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "VBOTouch.db";

    public static final String KEY_ID = "_id";
    public static final String KEY_ITEMID = "itemid";
    public static final String KEY_ITEM_SECTION = "itemsection";
    public static final String KEY_ITEMNAME = "itemname";
    public static final String KEY_QTY = "qty";
    public static final String KEY_PRICE = "price";
    public static final String KEY_SERVICE_FEE = "servicefee";
    public static final String KEY_SERVICEFEE_PROMOTOR = "servicefeepromoter";
    public static final String KEY_FACILITY_FEE = "facilityfee";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_TIMED_ENTRY = "timedentry";
    public static final String KEY_ISPRIMARY = "isprimary";
    public static final String KEY_ISSECONDARY = "issecondary";
    public static final String KEY_PRIMARYNO = "PrimaryNo";
    public static final String KEY_SECONDARYNO = "SecondaryNo";


    /**
     * Indexes follow the column order in DATABASE_CREATE, with _id at 0, so they match the columns
     * of the SELECT * cursor from getAllTicketEntries; for example, getString(ITEMID_COLUMN) reads
     * itemid.
     */
    public static final int ITEMID_COLUMN = 1;
    public static final int ITEM_SECTION_COLUMN = 2;
    public static final int ITEMNAME_COLUMN = 3;
    public static final int QTY_COLUMN = 4;
    public static final int PRICE_COLUMN = 5;
    public static final int SERVICE_FEE_COLUMN = 6;
    public static final int SERVICEFEE_PROMOTOR_COLUMN = 7;
    public static final int FACILITY_FEE_COLUMN = 8;
    public static final int TOTAL_COLUMN = 9;
    public static final int TIMED_ENTRY_COLUMN = 10;
    public static final int ISPRIMARY_COLUMN = 11;
    public static final int ISSECONDARY_COLUMN = 12;
    public static final int PRIMARYNO_COLUMN = 13;
    public static final int SECONDARYNO_COLUMN = 14;


    private static final String DATABASE_TABLE = "ticket_list";

    /**
     * itemid is declared INTEGER but receives a String, so SQLite's type affinity stores text like
     * "42" as the integer 42. itemid and itemsection are NOT NULL, so a Tickets object with either
     * one null fails to insert.
     */
    private static final String DATABASE_CREATE = "create table if not exists " +
            "" + DATABASE_TABLE + " (" +
            "" + KEY_ID + " INTEGER primary key autoincrement, " +
            "" + KEY_ITEMID + " INTEGER not null, " +
            "" + KEY_ITEM_SECTION + " TEXT not null, " +
            "" + KEY_ITEMNAME + " TEXT, " +
            "" + KEY_QTY + " INTEGER, " +
            "" + KEY_PRICE + " TEXT, " +
            "" + KEY_SERVICE_FEE + " TEXT, " +
            "" + KEY_SERVICEFEE_PROMOTOR + " TEXT, " +
            "" + KEY_FACILITY_FEE + " TEXT, " +
            "" + KEY_TOTAL + " TEXT, " +
            "" + KEY_TIMED_ENTRY + " TEXT, " +
            "" + KEY_ISPRIMARY + " TEXT, " +
            "" + KEY_ISSECONDARY + " TEXT, " +
            "" + KEY_PRIMARYNO + " TEXT, " +
            "" + KEY_SECONDARYNO + " TEXT" + ");";


    private final Context context;
    private myDbHelper dbHelper;
    private SQLiteDatabase db;

    public AllTicketListDBAdapter(Context context) {
        this.context = context;
        dbHelper = new myDbHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public AllTicketListDBAdapter open() throws SQLException {
        // getWritableDatabase creates the file and runs onCreate when it does not exist yet, or
        // runs onUpgrade when DATABASE_VERSION exceeds the stored version. Returning this allows
        // the constructor and open() to be chained in one expression.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void deleteAllData(){
        // Drops the table itself rather than just its rows, so isTableExists then reports false
        // and inserts fail until the table is recreated.
        String query = "DROP TABLE IF EXISTS "+DATABASE_TABLE;
        db.execSQL(query);
    }

    public void close() {
        db.close();
    }

    public void createTablesIFNotExists(){
        // IF NOT EXISTS makes this a no-op when the table is present, so it can run on every open.
        db.execSQL(DATABASE_CREATE);
    }


    public boolean isExist(String item_id){
        String where = KEY_ITEMID + "=?";

        Cursor c = db.query(DATABASE_TABLE, new String[] {KEY_ID}, where, new String[] {item_id}, null, null, null);
        // A match count above zero decides the result, and moveToFirst only confirms that the
        // first row is readable. The cursor is closed before returning.
        boolean found = c.getCount() > 0 && c.moveToFirst();
        c.close();
        return found;
    }


    //---insert a ticket into the database---
    public long insertTicketEntry(Tickets tickets){
        ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_ITEMID, tickets.getItemid());
        insertValues.put(KEY_ITEM_SECTION, tickets.getItemsection());
        insertValues.put(KEY_ITEMNAME, tickets.getItemname());
        insertValues.put(KEY_QTY, tickets.getQty());
        insertValues.put(KEY_PRICE, tickets.getPrice());
        insertValues.put(KEY_SERVICE_FEE, tickets.getServicefee());
        insertValues.put(KEY_SERVICEFEE_PROMOTOR, tickets.getServicefeepromoter());
        insertValues.put(KEY_FACILITY_FEE, tickets.getFacilityfee());
        insertValues.put(KEY_TOTAL, tickets.getTotal());
        insertValues.put(KEY_TIMED_ENTRY, tickets.getTimedentry());
        insertValues.put(KEY_ISPRIMARY, tickets.getIsprimary());
        insertValues.put(KEY_ISSECONDARY, tickets.getIssecondary());
        insertValues.put(KEY_PRIMARYNO, tickets.getPrimaryno());
        insertValues.put(KEY_SECONDARYNO, tickets.getSecondaryno());
        // Returns the new row id, or -1 when SQLite rejects the row, such as for a null itemid or
        // itemsection. A repeated itemid simply adds another row, and isExist can detect that
        // beforehand.
        return db.insert(DATABASE_TABLE, null, insertValues);
    }

    //---updates name and quantity of a ticket---
    public int updateEntry(Tickets tickets, String item_id) {
        // Matches on the item_id argument rather than the object's own itemid, and writes only
        // itemname and qty, so prices, fees and flags keep their inserted values.
        String where = KEY_ITEMID + "=?";
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_ITEMNAME, tickets.getItemname());
        updateValues.put(KEY_QTY, tickets.getQty());
        // Returns the number of rows changed: 0 when no row has that itemid, and more than 1 if
        // the itemid was inserted repeatedly.
        return db.update(DATABASE_TABLE, updateValues, where, new String[] {item_id});
    }

    public boolean isTableExists(){
        boolean tableExists = false;
        // Looks the table up in sqlite_master, SQLite's schema catalogue, so a drop by
        // deleteAllData shows up here as false.
        Cursor mCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+DATABASE_TABLE+"'", null);
        if(mCursor != null) {
            if(mCursor.getCount() > 0) {
                tableExists = true;
            }
            mCursor.close();
        }

        return tableExists;
    }

    public Cursor getAllTicketEntries() {
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE;
        // The caller owns the returned cursor and must close it. Columns come back in table order,
        // so the *_COLUMN indexes apply.
        return db.rawQuery(selectQuery, null);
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

        // Only logs the version change; the existing tables are left untouched.
        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
            // Log the version upgrade.
            Log.w("TaskDBAdapter", "Upgrading from version scan" +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");

            // Only the text of an ALTER statement is logged; nothing is executed against _db.
            Log.w("TaskDBAdapter", "ALTER TABLE scan_log  ADD COLUMN time_stamp TEXT");
        }
    }


}

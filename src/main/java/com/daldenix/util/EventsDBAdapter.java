/*
 * Stores events in one SQLite table, each addressed by the pair of event id and event date id,
 * with soft-delete and pin flags. Create the adapter, then call open() before any other method,
 * and call close() when done. Selections bind both ids as arguments. Two read methods copy a row
 * into an Event through fixed column indexes that follow their projection order. Rows count as
 * present only when is_deleted is 0, but only the pinned and detail lookups apply that filter.
 */
package com.daldenix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldenix.type.Event;

public class EventsDBAdapter {

    /**
     * Column names shared by DATABASE_CREATE, every selection and every ContentValues in this
     * class.
     */
    public static final String KEY_TITLE   = "event_title";
    public static final String KEY_ID = "_id";

    public static final String KEY_EVENTID   = "eventid";
    public static final String KEY_EVENT_DATE_ID  = "eventdateid";
    public static final String KEY_DESCRIPTION  = "description";
    public static final String KEY_IMG = "img";
    public static final String KEY_EVENTLINK = "eventlink";
    public static final String KEY_REGLINK = "reglink";
    public static final String KEY_EVENTDATE = "eventdate";
    public static final String KEY_IS_DELETED = "is_deleted";
    public static final String KEY_IS_PINNED = "is_pinned";
    public static final String KEY_SHOWREGBUTTON = "showregbutton";
    /**
     * Positions in the projection arrays of getEntry, getSelectedEventInfo and getAllEventEntries,
     * where 0 is _id. Changing the projection order means changing these too.
     */
    public static final int EVENTID_COLUMN = 1;
    public static final int EVENT_DATE_ID_COLUMN = 2;  
    public static final int TITLE_COLUMN = 3;
    public static final int DESCRIPTION_COLUMN = 4; 
    public static final int IMG_COLUMN = 5;  
    public static final int EVENTLINK_COLUMN = 6;
    public static final int REGLINK_COLUMN = 7; 
    public static final int EVENTDATE_COLUMN = 8; 
    public static final int SHOWREGBUTTON_COLUMN = 9; 
    public static final int IS_DELETED_COLUMN = 10; 
    public static final int IS_PINNED_COLUMN = 11; 

    public static final String DATABASE_NAME = "VBOTouch.db";
    private static final String DATABASE_TABLE = "events";
    /**
     * Raising this makes the helper call onUpgrade, which only logs, so the existing table is left
     * as it is.
     */
    public static final int DATABASE_VERSION = 2;    

    /**
     * "if not exists" makes this a no-op on an existing table, so both onCreate and
     * createTablesIFNotExists can run it.
     */
    private static final String DATABASE_CREATE =
    		"create table if not exists events (_id INTEGER primary key autoincrement, "
    		+ "eventid INTEGER not null, "
    		+"eventdateid INTEGER not null, "
    		+"event_title TEXT, "
    		+"description TEXT, "
    		+"img TEXT, "
    		+"eventlink TEXT, "
    		+"reglink TEXT, "
    		+"eventdate TEXT, "
    		+"showregbutton TEXT, "
    		+"is_deleted INTEGER, "
            +"is_pinned INTEGER "+");";    

    private final Context context;    

    private myDbHelper dbHelper;
    /**
     * Null until open(), so calling any query method first throws NullPointerException.
     */
    private SQLiteDatabase db;

    public EventsDBAdapter(Context ctx) 
    {
        this.context = ctx;
        // The helper opens nothing yet; the database file is only opened or created when open()
        // calls getWritableDatabase.
        dbHelper = new myDbHelper(context, DATABASE_NAME, 
                                    null, DATABASE_VERSION);
    }
    
    /**
     * Removes every row for good, unlike deleteAllEvents, which only flags rows. Any exception,
     * including the one thrown when db is not open, is swallowed.
     */
    public void DeleteAllEvent() 
    {
    	try {
    		db.delete(DATABASE_TABLE, null, null);
    	} catch(Exception e) { }
    	
    }
    
    /**
     * The first call may create the file through onCreate. Returning this allows new
     * EventsDBAdapter(ctx).open().
     */
    public EventsDBAdapter open() throws SQLException 
    {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() 
    {
        db.close();
    }

    public void createTablesIFNotExists()
    {
        db.execSQL(DATABASE_CREATE);
    }
    
    /**
     * Soft delete: sets is_deleted to 1 on every row and returns the number of rows changed. The
     * rows stay, and lookups that require is_deleted = 0 no longer find them.
     */
    public int deleteAllEvents()
    {   	   	
    	ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_IS_DELETED, 1); 
          	
    	return db.update(DATABASE_TABLE, updateValues, null, null);
    	
    }
    
    /**
     * Matches a row whatever its deleted or pinned flags. For example, eId "12" and dId "3" bind
     * as the two "?" arguments.
     */
    public boolean isExist(String eId, String dId)
    {
            
        String selection = KEY_EVENTID + "=?" +" and "+ KEY_EVENT_DATE_ID + "=?";
        String[] args = {String.valueOf(eId), String.valueOf(dId)};
        boolean found = false;    
    	String []val={KEY_ID};	
    	
    	Cursor cursor = db.query(DATABASE_TABLE, val, selection, args, 
                null, null, null);
                    		
        // Both tests pass only when at least one row matched.
        if((cursor.getCount()>0)&&(cursor.moveToFirst()) )
        {
        	found = true;
        }
        return found;
    }
        
    
    /**
     * Nothing checks for an existing pair, so callers use isExist first to avoid two rows for the
     * same event and date. SQLiteDatabase.insert returns the new row id, or -1 on error.
     */
    public long insertEventEntry(Event info )
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_EVENTID, info.getEventid());
        initialValues.put(KEY_EVENT_DATE_ID, info.getEventdateid());
        initialValues.put(KEY_TITLE, info.get_title());
        initialValues.put(KEY_DESCRIPTION, info.get_description());
        initialValues.put(KEY_IMG, info.get_img());
        initialValues.put(KEY_EVENTLINK, info.get_eventlink());
        initialValues.put(KEY_REGLINK, info.get_reglink());
        initialValues.put(KEY_EVENTDATE, info.get_eventdate());
        initialValues.put(KEY_SHOWREGBUTTON, info.get_showregbutton());    	
        initialValues.put(KEY_IS_DELETED, info.get_is_deleted()); 
        initialValues.put(KEY_IS_PINNED, info.get_is_pinned()); 
             	
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * True only for a row that is pinned (= 1) and not deleted (= 0). A row whose flag is NULL
     * fails "= 0" in SQL, so it counts as not found.
     */
    public boolean isPinnedEvent(String eId, String dId) 
    {
    	String selection = KEY_EVENTID + "=?" +" and "+ KEY_EVENT_DATE_ID + "=?" + " and "+ KEY_IS_PINNED + "= 1 " + " and "+ KEY_IS_DELETED + " = 0 ";
    	String[] args = {String.valueOf(eId), String.valueOf(dId)};
    	String []val={KEY_ID};
    	
    	Cursor cursor = db.query(true, DATABASE_TABLE, val, selection, args, null, null, null, null);
    	
    	boolean found = false;
    	if((cursor.getCount()>0)&&(cursor.moveToFirst()) )
         {
         	found = true;
         }
    	
    	if (cursor != null) {
    		cursor.close();
		}
    	
    	return found;
    }
    
    /**
     * A hard delete of the pair; true when at least one row was removed.
     */
    public boolean removeEventEntry(String eId, String dId)
    {       
        String selection = KEY_EVENTID + "=?" +" and "+ KEY_EVENT_DATE_ID + "=?";
        String[] args = {String.valueOf(eId), String.valueOf(dId)};
    	
    	return db.delete(DATABASE_TABLE, selection, args) > 0;
    }
    
    /**
     * Updates every row with the pair, deleted ones included, and returns the count. The value is
     * stored unchecked, but isPinnedEvent and getEntry treat only 1 as pinned.
     */
    public int setPinnedValue(int value, String eId, String dId)
    {
    	String selection = KEY_EVENTID + "=?" +" and "+ KEY_EVENT_DATE_ID + "=?";
    	String[] args = {String.valueOf(eId), String.valueOf(dId)};
    	
    	ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_IS_PINNED, value);     	
    	    	
    	return db.update(DATABASE_TABLE, updateValues, selection, args);
    }
    
    /**
     * The selection is a raw WHERE clause with no bound arguments; null returns every row, deleted
     * ones included. The caller owns the returned cursor and must close it.
     */
    public Cursor getAllEventEntries(String selection) 
    {   	
    	return db.query(DATABASE_TABLE, new String[] { 
									    			KEY_ID, 
									    			KEY_EVENTID, 
									    			KEY_EVENT_DATE_ID, 
									    			KEY_TITLE,
									    			KEY_DESCRIPTION, 
									    			KEY_IMG, 
									    			KEY_EVENTLINK,
									    			KEY_REGLINK,
									    			KEY_EVENTDATE,
									    			KEY_SHOWREGBUTTON, 
									    			KEY_IS_DELETED,
                                                    KEY_IS_PINNED},
										    			 selection, 
										                                null, 
										                                null, 
										                                null, 
										                                null);
    }

    /**
     * Only a pinned, non-deleted row matches. With no match, the fresh Event comes back unfilled.
     * With several matches, each row overwrites the last, so the last row read decides. Null text
     * columns leave the Event's own defaults in place.
     */
    public Event getEntry(String eId, String dId)
    {
    	Event event = new Event();                
        Cursor cursor = null;
        
    	String selection = KEY_EVENTID + " = ?" +" and " + KEY_EVENT_DATE_ID + " = ?" +" and "+ KEY_IS_PINNED + " = 1 " + " and "+ KEY_IS_DELETED + " = 0 ";
    	String[] args = {String.valueOf(eId), String.valueOf(dId)};
    	
    	cursor =  db.query(DATABASE_TABLE, new String[] { 
				    			KEY_ID, 
				    			KEY_EVENTID, 
				    			KEY_EVENT_DATE_ID, 
				    			KEY_TITLE,
				    			KEY_DESCRIPTION, 
				    			KEY_IMG, 
				    			KEY_EVENTLINK,
				    			KEY_REGLINK,
				    			KEY_EVENTDATE,
				    			KEY_SHOWREGBUTTON, 
				    			KEY_IS_DELETED,
                                KEY_IS_PINNED},
		    			 selection, 
		                                args, 
		                                null, 
		                                null, 
		                                null);
    	
    	
    	if((cursor.getCount()>0)&&(cursor.moveToFirst()) )
    	{
            do 
            {
            	event.setEventid(cursor.getString(EVENTID_COLUMN));
            	event.setEventdateid(cursor.getString(EVENT_DATE_ID_COLUMN));
            	if (!cursor.isNull(TITLE_COLUMN))
            		event.set_title(cursor.getString(TITLE_COLUMN));
            	if (!cursor.isNull(DESCRIPTION_COLUMN))
            		event.set_description( cursor.getString(DESCRIPTION_COLUMN));
            	if (!cursor.isNull(IMG_COLUMN))
            		event.set_img( cursor.getString(IMG_COLUMN));
            	if (!cursor.isNull(EVENTLINK_COLUMN))
            		event.set_eventlink( cursor.getString(EVENTLINK_COLUMN));
            	if (!cursor.isNull(REGLINK_COLUMN))
            		event.set_reglink( cursor.getString(REGLINK_COLUMN));
            	if (!cursor.isNull(EVENTDATE_COLUMN))
            		event.set_eventdate( cursor.getString(EVENTDATE_COLUMN));
            	if (!cursor.isNull(SHOWREGBUTTON_COLUMN))
            		event.set_showregbutton( cursor.getString(SHOWREGBUTTON_COLUMN));
            	// NULL flags are read as 0, so the Event always carries a concrete value.
            	if (!cursor.isNull(IS_DELETED_COLUMN))
            		event.set_is_deleted( cursor.getInt(IS_DELETED_COLUMN));
            	else {
            		event.set_is_deleted(0);
        		}
                if (!cursor.isNull(IS_PINNED_COLUMN))
                    event.set_is_pinned( cursor.getInt(IS_PINNED_COLUMN) );
                else {
                    event.set_is_pinned(0);
                }
            } 
            while(cursor.moveToNext());
    	}         
        return event;        
    }
    
    
    /**
     * Same as getEntry except the row need not be pinned, only not deleted.
     */
    public Event getSelectedEventInfo(String eId, String dId)
    {
    	Event event = new Event();                
        Cursor cursor = null;
        
    	String selection = KEY_EVENTID + " = ?" + " and " + KEY_EVENT_DATE_ID + " = ?" +" and "+ KEY_IS_DELETED + " = 0 ";
    	String[] args = {String.valueOf(eId), String.valueOf(dId)};
    	
    	cursor =  db.query(DATABASE_TABLE, new String[] { 
				    			KEY_ID, 
				    			KEY_EVENTID, 
				    			KEY_EVENT_DATE_ID, 
				    			KEY_TITLE,
				    			KEY_DESCRIPTION, 
				    			KEY_IMG, 
				    			KEY_EVENTLINK,
				    			KEY_REGLINK,
				    			KEY_EVENTDATE,
				    			KEY_SHOWREGBUTTON, 
				    			KEY_IS_DELETED,
                                KEY_IS_PINNED},
		    			 selection, 
		                                args, 
		                                null, 
		                                null, 
		                                null);
    	
    	
    	if((cursor.getCount()>0)&&(cursor.moveToFirst()) )
    	{
            do 
            {
            	event.setEventid(cursor.getString(EVENTID_COLUMN));
            	event.setEventdateid(cursor.getString(EVENT_DATE_ID_COLUMN));
            	if (!cursor.isNull(TITLE_COLUMN))
            		event.set_title(cursor.getString(TITLE_COLUMN));
            	if (!cursor.isNull(DESCRIPTION_COLUMN))
            		event.set_description( cursor.getString(DESCRIPTION_COLUMN));
            	if (!cursor.isNull(IMG_COLUMN))
            		event.set_img( cursor.getString(IMG_COLUMN));
            	if (!cursor.isNull(EVENTLINK_COLUMN))
            		event.set_eventlink( cursor.getString(EVENTLINK_COLUMN));
            	if (!cursor.isNull(REGLINK_COLUMN))
            		event.set_reglink( cursor.getString(REGLINK_COLUMN));
            	if (!cursor.isNull(EVENTDATE_COLUMN))
            		event.set_eventdate( cursor.getString(EVENTDATE_COLUMN));
            	if (!cursor.isNull(SHOWREGBUTTON_COLUMN))
            		event.set_showregbutton( cursor.getString(SHOWREGBUTTON_COLUMN));
            	if (!cursor.isNull(IS_DELETED_COLUMN))
            		event.set_is_deleted( cursor.getInt(IS_DELETED_COLUMN));
            	else {
            		event.set_is_deleted(0);
        		}
                if (!cursor.isNull(IS_PINNED_COLUMN))
                    event.set_is_pinned( cursor.getInt(IS_PINNED_COLUMN) );
                else {
                  event.set_is_pinned(0);
                }
            } 
            while(cursor.moveToNext());
    	}         
        return event;
    }
    
    /**
     * Writes the content columns and is_deleted, but not the ids or is_pinned, so the pin state
     * survives an update. It matches deleted rows too and returns the number of rows changed.
     */
    public int updateEntry(Event event,  String eId, String dId)
    {        
        String selection = KEY_EVENTID + "=?" +" and "+ KEY_EVENT_DATE_ID + "=?";
        String[] args = {String.valueOf(eId), String.valueOf(dId)};
    
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_TITLE, event.get_title());
        updateValues.put(KEY_DESCRIPTION, event.get_description());
        updateValues.put(KEY_IMG, event.get_img());
        updateValues.put(KEY_EVENTLINK, event.get_eventlink());
        updateValues.put(KEY_REGLINK, event.get_reglink());
        updateValues.put(KEY_EVENTDATE, event.get_eventdate());
        updateValues.put(KEY_SHOWREGBUTTON, event.get_showregbutton());
        updateValues.put(KEY_IS_DELETED, event.get_is_deleted());
          
    	return db.update(DATABASE_TABLE, updateValues, selection, args);
    }
    
    /**
     * Runs DATABASE_CREATE when the database file does not exist yet; a version change only logs a
     * warning.
     */
    private static class myDbHelper extends SQLiteOpenHelper
    {

    public myDbHelper(Context context, String name, 
                      SQLiteDatabase.CursorFactory factory, 
                      int version) {
      super(context, name, factory, version);
    }

    // Called when no database exists in disk and the helper class needs
    // to create a new one. 
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
      db.execSQL(DATABASE_CREATE);   
      
    }

    // Called when there is a database version mismatch meaning that
    // the version of the database on disk needs to be upgraded to 
    // the current version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, 
                          int newVersion) 
    {
      // Log the version upgrade.
      Log.w("TaskDBAdapter", "Upgrading from version events " + 
                          oldVersion + " to " +
                          newVersion + ", which will destroy all old data");
    }
  }    
}

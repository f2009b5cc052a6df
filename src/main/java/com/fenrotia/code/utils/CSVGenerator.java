/*
 * Exports every row returned by SelledTicketDBAdapter.getAllTicketEntries to a CSV file on
 * external storage. The constructor stores a Context. exportEmailInCSV opens the database and
 * fetches the cursor on the calling thread, makes sure the output folder exists and shows a
 * progress dialog. It then hands the cursor, adapter and dialog to a background thread, which
 * writes a header line plus one line per row, closes the database and writer, and dismisses the
 * dialog.
 */
package com.fenrotia.code.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.daldenix.util.SelledTicketDBAdapter;
import com.daldenix.util.Utilities;
import com.fenrotia.code.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CSVGenerator {
	/**
	 * Evaluated once when the class loads, so every export in the same process targets the same
	 * file name. FileWriter is opened without append mode, so a later export replaces the earlier
	 * file's contents.
	 */
	static String signFileName = Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS");
	/**
	 * FileWriter does not create parent folders, so exportEmailInCSV creates the vbo-touch-data
	 * folder first.
	 */
	public static final String filename = Environment.getExternalStorageDirectory().getPath() + "/vbo-touch-data/"+ signFileName +".csv";
	private Context mContext;
	
	public CSVGenerator(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns as soon as the thread starts, before the file is written, so the file may not exist
	 * yet when this returns. Exceptions raised while writing are printed, not thrown to the
	 * caller.
	 */
	public void exportEmailInCSV() throws IOException{
	    	
			SelledTicketDBAdapter objDB = new SelledTicketDBAdapter(mContext);
	        // The adapter must be open before tables are created and queried. It stays open until
	        // the background thread closes it after writing.
	        objDB.open();
	        objDB.createTablesIFNotExists();
	        
	        Cursor results = objDB.getAllTicketEntries();
	        File exportDir = new File(Environment.getExternalStorageDirectory() + "/vbo-touch-data");
	        boolean isDirectoryCreated = false;
	        // mkdir creates only the last folder, which is enough because the storage root already
	        // exists. When the folder already exists, isDirectoryCreated stays false, so the
	        // printed value does not signal a failure.
	        if (!exportDir.exists())
	        {
	            isDirectoryCreated = exportDir.mkdir();
	        }
	        System.out.println(""+isDirectoryCreated);
	        
	        String appName = mContext.getString(R.string.app_name);
	        final ProgressDialog progDailog = ProgressDialog.show(
	        		mContext, appName,"even geduld aub...", true);
	        
	        // The no-argument Handler binds to the calling thread's Looper, so this method must
	        // run on a thread that has one, such as the UI thread, which showing the dialog also
	        // requires.
	        final Handler handler = new Handler() {
			      @Override
			      public void handleMessage(Message msg) {
			      }
			    };
	        
		        // Writes the CSV off the UI thread, then dismisses the progress dialog
		        Thread mThread = new Thread() {
		            @Override
		            public void run() {
		             try
		             {
		                     FileWriter writer = new FileWriter(filename);
		                     // Sixteen names, in the same order as cursor columns 1 to 16 read
		                     // below. Column 0 of the cursor is not exported.
		                     String  csvHeader = "OrderID" + ',' + "OrderDate" + ',' + "OrgID" + ',' + "OrderTotal" + ',' + "FirstName" + ',' +
		                    		 "LastName" + ',' + "EmailAddress" + ',' + "Phone" + ',' + "ItemID" + ',' + "Qty" + ',' + "Price" + ',' + 
		                    		 "ServiceFee" + ',' + "ServiceFeePromoter" + ','+ "FacilityFee" + ',' + "Total" + ',' +  "TimeEntry" + '\n';
		                    
		                     	writer.append(csvHeader);		                     
		                     // An empty cursor fails this check, leaving a file that holds only
		                     // the header line.
		                     if (results.getCount() > 0 && results.moveToFirst()) {
		                        do
		                        {
		                        	// Values are written as stored, without quoting. Writer.append
		                        	// turns a null column into the text null.
		                        	writer.append(results.getString(1)); // OrderID
		                    		writer.append(',');
		                        	writer.append(results.getString(2)); // OrderDate
		                    		writer.append(',');
		                        	writer.append(results.getString(3)); // OrgID
		                    		writer.append(',');
		                        	writer.append(results.getString(4)); // OrderTotal
		                    		writer.append(',');
		                        	writer.append(results.getString(5)); // FirstName
		                    		writer.append(',');
		                        	writer.append(results.getString(6)); // LastName
		                    		writer.append(',');
		                        	writer.append(results.getString(7)); // EmailAddress
		                    		writer.append(',');
		                        	writer.append(results.getString(8)); // Phone
		                    		writer.append(',');
		                        	writer.append(results.getString(9)); // ItemID
		                    		writer.append(',');
		                        	writer.append(results.getString(10)); // Qty
		                    		writer.append(',');
		                        	writer.append(results.getString(11)); // Price
		                    		writer.append(',');
		                        	writer.append(results.getString(12)); // ServiceFee
		                    		writer.append(',');
		                        	writer.append(results.getString(13)); // ServiceFeePromoter
		                    		writer.append(',');
		                    		writer.append(results.getString(14)); // FacilityFee
		                    		writer.append(',');
		                    		writer.append(results.getString(15)); // Total
		                    		writer.append(',');
		                    		writer.append(results.getString(16)); // TimeEntry
		                    		writer.append('\n');
		                        }
		                        while (results.moveToNext());
		                     }
		                     objDB.close();
		                     writer.close();
		             }
		             catch (Exception e)
		             {
		                     e.printStackTrace();
		             }
		             // Placed after the try so the dialog is dismissed whether or not writing
		             // succeeded.
		             handler.sendEmptyMessage(0);
		             progDailog.dismiss();
		            }
		          };
		          mThread.start();
	      
	      
	    }
}

/*
 * Reads and writes small text files in a fixed subfolder of external storage: a one-line server
 * host setting and a tab-separated application log. Each method first requires storage to be
 * mounted read-write. If it is not, the method returns its default: the built-in host, false,
 * nothing written or an empty path. Most exceptions are swallowed, so failures show up only as
 * those defaults. getLogFilePath builds its path under the app's own external files directory,
 * while the other methods use the external storage root.
 */
package com.daldenix.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class FileManager  
{
	/**
	 * Appended to the external storage root by most methods, and to the app's external files
	 * directory by getLogFilePath.
	 */
	public static final String SUBFOLDER = "vbo-touch-data";
	
	/**
	 * Returns the first line of server.txt when that line is non-empty, or else the built-in host.
	 * The built-in host is also returned when storage is read-only, the file is missing or reading
	 * throws.
	 */
	public String getServerIP()
	{
		FileInputStream inputStream = null;
		String serverIP = "www.vbotickets.com";
		try
		{
			if ( !isStorageAvailable() )
				return serverIP;
			
			// read the configured server from external storage
			File extRoot = Environment.getExternalStorageDirectory();
			File configFile = new File(extRoot.getPath()+"/" + SUBFOLDER, "server.txt");
			if (configFile.exists()) 
			{
				inputStream = new FileInputStream(configFile);

				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				// only the first line holds the server
				String line = new BufferedReader(inputStreamReader).readLine();
				if (line != null && !line.equals("")) {
					serverIP = line;
				}
			}  
		} catch(Exception e)
		{
			
		}
		return serverIP;
	}
	
	
    /**
     * Only MEDIA_MOUNTED gives true. A read-only mount sets just the first flag, and the result
     * needs both, so it gives false.
     */
    public static boolean isStorageAvailable()
    {    	
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false; 
		boolean mExternalStorageWriteable = false; 
		if (Environment.MEDIA_MOUNTED.equals(state)) { 
		// We can read and write the media 
			   mExternalStorageAvailable = mExternalStorageWriteable = true; 
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { 
		// We can only read the media 
			   mExternalStorageAvailable = true; 
			   mExternalStorageWriteable = false; 
		} else { 
		// Something else is wrong. It may be one of many other states, but all we need 
		//  to know is we can neither read nor write 
			   mExternalStorageAvailable = mExternalStorageWriteable = false; 
		}
		
		return (mExternalStorageAvailable && mExternalStorageWriteable);	
    }    
    
    /**
     * True only if the folder already existed. When it is missing, it is created but false is
     * still returned, so the next call returns true.
     */
    public boolean isDefaultDirExists()
    {
		boolean result = false;
		File dir;
		
		try
		{
			File extRoot = Environment.getExternalStorageDirectory();
			if ( !isStorageAvailable() )
				return result;
			
			dir = new File(extRoot.getPath()+"/" + SUBFOLDER);
			
			if(dir.isDirectory()) {
				result =  true;
			} else {
				dir.mkdirs();
			}
		}catch(Exception e)
		{
			
		}

		return result;
    }

    /**
     * FileWriter without append replaces any existing content. The subfolder is created first, and
     * the method returns true only after the write and close succeed.
     */
    public boolean writeTextFile( String fileName, String text )
    {
    	boolean result = false;
    	try
    	{
    		File extRoot = Environment.getExternalStorageDirectory();
	    	if ( ! isStorageAvailable() ) 
	    		return result;
	    	
	    	File root = new File(extRoot.getPath()+"/" + SUBFOLDER);
	    	root.mkdirs();
	    	
	    	File configFile = new File(root, fileName);
	    	
	    	FileWriter fileWritter = new FileWriter( configFile );
	    	fileWritter.write( text );
	    	fileWritter.close();
	    	
	    	result = true;
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return result;
     
    }
    
    /**
     * Only checks that the file exists and does not create the folder; false also when storage is
     * unavailable.
     */
    public boolean isFileExists( String fileName )
    {
    	boolean result = false;
    	try
    	{
    		File extRoot = Environment.getExternalStorageDirectory();
    		if ( !isStorageAvailable() ) 
    			return result;
    		
    		File root = new File(extRoot.getPath()+"/" + SUBFOLDER);
    		
    		File configFile = new File(root, fileName);
    		
    		if (configFile.exists()) 
    			result = true;
    		
    	} catch(Exception e)
    	{
    		
    	}
    	
    	return result;
    }
    
    /**
     * Writes server.txt only when it is absent. Its content is then getServerIP(), which is the
     * built-in host at that point, plus a newline. The subfolder is not created here, so
     * FileWriter fails and prints the exception if the folder is missing.
     */
    public void createConfigurationFile()
    {
    	File extRoot = Environment.getExternalStorageDirectory();
    	
    	try
    	{
    	
    		if ( !isStorageAvailable() ) 
    		    return;

    		File root = new File(extRoot.getPath()+"/" + SUBFOLDER);
    	    
    		File configFile = new File(root, "server.txt");
    		
    		if (!configFile.exists()) 
    	    {
    			configFile = new File(root, "server.txt");
    	    	FileWriter fileWritter = new FileWriter( configFile );
    	    	fileWritter.write( getServerIP() + "\n" );
    	    	fileWritter.close();
    	    }    	
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}    	
    }
    
    /**
     * Keeps only the log's first line. When that line has at least two tab-separated fields, the
     * whole log is replaced by its first field, a comma and "0". For example, "stamp\tact\tval\t"
     * splits into three fields (split drops trailing empties), so the file becomes "stamp,0\n".
     */
    public void resetLogFile()
    {
    	FileInputStream inputStream = null;
    	String textToWrite = "";
    	
    	try
    	{
    		if ( !isStorageAvailable() )
    			return;
    		
    		// read the log file from external storage
			File extRoot = Environment.getExternalStorageDirectory();
			File configFile = new File(extRoot.getPath()+"/" + SUBFOLDER, "application-log.txt");
			if (configFile.exists()) 
			{
				inputStream = new FileInputStream(configFile);
				
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				// only the first line is used
				String line = new BufferedReader(inputStreamReader).readLine();
				if (line != null && !line.equals("")) 
				{
					textToWrite = line;
				}
			}				
		} catch(Exception e) {
			// On a read failure the text stays empty, so the log is left unchanged.
			Log.v("Uploader", e.toString() );		
		}	
		
		if (textToWrite != "")
		{
			String[] temp = textToWrite.split("\t");
			if (temp.length >= 2)
			{
				writeTextFile("application-log.txt",  temp[0] + "," + "0" +"\n");
			}
		}
    }
    
    /**
     * Appends one line: timestamp (yyyyMMddHHmmssS), action, value, each followed by a tab, then a
     * newline. Action "send" with value "42" gives "<stamp>\tsend\t42\t\n". The bytes use the
     * platform default charset.
     */
    public boolean addTextToLogFile( String value, String action )
    {
    	boolean result = false;
    	try
    	{
    		File extRoot = Environment.getExternalStorageDirectory();
	    	if ( ! isStorageAvailable() ) 
	    		return result;
	    	
	    	File root = new File(extRoot.getPath()+"/" + SUBFOLDER);
	    	root.mkdirs();
	    	
	         File configFile = new File(root, "application-log.txt");
	         FileOutputStream fOut = new FileOutputStream(configFile, true);
                	
	         String content = Utilities.getCurrentFormattedDate("yyyyMMddHHmmssS")+ "\t" + action + "\t" + value +"\t"+"\n";
           
	         fOut.write(content.getBytes());
	         fOut.close();
	    	
	    	result = true;
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return result;
    }
      
    
    /**
     * Creates the subfolder under context.getExternalFilesDir(null) and returns the log file's
     * absolute path. It returns "" when storage is unavailable or anything throws.
     */
    public static String getLogFilePath(Context context )
    {
    	String path = "";
    	try
    	{
    		File extRootBase = context.getExternalFilesDir(null);
    		File extRoot = new File( extRootBase, SUBFOLDER );
	    	if ( ! isStorageAvailable() ) 
	    		return path;
	    	
	         File file = new File(extRoot.getPath());
	         file.mkdirs();
	         File configFile = new File(file, "application-log.txt");	    	
	         path = configFile.getAbsolutePath();
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return path;
    }
   
    
}

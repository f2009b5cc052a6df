/*
 * Wraps two SharedPreferences files behind static getters and setters: app_pref for general
 * string, boolean and int values, and app_pref_first_run for language and first-run values. Every
 * method reads the static context that the constructor sets. An instance must therefore be
 * constructed before any static call, and constructing another one replaces the context for all
 * callers.
 */
package com.fenrotia.code.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DataHandler {

    private static Context context;
    private static final String APPLICATION_PREFRENCE = "app_pref";
    private static final String APPLICATION_PREFRENCE_LANGUAGE = "app_pref_first_run";
    
    /**
     * One lock per value type, so a string write and a boolean write can run at the same time;
     * only writes of the same type are serialized. Reads take no lock.
     */
    private static final Object syncString = new Object();
    private static final Object syncBoolean = new Object();
    private static final Object syncInt = new Object();

    public DataHandler(Context cont) {
        context = cont;
    }

    public static void updatePreferences(String key, String value) {
        synchronized (syncString) {
            SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes to disk synchronously and returns whether it succeeded; that result is
            // ignored here.
            editor.commit();
        }
    }

    /**
     * A null Boolean throws NullPointerException when putBoolean unboxes it.
     */
    public static void updatePreferences(String key, Boolean value) {
        synchronized (syncBoolean) {
            SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static void updatePreferences(String key, int value) {
        synchronized (syncInt) {
            SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static String getStringPreferences(String key) {
        final SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
        // Returns an empty string when the key is absent; the overload below lets the caller
        // choose the default.
        return preferences.getString(key, "");
    }
    
    public static String getStringPreferences(String key, String def) {
        final SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
        return preferences.getString(key, def);
    }

    public static Boolean getBooleanPreferences(String key) {
        final SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
        // Absent keys read as false.
        return preferences.getBoolean(key, false);
    }

    public static int getIntPreferences(String key) {
        final SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
        // Absent keys read as -1, so a stored -1 cannot be told apart from a missing key.
        return preferences.getInt(key, -1);
    }

    /**
     * Clears only app_pref; language and first-run values in the other file survive.
     */
    public static void clearPreferences() {
        SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // apply updates memory at once and writes to disk in the background, unlike the blocking
        // commit used by the app_pref setters.
        editor.apply();
    }
    
    
    //LANGUAGE PREFRENCES
    public static void updateLanguagePreference(String key, String value) {
	    	// Not synchronized, unlike the app_pref setters, and uses apply, so the disk write
	    	// does not block the caller.
	    	SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE_LANGUAGE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString(key, value);
	        editor.apply();
    }
    
    public static String getLanguagePreference(String key) {
        final SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE_LANGUAGE, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }
    
    /**
     * Stores into the same file as the language values, so a boolean key here must not reuse a key
     * that holds a language string.
     */
    public static void saveFirstRun(String key, boolean value) {
      SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE_LANGUAGE,Context.MODE_PRIVATE); 
      SharedPreferences.Editor editor = preferences.edit();  
      editor.putBoolean(key, value);  
      editor.commit();
    }  

    public static Boolean getFirstRun(String key) { 
      SharedPreferences preferences = context.getSharedPreferences(APPLICATION_PREFRENCE_LANGUAGE,Context.MODE_PRIVATE);
      // A key never saved reads as false, so a check made before saveFirstRun reports false.
      return preferences.getBoolean(key, false);  

    }
}

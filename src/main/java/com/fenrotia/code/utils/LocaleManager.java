/*
 * setLocale applies the stored language to a context and returns a new context built on it, for
 * use from attachBaseContext. setNewLocale saves a new code with commit, so the code is written
 * before the screen restarts, and then applies it to the activity. When nothing is stored, the
 * code is "en".
 */
package com.fenrotia.code.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's language code ("en" or "de") in its own preference file, since setLocale runs
 * from attachBaseContext, before DataHandler exists.
 */
public class LocaleManager {

    private static final String PREFS = "locale_pref";
    private static final String LANGUAGE_KEY = "language_key";

    public static Context setLocale(Context context) {
        return updateResources(context, getLanguagePref(context));
    }

    public static void setNewLocale(Activity activity, String language) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LANGUAGE_KEY, language).commit();
        updateResources(activity, language);
    }

    public static String getLanguagePref(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, "en");
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM default locale, which affects any formatting that uses
        // Locale.getDefault.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Updates the passed context's resources in place and also returns a context built on the
        // new configuration.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}

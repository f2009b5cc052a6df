/*
 * Sets up the application process. It applies the saved locale to the base context and installs
 * MultiDex. It publishes the application as a static context and constructs a DataHandler with it.
 * On Android KitKat and older it asks Google Play services to update the security provider. After
 * each configuration change it reapplies the saved locale.
 */
package com.fenrotia.code;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.LocaleManager;

public class AppController extends Application{

	/**
	 * Assigned in onCreate, so it is null for any code that reads it before the application object
	 * is created.
	 */
	public static Context appContext;

	@Override
	protected void attachBaseContext(Context base){
		// The base context is wrapped before any resources are used, so strings resolve in the
		// language that LocaleManager stores.
		super.attachBaseContext(LocaleManager.setLocale(base));
		MultiDex.install(base);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		appContext = this;
		
		new DataHandler(this);

		// Update the security provider on old Android versions
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			try {
				ProviderInstaller.installIfNeeded(getApplicationContext());
			} catch (GooglePlayServicesRepairableException e) {
				// Google Play services is not installed, up-to-date, or enabled:
				// notify the user so it can be repaired.
				e.printStackTrace();
				// A repairable failure posts a system notification built from its status code. A
				// NotAvailable failure is only logged.
				GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			}
		} 

	}

	@Override
	public void onConfigurationChanged(Configuration configuration){
		super.onConfigurationChanged(configuration);
		// The returned context is ignored; the call only reapplies the locale after the
		// configuration change.
		LocaleManager.setLocale(this);
	}


	
}

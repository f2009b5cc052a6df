/*
 * Waits in the background for the number of milliseconds given as the first execute argument, then
 * calls the observer's update with this class's name and an empty string.
 */
package com.daldenix.post;

import android.os.AsyncTask;

import com.daldenix.type.ObserverIfc;

public class ThreadNotifier extends AsyncTask<String, Void, Boolean> {
	private ObserverIfc curAcivity;

	public ThreadNotifier(ObserverIfc curAcivity) {

		this.curAcivity = curAcivity;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(final String... params) {
		try {
			// A missing or non-numeric argument throws here, the exception is swallowed, and
			// update runs almost at once.
			final int delay = Integer.parseInt(params[0]);
			Thread.sleep(delay);
		} catch (Exception e) {

		}
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean param) {
		if (param) {
			// param is always true, and the observer must not be null because it is used without a
			// check.
			this.curAcivity.update(this.getClass().getName(), "");
		}

	}

}

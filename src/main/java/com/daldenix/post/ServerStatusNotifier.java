/*
 * Checks whether a server answers by sending a POST with no body to the URL given as the first
 * execute argument, using getDelay (3 seconds) as the connection timeout. Whatever the outcome,
 * the observer's update receives this class's name and the response body, which is still null if
 * the request failed because the field is set only on success.
 */
package com.daldenix.post;

import android.content.Context;
import android.os.AsyncTask;

import com.daldenix.type.ObserverIfc;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ServerStatusNotifier extends AsyncTask<String, Void, Boolean> {

	private String response;
	private ObserverIfc curAcivity;

	public ServerStatusNotifier(Context context, ObserverIfc curAcivity) {
		this.curAcivity = curAcivity;	
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(final String... args) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// The short timeout keeps an unreachable local server from holding up the check for long.
		HttpConnectionParams.setConnectionTimeout(httpParameters,CommContants.getDelay());

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		boolean isConnected = false;
		HttpPost httpPost = new HttpPost(args[0]);
		
		try {
			this.response = httpClient.execute(httpPost, responseHandler);
			isConnected = true;
		} catch (final ClientProtocolException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return isConnected;
	}

	@Override
	protected void onPostExecute(final Boolean param) {
		// Both branches make the same call, so observers must tell success from failure by a null
		// response.
		if (param == false) {

			if (this.curAcivity != null) {
				this.curAcivity.update(this.getClass().getName(), response);
			}
		} else {

			if (this.curAcivity != null) {
				this.curAcivity.update(this.getClass().getName(), response);
			}

		}

	}

}

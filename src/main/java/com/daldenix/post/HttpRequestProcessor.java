/*
 * Sends one form-encoded POST in the background while a progress dialog is shown. The caller
 * creates the task with the name-value pairs, may call setMessage, and then runs execute with the
 * target URL as its first argument. doInBackground stores the response body and reports whether
 * the request succeeded. onPostExecute then closes the dialog and either shows a "server not
 * responding" alert or passes the body to the observer's update, keyed by this class's name.
 */
package com.daldenix.post;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.daldenix.type.ObserverIfc;
import com.daldenix.util.Utilities;
import com.fenrotia.code.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpRequestProcessor extends AsyncTask<String, Void, Boolean> {

	private final ProgressDialog dialog;
	private String response;
	private ObserverIfc curAcivity;
	private List<NameValuePair> nameValuePairs;
	private Context context;
	private String message;

	
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Without this observer, as with the two-argument constructor, a successful response is
	 * received but passed to no one.
	 */
	public HttpRequestProcessor(List<NameValuePair> nameValuePairs,
			Context context, ObserverIfc curAcivity) {
		this(nameValuePairs, context);
		this.curAcivity = curAcivity;

	}

	public HttpRequestProcessor(List<NameValuePair> nameValuePairs,
			Context context) {

		dialog = new ProgressDialog(context);
		this.context = context;
		this.nameValuePairs = nameValuePairs;
		this.response = "";
		this.curAcivity = null;
		// onPreExecute reads this text, so setMessage must be called before execute for the dialog
		// to show a different message.
		this.message = context.getString(R.string.please_wait);

	}

	@Override
	protected void onPreExecute() {

		dialog.setMessage(getMessage());
		dialog.show();

	}

	@Override
	protected Boolean doInBackground(final String... args) {

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CommContants.getConnectionTimeOut());

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		BasicResponseHandler responseHandler = new BasicResponseHandler();
		boolean isConnected = false;
		// Only args[0] is used, as the target URL; any further arguments are ignored.
		HttpPost httpPost = new HttpPost(args[0]);

		try {
			// If encoding fails the error is only printed, and the POST is still sent without the
			// form body.
			httpPost.setEntity(new UrlEncodedFormEntity(this.nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// BasicResponseHandler throws for an HTTP status of 300 or above, so an error page
			// counts as failure and leaves response empty.
			this.response = httpClient.execute(httpPost, responseHandler);
			isConnected = true;
		} catch (final ClientProtocolException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// Runs after both success and failure, releasing the client's connections before the
		// result is returned.
		httpClient.getConnectionManager().shutdown();

		return isConnected;
	}

	@Override
	protected void onPostExecute(final Boolean param) {

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		// Failure only shows an alert with the code EM7 appended; the observer is not told.
		if (param == false) {

			Utilities.alert(
					this.context,
					this.context.getString(R.string.status),
					this.context.getString(R.string.server_not_responding)
							+ "  EM7");
		} else {

			if (this.curAcivity != null) {
				this.curAcivity.update(this.getClass().getName(), this.response);
			}

		}

	}

}

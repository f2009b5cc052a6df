/*
 * Works as a launch screen. On creation it starts a background task that reads the first line of
 * the private file "user_login" and passes it to update. update builds the intent to
 * LoginActivity. If that line splits on "/" into at least two parts, it adds user_id, password and
 * force_login "Y" to the intent. Next, either a language dialog is shown (when DataHandler returns
 * false for "language_alert") or a one-second delay runs. Both paths start the same intNext and
 * finish this activity, so intNext must be built before either path runs.
 */
package com.fenrotia.code;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.daldenix.type.ObserverIfc;
import com.fenrotia.code.fragments.LanguageAlertDialogFragment;
import com.fenrotia.code.utils.DataHandler;
import com.fenrotia.code.utils.LocaleManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends FragmentActivity implements ObserverIfc
{	
	public String contents = "12345678";

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		GlobalFlags.setIsShow(false);
		
		// The task's result reaches update on the UI thread through onPostExecute, so update can
		// touch views and start activities.
		clTask = new CheckLoginTask();
		clTask.execute();
	}

	
	
	private CheckLoginTask clTask = null;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with LocaleManager's locale before any resources are loaded, so
		// the layout and strings use the chosen language.
		super.attachBaseContext(LocaleManager.setLocale(newBase));
	}

	public class CheckLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		private String response;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Starts as true, and only a missing or unreadable file sets it to false. An empty
			// file makes readLine return null while the result stays true.
			boolean is_logged_in = true;

			try
			{
				FileInputStream fis = openFileInput("user_login");
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader buffreader = new BufferedReader(isr);

				// Only the first line of the file is read, for example "u1/pw".
				response = buffreader.readLine();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				is_logged_in = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				is_logged_in = false;
			}

			return is_logged_in;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result == true)
			{
				update("CheckLoginTask", response);
			}
			else
			{
				// A failed read is passed on as an empty message, so no credentials are added to
				// the intent.
				update("CheckLoginTask", "");
			}
		}
	}


	private Intent intNext;

	public void update(String source, String message)
	{
		if (source.endsWith("CheckLoginTask"))
		{
			intNext = new Intent(MainActivity.this, LoginActivity.class);

			if (!(message == null) && !(message == ""))
			{
				// Stored login is kept as "user_id/password"
				String[] logged_value = message.split("/");

				// A message with no "/" gives one element, and no extras are added. For example,
				// "u1/pw" puts u1 and pw, while "u1/pw/x" uses only the first two parts.
				if (logged_value.length > 1)
				{
					intNext.putExtra("user_id", logged_value[0]);
					intNext.putExtra("password", logged_value[1]);
					intNext.putExtra("force_login", "Y");
				}
			}

			// Both branches end by starting intNext and finishing. The dialog path waits for the
			// user, and the other path waits on a timer.
			if (!DataHandler.getFirstRun("language_alert")) {
				showAlert();
			} else {
				loginActivity();
			}
		}
	}

	private void showAlert(){
		LanguageAlertDialogFragment alert = new LanguageAlertDialogFragment();
		// Done and cancel both continue to the same prepared intent, so the choice in the dialog
		// does not change the next screen.
		alert.show(MainActivity.this)
				.setOnListener(new LanguageAlertDialogFragment.DialogInterface() {
					@Override
					public void onDone() {
						startActivity(intNext);
						finish();
					}

					@Override
					public void onCancel() {
						startActivity(intNext);
						finish();
					}
				});
	}

	public void loginActivity()
	{
		// The Handler is created on the main thread, because update runs from onPostExecute. So
		// run executes there after 1000 ms.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startActivity(intNext);
				finish();
			}
		}, 1000);
	}

	public void scanCodeActivity(View v)
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only request code 0 with RESULT_OK is handled. It stores the SCAN_RESULT extra in
		// contents and opens Step2Activity.
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK)
			{
				contents = intent.getStringExtra("SCAN_RESULT");
				intent.getStringExtra("SCAN_RESULT_FORMAT");
				startActivity(new Intent(this, Step2Activity.class));
			}
		}
	}
}

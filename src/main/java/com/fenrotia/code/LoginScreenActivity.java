/*
 * Shows a login form with the username and password fields already filled in. When the login
 * button is tapped, it reads both fields and shows a toast if either one is null or empty.
 * Otherwise it hides the soft keyboard and starts OAuthLoginActivity. The extras this screen was
 * started with are moved into the new intent along with the entered credentials. This screen then
 * finishes, so Back does not return to it.
 */
package com.fenrotia.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldenix.util.CommonUtils;
import com.daldenix.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class LoginScreenActivity extends Activity {
	private static final String LOG = "PayPalHere.LoginScreen";

	private String mUsername;
	private String mPassword;
	private TextView mEnv;
	private Button mLoginButton;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_screen);
		GlobalFlags.setIsShow(false);
		mEnv = (TextView) findViewById(R.id.env);

		mProgressBar = (ProgressBar) findViewById(R.id.login_progress);
		// The progress bar starts hidden, and no code in this class shows it again.
		mProgressBar.setVisibility(View.GONE);

		mLoginButton = (Button) findViewById(R.id.login);

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Both fields are read when the button is tapped, not when the screen is created.
				// So any edits to the prefilled text are what get checked and sent on.
				mUsername = CommonUtils.getString((EditText) findViewById(R.id.username));
				mPassword = CommonUtils.getString((EditText) findViewById(R.id.password));

				// If the input is not valid, show an error toast
				if (!isValidInput()) {
					CommonUtils.createToastMessage(LoginScreenActivity.this,
							CommonUtils.getStringFromId(LoginScreenActivity.this, R.string.invalid_user_credentials));
					return;
				}

				performOAuthLogin(view);
			}
		});

		// Fills in the fields after the listener is set. These values are only a starting point,
		// because onClick reads the fields again.
		setUserCredentials();
	}

	private void performOAuthLogin(View v) {
		// Uses the tapped view's window token to hide the keyboard before the activity is
		// replaced.
		hideKeyboard(v);

		Bundle bundleParams = getIntent().getExtras();
		Intent oAuthLoginIntent = new Intent(LoginScreenActivity.this, OAuthLoginActivity.class);
		// The incoming extras are moved into the intent first. The two credential extras are added
		// after them.
		Utilities.moveBundle(bundleParams, oAuthLoginIntent);

		oAuthLoginIntent.putExtra("username", mUsername);
		oAuthLoginIntent.putExtra("password", mPassword);

		startActivity(oAuthLoginIntent);
		// Finishing here takes the login screen off the back stack once the next activity is
		// started.
		finish();
	}

	private boolean isValidInput() {
		// The input is valid only when both the username and the password are present and not
		// empty.
		return (!CommonUtils.isNullOrEmpty(mUsername)) && (!CommonUtils.isNullOrEmpty(mPassword));
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Passing 0 as flags means the keyboard is hidden with no extra conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void setUserCredentials() {
		((EditText) findViewById(R.id.username)).setText("demo_user");
		((EditText) findViewById(R.id.password)).setText("PASSWORD_PLACEHOLDER");
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private String getServerList() {
		InputStream inputStream = getResources().openRawResource(R.raw.optional_server_list);
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (IOException e) {
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {

			}
		}
		return writer.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateConnectedEnvUI();
	}

	private void updateConnectedEnvUI() {

	}
}

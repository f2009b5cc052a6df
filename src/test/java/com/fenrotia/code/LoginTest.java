/*
 * Each test starts the local Backend, resets its data and then drives the login screens by typing
 * into fields and clicking. Tests that need other server data change Backend.data under the
 * Backend.class lock before signing in. The static helpers signedIn and prefs are also called by
 * MenuTest, so their behaviour is shared. Results are read from the app's SharedPreferences, the
 * started-activity record, dialogs and Backend's request log.
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.EditText;

import backend.Backend;

import com.fenrotia.code.utils.DataHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/** Logging in, the sign-up page, quitting, and the other login screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static final String USER = "boxoffice@eventhost.example";
    static final String PASSWORD = "gala2030";

    @Before
    public void server() {
        // reset follows start so each test begins from the default data, whatever an earlier test
        // changed.
        Backend.start();
        Backend.reset();
    }

    /** Logs the data file's user in through the login screen and returns the Home screen it opens. */
    static HomeActivity signedIn() {
        // signIn only clicks; Host.follow then waits for the activity the login flow starts and
        // builds it resumed.
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), USER, PASSWORD);
        HomeActivity home = Host.follow();
        // Home asks for its runtime permissions; that request is not a screen to follow.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the test reads the same file the app writes its login
        // results to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("VBO_TOUCH_PREF_FILE", 0);
    }

    @Test
    public void dataUserLogsInWithThemeAndLaterFromStoredCredentials() throws Exception {
        // Locks Backend.class, the lock the other tests also take before editing Backend.data.
        synchronized (Backend.class) {
            Backend.data.org.put("pph", "1");
        }
        HomeActivity home = signedIn();
        // The expected user id, keys, contact details and colours are the values Backend.data
        // holds for USER; pph was set to "1" just above.
        assertEquals("4127", prefs().getString("USER_ID", ""));
        assertEquals("1", prefs().getString("scan_key", ""));
        assertEquals("1", prefs().getString("sell_Key", ""));
        assertEquals("1", prefs().getString("IS_PPH_ENABLED", ""));
        assertEquals("support@eventhost.example", prefs().getString("contact_email", ""));
        assertEquals("+1 555 0100", prefs().getString("contact_pone", ""));
        assertEquals("#E63946", DataHandler.getStringPreferences("btn_cancel_color"));
        // Both the drawer and the top bar take the navy theme colour, read back as a
        // ColorDrawable.
        int navy = Color.parseColor("#1D3557");
        assertEquals(navy, ((ColorDrawable) home.findViewById(R.id.left_drawer).getBackground()).getColor());
        assertEquals(navy, ((ColorDrawable) home.findViewById(R.id.app_top_bar).getBackground()).getColor());

        // The next start reads the stored login and signs in from the stored credentials, offline.
        long logins = logins();
        // MainActivity starts LoginActivity, which then starts Home by itself and finishes.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity again = Host.follow();
        Intent next = Host.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals(logins, logins());
    }

    private static long logins() {
        // Locks the request list, because the server side appends to it on another thread.
        synchronized (Backend.requests) {
            return Backend.requests.stream().filter(r -> r.contains("authentication.xml.asp")).count();
        }
    }

    @Test
    public void wrongUserGetsTheAppsMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the e-mail differs from the good login. The app shows its invalid_user text, opens
        // no screen and stores no user id.
        signIn(login, "nobody@eventhost.example", PASSWORD);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.invalid_user),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Host.nextStarted());
        assertEquals("", prefs().getString("USER_ID", ""));
    }

    @Test
    public void failedLoginsSayWhyAndLeaveTheFormUsable() throws Exception {
        // A saved login that is not the stored one, with no network: the app says so.
        new DataHandler(RuntimeEnvironment.getApplication());
        DataHandler.saveFirstRun("language_alert", true);
        // The saved login is written as "email/password" in the private user_login file that
        // MainActivity reads at start.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("user_login", 0)) {
            out.write((USER + "/" + PASSWORD).getBytes());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Host.follow();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.noInternet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the dialog the form must be visible again, or the later sign-ins would type into a
        // hidden form.
        Host.waitFor(() -> login.findViewById(R.id.login_form).isShown());

        // The server cannot be reached.
        assertEquals(login.getString(R.string.communication_error) + "NE27",
                CreditCardTest.serverUnreachable(() -> signIn(login, USER, PASSWORD)));
        Host.waitFor(() -> login.findViewById(R.id.login_form).isShown());
        // A retry with the server reachable again reaches Home, so a failure leaves the form
        // usable.
        signIn(login, USER, PASSWORD);
        assertEquals(HomeActivity.class.getName(), Host.started().getComponent().getClassName());
    }

    @Test
    public void themeWithoutIconColoursOpensHomeAndSettings() {
        synchronized (Backend.class) {
            // Without the two icon colours in the theme, Home and Settings must still open and
            // show the scan toggle group.
            Backend.data.org.remove("naviconcolor");
            Backend.data.org.remove("bodyiconcolor");
        }
        HomeActivity home = signedIn();
        home.findViewById(R.id.menu_settings).performClick();
        SettingsActivity settings = Host.follow();
        assertTrue(settings.findViewById(R.id.group_scan_toggle).isShown());
    }

    /** Types the e-mail and password into the login screen and taps Sign in. */
    static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Fills both fields before the click, so validation sees the e-mail and password together.
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void missingOrShortPasswordIsRefusedBeforeAnyCall() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);

        // An empty password gives error_field_required; a three-character one gives
        // error_invalid_password. In both cases the form stays and nothing is started.
        signIn(login, "boxoffice@eventhost.example", "");
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        signIn(login, "boxoffice@eventhost.example", "abc");
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertTrue(login.findViewById(R.id.login_form).isShown());
        assertNull(Host.nextStarted());
    }

    @Test
    public void signUpOpensTheContactPageAndBackAsksBeforeQuitting() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_up_tv).performClick();
        // The contact page's web view is expected to cancel on a certificate error, as
        // StatsPagesTest.certificateError reports.
        WebviewActivity web = Host.follow();
        assertTrue(shadowOf(web.webview).getLastLoadedUrl().endsWith("/contact"));
        assertEquals("cancel", StatsPagesTest.certificateError(web.webview));

        login.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.quit_application), shadowOf(ask).getMessage().toString());
        // The negative button only closes the quit dialog. The second back press's positive button
        // finishes the activity.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !ask.isShowing());
        assertFalse(login.isFinishing());

        login.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(login::isFinishing);
    }

    @Test
    public void otherLoginScreensOpen() {
        LoginScreenActivity reader = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        ((EditText) reader.findViewById(R.id.username)).setText("frontdesk");
        ((EditText) reader.findViewById(R.id.password)).setText("pin42");
        // The reader login hands the typed user name and PIN to OAuthLoginActivity as extras and
        // finishes itself; the OAuth screen then opens without finishing.
        reader.findViewById(R.id.login).performClick();
        Intent next = Host.nextStarted();
        assertEquals(OAuthLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("frontdesk", next.getStringExtra("username"));
        assertEquals("pin42", next.getStringExtra("password"));
        assertTrue(reader.isFinishing());
        assertFalse(Host.<OAuthLoginActivity>start(next).isFinishing());

        Step2Activity step2 = Robolectric.buildActivity(Step2Activity.class).setup().get();
        step2.findViewById(R.id.step2_cancel).performClick();
        assertTrue(step2.isFinishing());

        HtmlToBitmap page = Robolectric.buildActivity(HtmlToBitmap.class).setup().get();
        // The HTML page must load an https URL and cancel on a certificate error.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl().startsWith("https://"));
        assertEquals("cancel", StatsPagesTest.certificateError(page.findViewById(R.id.webView1)));
    }
}

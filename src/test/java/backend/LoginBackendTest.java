package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrotia.code.HomeActivity;
import com.fenrotia.code.Host;
import com.fenrotia.code.LoginActivity;
import com.fenrotia.code.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2 log in: LoginActivity's own login task against the backend replacement (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
public class LoginBackendTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void loginOpensHomeWithTheStoredPermissions() {
        LoginActivity login = signIn(Backend.data.user.email, Backend.data.user.password);

        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = Host.nextStarted()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        SharedPreferences prefs = login.getSharedPreferences("VBO_TOUCH_PREF_FILE", Context.MODE_PRIVATE);
        assertEquals(Backend.data.org.get("pid"), prefs.getString("USER_ID", ""));
        assertEquals(Backend.data.org.get("userid"), prefs.getString("USER_ID_DOC", ""));
        assertEquals(Backend.data.org.get("sell"), prefs.getString("sell_Key", ""));
        assertEquals(Backend.data.org.get("scan"), prefs.getString("scan_key", ""));
        assertEquals(Backend.data.org.get("guestlist"), prefs.getString("guestlist_key", ""));
        assertEquals(Backend.data.org.get("contactphone"), prefs.getString("contact_pone", ""));
        assertTrue(Backend.requests.get(0).contains("authentication.xml.asp"));
    }

    @Test
    public void wrongPasswordShowsInvalidUser() {
        LoginActivity login = signIn(Backend.data.user.email, Backend.data.user.password + "x");

        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.invalid_user),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(Host.nextStarted());
    }
}

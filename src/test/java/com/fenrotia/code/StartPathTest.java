/*
 * Runs MainActivity from two starting states. On a first run it waits for the language dialog,
 * finds its RecyclerView with findRecycler, and expects OK to lead to LoginActivity. With the
 * language_alert flag saved and a user_login file holding user and password split by a slash, it
 * expects one LoginActivity start with those credentials and force_login "Y".
 */
package com.fenrotia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotia.code.utils.DataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/** The start screen reads the saved login, offers the language on the first run, then opens the login. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Test
    public void firstRunShowsLanguageChoiceThenLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The language dialog appears after setup, so the test waits for it to be showing.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView languages = (RecyclerView) findRecycler(dialog.getWindow().getDecorView());
        languages.measure(0, 0);
        languages.layout(0, 0, 600, 600);
        // Two languages are offered, with English first and already selected.
        assertEquals(2, languages.getAdapter().getItemCount());
        assertEquals("English", ((RadioButton) languages.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) languages.getChildAt(0)).isChecked());

        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        LoginActivity screen = Host.follow();
        assertTrue(screen.findViewById(R.id.email).isShown());
        assertTrue(screen.findViewById(R.id.password).isShown());
        assertEquals(main.getString(R.string.sign_in), ((TextView) screen.findViewById(R.id.sign_in_button)).getText().toString());
    }

    @Test
    public void storedLoginIsHandedToTheLoginScreen() throws Exception {
        new DataHandler(RuntimeEnvironment.getApplication());
        // With language_alert saved, the start screen skips the language dialog and goes straight
        // on.
        DataHandler.saveFirstRun("language_alert", true);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("user_login", 0)) {
            // The file mode 0 is MODE_PRIVATE. The text before the slash must arrive as user_id
            // and the text after it as password.
            out.write("demo@eventhost.example/secret1".getBytes());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = Host.started();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo@eventhost.example", next.getStringExtra("user_id"));
        assertEquals("secret1", next.getStringExtra("password"));
        assertEquals("Y", next.getStringExtra("force_login"));
        // Running two seconds of main-looper time lets any delayed start happen, so a second login
        // screen would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("one login screen", Host.nextStarted());
    }

    private static android.view.View findRecycler(android.view.View v) {
        // Depth-first search over the dialog's views that returns the first RecyclerView found, or
        // null if there is none.
        if (v instanceof RecyclerView) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findRecycler(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

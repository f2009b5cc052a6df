import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * Starts the app in its host (Robolectric) the way a device does, with the backend replacement up: the manifest's launcher activity
 * under AppController, then each activity the app starts. Prints the screen in front and its texts
 * and saves a picture of it as target/start-N.png. Where a dialog asks, it answers with its first
 * button, as a user taking the offered choice, and it grants the permissions the app asks for; the
 * system property start.input is what the user types. External storage is mounted, as on a device.
 * Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private final PrintStream out = System.out;
    private int shot;

    @Test
    public void start() throws Exception {
        backend.Backend.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity front = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("dialog over " + front.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            } else {
                show(front.getClass().getSimpleName(), front.getWindow().getDecorView());
                type(front);
            }
            Intent next = null;
            for (int wait = 0; wait < 100 && next == null; wait++) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    answer(front, next);
                    next = null;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            if (next == null) {
                break;
            }
            front = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** The device's part for an intent that names no screen of the app: grants a permission request, prints any other. */
    private void answer(Activity front, Intent request) {
        ShadowActivity.PermissionsRequest asked = shadowOf(front).getLastRequestedPermission();
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()) || asked == null) {
            out.println("== Asked of the device: " + request);
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // each PERMISSION_GRANTED
        out.println("== Granted: " + String.join(", ", asked.requestedPermissions));
    }

    /**
     * The user's input, given as -Dstart.input="email=...;password=...;click=sign_in_button": typed
     * into and clicked on the first screen that has those views.
     */
    private void type(Activity screen) {
        String input = System.getProperty("start.input", "");
        if (input.isEmpty()) {
            return;
        }
        String[] steps = input.split(";");
        if (screen.findViewById(id(screen, steps[0].split("=", 2)[0])) == null) {
            return;
        }
        for (String step : steps) {
            String[] kv = step.split("=", 2);
            if (kv[0].equals("click")) {
                screen.findViewById(id(screen, kv[1])).performClick();
            } else {
                ((TextView) screen.findViewById(id(screen, kv[0]))).setText(kv[1]);
            }
        }
        System.clearProperty("start.input");
        out.println("== Typed: " + input);
    }

    private static int id(Activity screen, String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private void show(String title, View root) throws Exception {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        String file = "target/start-" + (++shot) + ".png";
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("== In front: " + title + " (picture: " + file + ")");
        out.print(texts);
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!text.isEmpty()) {
                texts.append("   ").append(text).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}

package mobile.etix.com.tututixscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import mobile.etix.com.tututixscanner.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the app the way a person does, for the start and the tests: the device's own part (media
 * info for the sounds, the main looper running while the network answers) is set up here.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts the launcher activity that the manifest names; Robolectric has already created the
     * manifest's Application.
     */
    public static Activity launch() throws ClassNotFoundException {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /**
     * Types the credentials and taps login. Returns the main screen the app starts, or null when it
     * starts none (the login screen's message then tells why).
     */
    public static MainActivity logIn(Activity login, String username, String password) {
        ((TextView) login.findViewById(R.id.usernameTextField)).setText(username);
        ((TextView) login.findViewById(R.id.passwordTextField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        ShadowActivity shadow = shadowOf(login);
        TextView message = login.findViewById(R.id.messageTextView);
        waitFor(() -> shadow.peekNextStartedActivity() != null || message.getText().length() > 0);
        Intent next = shadow.getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Types the serial on the scan screen and presses enter; returns the verdict it shows.
     */
    public static String scan(MainActivity main, String serial) {
        TextView serialField = main.findViewById(R.id.serialTextView);
        TextView verdict = main.findViewById(R.id.validTextField);
        serialField.setText(serial);
        serialField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        serialField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> verdict.getVisibility() == View.VISIBLE);
        return verdict.getText().toString();
    }

    /**
     * The colour of the scan screen's background, which tells how the scan was validated.
     */
    public static int verdictColor(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.laserScanRootView).getBackground()).getColor();
    }

    /**
     * Runs the main looper until the condition holds, for 10 seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there within 10 seconds");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Exercises the scan screen that opens after logIn: typed serials, the rule that enables the
 * submit button, and scans checked offline. Each verdict appears as the text AppDriver.scan
 * returns, along with a background color, a result image and a sound captured through
 * ShadowMediaPlayer's create listener. Online verdicts are green when valid and red otherwise;
 * offline ones are yellow when valid on the device and are kept in the user's buffered history.
 */
package mobile.etix.com.tututixscanner.fragments.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.AppTest;
import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ScanJobsTest extends AppTest {

    @Test
    public void typedScanShowsTheServersVerdict() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // The listener is set before login, so the shadow of every media player created afterwards
        // is collected, one per verdict sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        MainActivity main = logIn();
        assertEquals("Scanning In", ((TextView) main.findViewById(R.id.inOutModeTextView)).getText().toString());

        assertEquals("1000000001 Is Valid", AppDriver.scan(main, "1000000001"));
        assertEquals(Color.GREEN, AppDriver.verdictColor(main));
        assertResultImage(main, R.drawable.scan_valid);
        // The serial field is cleared once a scan is submitted.
        assertEquals("", ((TextView) main.findViewById(R.id.serialTextView)).getText().toString());

        // The pause gives the repeat scan a later time; the server then refuses the serial as
        // already used.
        Thread.sleep(1000);
        assertEquals("1000000001 Is Invalid \nThis ticket was already used to enter.", AppDriver.scan(main, "1000000001"));
        assertEquals(Color.RED, AppDriver.verdictColor(main));
        assertResultImage(main, R.drawable.scan_invalid);

        assertEquals("1234567 Is Invalid \nNo ticket has this serial number.", AppDriver.scan(main, "1234567"));
        assertEquals(Color.RED, AppDriver.verdictColor(main));

        // Each verdict's sound is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three scans gave three verdicts, so three players were created, and each must be in the
        // END state that a released player reaches.
        assertEquals(3, sounds.size());
        for (ShadowMediaPlayer sound : sounds) {
            assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        }
    }

    @Test
    public void submitIsEnabledOnlyAboveSixCharacters() throws Exception {
        MainActivity main = logIn();
        TextView serial = main.findViewById(R.id.serialTextView);
        Button submit = main.findViewById(R.id.submitButton);

        for (int digit = 1; digit <= 7; digit++) {
            // KEYCODE_0 plus the digit gives the key codes for 1 to 7, since the digit keys have
            // consecutive codes; a down and an up event type one character.
            serial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit));
            serial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + digit));
            // The button stays disabled through the sixth character and is enabled from the
            // seventh, so only a serial of seven or more characters can be sent.
            assertEquals("after " + digit + " characters", digit > 6, submit.isEnabled());
        }
        assertEquals("1234567", serial.getText().toString());

        submit.performClick();
        TextView verdict = main.findViewById(R.id.validTextField);
        // The verdict field becomes visible once the answer comes back.
        AppDriver.waitFor(() -> verdict.getVisibility() == View.VISIBLE);
        assertEquals("1234567 Is Invalid \nNo ticket has this serial number.", verdict.getText().toString());
    }

    @Test
    public void offlineScanIsCheckedOnTheDeviceAndBuffered() throws Exception {
        MainActivity main = logIn();
        goOffline();

        // While offline, this ten-digit serial is judged valid on the device and shown in yellow
        // rather than green.
        assertEquals("1234567890 Is Valid", AppDriver.scan(main, "1234567890"));
        assertEquals(Color.YELLOW, AppDriver.verdictColor(main));
        assertEquals("123456789 Is Invalid \nThe ticket is not valid: do not let the holder in.",
                AppDriver.scan(main, "123456789"));
        assertEquals(Color.RED, AppDriver.verdictColor(main));

        List<History> buffered = User.getUser(USER).getBufferedHistory();
        // Both offline scans are buffered, the valid one and the invalid one alike.
        assertEquals(2, buffered.size());
        // Each ticket's last scan records whether the device judged it valid or invalid.
        assertEquals(History.Valid.LocalValid, User.getUser(USER).getTicket("1234567890").getLastScan().getValid());
        assertEquals(History.Valid.LocalInvalid, User.getUser(USER).getTicket("123456789").getLastScan().getValid());
    }

    /**
     * Checks that the result image is visible and was drawn from the given resource.
     */
    private static void assertResultImage(MainActivity main, int drawable) {
        ImageView image = main.findViewById(R.id.scanValidImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

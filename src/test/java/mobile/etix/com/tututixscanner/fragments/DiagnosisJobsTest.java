/*
 * Runs the connectivity diagnosis section and compares its four stage icons with the expected
 * drawables. With the services up every stage succeeds. With them unreachable only the first stage
 * does. With a token that expired two seconds after login every stage still succeeds, and the
 * stored token is replaced with a new one.
 */
package mobile.etix.com.tututixscanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.AppTest;
import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.models.User;

import org.junit.Test;

public class DiagnosisJobsTest extends AppTest {

    /**
     * Stage order: the icons passed to assertStages match these views by index.
     */
    private static final int[] STAGES = {R.id.wifiImageView, R.id.internetImageView, R.id.etixImageView, R.id.apiImageView};

    @Test
    public void everyStagePasses() throws Exception {
        assertStages(diagnose(logIn()), R.drawable.connection_success, R.drawable.connection_success,
                R.drawable.connection_success, R.drawable.connection_success);
    }

    @Test
    public void withTheServicesUnreachableOnlyTheNetworkPasses() throws Exception {
        MainActivity main = logIn();
        goOffline();
        assertStages(diagnose(main), R.drawable.connection_success, R.drawable.connection_fail,
                R.drawable.connection_fail, R.drawable.connection_fail);
    }

    @Test
    public void anExpiredTokenIsRefreshedForTheTimestampStage() throws Exception {
        // Tokens from this stub live two seconds, and the 2500 ms sleep below ensures the stored
        // one has expired before the diagnosis runs.
        startServices(2);
        MainActivity main = logIn();
        String expired = User.getUser(USER).getToken();
        Thread.sleep(2500);

        assertStages(diagnose(main), R.drawable.connection_success, R.drawable.connection_success,
                R.drawable.connection_success, R.drawable.connection_success);
        assertNotEquals(expired, User.getUser(USER).getToken());
    }

    /**
     * Opens the diagnosis section, taps Start and returns the activity once the last stage shows.
     */
    private static MainActivity diagnose(MainActivity main) {
        // Drawer position 3 is the diagnosis section, and the looper is idled so it shows before
        // Start is tapped.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
        AppDriver.waitFor(() -> true);
        main.findViewById(R.id.startDiagnosisButton).performClick();
        // Waits until the API stage's icon leaves the not-available drawable, up to the driver's
        // 10-second limit.
        AppDriver.waitFor(() -> icon(main, R.id.apiImageView) != R.drawable.connection_na);
        return main;
    }

    private static int icon(MainActivity main, int id) {
        // Compares the resource id the drawable was created from, so success, failure and
        // not-available icons are told apart by id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertStages(MainActivity main, int... icons) {
        for (int i = 0; i < STAGES.length; i++) {
            assertEquals("stage " + i, icons[i], icon(main, STAGES[i]));
        }
    }
}

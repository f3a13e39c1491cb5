/*
 * Drives the logged-in main screen through its side drawer to check the history list, the settings
 * screen and the sending of scans buffered while offline. Each test starts from logIn() and moves
 * between screens with select, which clicks a drawer row by position: 0 opens scanning, 2 history
 * and 4 settings. Scans made offline go into the user's buffered history, and
 * logInWithTwoBufferedScans leaves two of them for the flush tests to watch through the flush
 * button's label, the stored verdicts and the buffer size. The HTTP switch test points the service
 * at a scripted server through a system property and checks how each recorded request begins.
 */
package mobile.etix.com.tututixscanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.AppTest;
import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.ScriptedServer;
import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

public class HistoryAndSettingsJobsTest extends AppTest {

    @Test
    public void historyListsThisDevicesScansNewestFirst() throws Exception {
        MainActivity main = logIn();
        AppDriver.scan(main, "1000000002");
        // The one-second pauses give each scan a later time than the one before it, so the
        // newest-first order checked below is decided by time alone.
        Thread.sleep(1000);
        AppDriver.scan(main, "1000000002");
        Thread.sleep(1000);
        // The third scan is made offline, so it is checked on the device and its row has no reason
        // text.
        goOffline();
        AppDriver.scan(main, "2000000001");

        select(main, 2);
        ListView list = main.findViewById(R.id.historyList);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        // Row 0 is the newest scan, the offline one, so it shows the logged icon and an empty
        // reason.
        assertRow(rows.getView(0, null, list), "2000000001", "", R.drawable.history_logged);
        // The second online scan of the same serial was refused by the server, and its reason is
        // shown on the row.
        assertRow(rows.getView(1, null, list), "1000000002", "This ticket was already used to enter.", R.drawable.history_invalid);
        // The oldest row is the first scan of that serial, which the server accepted.
        assertRow(rows.getView(2, null, list), "1000000002", "", R.drawable.history_valid);
    }

    @Test
    public void settingsShowTheUserAndSendTheNextScanOut() throws Exception {
        MainActivity main = logIn();
        select(main, 4);
        assertEquals("Username: " + USER, text(main, R.id.usernameTextView));
        assertEquals("Release Number: 1.0 (1)", text(main, R.id.releaseNumberTextView));

        Switch inOut = main.findViewById(R.id.inOutToggle);
        // The switch starts checked, which is the IN mode, and one click stores false under
        // inOutMode in the GeneralPreferences file.
        assertTrue(inOut.isChecked());
        inOut.performClick();
        assertFalse(main.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean("inOutMode", true));

        select(main, 0);
        // After the switch, this serial is sent as an OUT scan and the server refuses it because
        // the holder is already outside.
        assertEquals("1000000003 Is Invalid \nThe holder is already outside the venue.", AppDriver.scan(main, "1000000003"));
        assertEquals("OUT", User.getUser(USER).getTicket("1000000003").getLastScan().mode);

        select(main, 4);
        main.findViewById(R.id.logoutButton).performClick();
        // Logging out from settings finishes the main activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void httpSwitchChoosesTheClientOfScanScreensCreatedAfterIt() throws Exception {
        MainActivity main = logIn();
        ScriptedServer scanner = new ScriptedServer()
                .answer("PUT /v1/validate", 200, "{\"valid\":true,\"code\":\"valid\",\"message\":\"Welcome in\",\"history\":[]}");
        // From here on, the service URL read through this property points at the scripted server,
        // which the finally block stops.
        System.setProperty(ServiceUrl.PROPERTY, scanner.baseUrl());
        try {
            AppDriver.scan(main, "1000000004");
            // The prefixes Java/ and okhttp/ match the default User-Agent values of
            // HttpURLConnection and OkHttp, so each recorded request shows which client sent it.
            assertTrue(scanner.requests.get(0), scanner.requests.get(0).startsWith("PUT /v1/validate Java/"));

            select(main, 4);
            Switch http = main.findViewById(R.id.httpToggle);
            assertTrue(http.isChecked());
            // Turning the switch off does not change the client of the scan screen that already
            // exists.
            http.performClick();

            // A new activity built from the same intent creates its scan screen after the switch,
            // so its scan goes out through OkHttp.
            MainActivity later = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
            assertEquals("1000000005 Is Valid", AppDriver.scan(later, "1000000005"));
            assertTrue(scanner.requests.get(1), scanner.requests.get(1).startsWith("PUT /v1/validate okhttp/"));
        } finally {
            scanner.stop();
        }
    }

    @Test
    public void flushSendsBufferedScansAndTheCountFalls() throws Exception {
        MainActivity main = logInWithTwoBufferedScans();

        select(main, 4);
        Button flush = main.findViewById(R.id.flushButton);
        // The label carries the number of buffered scans, here the two made offline.
        assertEquals("FLUSH (2)", flush.getText().toString());
        assertTrue(flush.isEnabled());
        flush.performClick();
        // The flush runs off the main thread, so the test waits until the label reads zero and the
        // button is disabled.
        AppDriver.waitFor(() -> flush.getText().toString().equals("FLUSH (0)") && !flush.isEnabled());

        // The server took both scans: each ticket's stored scan is now the server's verdict.
        assertEquals(History.Valid.Valid, User.getUser(USER).getTicket("1000000004").getLastScan().getValid());
        assertEquals(History.Valid.Valid, User.getUser(USER).getTicket("1000000005").getLastScan().getValid());
    }

    @Test
    public void aFlushLeftRunningAtLogoutEndsWithoutACrash() throws Exception {
        // A fresh activity is built from the logged-in intent so the test holds its controller and
        // can pause, stop and destroy it.
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, logInWithTwoBufferedScans().getIntent()).setup();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on a thread with no handler of its own is stored in crash instead
        // of ending the run; the finally block restores the previous handler so later tests are
        // unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            select(screen.get(), 4);
            screen.get().findViewById(R.id.flushButton).performClick();
            screen.get().findViewById(R.id.logoutButton).performClick();
            // The screen is torn down while the flush it started may still be sending scans.
            screen.pause().stop().destroy();

            AppDriver.waitFor(() -> User.getUser(USER).getBufferedHistory().isEmpty());
            // After the buffer empties, the half-second pause lets callbacks of the finished flush
            // run, so a crash in them is caught before the check.
            Thread.sleep(500);
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void networkComingBackStartsTheFlushAndLosingItStopsIt() throws Exception {
        MainActivity main = logInWithTwoBufferedScans();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network object only needs to be passed to the callbacks; 1 is its id.
        Network network = ShadowNetwork.newInstance(1);

        // Lost before the first scan's answer comes: that one is sent, then the flush stops.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onLost(network);
        }
        AppDriver.waitFor(() -> User.getUser(USER).getBufferedHistory().size() == 1);
        // The pause and the extra wait give a flush that failed to stop time to send the second
        // scan, which the next check would then catch.
        Thread.sleep(500);
        AppDriver.waitFor(() -> true);
        assertEquals(1, User.getUser(USER).getBufferedHistory().size());

        // The network returns, so the registered callbacks start a new flush that sends the
        // remaining scan.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        AppDriver.waitFor(() -> User.getUser(USER).getBufferedHistory().isEmpty());
    }

    /**
     * Makes two scans offline so both are buffered, then goes back online and returns the screen
     * with the flush not yet started.
     */
    private MainActivity logInWithTwoBufferedScans() throws Exception {
        MainActivity main = logIn();
        goOffline();
        AppDriver.scan(main, "1000000004");
        AppDriver.scan(main, "1000000005");
        goOnline();
        return main;
    }

    /**
     * Clicks the drawer row at the given position; the wait that follows, with a condition already
     * true, lets the screen change settle before callers look up its views.
     */
    private static void select(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(position);
        AppDriver.waitFor(() -> true);
    }

    /**
     * Reads the text of a view inside a list row; the overload below reads it from the whole
     * activity.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Checks one history row: the serial label, the reason text, and the icon by the drawable
     * resource it was created from.
     */
    private static void assertRow(View row, String serial, String reason, int icon) {
        assertEquals("Serial: " + serial, text(row, R.id.serialTextView));
        // The timestamp varies from run to run, so only its shape is checked: two-digit fields, a
        // four-digit year, and a time with seconds and AM or PM.
        assertTrue(text(row, R.id.timestampTextView).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d (AM|PM)"));
        assertEquals(reason, text(row, R.id.reasonTextView));
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.validImageView)).getDrawable()).getCreatedFromResId());
    }
}

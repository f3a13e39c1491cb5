/*
 * Tests the main screen through its views. It checks that each drawer position shows exactly one
 * of the five section fragments with that position's title, and that the camera section reports no
 * camera. It also checks that a recreated screen keeps five sections with one visible, and covers
 * the home button that toggles the drawer, the hidden web search item and back moving the task
 * away. Last, it opens the knowledge base from the settings section and checks that back walks the
 * web view's history.
 */
package mobile.etix.com.tututixscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.AppTest;
import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.fragments.ConnectivityDiagnosisFragment;
import mobile.etix.com.tututixscanner.fragments.ScanHistoryFragment;
import mobile.etix.com.tututixscanner.fragments.SettingsFragment;
import mobile.etix.com.tututixscanner.fragments.scan.CameraScanFragment;
import mobile.etix.com.tututixscanner.fragments.scan.LaserScanFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainScreenJobsTest extends AppTest {

    @Test
    public void drawerShowsEachSectionWithItsTitle() throws Exception {
        MainActivity main = logIn();
        ListView drawer = main.findViewById(R.id.left_drawer);
        String[] titles = main.getResources().getStringArray(R.array.navigation_sections_array);
        // Listed in drawer order: the assertion below requires the fragment at sections[position]
        // to be the one shown after clicking that position.
        Class<?>[] sections = {LaserScanFragment.class, CameraScanFragment.class, ScanHistoryFragment.class,
                ConnectivityDiagnosisFragment.class, SettingsFragment.class};

        // Position 1 is left out here because the camera section shows a dialog on this device,
        // and is tried after the loop.
        for (int position : new int[]{2, 3, 4, 0}) {
            shadowOf(drawer).performItemClick(position);
            AppDriver.waitFor(() -> true);
            assertEquals(titles[position], main.getSupportActionBar().getTitle());
            for (Class<?> section : sections) {
                // get() throws when a section's fragment is absent, so all five must be in the
                // fragment manager after every click.
                Fragment fragment = main.getFragmentManager().getFragments().stream()
                        .filter(section::isInstance).findFirst().get();
                // For position 2, for example, only ScanHistoryFragment may be visible and the
                // other four must be hidden.
                assertEquals(section.getSimpleName(), sections[position] == section, !fragment.isHidden());
            }
        }

        // This device has no camera.
        shadowOf(drawer).performItemClick(1);
        assertEquals("Camera unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aRecreatedMainScreenShowsOneOfItsFiveSections() throws Exception {
        MainActivity main = logIn();
        // recreate() destroys and rebuilds the activity as a configuration change would, so the
        // fragments come back from saved state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().recreate().get();

        // Only fragments in the content frame count, so other fragments the activity holds do not
        // change the count of five.
        List<Fragment> sections = again.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.content_frame).collect(Collectors.toList());
        assertEquals(5, sections.size());
        assertEquals(1, sections.stream().filter(section -> !section.isHidden()).count());
    }

    @Test
    public void drawerToggleMenuAndBack() throws Exception {
        MainActivity main = logIn();
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);

        // The home item toggles the drawer and reports it as handled. The drawer's state is read
        // only after settle has let the slide finish.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));

        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_websearch).isVisible());

        // Back on the main screen sends the task to the background and does not finish the
        // activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    /**
     * Lets the drawer's slide run to its end, as the frames of a screen would.
     */
    private static void settle(DrawerLayout drawerLayout) {
        // Advancing the clock a second ends the slide animation, computeScroll applies the final
        // position, and the last idle runs whatever that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knowledgeBaseLoadsTheHelpPageAndBackWalksItsHistory() throws Exception {
        MainActivity main = logIn();
        // Position 4 is the settings section, which holds the knowledge base button.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(4);
        main.findViewById(R.id.knowledgeBaseButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        KnowledgeBaseActivity help = Robolectric.buildActivity(KnowledgeBaseActivity.class, intent).setup().get();

        WebView webView = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://scannerhelp.example/day-of-event/scanner-app", shadowWebView.getLastLoadedUrl());

        // The pages a person opened: the help page, then a link on it.
        shadowWebView.pushEntryToHistory("https://scannerhelp.example/day-of-event/scanner-app");
        shadowWebView.pushEntryToHistory("https://scannerhelp.example/day-of-event/scanner-app/faq");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries the first back goes back once in the web view. The second back
        // leaves the count at 1, so it does not call goBack again.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        help.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }
}

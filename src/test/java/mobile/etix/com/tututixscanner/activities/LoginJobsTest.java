/*
 * Tests the login screen through its views against the stub services. It checks that launch shows
 * the login activity with the version text. A good login stores a token and API key and opens the
 * main screen with the username and first-login flag. A refused login shows the server's message,
 * or the network's when offline. The first-login welcome dialog either opens the knowledge base or
 * just closes.
 */
package mobile.etix.com.tututixscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.AppTest;
import mobile.etix.com.tututixscanner.EitxValidationApplication;
import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginJobsTest extends AppTest {

    @Test
    public void startShowsTheLoginScreenWithTheVersion() throws Exception {
        Activity login = AppDriver.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof EitxValidationApplication);
        assertTrue(login instanceof LoginActivity);
        assertEquals("v1.0 (1)", ((TextView) login.findViewById(R.id.versionTextView)).getText().toString());
    }

    @Test
    public void loginStoresTokenAndApiKeyAndOpensTheMainScreen() throws Exception {
        MainActivity main = logIn();

        Intent intent = main.getIntent();
        assertEquals(USER, intent.getStringExtra("username"));
        // The default is false, so this passes only when the extra is actually set to true.
        assertTrue(intent.getBooleanExtra("isFirstLogin", false));
        User user = User.getUser(USER);
        assertFalse(user.getToken().isEmpty());
        assertFalse(user.getApiKey().isEmpty());
    }

    @Test
    public void refusedLoginShowsTheServersOrTheNetworksMessage() throws Exception {
        Activity login = AppDriver.launch();
        assertNull(AppDriver.logIn(login, USER, "wrong"));
        TextView message = login.findViewById(R.id.messageTextView);
        assertEquals("Wrong username or password", message.getText().toString());

        // The same login screen is reused for the offline attempt. The old message is cleared
        // first because logIn stops waiting as soon as the message is non-empty.
        goOffline();
        message.setText("");
        assertNull(AppDriver.logIn(login, USER, PASSWORD));
        assertTrue(message.getText().toString(), message.getText().toString().contains("Failed to connect"));
    }

    @Test
    public void firstLoginWelcomeLeadsToTheKnowledgeBaseOrCloses() throws Exception {
        MainActivity main = logIn();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertTrue(welcome.isShowing());

        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true idles the main looper once, so the work posted by the
        // click runs before the checks.
        AppDriver.waitFor(() -> true);
        Intent docs = shadowOf(main).getNextStartedActivity();
        assertEquals(KnowledgeBaseActivity.class.getName(), docs.getComponent().getClassName());
        assertFalse(welcome.isShowing());

        // A second main screen built from the same intent shows the welcome again. Its negative
        // button closes it without starting any activity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> true);
        assertFalse(again.isShowing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}

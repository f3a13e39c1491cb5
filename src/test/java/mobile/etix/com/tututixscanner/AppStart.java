package mobile.etix.com.tututixscanner;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ServiceStub;

/**
 * The start: the stub services on this machine, and the app on a Robolectric device pointed at
 * them. It prints the login screen; given "username password [serial ...]" it also logs in and
 * scans each serial, printing each verdict.
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get("stubs/server/accounts.txt");
        ServiceStub stub = new ServiceStub(0, data, 3600);
        System.setProperty(ServiceUrl.PROPERTY, stub.baseUrl());
        System.setProperty("start.words", String.join(" ", args).trim());
        System.out.println("Stub services at " + stub.baseUrl() + ", with:");
        Files.readAllLines(data).stream().filter(line -> !line.startsWith("#")).forEach(System.out::println);

        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        stub.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void run() throws Exception {
            Activity login = AppDriver.launch();
            System.out.println("Login screen: " + text(login, R.id.usernameTextField) + " | "
                    + text(login, R.id.passwordTextField) + " | [" + text(login, R.id.loginButton) + "] | "
                    + text(login, R.id.versionTextView));

            String[] words = System.getProperty("start.words").split("\\s+");
            if (words.length < 2) {
                return;
            }
            MainActivity main = AppDriver.logIn(login, words[0], words[1]);
            if (main == null) {
                System.out.println("Login refused: " + text(login, R.id.messageTextView));
                return;
            }
            System.out.println("Logged in as " + words[0] + ": " + main.getSupportActionBar().getTitle());
            for (int i = 2; i < words.length; i++) {
                // Scan times travel in whole seconds, and the app tells a ticket's scans apart by
                // them: a second apart, as a person's scans are.
                Thread.sleep(1000);
                String verdict = AppDriver.scan(main, words[i]);
                int color = AppDriver.verdictColor(main);
                System.out.println(verdict.replace("\n", " ") + " ["
                        + (color == Color.GREEN ? "green" : color == Color.YELLOW ? "yellow" : "red") + "]");
            }
        }

        private static String text(Activity activity, int id) {
            TextView view = activity.findViewById(id);
            return view.getText().length() > 0 ? view.getText().toString() : "(" + view.getHint() + ")";
        }
    }
}

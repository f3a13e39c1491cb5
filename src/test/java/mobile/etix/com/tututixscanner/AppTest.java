/*
 * Base for app tests on a Robolectric device. Before each test a fresh stub service is started on
 * a system-chosen port with hour-long tokens, and the app is routed to it through the ServiceUrl
 * property. After each test the stub stops and the property is cleared, so requests go back to the
 * hosts they name.
 */
package mobile.etix.com.tututixscanner;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;

import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ServiceStub;

/**
 * Runs the app on a Robolectric device pointed at fresh stub services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String USER = "attendant";
    protected static final String PASSWORD = "scan123";

    protected ServiceStub stub;

    @Before
    public void startServices() throws IOException {
        startServices(3600);
    }

    @After
    public void stopServices() {
        stub.stop();
        System.clearProperty(ServiceUrl.PROPERTY);
    }

    /**
     * Stops any stub already running before replacing it, so a test can restart the services with
     * a shorter token life.
     */
    protected void startServices(long tokenSeconds) throws IOException {
        if (stub != null) {
            stub.stop();
        }
        stub = new ServiceStub(0, Paths.get("stubs/server/accounts.txt"), tokenSeconds);
        goOnline();
    }

    protected void goOnline() {
        System.setProperty(ServiceUrl.PROPERTY, stub.baseUrl());
    }

    /**
     * Points the app at a port where nothing listens.
     */
    protected void goOffline() throws IOException {
        // The socket is closed when the try ends, so the port was free a moment ago and nothing
        // listens there, and connections are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty(ServiceUrl.PROPERTY, "http://127.0.0.1:" + free.getLocalPort());
        }
    }

    protected MainActivity logIn() throws Exception {
        // Fails the test at once when login opens no main screen.
        MainActivity main = AppDriver.logIn(AppDriver.launch(), USER, PASSWORD);
        assertNotNull("the main screen opens", main);
        return main;
    }
}

/*
 * Runs the staged connection diagnosis of ConnectionDiagnosisManager against a scripted server and
 * turns each stage's result into "STAGE reachable", joined into a list string. Before each test a
 * user with a token is stored and the manager's username is set; afterwards the server stops and
 * the URL property is cleared.
 */
package mobile.etix.com.tututixscanner.managers.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobile.etix.com.tututixscanner.Recorder;
import mobile.etix.com.tututixscanner.ScriptedServer;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDiagnosisManagerTest {

    private ScriptedServer server;

    @Before
    public void signedIn() throws IOException {
        server = new ScriptedServer();
        System.setProperty(ServiceUrl.PROPERTY, server.baseUrl());
        User.addOrUpdate("attendant", "token", null);
        AuthenticationManager.getInstance().username = "attendant";
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ServiceUrl.PROPERTY);
    }

    @Test
    public void aFailedStageEndsTheChain() {
        server.answer("GET /", 503, "");

        // The failing probe on GET / marks INTERNET unreachable, WIFI still passes, no later stage
        // is reported, and only that one request reaches the server.
        assertEquals("[WIFI true, INTERNET false]", diagnose());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void anUnreachableScannerServiceStillReportsTheTimestampFailed() {
        server.answer("GET /", 200, "").answer("GET /ticket/alive.jsp", 503, "");

        // The service probe fails on alive.jsp, yet TIMESTAMP is still reported as failed without
        // a request of its own, so the server sees just two requests.
        assertEquals("[WIFI true, INTERNET true, ETIX_SERVERS false, TIMESTAMP false]", diagnose());
        assertEquals(2, server.requests.size());
    }

    private static String diagnose() {
        Recorder<DiagnosisStageResult> results = new Recorder<>();
        // Observed on another thread, as a screen moves the results to its own.
        new ConnectionDiagnosisManager(RuntimeEnvironment.getApplication()).diagnose()
                .observeOn(Schedulers.single()).subscribe(results);
        // The chain must complete, not end in an error, before its results are read.
        assertTrue(results.await().completed);
        List<String> stages = new ArrayList<>();
        for (DiagnosisStageResult result : results.items) {
            // Each result becomes the stage name followed by whether it was reachable, for example
            // "INTERNET false".
            stages.add(result.stage() + " " + result.isReachable());
        }
        return stages.toString();
    }
}

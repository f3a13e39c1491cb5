/*
 * Compares how RemoteValidator's two HTTP paths, validateOkHttp and validateNative, turn server
 * statuses into listener calls. For each status in STATUSES a fresh scripted server answers the
 * validate PUT with the same valid body, and the outcome is "answered" with the status from
 * onSuccess or "failed" with the code from onFail. A port with nothing listening ends each run and
 * gives a null error code. Every answered request must also carry the serial and the IN mode in
 * its body.
 */
package mobile.etix.com.tututixscanner.managers.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.ScriptedServer;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.parser.ValidationModel;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteValidatorTest {

    /**
     * The expected outcomes passed to assertOutcomes follow this order, one per status.
     */
    private static final int[] STATUSES = {200, 404, 400, 401, 408, 500};

    private RemoteValidator validator;

    @Before
    public void signedIn() {
        User.addOrUpdate("attendant", "token", null);
        validator = new RemoteValidator("attendant");
    }

    @After
    public void forgetServer() {
        System.clearProperty(ServiceUrl.PROPERTY);
    }

    @Test
    public void okHttpPathMapsEachStatus() throws IOException {
        // Through OkHttp, 200, 404 and 400 reach onSuccess, 401 and 408 fail as validation errors,
        // and 500 fails as UNKNOWN.
        assertOutcomes(true, "answered 200", "answered 404", "answered 400",
                "failed NTW_VALIDATION_ERROR", "failed NTW_VALIDATION_ERROR", "failed UNKNOWN");
    }

    @Test
    public void httpUrlConnectionPathMapsEachStatus() throws IOException {
        // Through the native client, only 200 and 404 reach onSuccess; 400, 401 and 408 fail as
        // server errors, and 500 as UNKNOWN.
        assertOutcomes(false, "answered 200", "answered 404", "failed NTW_SERVER_ERROR",
                "failed NTW_SERVER_ERROR", "failed NTW_SERVER_ERROR", "failed UNKNOWN");
    }

    @Test
    public void anUnreadableAnswerOrAnErrorWithoutBodyFails() throws IOException {
        // The first call gets a 400 whose body is not JSON and the second a 401 with no body, so
        // each path meets one of the two answers.
        ScriptedServer server = new ScriptedServer()
                .answer("PUT /v1/validate", 400, "not json")
                .answer("PUT /v1/validate", 401, "");
        try {
            assertEquals("failed UNKNOWN", outcome(server.baseUrl(), true));
            assertEquals("failed NTW_SERVER_ERROR", outcome(server.baseUrl(), false));
        } finally {
            server.stop();
        }
    }

    /**
     * The outcome of each status in STATUSES, then no answer at all: the listener is told null.
     */
    private void assertOutcomes(boolean okHttp, String... expected) throws IOException {
        for (int i = 0; i < STATUSES.length; i++) {
            assertEquals("status " + STATUSES[i], expected[i], outcomeFrom(STATUSES[i], okHttp));
        }
        assertEquals("failed null", outcomeFromNoServer(okHttp));
    }

    private String outcomeFrom(int status, boolean okHttp) throws IOException {
        ScriptedServer server = new ScriptedServer()
                .answer("PUT /v1/validate", status, "{\"valid\":true,\"code\":\"valid\",\"history\":[]}");
        try {
            String outcome = outcome(server.baseUrl(), okHttp);
            String request = server.requests.get(0);
            // The attempt is made with the mode "In", but the body must carry "IN".
            assertTrue(request, request.contains("\"serial\":\"1000000001\"") && request.contains("\"mode\":\"IN\""));
            return outcome;
        } finally {
            server.stop();
        }
    }

    private String outcomeFromNoServer(boolean okHttp) throws IOException {
        int port;
        // Binding port 0 takes a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        return outcome("http://127.0.0.1:" + port, okHttp);
    }

    private String outcome(String baseUrl, boolean okHttp) {
        System.setProperty(ServiceUrl.PROPERTY, baseUrl);
        AtomicReference<String> outcome = new AtomicReference<>();
        ValidationListener<Object[], ValidationErrorCode> listener = new ValidationListener<Object[], ValidationErrorCode>() {
            @Override
            public void onSuccess(Object[] answer) {
                // Any answer passed to onSuccess must hold a model that reports valid; its third
                // element is the status shown in the outcome.
                assertTrue(((ValidationModel) answer[0]).isValid());
                outcome.set("answered " + answer[2]);
            }

            @Override
            public void onFail(ValidationErrorCode errorCode) {
                outcome.set("failed " + errorCode);
            }

            @Override
            public void onComplete() {
            }
        };
        ValidationAttemp attemp = new ValidationAttemp("1000000001", "In", new Date());
        if (okHttp) {
            validator.validateOkHttp(attemp, listener);
        } else {
            validator.validateNative(attemp, listener);
        }
        // The answer arrives on another thread, so the test waits until the listener has set an
        // outcome.
        AppDriver.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }
}

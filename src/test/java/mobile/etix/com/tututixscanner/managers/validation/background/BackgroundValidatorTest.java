/*
 * Runs flushes of buffered scans through ValidationManager.startFlush against the stub services.
 * Setup logs in against a ServiceStub, waits until the user has an API key, adds scans for two
 * serials that the tests find buffered, and takes the manager from AuthenticationManager; teardown
 * stops the stub and clears the manager's validationManager field. Each flush is recorded by a
 * Recorder whose items are the History.Id of each scan sent, and whose error, a
 * ValidationException, gives the code that codeOf reads.
 */
package mobile.etix.com.tututixscanner.managers.validation.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.Recorder;
import mobile.etix.com.tututixscanner.ScriptedServer;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.managers.ValidationManager;
import mobile.etix.com.tututixscanner.managers.reachability.Reachability;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.Ticket;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.throwables.ValidationException;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ServiceStub;

/**
 * The flush of buffered scans, item by item, against the stub services.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundValidatorTest {

    private static final String USER = "attendant";

    private ServiceStub stub;
    private ValidationManager manager;

    @Before
    public void signedInWithTwoBufferedScans() throws IOException {
        stub = new ServiceStub(0, Paths.get("stubs/server/accounts.txt"), 3600);
        System.setProperty(ServiceUrl.PROPERTY, stub.baseUrl());
        AuthenticationManager.getInstance().login(USER, "scan123").subscribe(new Recorder<>());
        // Login finishes on another thread, so setup waits until the user exists and holds an API
        // key.
        AppDriver.waitFor(() -> User.getUser(USER) != null && User.getUser(USER).getApiKey() != null);
        // The two scans' times are one second apart, so they are distinct.
        Ticket.addOrUpdateTicketWithSerial("1000000001", History.create(true, true, new Date(1_700_000_000_000L), "In"), USER);
        Ticket.addOrUpdateTicketWithSerial("1000000002", History.create(true, true, new Date(1_700_000_001_000L), "In"), USER);
        manager = AuthenticationManager.getInstance().getValidationManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServices() throws ReflectiveOperationException {
        stub.stop();
        System.clearProperty(ServiceUrl.PROPERTY);
        // A torn-down manager is done with, as after a logout: later tests get a new one.
        Field current = AuthenticationManager.class.getDeclaredField("validationManager");
        current.setAccessible(true);
        current.set(AuthenticationManager.getInstance(), null);
    }

    @Test
    public void aSecondFlushIsRefusedWhileOneRuns() {
        List<History.Id> told = new CopyOnWriteArrayList<>();
        manager.addBackgroundValidationObserver(new ValidationListener<History.Id, ValidationErrorCode>() {
            @Override
            public void onSuccess(History.Id id) {
                told.add(id);
            }

            @Override
            public void onFail(ValidationErrorCode errorCode) {
            }

            @Override
            public void onComplete() {
            }
        });
        // Both flushes are started before either is awaited, so the second is checked while the
        // first still runs.
        Recorder<History.Id> first = flush(false);
        Recorder<History.Id> second = flush(false);

        // The refusal is read without waiting, so it has already reached the second recorder.
        assertEquals(ValidationErrorCode.BK_FLUSH_IN_PROGRESS, codeOf(second.error));
        first.await();
        assertTrue(first.completed);
        assertEquals(2, first.items.size());
        // The observer added to the manager is told of the same scans, in the same order, as the
        // flush's own items.
        assertEquals(first.items, told);
        assertEquals(0, buffered());
        // Once the buffer is empty, a further flush is refused because there is nothing to send.
        assertEquals(ValidationErrorCode.BK_NO_SCANS_AVAILABLE, codeOf(flush(false).error));
    }

    @Test
    public void aStoppedFlushEndsAfterTheItemInHand() {
        Recorder<History.Id> flush = flush(false);
        // Tearing the manager down right after the start stops the flush after the scan it is
        // sending: one is sent, one stays buffered.
        manager.tearDown();

        assertEquals(ValidationErrorCode.BK_FLUSHING_STOPPED, codeOf(flush.await().error));
        assertEquals(1, flush.items.size());
        assertEquals(1, buffered());
    }

    @Test
    public void aFailedItemEndsTheFlushUnlessErrorsAreSuppressed() {
        // Replacing the user's token makes the server refuse each scan.
        User.addOrUpdate(USER, "expired-token", null);

        // Without suppression the first failed scan ends the flush with NTW_VALIDATION_ERROR.
        Recorder<History.Id> strict = flush(false).await();
        assertEquals(ValidationErrorCode.NTW_VALIDATION_ERROR, codeOf(strict.error));

        // With suppression the flush completes though no scan was sent, and both stay buffered.
        Recorder<History.Id> lenient = flush(true).await();
        assertTrue(lenient.completed);
        assertTrue(lenient.items.isEmpty());
        assertEquals(2, buffered());
    }

    @Test
    public void aSkippedFailureStillEndsTheFlush() throws IOException {
        // The first validate PUT fails with 500 and the next succeeds.
        ScriptedServer server = new ScriptedServer()
                .answer("PUT /v1/validate", 500, "")
                .answer("PUT /v1/validate", 200, "{\"valid\":true,\"code\":\"valid\",\"history\":[]}");
        System.setProperty(ServiceUrl.PROPERTY, server.baseUrl());
        try {
            assertTrue(flush(true).await().completed);
            // A second flush that is not refused as in progress shows the first one ended despite
            // the failure it skipped.
            assertTrue("not refused as in progress", flush(true).await().completed);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTornDownValidatorNoLongerFlushesWhenTheNetworkReturns() {
        // A new manager is made and torn down at once, then the network is reported back; if the
        // torn-down manager still reacted, it would start a flush and the one below would be
        // refused as in progress.
        manager = new ValidationManager(USER, RuntimeEnvironment.getApplication());
        manager.tearDown();
        Reachability.getInstance().onAvailable(null);

        assertTrue("not refused as in progress", flush(false).await().completed);
    }

    /**
     * Starts a forced flush and returns its recorder without waiting; callers call await when they
     * need the end.
     */
    private Recorder<History.Id> flush(boolean suppressError) {
        Recorder<History.Id> recorder = new Recorder<>();
        manager.startFlush(suppressError, BackgroundValidator.BVContext.FORCED).subscribe(recorder);
        return recorder;
    }

    private static int buffered() {
        return User.getUser(USER).getBufferedHistory().size();
    }

    /**
     * Errors that are not a ValidationException fail the test here with a ClassCastException.
     */
    private static ValidationErrorCode codeOf(Throwable error) {
        return ((ValidationException) error).getCode();
    }
}

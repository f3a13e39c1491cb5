/*
 * Tests AuthenticationManager's login and its recovery of requests that fail with an
 * authentication error. Login runs against a ServiceStub reading an accounts file, whose third
 * argument is 0 for the refused exchange and 3600 otherwise. Recovery tests use recoverable(), a
 * request that fails once with a chosen error and then answers "timestamp", together with a
 * ScriptedServer whose queued answers script the token login and the key refresh. The manager is a
 * shared singleton whose username field the tests set directly, and the server URL property is
 * cleared after each test.
 */
package mobile.etix.com.tututixscanner.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import mobile.etix.com.tututixscanner.Recorder;
import mobile.etix.com.tututixscanner.ScriptedServer;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.throwables.AuthenticationException;
import mobile.etix.com.tututixscanner.throwables.LoginException;
import mobile.etix.com.tututixscanner.throwables.UnrecoverableException;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    private static final String USER = "attendant";

    @After
    public void forgetServer() {
        System.clearProperty(ServiceUrl.PROPERTY);
    }

    @Test
    public void loginFailsWhenTheKeyExchangeIsRefused() throws IOException {
        // Tokens that are dead as soon as they are made: the exchange refuses them.
        ServiceStub stub = new ServiceStub(0, Paths.get("stubs/server/accounts.txt"), 0);
        System.setProperty(ServiceUrl.PROPERTY, stub.baseUrl());
        try {
            Recorder<String> login = new Recorder<>();
            // The Recorder collects the items, completion and error of the login; await blocks
            // until it ends.
            AuthenticationManager.getInstance().login(USER, "scan123").subscribe(login);
            login.await();

            // A refused exchange ends the login with a LoginException carrying no message, emits
            // nothing, and leaves no API key stored for the user.
            assertTrue(login.error instanceof LoginException);
            assertNull(login.error.getMessage());
            assertTrue(login.items.isEmpty());
            assertNull(User.getUser(USER).getApiKey());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void loginCanBeObservedOnAnotherThread() throws IOException {
        ServiceStub stub = new ServiceStub(0, Paths.get("stubs/server/accounts.txt"), 3600);
        System.setProperty(ServiceUrl.PROPERTY, stub.baseUrl());
        try {
            Recorder<String> login = new Recorder<>();
            // Moving delivery to the single scheduler's thread must still let the login finish; a
            // successful login emits one empty string.
            AuthenticationManager.getInstance().login(USER, "scan123").observeOn(Schedulers.single()).subscribe(login);

            assertTrue(login.await().completed);
            assertEquals(Arrays.asList(""), login.items);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void withNoStoredUserAnAuthenticationErrorIsUnrecoverable() {
        // No user is stored under this name, so the authentication error cannot be recovered.
        AuthenticationManager.getInstance().username = "nobody";
        Recorder<String> request = new Recorder<>();
        AuthenticationManager.getInstance()
                .createRecoverableRequest(recoverable(new AuthenticationException())).subscribe(request);

        assertTrue(request.await().error instanceof UnrecoverableException);
    }

    @Test
    public void anErrorOtherThanAuthenticationPassesThrough() {
        IOException failure = new IOException("no route");
        Recorder<String> request = new Recorder<>();
        AuthenticationManager.getInstance().createRecoverableRequest(recoverable(failure)).subscribe(request);

        // An error other than an authentication error reaches the subscriber as the same object,
        // with no recovery attempt.
        assertSame(failure, request.await().error);
    }

    @Test
    public void aFailedTokenRefreshIsRecoveredByRefreshingTheKeyFirst() throws IOException {
        // The token login is refused once, the key refresh returns key-2, and a second login
        // returns the fresh token; three requests in all are asserted below.
        ScriptedServer auth = signedInAgainst(new ScriptedServer()
                .answer("POST /v1/apikey/login", 401, "{\"message\":\"Unknown API key\"}")
                .answer("POST /v1/apikey/login", 200, "{\"token\":\"fresh\",\"expirationTime8601\":\"2030-01-01T00:00:00Z\"}")
                .answer("PUT /v1/apikey/refresh", 200, "{\"apiKey\":\"key-2\"}"));
        try {
            Recorder<String> request = new Recorder<>();
            AuthenticationManager.getInstance()
                    .createRecoverableRequest(recoverable(new AuthenticationException())).subscribe(request);
            request.await();

            // After recovery the request is retried, and the retry's call to getObserver answers
            // "timestamp".
            assertEquals(Arrays.asList("timestamp"), request.items);
            assertTrue(request.completed);
            assertEquals("fresh", User.getUser(USER).getToken());
            assertEquals("key-2", User.getUser(USER).getApiKey());
            assertEquals(3, auth.requests.size());
        } finally {
            auth.stop();
        }
    }

    @Test
    public void whenEveryRefreshFailsTheRequestIsUnrecoverable() throws IOException {
        ScriptedServer auth = signedInAgainst(new ScriptedServer()
                .answer("POST /v1/apikey/login", 401, "{\"message\":\"Unknown API key\"}")
                .answer("PUT /v1/apikey/refresh", 401, "{\"message\":\"Unknown API key\"}"));
        try {
            Recorder<String> request = new Recorder<>();
            AuthenticationManager.getInstance()
                    .createRecoverableRequest(recoverable(new AuthenticationException())).subscribe(request);

            assertTrue(request.await().error instanceof UnrecoverableException);
            // When the refresh fails too, the stored token is left as it was.
            assertEquals("old", User.getUser(USER).getToken());
        } finally {
            auth.stop();
        }
    }

    /**
     * Points the service at the server and stores a signed-in user with token "old" and API key
     * "key-1", the state the recovery tests start from.
     */
    private static ScriptedServer signedInAgainst(ScriptedServer server) {
        System.setProperty(ServiceUrl.PROPERTY, server.baseUrl());
        User.addOrUpdate(USER, "old", null);
        User.updateApiKey(USER, "key-1");
        AuthenticationManager.getInstance().username = USER;
        return server;
    }

    /**
     * A request whose first attempt fails with the given error, and whose retries answer.
     */
    private static AuthenticationManager.RecoverableObservable<String> recoverable(Throwable firstFailure) {
        // The counter belongs to this one request object, so only the first call to getObserver
        // sees 0 and fails; every retry sees a higher count and answers.
        AtomicInteger calls = new AtomicInteger();
        return new AuthenticationManager.RecoverableObservable<String>() {
            @Override
            public Observable<String> getObserver() {
                return calls.getAndIncrement() == 0 ? Observable.error(firstFailure) : Observable.just("timestamp");
            }
        };
    }
}

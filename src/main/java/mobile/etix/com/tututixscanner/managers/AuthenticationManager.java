/*
 * Handles sign-in and session upkeep against a ticketing HTTP API through a lazily created
 * singleton. Each network step is an RxJava Observable that sends its OkHttp request when
 * subscribed. Login posts credentials, stores the returned auth token in a Realm-backed User, then
 * exchanges that token for an API key that is stored as well. createRecoverableRequest wraps a
 * caller's request: on an AuthenticationException it refreshes the auth token with the stored API
 * key, or first refreshes the API key if that fails, and then retries the request once. The
 * username field ties these together: successful token calls set it, the refresh and logout code
 * read it, and logout clears it.
 */
package mobile.etix.com.tututixscanner.managers;

import android.content.Context;
import android.util.Log;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.realm.Realm;

import java.io.IOException;

import mobile.etix.com.tututixscanner.managers.authentication.MockingHelper;
import mobile.etix.com.tututixscanner.models.ApiKey;
import mobile.etix.com.tututixscanner.models.AuthToken;
import mobile.etix.com.tututixscanner.models.Message;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.throwables.AuthenticationException;
import mobile.etix.com.tututixscanner.throwables.LoginException;
import mobile.etix.com.tututixscanner.throwables.UnrecoverableException;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds one session at a time: the username, the ValidationManager built for it, and the request
 * observables that create, refresh or clear the stored credentials.
 */
public class AuthenticationManager {

    /**
     * Sent as the apiKeyType header on the API key exchange, API key refresh and token refresh
     * requests, so all three name the same key type.
     */
    public static final String apiKeyType = "YOUR_API_KEY_TYPE";

    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static AuthenticationManager  instance;

    public final OkHttpClient okClient = new OkHttpClient();

    /**
     * Built lazily by getValidationManager for the current username, and set to null by the logout
     * observable after tearDown.
     */
    private ValidationManager validationManager;

    /**
     * Name of the signed-in user. createAuthenticationSignal sets it after each stored token, the
     * refresh methods use it to find the stored User and its API key, and logout sets it to null.
     * It is public, so code outside this class can also change it.
     */
    public String username;

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    protected AuthenticationManager(){

    }

    /**
     * Creates the singleton on first use; every later call returns the same object, so the session
     * state in its fields is shared by all callers.
     */
    public static AuthenticationManager getInstance() {
        if (instance == null)
            instance = new AuthenticationManager();

        return instance;
    }

    /**
     * Returns the cached ValidationManager unless it must be rebuilt. A rebuild happens when none
     * exists, or when username is non-empty and differs from the cached manager's username. If
     * username is null or empty, an existing manager is kept. If no manager exists yet, one is
     * made even for a null username. Example: a manager cached for "a" with username now "b" gives
     * a new manager for "b"; with username now "" the one for "a" is kept.
     */
    public ValidationManager getValidationManager(Context context) {
        if (validationManager == null) {
            validationManager = new ValidationManager(this.username, context);
        }
        else if (this.username != null && this.username.length() > 0 && !validationManager.username.equals(this.username)) {
            validationManager = new ValidationManager(this.username, context);
        }

        return validationManager;
    }

    /**
     * Attempts to login a user with the given credentials against the mobile API.
     * Upon success, the username, authentication token, authentication token
     * expiration date, and the API key for the resulting session are saved
     * through a Realm instance (see {@link io.realm.Realm}).
     * @param username The user's username. Likely to be an e-mail address.
     * @param password The user's password.
     * @return An rx Observable emitting an empty string once the API key exchange
     * ({@link AuthenticationManager#createApiKeyExchangeObservable(String, String, SuccessListener)})
     * succeeds, or the error of the login or the exchange.
     */
    public Observable<String> login(final String username, final String password)
    {
        // Each subscription starts a fresh login. The credential request runs first, then the API
        // key exchange with the returned token, and the exchange's outcome is forwarded to
        // loginObserver.
        return new Observable<String>() {
            @Override
            protected void subscribeActual(final Observer<? super String> loginObserver) {
                // The downstream gets an empty Disposable, so disposing it does not cancel the
                // login or exchange requests that have already started.
                loginObserver.onSubscribe(Disposables.empty());

                // The login signal emits one AuthToken and then completes. The key exchange is
                // started from onNext, so it runs only after the token has been written to Realm.
                createLoginObservable(username, password).subscribe(new Observer<AuthToken>() {
                    @Override public void onNext(AuthToken authToken) {

                        // The token is traded for an API key of apiKeyType. The listener runs
                        // before the exchange emits, so the key is handed to User.updateApiKey
                        // before the caller hears of success.
                        createApiKeyExchangeObservable(authToken.token,
                                apiKeyType, new SuccessListener()
                                    {
                                        @Override public void didFinish(String result)
                                        {
                                            // Here username is the login argument, not the field,
                                            // so the key goes to the user who just signed in.
                                            User.updateApiKey(username, result);
                                        }
                                    }
                                ).subscribe(new Observer<String>() {

                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(String data) {
                                    // The key itself is not passed on; callers only get an empty
                                    // string as a success signal.
                                    loginObserver.onNext("");
                                }

                                @Override
                                public void onError(Throwable error) {
                                    // Exchange failures end the login with that error: a network
                                    // IOException, a LoginException for a non-200 status, or a
                                    // parse error.
                                    loginObserver.onError(error);
                                }

                                @Override
                                public void onComplete() {
                                    // Completion of the whole login comes from here, after the
                                    // exchange, not from the login signal.
                                    loginObserver.onComplete();
                                }
                            }
                                );
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Credential failures reach the caller as the LoginException or parse
                        // error raised in createAuthenticationSignal, and no exchange is
                        // attempted.
                        loginObserver.onError(error);
                    }

                    // Left empty because the outer observable completes only after the key
                    // exchange finishes.
                    @Override
                    public void onComplete() {
                    }
                });



            }
        };
    }

    /**
     * Wraps the request to pass to the AuthenticationManager when you attempt to do a recoverable request
     */
    public static abstract class RecoverableObservable<T> {
        /**
         * Called once when createRecoverableRequest is built and again for each retry, so each
         * call should return an observable that issues a fresh request when subscribed.
         */
        public abstract Observable<T> getObserver();
    }

    /**
     * In case of success, returns results from a method to a method that initiated the process.
     */
    public static abstract class SuccessListener
    {
        /**
         * Emitted when the method has finished successfully.
         * @param result The result that initiated method is interested in.
         */
        public abstract void didFinish(String result);
    }

    /**
     * Standard way to attempt to recover from authentication errors. This
     * is how you style it:
     *
     *<code>AuthenticationManager.getInstance().createRecoverableRequest(new
     * AuthenticationManager.RecoverableObservable<Integer>() {
     * public Observable<Integer> getObserver() {
     * return [whatever observable you were going to make in the first place]
     * }</code>
     *
     * @param recoverable The recoverable request to attempt. The observer returned by a call to
     * getObserver() must be re-subscribable, as the code will try to call this function multiple
     * times if necessary.
     * @return An rx Observable emitting the events of the recoverable request.
     * In case of failure to recover from an authentication error, this Observable will emit an error
     * with UnrecoverableException attached. Possible exception types are
     * UnrecoverableException: The user must be kicked to the login page.
     */
    public <T> Observable<T> createRecoverableRequest(final RecoverableObservable<T> recoverable) {

        // This first instance is used only for the initial attempt; each retry asks the
        // recoverable for a new one.
        final Observable<T> observable = recoverable.getObserver();

        return new Observable<T>()
        {
            @Override
            protected void subscribeActual(final Observer<? super T> subscriber)
            {
                // Initial attempt: events pass straight through to the subscriber unless the
                // attempt fails with an AuthenticationException.
                observable.subscribe(new Observer<T>()
                {
                    @Override public void onSubscribe(Disposable d)
                    {
                        // Only the initial attempt's Disposable reaches the subscriber. The
                        // refresh and retry subscriptions below keep their own, so disposing the
                        // result does not reach them.
                        subscriber.onSubscribe(d);
                    }

                    @Override public void onNext(T t)
                    {
                        subscriber.onNext(t);
                    }

                    @Override
                    public void onError(Throwable error)
                    {
                        // option 1: error wasn't Authentication Error
                        if (!(error instanceof AuthenticationException))
                        {
                            // Errors other than AuthenticationException are passed on unchanged,
                            // and no recovery is tried.
                            subscriber.onError(error);
                        }
                        // option 2: this is Authentication Error.
                        else {

                            // Any items the first attempt emitted before the error have already
                            // reached the subscriber; a retry emits its own items after them.
                            final AuthenticationManager instance = AuthenticationManager
                                    .getInstance();

                            // try to refresh the auth token
                            instance.createAuthTokenRefreshObservable()
                                    .subscribe(new Observer<AuthToken>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {

                                        }

                                        // The new token is already stored by
                                        // createAuthenticationSignal, so the item is ignored here
                                        // and the retry waits for onComplete.
                                        @Override
                                        public void onNext(AuthToken authToken) {

                                        }

                                        // Reached when no user or API key is stored for username,
                                        // or when the token request fails or returns no token. The
                                        // API key is then renewed before another token request is
                                        // made.
                                        @Override
                                        public void onError(Throwable error) {
                                            // auth token refresh failed. Try API key refresh
                                            instance.refreshApiKey().subscribe(
                                                    new Observer<String>() {
                                                        @Override
                                                        public void onSubscribe(Disposable d) {

                                                        }

                                                        // The new key is stored by the listener in
                                                        // refreshApiKey, so the item is not used here.
                                                        @Override
                                                        public void onNext(String s) {

                                                        }

                                                        // Any API key refresh failure, including a missing
                                                        // user or key, ends recovery with
                                                        // UnrecoverableException, and the original error is
                                                        // dropped.
                                                        @Override
                                                        public void onError(Throwable error) {

                                                            // api key refresh failed!
                                                            subscriber.onError(new
                                                                UnrecoverableException());

                                                        }

                                                        // Runs only after the listener has stored the new
                                                        // key. refreshAuthToken needs that key, because it
                                                        // reads it from the stored User at the moment it is
                                                        // called.
                                                        @Override
                                                        public void onComplete() {
                                                            // api key updated successfully. Try
                                                            // auth token refresh now.
                                                            instance.refreshAuthToken().subscribe(
                                                                new Observer<AuthToken>() {
                                                                    @Override
                                                                    public void onSubscribe(Disposable d) {

                                                                    }

                                                                    // The retry starts on onNext, which
                                                                    // createAuthenticationSignal emits right before
                                                                    // completing, so the request is retried once per
                                                                    // successful token refresh.
                                                                    @Override
                                                                    public void onNext(AuthToken authToken) {
                                                                        // auth token refreshed!
                                                                        recoverable.getObserver()
                                                                            .subscribe(
                                                                             new Observer<T>() {
                                                                            @Override
                                                                            public void onSubscribe(Disposable e) {

                                                                            }

                                                                            @Override
                                                                            public void onNext(T result) {
                                                                                // we did it!
                                                                                subscriber.onNext(result);
                                                                            }

                                                                            // A second failure of any kind, even another
                                                                            // AuthenticationException, ends with
                                                                            // UnrecoverableException; no further refresh is
                                                                            // tried.
                                                                            @Override
                                                                            public void onError(Throwable error) {
                                                                                // all recovery attempts failed!! No hope left.
                                                                                subscriber.onError(new UnrecoverableException());
                                                                            }

                                                                            // The retry's completion completes the wrapped
                                                                            // observable.
                                                                            @Override
                                                                            public void onComplete() {
                                                                                subscriber.onComplete();
                                                                            }
                                                                        });
                                                                    }

                                                                    // A failed token request after a fresh API key also
                                                                    // ends recovery.
                                                                    @Override
                                                                    public void onError(Throwable error) {
                                                                        subscriber.onError(
                                                                            new UnrecoverableException());
                                                                    }

                                                                    // Ignored because the retry was already started from
                                                                    // onNext.
                                                                    @Override
                                                                    public void onComplete() {
                                                                    }
                                                                });

                                                        }
                                                    });

                                        }

                                        // On this path the retry starts from onComplete rather
                                        // than onNext. createAuthenticationSignal emits both on
                                        // success, so the request still runs once, and only after
                                        // the new token is written to Realm.
                                        @Override
                                        public void onComplete() {
                                            // auth refresh was successful. Retry the request
                                            recoverable.getObserver().subscribe(
                                                new Observer<T>() {
                                                    @Override
                                                    public void onSubscribe(Disposable d) {

                                                    }

                                                    // As on the path after an API key refresh, every
                                                    // item and the retry's onComplete are passed
                                                    // through.
                                                    @Override
                                                    public void onNext(T result) {
                                                        // we did it!
                                                        subscriber.onNext(result);
                                                    }

                                                    // A failing retry is reported as
                                                    // UnrecoverableException whatever its cause, so the
                                                    // subscriber never sees the retry's own error.
                                                    @Override
                                                    public void onError(Throwable error) {
                                                        subscriber.onError(
                                                            new UnrecoverableException());
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        subscriber.onComplete();
                                                    }
                                                });
                                        }
                                    });
                        }
                    }

                    // A first attempt that completes without error completes the result directly.
                    @Override public void onComplete() {
                        subscriber.onComplete();
                    }
                });
            }
        };
    }

    /**
     * Return a subscribable observable that will, upon subscription, attempt to
     * refresh the authentication token for the user data currently saved. The observable
     * will emit onNext with the same data type that the api uses to return the auth token.
     */
    private Observable<AuthToken> createAuthTokenRefreshObservable() {

        // The URL and the stored User are fixed when this method is called, not on subscription,
        // so the API key sent is whatever was stored at that moment.
        final HttpUrl url = ServiceUrl.route(new HttpUrl.Builder()
                .scheme("https")
                .host("api.ticketing.example")
                .addPathSegments("v1/apikey/login")
                .build());

        // The request has no body; it is authenticated by the apiKey and apiKeyType headers alone.
        RequestBody rBody = RequestBody.create(null, new byte[]{});

        // The username is captured now, so the token is stored under this user even if the field
        // changes before the response arrives.
        final String email = this.username;
        final User user = User.getUser(email);

        // Without a stored user or key there is nothing to refresh with: the observable fails, so
        // the caller moves on to the API key refresh.
        if (user == null || user.getApiKey() == null) {
            return Observable.error(new Exception());
        }

        // The response is handled exactly like a login reply by createAuthenticationSignal.
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("apiKey", user.getApiKey())
                .addHeader("apiKeyType", AuthenticationManager.apiKeyType)
                .post(rBody)
                .build();

        // On success the returned token and its expiration are written to the User for email, and
        // username is set to email again.
        return createAuthenticationSignal(request, email);
    }

    /**
     * Captures username at call time and builds an API key refresh whose listener writes the new
     * key through User.updateApiKey for that name.
     */
    private Observable<String> refreshApiKey() {

        final String username = this.username;

        return createApiKeyRefreshObservable(new SuccessListener() {
            @Override
            public void didFinish(String result) {
                User.updateApiKey(username, result);
            }
        });
    }

    /**
     * Builds a new token refresh observable, which reads the stored API key at the time of this
     * call.
     */
    private Observable<AuthToken> refreshAuthToken()
    {
        return createAuthTokenRefreshObservable();
    }

    // DO NOT DECLARE THIS PUBLIC!! this is mainly just for logging in
    private Observable<AuthToken> createLoginObservable(final String username, final String password)
    {
        // Credentials travel as the username and password headers of an empty-bodied POST; the
        // username also keys the User the token is saved to.
        final HttpUrl url = ServiceUrl.route(new HttpUrl.Builder()
                .scheme("https")
                .host("api.ticketing.example")
                .addPathSegments("v3/login")
                .build());

        RequestBody rBody = RequestBody.create(null, new byte[] {});

        final Request request = new Request.Builder()
                .url(url)
                .addHeader("username", username)
                .addHeader("password", password)
                .post(rBody)
                .build();

        return createAuthenticationSignal(request, username);
    }

    /**
     * Shared by login and token refresh. Each subscription enqueues the request on a newly built
     * OkHttp client. The callback runs on OkHttp's background thread and either saves the token
     * for username and emits it, or fails. Success is decided by whether the parsed body holds a
     * token, whatever the HTTP status.
     */
    private Observable<AuthToken> createAuthenticationSignal(final Request request, final String
            username)
    {
        return new Observable<AuthToken>()
        {
            @Override
            protected void subscribeActual(final Observer<? super AuthToken> subscriber)
            {
                // The same Request object is reused if the observable is subscribed again, and
                // newCall starts a separate call each time.
                AuthenticationManager.getOkHttpClient().build().newCall(request)
                        .enqueue(new Callback()
                        {
                            @Override public void onFailure(Call call, IOException e)
                            {
                                // Transport failures become a LoginException whose Message carries
                                // the IOException's text, so network failures reach callers in the
                                // same form as a rejected login.
                                final Message message = new Message();

                                message.message = e.getMessage();

                                Log.w("ERROR ON LOGIN", e.getMessage());

                                LoginException exception = new LoginException();

                                exception.setErrorMessage(message);

                                subscriber.onError(exception);
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException
                            {
                                // The body can be read only once, so it is kept as a string and
                                // parsed twice below, once as AuthToken and once as Message, from
                                // the same JSON.
                                String responseBody = response.body().string();
                                Moshi moshi = new Moshi.Builder().build();

                                JsonAdapter<AuthToken> jsonAdapter = moshi.adapter(AuthToken.class);
                                JsonAdapter<Message> messageAdapter = moshi.adapter(Message.class);

                                try
                                {
                                    final AuthToken authToken = jsonAdapter.fromJson(responseBody);
                                    Message message = messageAdapter.fromJson(responseBody);

                                    // A body without a token, such as an error reply, goes to the
                                    // else branch with its parsed Message attached.
                                    if (authToken.token != null)
                                    {
                                        // A default Realm is opened on this callback thread and
                                        // closed right after the transaction.
                                        Realm realm = Realm.getDefaultInstance();
                                        realm
                                            .executeTransaction(new Realm.Transaction()
                                            {
                                                @Override public void execute(Realm realm)
                                                {
                                                    // Finds the stored User for username, or creates one
                                                    // with username as its primary key, and then writes
                                                    // the token and expiration value into it.
                                                    User user = User.getUser(username);

                                                    if (user == null)
                                                        user = realm.createObject(User.class,
                                                                username);

                                                    user.setToken(authToken.token);
                                                    user.setExpirationDate(authToken
                                                            .expirationTime8601);

                                                    realm.copyToRealmOrUpdate(user);
                                                }
                                            });
                                        realm.close();

                                        // Set only after the transaction commits, so later refresh
                                        // and logout calls that read username find a stored User
                                        // holding this token.
                                        AuthenticationManager.getInstance().username = username;

                                        // onNext comes before onComplete. createRecoverableRequest
                                        // retries on one or the other depending on which recovery
                                        // path it is on.
                                        subscriber.onNext(authToken);
                                        subscriber.onComplete();
                                    }
                                    else
                                    {
                                        // The LoginException carries the server's parsed Message,
                                        // so callers can read its text.
                                        LoginException exception = new LoginException();

                                        exception.setErrorMessage(message);

                                        subscriber.onError(exception);
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Parse errors and any other exception raised here, such as a
                                    // body that parses to null, are passed on as they are rather
                                    // than wrapped in LoginException.
                                    Log.d("FOO", e.getLocalizedMessage());

                                    subscriber.onError(e);
                                }
                            }
                        });
            }
        };
    }

    /**
     * Trades an auth token for an API key of the given type. The request is built once, when the
     * observable is created, and reused for each subscription.
     */
    private Observable<String> createApiKeyExchangeObservable(final String authToken, final
    String type, final SuccessListener listener)
    {
        return new Observable<String>()
        {
            HttpUrl url = ServiceUrl.route(new HttpUrl.Builder()
                    .scheme("https")
                    .host("api.ticketing.example")
                    .addPathSegments("v1/apikey/exchange")
                            .build());

            RequestBody rBody = RequestBody.create(null, new byte[] {});

            // A GET that carries the key type and the auth token as headers.
            Request request = new Request.Builder()
                                .url(url)
                                .addHeader("apiKeyType", type)
                    .addHeader("authToken", authToken)
                    .get()
                    .build();

            @Override
            protected void subscribeActual(final Observer<? super String> subscriber)
            {
                AuthenticationManager.getOkHttpClient().build().newCall(request).enqueue(
                        new Callback()
                {
                    @Override public void onFailure(Call call, IOException e)
                    {
                        // Network failures are passed on as the raw IOException, unlike
                        // createAuthenticationSignal, which wraps them.
                        subscriber.onError(e);
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException
                    {
                        // Only status 200 counts as success. Any other status closes the response
                        // and fails with a LoginException that carries no Message.
                        if (response.code() == 200)
                        {
                            Moshi moshi = new Moshi.Builder().build();

                            JsonAdapter<ApiKey> jsonAdapter = moshi.adapter(ApiKey.class);

                            ApiKey apiKey;
                            try {
                                // A parse failure ends the call here, before the listener runs, so
                                // no key is stored.
                                apiKey = jsonAdapter.fromJson(response.body().string());
                            } catch (Exception e) {
                                subscriber.onError(e);
                                return;
                            }


                            // The listener runs before onNext, so the key is stored before
                            // subscribers hear of it.
                            listener.didFinish(apiKey.apiKey);
                            subscriber.onNext(apiKey.apiKey);
                            subscriber.onComplete();
                        }
                        else
                        {
                            response.close();
                            subscriber.onError(new LoginException());
                        }
                    }
                });
            }
        };
    }

    /**
     * Return a subscribable observable that will, upon subscription, refresh the currently
     * saved API key.
     */
    private Observable<String> createApiKeyRefreshObservable(final SuccessListener
            listener) {

        // The user and key are looked up when this method is called; only the error for a missing
        // user or key waits until subscription.
        final User user = User.getUser(username);

        final Request request;

        if (user == null
            || user.getApiKey() == null)
        {
            request = null;
        }
        else
        {
            RequestBody rBody = RequestBody.create(null, new byte[]{});

            final HttpUrl url = ServiceUrl.route(new HttpUrl.Builder()
                    .scheme("https")
                    .host("api.ticketing.example")
                    .addPathSegments("v1/apikey/refresh")
                    .build());

            // A PUT with an empty body, authenticated by the stored apiKey and the apiKeyType
            // header.
            request = new Request.Builder()
                    .url(url)
                    .addHeader("apiKey", user.getApiKey())
                    .addHeader("apiKeyType", AuthenticationManager.apiKeyType)
                    .put(rBody)
                    .build();
        }

        return new Observable<String>()
        {
            @Override
            protected void subscribeActual(final Observer<? super String> subscriber)
            {
                // With no stored user or API key the observable fails at once, without a network
                // call, which makes createRecoverableRequest end with UnrecoverableException.
                if (request == null)
                {
                    subscriber.onError(new Exception());
                    return;
                }

                AuthenticationManager.getOkHttpClient().build().newCall(request).enqueue(
                        new Callback()
                {

                    @Override public void onFailure(Call call, IOException e)
                    {
                        subscriber.onError(e);
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException
                    {
                        // Same handling as the exchange: a 200 reply is parsed as an ApiKey and
                        // handed to the listener before emitting, and any other status fails with
                        // a bare LoginException.
                        if (response.code() == 200)
                        {
                            Moshi moshi = new Moshi.Builder().build();

                            JsonAdapter<ApiKey> jsonAdapter = moshi.adapter(ApiKey.class);

                            ApiKey apiKey;
                            try {
                                apiKey = jsonAdapter.fromJson(response.body().string());
                            } catch (Exception e) {
                                subscriber.onError(e);
                                return;
                            }

                            listener.didFinish(apiKey.apiKey);
                            subscriber.onNext(apiKey.apiKey);
                            subscriber.onComplete();
                        }
                        else {
                            response.close();
                            subscriber.onError(new LoginException());
                        }
                    }
                });


            }
        };
    }

    /**
     * Return a subscribable observable that will, upon subscription, log the user out of the
     * API.
     * @param isOffline If true, upon original subscription, will emit onNext then call
     *                  subscriber.onComplete().
     */
    private Observable<Boolean> createLogoutObservable(final boolean isOffline) {

        // Keeps a handle on this manager for the HTTP callback, which clears validationManager
        // again once the server replies.
        final AuthenticationManager myself = this;

        return new Observable<Boolean>() {
            @Override
            protected void subscribeActual(final Observer<? super Boolean> subscriber) {
                // Local teardown runs first on every subscription, before the user is even looked
                // up, so a logout that fails still drops the validation manager.
                if (validationManager != null) {
                    validationManager.tearDown();
                }

                validationManager = null;

                // remove username
                User user = User.getUser(username);

                // username is cleared on both branches. With no stored User the logout fails
                // without touching Realm or the network.
                if (user == null) {
                    username = null;
                    subscriber.onError(new Exception());
                    return;
                }
                else {

                    username = null;

                }


                // The URL is built before the token is blanked, with the token as the
                // authentication query parameter; the same token is also sent as the authToken
                // header below.
                HttpUrl url = ServiceUrl.route(new HttpUrl.Builder()
                        .scheme("https")
                        .host("api.ticketing.example")
                        .addPathSegments("v1/logout")
                        .addQueryParameter("authentication", user.getToken())
                        .build());

                // keep the token for the logout request before it is cleared
                final String token = user.getToken();

                // Token, API key and expiration are set to empty strings in one transaction. This
                // happens before the offline check, so both modes clear the stored credentials
                // whether or not a server call follows.
                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                user.setToken("");
                user.setApiKey("");
                user.setExpirationDate("");

                realm.commitTransaction();
                realm.close();

                // In offline mode the subscriber gets true and completes at once, and no logout
                // request is sent.
                if (isOffline) {
                    subscriber.onNext(true);
                    subscriber.onComplete();
                    return;
                }

                // now log out
                RequestBody rBody = RequestBody.create(null, new byte[]{});

                // A POST with an empty body even though a JSON content type is set; the server
                // learns which session to end from the token.
                final Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("authToken", token)
                        .post(rBody)
                        .build();

                getOkHttpClient().build().newCall(request).enqueue(new Callback() {

                    // A network failure is reported only after the local credentials are already
                    // cleared, so the user is logged out locally either way.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        subscriber.onError(e);
                    }

                    // Any reply counts as success whatever its status; the response is closed
                    // because its body is not read.
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        myself.validationManager = null;
                        subscriber.onNext(true);
                        subscriber.onComplete();
                    }
                });

            }
        };
    }

    /**
     * Returns a fresh builder on each call, so every request in this class runs on its own newly
     * built client with the builder's default settings.
     */
    public static OkHttpClient.Builder getOkHttpClient () {

        return new OkHttpClient.Builder ();
    }

    public MockingHelper mockingHelper = new MockingHelper();

}

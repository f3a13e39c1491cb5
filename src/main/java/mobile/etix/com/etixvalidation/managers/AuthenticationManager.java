/*
 * Authenticates an Android client against a remote HTTP API using RxJava observables, OkHttp
 * requests, Moshi JSON parsing and Realm storage. Login posts credentials for an auth token and
 * stores it on a Realm user. It then exchanges that token for an API key, which is saved on the
 * same user. Requests that may fail with an AuthenticationException can be wrapped so that the
 * token, or the API key and then the token, is refreshed before the request is retried once. The
 * shared username field is set by each successful authentication and cleared on logout; it selects
 * the stored user for refresh and logout and the owner of the cached ValidationManager.
 */
package mobile.etix.com.etixvalidation.managers;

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

import mobile.etix.com.etixvalidation.managers.authentication.MockingHelper;
import mobile.etix.com.etixvalidation.models.ApiKey;
import mobile.etix.com.etixvalidation.models.AuthToken;
import mobile.etix.com.etixvalidation.models.Message;
import mobile.etix.com.etixvalidation.models.User;
import mobile.etix.com.etixvalidation.throwables.AuthenticationException;
import mobile.etix.com.etixvalidation.throwables.LoginException;
import mobile.etix.com.etixvalidation.throwables.UnrecoverableException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Authentication manager singleton class.
 */
public class AuthenticationManager {


    /**
     * Cached manager returned by getValidationManager; it is replaced when the session username
     * changes and set to null on logout.
     */
    private ValidationManager validationManager;
    /**
     * Current session user: set by createAuthenticationSignal after a token is stored, read when
     * refresh and logout observables are built or subscribed, and cleared by logout.
     */
    public String username;
    /**
     * Sent as the apiKeyType header on key exchange, key refresh and token refresh requests.
     */
    public static final String apiKeyType = "YOUR_API_KEY_TYPE";

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static AuthenticationManager instance;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public final OkHttpClient okClient = new OkHttpClient();
    public MockingHelper mockingHelper = new MockingHelper();

    /**
     * Protected so callers go through getInstance, while subclasses can still be constructed.
     */
    protected AuthenticationManager() {}

    public static AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    /**
     * A null or empty username keeps whatever manager is cached. A non-empty username replaces it
     * only when it differs from the cached manager's username. For example, after logging in as
     * "a" and then "b", the next call builds a new manager for "b". The first call builds a
     * manager with the current username even if it is null.
     */
    public ValidationManager getValidationManager(final Context context) {
        if (validationManager == null) {
            validationManager = new ValidationManager(username, context);
        } else if (username != null && username.length() > 0) {
            if (!validationManager.username.equals(username)) {
                validationManager = new ValidationManager(username, context);
            }
        }

        return validationManager;
    }

    /**
     * Called with the API key string from a successful exchange or refresh, before that key is
     * emitted to the observer.
     */
    public abstract static class SuccessListener {
        public abstract void didFinish(String apiKey);
    }

    /**
     * Chains the login request and the API key exchange. Success is signalled by a single empty
     * string, and the key is stored on the user instead of being emitted. An error from either
     * step reaches the subscriber unchanged, and completion comes only from the exchange step.
     */
    public Observable<String> login(final String username, final String password) {
        return new Observable<String>() {
            @Override
            protected void subscribeActual(final Observer<? super String> observer) {
                // Hands the subscriber a no-op Disposable, so disposing it does not cancel the
                // HTTP calls started below.
                observer.onSubscribe(Disposables.empty());
                AuthenticationManager.this.createLoginObservable(username, password).subscribe(new Observer<AuthToken>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AuthToken value) {
                        // The fresh token is traded for an API key. The listener stores the key on
                        // the user named by the login argument, not on the shared field.
                        AuthenticationManager.this.createApiKeyExchangeObservable(value.token, apiKeyType, new SuccessListener() {
                            @Override
                            public void didFinish(String apiKey) {
                                User.updateApiKey(username, apiKey);
                            }
                        }).subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(String value) {
                                observer.onNext("");
                            }

                            @Override
                            public void onError(Throwable e) {
                                observer.onError(e);
                            }

                            @Override
                            public void onComplete() {
                                observer.onComplete();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.onError(e);
                    }

                    // Login completion is ignored, because createAuthenticationSignal completes
                    // right after emitting the token while the exchange may still be running; the
                    // exchange's completion ends the stream.
                    @Override
                    public void onComplete() {

                    }
                });
            }
        };
    }

    /**
     * getObserver is called once when the wrapper is built and again for each retry, so it must
     * return a new observable that uses the credentials current at that time.
     */
    public abstract static class RecoverableObservable<T> {
        public abstract Observable<T> getObserver();
    }

    /**
     * Values, completion and any error other than AuthenticationException pass straight through.
     * An AuthenticationException starts the recovery chain, and the request is retried at most
     * once; any failure during recovery or the retry reaches the subscriber as
     * UnrecoverableException.
     */
    public <T> Observable<T> createRecoverableRequest(final RecoverableObservable<T> recoverable) {
        // The first attempt is created when the wrapper is built, not when it is subscribed.
        final Observable<T> recoverableObserver = recoverable.getObserver();
        return new Observable<T>() {
            @Override
            protected void subscribeActual(final Observer<? super T> observer) {
                recoverableObserver.subscribe(new Observer<T>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Only the first attempt's Disposable is forwarded. Refresh and retry
                        // subscriptions keep theirs, so disposing downstream does not stop them.
                        observer.onSubscribe(d);
                    }

                    @Override
                    public void onNext(T value) {
                        observer.onNext(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof AuthenticationException) {
                            // First try to refresh the AuthToken, if that fails we will try to
                            // refresh the ApiKey and then finally the AuthToken. If all of that
                            // fails then the error is not recoverable and we will let the end user
                            // know.
                            final AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
                            // The emitted token is ignored because createAuthenticationSignal has
                            // already written it to the stored user. The retry starts on
                            // completion.
                            authenticationManager.createAuthTokenRefreshObservable().subscribe(new Observer<AuthToken>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onNext(AuthToken value) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // refreshApiKey's listener writes the new key to the stored
                                    // user before completion fires, so the following token refresh
                                    // reads the new key.
                                    authenticationManager.refreshApiKey().subscribe(new Observer<String>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                        }

                                        @Override
                                        public void onNext(String value) {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // The original cause is discarded; the subscriber only
                                            // learns that recovery failed.
                                            observer.onError(new UnrecoverableException());
                                        }

                                        @Override
                                        public void onComplete() {
                                            // Built only after the key refresh completes, because
                                            // createAuthTokenRefreshObservable reads the stored
                                            // API key when it is built.
                                            authenticationManager.refreshAuthToken().subscribe(new Observer<AuthToken>() {
                                                @Override
                                                public void onSubscribe(Disposable d) {

                                                }

                                                @Override
                                                public void onNext(AuthToken value) {
                                                    // On this path the retry starts from the token
                                                    // value, not from completion; the completion
                                                    // callback below stays empty so the request runs
                                                    // only once.
                                                    recoverable.getObserver().subscribe(new Observer<T>() {
                                                        @Override
                                                        public void onSubscribe(Disposable d) {

                                                        }

                                                        @Override
                                                        public void onNext(T value) {
                                                            observer.onNext(value);
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            // A failed retry is not recovered again, which
                                                            // prevents a refresh loop.
                                                            observer.onError(new UnrecoverableException());
                                                        }

                                                        @Override
                                                        public void onComplete() {
                                                            observer.onComplete();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    observer.onError(new UnrecoverableException());
                                                }

                                                @Override
                                                public void onComplete() {

                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onComplete() {
                                    // This path is taken when the first token refresh succeeds
                                    // with the existing API key.
                                    recoverable.getObserver().subscribe(new Observer<T>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {

                                        }

                                        @Override
                                        public void onNext(T value) {
                                            // Every value and the completion of the retried
                                            // request are passed on.
                                            observer.onNext(value);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            observer.onError(new UnrecoverableException());
                                        }

                                        @Override
                                        public void onComplete() {
                                            observer.onComplete();
                                        }
                                    });
                                }
                            });
                        } else {
                            // The original error object is passed on as is.
                            observer.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        observer.onComplete();
                    }
                });
            }
        };
    }

    /**
     * The username is captured when this observable is built, so the key is stored on that user
     * even if the shared field changes before the response arrives.
     */
    private Observable<String> refreshApiKey() {
        final String username = this.username;
        return this.createApiKeyRefreshObservable(new SuccessListener() {
            @Override
            public void didFinish(String apiKey) {
                User.updateApiKey(username, apiKey);
            }
        });
    }

    /**
     * Reads the stored API key at call time, which is why it is called only after the key refresh
     * completes.
     */
    private Observable<AuthToken> refreshAuthToken() {
        return this.createAuthTokenRefreshObservable();
    }

    /**
     * Credentials go in request headers with an empty body. createAuthenticationSignal parses the
     * reply and stores the token under the given username.
     */
    private Observable<AuthToken> createLoginObservable(String username, String password) {
        HttpUrl url = new HttpUrl.Builder().scheme("https")
                .host("api.vendor.example")
                .addPathSegments("v3/login")
                .build();

        // OkHttp requires a body for POST, so an empty byte array with no media type is sent.
        RequestBody rBody = RequestBody.create(null, new byte[0]);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("username", username)
                .addHeader("password", password)
                .post(rBody)
                .build();

        return this.createAuthenticationSignal(request, username);
    }

    /**
     * Trades the stored API key for a new auth token, stored through createAuthenticationSignal.
     */
    private Observable<AuthToken> createAuthTokenRefreshObservable() {
        HttpUrl url = new HttpUrl.Builder().scheme("https")
                .host("api.vendor.example")
                .addPathSegments("v1/apikey/login")
                .build();

        RequestBody rBody = RequestBody.create(null, new byte[0]);
        // Requires a stored user for the current username that has an API key. The key is read
        // when the observable is built, not when it is subscribed to. Without either, the
        // observable fails, so the caller moves on to the API key refresh.
        User u = User.getUser(username);
        if (u == null || u.getApiKey() == null) {
            return Observable.error(new Exception());
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("apiKey", u.getApiKey())
                .addHeader("apiKeyType", apiKeyType)
                .post(rBody)
                .build();

        return this.createAuthenticationSignal(request, username);
    }

    /**
     * The GET request is built once, when the observable is created, and is sent again on each
     * subscription. A 200 reply is parsed as ApiKey and passed to the listener, then the key is
     * emitted and the stream completes. Any other status becomes a LoginException.
     */
    private Observable<String> createApiKeyExchangeObservable(String authToken, String apiKeyType, final SuccessListener listener) {
        return new Observable<String>() {

            HttpUrl url = new HttpUrl.Builder().scheme("https")
                    .host("api.vendor.example")
                    .addPathSegments("v1/apikey/exchange")
                    .build();

            RequestBody rBody = RequestBody.create(null, new byte[0]);

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apiKeyType", apiKeyType)
                    .addHeader("authToken", authToken)
                    .get()
                    .build();

            @Override
            protected void subscribeActual(final Observer<? super String> observer) {
                // A new OkHttpClient is built for every subscription from a fresh builder, and the
                // call is enqueued, so callbacks run on OkHttp's background thread.
                AuthenticationManager.getOkHttpClient().build().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == 200) {
                            final Moshi moshi = new Moshi.Builder().build();
                            JsonAdapter<ApiKey> apiKeyAdapter = moshi.adapter(ApiKey.class);
                            final ApiKey apiKey;
                            try {
                                // string() reads the whole body and closes it; a parse failure is
                                // forwarded and ends the callback.
                                apiKey = apiKeyAdapter.fromJson(response.body().string());
                            } catch (Exception e) {
                                observer.onError(e);
                                return;
                            }
                            // The listener runs before onNext, so the key is already stored when
                            // downstream reacts to it.
                            listener.didFinish(apiKey.apiKey);
                            observer.onNext(apiKey.apiKey);
                            observer.onComplete();
                        } else {
                            // Non-200 bodies are closed without being read, so the server's error
                            // text is not passed on.
                            response.close();
                            observer.onError(new LoginException());
                        }
                    }
                });
            }
        };
    }

    /**
     * The stored user and its key are read when this observable is built. Without them the request
     * stays null, and the failure is reported only on subscription.
     */
    private Observable<String> createApiKeyRefreshObservable(final SuccessListener listener) {
        User u = User.getUser(username);
        Request aRequest = null;

        if (u != null && u.getApiKey() != null) {
            RequestBody rBody = RequestBody.create(null, new byte[0]);

            HttpUrl url = new HttpUrl.Builder().scheme("https")
                    .host("api.vendor.example")
                    .addPathSegments("v1/apikey/refresh")
                    .build();

            // PUT with an empty body, sending the current key and its type in headers.
            aRequest = new Request.Builder()
                    .url(url)
                    .addHeader("apiKey", u.getApiKey())
                    .addHeader("apiKeyType", apiKeyType)
                    .put(rBody)
                    .build();
        }

        final Request request = aRequest;

        return new Observable<String>() {
            @Override
            protected void subscribeActual(final Observer<? super String> observer) {
                // Reporting the missing request as onError lets callers such as
                // createRecoverableRequest turn it into UnrecoverableException.
                if (request == null) {
                    observer.onError(new Exception());
                    return;
                }
                AuthenticationManager.getOkHttpClient().build().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == 200) {
                            final Moshi moshi = new Moshi.Builder().build();
                            JsonAdapter<ApiKey> apiKeyAdapter = moshi.adapter(ApiKey.class);
                            final ApiKey apiKey;
                            try {
                                apiKey = apiKeyAdapter.fromJson(response.body().string());
                            } catch (Exception e) {
                                observer.onError(e);
                                return;
                            }
                            listener.didFinish(apiKey.apiKey);
                            observer.onNext(apiKey.apiKey);
                            observer.onComplete();
                        } else {
                            response.close();
                            observer.onError(new LoginException());
                        }
                    }
                });
            }
        };
    }

    /**
     * Shared by login and token refresh. The reply is parsed both as AuthToken and as Message. A
     * non-null token is stored on the user, sets the session username, is emitted, and completes
     * the stream. Otherwise the parsed Message travels inside a LoginException.
     */
    private Observable<AuthToken> createAuthenticationSignal(final Request request, final String aUsername) {
        return new Observable<AuthToken>() {
            @Override
            protected void subscribeActual(final Observer<? super AuthToken> observer) {
                AuthenticationManager.getOkHttpClient().build().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // A network failure is wrapped in a LoginException whose message is the
                        // IOException's text, so it looks like a failed login to callers.
                        Message msg = new Message();
                        msg.message = e.getMessage();
                        Log.w("ERROR ON LOGIN", e.getMessage());
                        final LoginException le = new LoginException();
                        le.setErrorMessage(msg);
                        observer.onError(le);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body can be read only once, so it is kept as a string that both
                        // adapters parse.
                        final String respString = response.body().string();
                        final Moshi moshi = new Moshi.Builder().build();
                        JsonAdapter<AuthToken> adapter = moshi.adapter(AuthToken.class);
                        try {
                            final AuthToken aToken = adapter.fromJson(respString);
                            JsonAdapter<Message> messageAdapter = moshi.adapter(Message.class);
                            final Message m = messageAdapter.fromJson(respString);
                            if (aToken.token != null) {
                                // A Realm instance is opened on the callback thread and closed
                                // right after the transaction.
                                Realm realm = Realm.getDefaultInstance();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // If no stored user exists for this name, one is created
                                        // with the username as its primary key; the token and the
                                        // ISO 8601 expiry are then written to it.
                                        User user = User.getUser(aUsername);
                                        if (user == null) {
                                            user = realm.createObject(User.class, aUsername);
                                        }
                                        user.setToken(aToken.token);
                                        user.setExpirationDate(aToken.expirationTime8601);
                                        realm.copyToRealmOrUpdate(user);
                                    }
                                });
                                realm.close();
                                AuthenticationManager a = AuthenticationManager.getInstance();
                                // The session username is set only after the token is stored, so
                                // refresh and logout find this user.
                                a.username = aUsername;
                                observer.onNext(aToken);
                                observer.onComplete();
                            } else {

                                LoginException le = new LoginException();
                                le.setErrorMessage(m);
                                observer.onError(le);
                            }
                        } catch (Exception e) {
                            // Parse and storage errors are logged and forwarded unchanged, not
                            // wrapped in LoginException.
                            Log.d("FOO", e.getLocalizedMessage());
                            observer.onError(e);
                        }
                    }
                });
            }
        };
    }

    /**
     * Each subscription tears down and drops the validation manager, clears the session username,
     * and blanks the token, API key and expiry of the stored user. It then reports success right
     * away in offline mode, or posts a logout request. With no stored user it errors after only
     * the first steps.
     */
    private Observable<Boolean> createLogoutObservable(final boolean offlineInLieuOfNetwork) {
        final AuthenticationManager myself = this;
        return new Observable<Boolean>() {
            @Override
            protected void subscribeActual(final Observer<? super Boolean> observer) {
                if (myself.validationManager != null) {
                    myself.validationManager.tearDown();
                }
                myself.validationManager = null;
                // The username is cleared in both branches, so a second logout finds no user and
                // errors.
                final User user = User.getUser(myself.username);
                if (user == null) {
                    myself.username = null;
                    observer.onError(new Exception());
                    return;
                } else {
                    myself.username = null;
                }

                // The URL is built before the token is blanked, so the query parameter still
                // carries the old token.
                HttpUrl url = new HttpUrl.Builder().scheme("https")
                        .host("api.vendor.example")
                        .addPathSegments("v1/logout")
                        .addQueryParameter("authentication", user.getToken())
                        .build();

                // The token is kept for the logout request's header before it is cleared.
                final String token = user.getToken();

                // Local credentials are cleared before any network call, so they stay cleared even
                // if the logout request fails.
                final Realm defaultInstance = Realm.getDefaultInstance();
                defaultInstance.beginTransaction();
                user.setToken("");
                user.setApiKey("");
                user.setExpirationDate("");
                defaultInstance.commitTransaction();
                defaultInstance.close();

                // In offline mode success is reported as soon as the local credentials are
                // cleared, and no logout request is sent.
                if (offlineInLieuOfNetwork) {
                    observer.onNext(true);
                    observer.onComplete();
                    return;
                }

                RequestBody rBody = RequestBody.create(null, new byte[0]);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("authToken", token)
                        .post(rBody)
                        .build();
                // The response status is not checked: any HTTP reply counts as a successful
                // logout, and only a network failure produces an error.
                AuthenticationManager.getOkHttpClient().build().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is closed unread, because only the fact that a reply arrived is
                        // used.
                        response.close();
                        myself.validationManager = null;
                        observer.onNext(true);
                        observer.onComplete();
                    }
                });

            }
        };
    }

    /**
     * Returns a new builder on each call. Every request above builds its own client from it, so no
     * settings or connection pool are shared between calls.
     */
    public static OkHttpClient.Builder getOkHttpClient() {
        return new OkHttpClient.Builder();
    }


}

/*
 * Diagnoses connectivity in four stages: local network, general internet, the ticket vendor's
 * alive page, then an authenticated timestamp request. Each stage is reported as a
 * DiagnosisStageResult. diagnose chains the stage observables with flatMap and forwards each
 * result to its own subscriber as soon as it arrives. A failed stage completes the subscriber at
 * once, so later stages are not tried. The three HTTP stages share one OkHttpClient and count any
 * 2xx status as reachable. The timestamp stage runs through
 * AuthenticationManager.createRecoverableRequest with the stored user's token.
 */
package mobile.etix.com.etixvalidation.managers.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobile.etix.com.etixvalidation.managers.AuthenticationManager;
import mobile.etix.com.etixvalidation.models.User;
import mobile.etix.com.etixvalidation.throwables.AuthenticationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionDiagnosisManager {
    private Context context;
    /**
     * Shared by every HTTP stage. The three-second connect, write and read limits make a dead link
     * show up as an unreachable stage within seconds instead of stalling the diagnosis.
     */
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    public ConnectionDiagnosisManager(Context context) {
        this.context = context;
    }

    public Observable<DiagnosisStageResult> diagnose() {
        final ConnectionDiagnosisManager myself = this;

        return new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {
                // Observable's contract needs onSubscribe before any onNext. The empty disposable
                // gives the subscriber nothing that stops the stage chain or its HTTP calls.
                observer.onSubscribe(Disposables.empty());
                // The WIFI result is forwarded straight to the subscriber. Only a reachable
                // network goes on to pingWeb; otherwise the subscriber is completed and the chain
                // ends empty.
                Observable<DiagnosisStageResult> combinedObservables = myself.checkConnectivity().flatMap(new Function<DiagnosisStageResult, Observable<DiagnosisStageResult>>() {
                    @Override
                    public Observable<DiagnosisStageResult> apply(DiagnosisStageResult diagnosisStageResult) throws Exception {
                        observer.onNext(diagnosisStageResult);

                        // With no active network the subscriber gets just WIFI unreachable
                        // followed by completion.
                        if (diagnosisStageResult.isReachable()) {
                            return myself.pingWeb();
                        }

                        observer.onComplete();
                        return Observable.empty();
                    }
                }).flatMap(new Function<DiagnosisStageResult, Observable<DiagnosisStageResult>>() {
                    @Override
                    public Observable<DiagnosisStageResult> apply(DiagnosisStageResult diagnosisStageResult) throws Exception {

                        // The INTERNET result is forwarded the same way, and only a reachable
                        // internet leads on to pingEtix.
                        observer.onNext(diagnosisStageResult);

                        if (diagnosisStageResult.isReachable()) {
                            return myself.pingEtix();
                        }

                        observer.onComplete();
                        return Observable.empty();
                    }
                });

                try {
                    // Earlier stage results were already forwarded inside the flatMaps, so this
                    // observer only has to handle the vendor result and the timestamp stage. It
                    // ignores the chain's own error and completion, because each ending path
                    // completes the outer subscriber itself.
                    combinedObservables.subscribe(new Observer<DiagnosisStageResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(DiagnosisStageResult etixResult) {
                            // Only ETIX_SERVERS results can reach here; the check keeps any other
                            // result from being forwarded twice.
                            if(etixResult.stage() == DiagnosisStage.ETIX_SERVERS) {
                                observer.onNext(etixResult);
                            } else {
                                return; // not the interesting result
                            }

                            // When the vendor servers are down, the timestamp stage is reported
                            // failed without sending its request, so the subscriber still sees all
                            // four stages.
                            if (!etixResult.isReachable()) {
                                observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                observer.onComplete();
                                return;
                            }

                            // check timestamp
                            ConnectionDiagnosisManager.this.pingTimestamp().subscribe(new Observer<DiagnosisStageResult>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                // The timestamp result is the last stage, so it completes the
                                // outer subscriber whether reachable or not.
                                @Override
                                public void onNext(DiagnosisStageResult timestampResult) {
                                    observer.onNext(timestampResult);
                                    observer.onComplete();

                                    return;
                                }

                                // Any error from the timestamp request, including the
                                // AuthenticationException raised for a 4xx status, becomes a
                                // failed TIMESTAMP result followed by completion.
                                @Override
                                public void onError(Throwable e) {
                                    observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                    observer.onComplete();
                                }

                                @Override
                                public void onComplete() {}
                            });
                        }

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onComplete() {}
                    });
                }
                catch (Exception e) {

                }
            }
        };
    }

    /**
     * Reports WIFI reachable when the system has an active network that is connected or
     * connecting, whatever its transport; a null active network counts as unreachable. It emits
     * synchronously on the subscribing thread.
     */
    private Observable<DiagnosisStageResult> checkConnectivity() {
        final ConnectionDiagnosisManager myself = this;

        return new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(Observer<? super DiagnosisStageResult> observer) {
                ConnectivityManager connectivityManager = (ConnectivityManager) myself.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                observer.onNext(new DiagnosisStageResult(DiagnosisStage.WIFI, isConnected));
                observer.onComplete();
            }
        };
    }

    /**
     * Sends a GET to the search engine's home page over HTTPS. Any 2xx status means INTERNET is
     * reachable; any other status or an I/O failure means unreachable. The callback runs on
     * OkHttp's dispatcher thread, so later stages continue off the caller's thread.
     */
    private Observable<DiagnosisStageResult> pingWeb() {
        final ConnectionDiagnosisManager myself = this;

        Observable observ = new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {
                HttpUrl httpUrl = new HttpUrl.Builder().scheme("https").host("www.google.com").build();
                Request request = new Request.Builder().url(httpUrl).get().build();

                myself.client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        observer.onNext(new DiagnosisStageResult(DiagnosisStage.INTERNET, false));
                        observer.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int response_code = response.code();
                        // Only the status is needed, so the response is closed at once to release
                        // its connection.
                        response.close();

                        if (200 <= response_code && response_code < 300) {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.INTERNET, true));
                        } else {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.INTERNET, false));
                        }

                        observer.onComplete();
                    }
                });
            }
        };

        return observ;
    }

    /**
     * Same check as pingWeb, sent to the vendor's alive page and reported as the ETIX_SERVERS
     * stage.
     */
    private Observable<DiagnosisStageResult> pingEtix() {
        final ConnectionDiagnosisManager myself = this;

        Observable observ = new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {
                HttpUrl httpUrl = new HttpUrl.Builder().scheme("https").host("www.ticketvendor.example").addPathSegments("ticket/alive.jsp").build();
                Request request = new Request.Builder().url(httpUrl).get().build();

                myself.client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        observer.onNext(new DiagnosisStageResult(DiagnosisStage.ETIX_SERVERS, false));
                        observer.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int response_code = response.code();
                        response.close();

                        if (200 <= response_code && response_code < 300) {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.ETIX_SERVERS, true));
                        } else {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.ETIX_SERVERS, false));
                        }

                        observer.onComplete();
                    }
                });
            }
        };

        return observ;
    }

    /**
     * Reads the current user's token when the stage is built and sends it in the authToken header.
     * Unlike the other stages, a 4xx status becomes an error rather than a result; 2xx is
     * reachable, and any other status or an I/O failure is unreachable.
     */
    private Observable<DiagnosisStageResult> pingTimestamp() {
        User user = User.getUser(AuthenticationManager.getInstance().username);
        final String token = user.getToken();
        final ConnectionDiagnosisManager myself = this;

        return AuthenticationManager.getInstance().createRecoverableRequest(new AuthenticationManager.RecoverableObservable<DiagnosisStageResult>() {
            @Override
            public Observable<DiagnosisStageResult> getObserver() {
                Observable observ = new Observable<DiagnosisStageResult>() {
                    @Override
                    protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {
                        HttpUrl httpUrl = new HttpUrl.Builder().scheme("https").host("api.ticketvendor.example").addPathSegments("v1/timestamp").build();
                        Request request = new Request.Builder().url(httpUrl).get().addHeader("authToken", token).build();

                        myself.client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                observer.onComplete();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                int response_code = response.code();
                                response.close();

                                if (200 <= response_code && response_code < 300) {
                                    observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, true));
                                    observer.onComplete();
                                }
                                else if (400 <= response_code && response_code < 500) {
                                    // E.g. 401 ends the stream with AuthenticationException and no
                                    // onComplete, while 503 gives a failed TIMESTAMP result.
                                    observer.onError(new AuthenticationException());
                                }
                                else {
                                    observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                    observer.onComplete();
                                }
                            }
                        });
                    }
                };

                return observ;
            }
        });
    }
}

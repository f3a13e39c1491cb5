/*
 * Runs a staged connection check and streams one DiagnosisStageResult per stage: the device's
 * active network (WIFI), a public web host (INTERNET), the scanner service's alive page
 * (ETIX_SERVERS), then an authenticated timestamp call (TIMESTAMP). diagnose chains the private
 * check methods with flatMap and forwards each result to its subscriber as it arrives. It
 * completes at the first unreachable stage, except that an unreachable ETIX_SERVERS still yields a
 * TIMESTAMP false result before completing. The HTTP checks share one OkHttpClient, run
 * asynchronously and count only a 2xx status as reachable. pingTimestamp alone is wrapped by
 * AuthenticationManager.createRecoverableRequest and signals a 4xx status as an error instead of a
 * result.
 */
package mobile.etix.com.tututixscanner.managers.diagnostics;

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

import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.throwables.AuthenticationException;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionDiagnosisManager {

    private Context context;
    /**
     * All three HTTP checks share this client; with 3-second connect, write and read limits, an
     * unresponsive host fails each phase within 3 seconds and is reported as unreachable.
     */
    public final OkHttpClient client ;

    public ConnectionDiagnosisManager(Context context) {
        this.client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .writeTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.SECONDS)
                        .build();

        this.context = context;
    }

    /**
     * Each subscription reruns every check from the start. Example: the device has a network, the
     * web host answers 200 and the alive page answers 503; the subscriber then gets WIFI true,
     * INTERNET true, ETIX_SERVERS false, TIMESTAMP false, then completion.
     */
    public Observable<DiagnosisStageResult> diagnose() {
        return new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {
               // The subscriber receives an empty Disposable, so disposing it does not stop checks
               // or HTTP calls that have already started.
               observer.onSubscribe(Disposables.empty());
               // Each flatMap forwards the result it receives to the outer observer itself,
               // because the chain only passes the next stage's observable downstream. Returning
               // Observable.empty() there ends the chain after the failed stage has been reported.
               Observable<DiagnosisStageResult> sequence = checkConnectivity()
                       .flatMap(new Function<DiagnosisStageResult, Observable<DiagnosisStageResult>>() {
                           @Override
                           public Observable<DiagnosisStageResult> apply(DiagnosisStageResult diagnosisStageResult) throws Exception {
                               observer.onNext(diagnosisStageResult);

                               // Only a reachable WIFI result leads to the web ping; otherwise the
                               // observer completes after seeing WIFI false alone.
                               if (diagnosisStageResult.isReachable()) {
                                   return pingWeb();
                               }

                               // Break sequence
                               observer.onComplete();
                               return Observable.empty();
                           }
                       })
                       .flatMap(new Function<DiagnosisStageResult, Observable<DiagnosisStageResult>>() {
                           @Override
                           public Observable<DiagnosisStageResult> apply(DiagnosisStageResult diagnosisStageResult) throws Exception {
                               observer.onNext(diagnosisStageResult);

                               // INTERNET true moves on to the alive page; INTERNET false
                               // completes with WIFI true and INTERNET false as the only results.
                               if (diagnosisStageResult.isReachable()) {
                                   return pingEtix();
                               }

                               // Break sequence
                               observer.onComplete();
                               return Observable.empty();
                           }
                       });

               try {
                   sequence.subscribe(new Observer<DiagnosisStageResult>() {
                       @Override
                       public void onSubscribe(Disposable d) {
                           // Do nothing
                       }

                       @Override
                       public void onNext(DiagnosisStageResult diagnosisStageResult) {
                           // Only pingEtix results reach this subscriber, since earlier stages are
                           // forwarded inside the flatMaps.
                           if (diagnosisStageResult.stage() == DiagnosisStage.ETIX_SERVERS) {
                               observer.onNext(diagnosisStageResult);
                                // The timestamp call is skipped when the alive page fails, but a
                                // TIMESTAMP false result is still sent, so in this case the
                                // subscriber sees all four stages.
                                if (!diagnosisStageResult.isReachable()) {
                                   observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                   observer.onComplete();
                                } else {
                                   // pingTimestamp either emits one result or errors, and both
                                   // paths end the outer observer; its own onComplete is ignored
                                   // because onNext has already completed the observer.
                                   pingTimestamp().subscribe(new Observer<DiagnosisStageResult>() {
                                       @Override
                                       public void onSubscribe(Disposable d) {
                                           // Do nothing
                                       }

                                       @Override
                                       public void onNext(DiagnosisStageResult diagnosisStageResult) {
                                           observer.onNext(diagnosisStageResult);
                                           observer.onComplete();
                                       }

                                       @Override
                                       public void onError(Throwable e) {
                                           // Any error that reaches this subscriber is reported as
                                           // TIMESTAMP false instead of being passed on as an
                                           // error.
                                           observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                           observer.onComplete();
                                       }

                                       @Override
                                       public void onComplete() {
                                           // Do nothing
                                       }
                                   });
                                }
                           }
                       }

                       @Override
                       public void onError(Throwable e) {
                           // Something went wrong, do nothing
                       }

                       @Override
                       public void onComplete() {
                           // Do nothing
                       }
                   });
               } catch (Exception e) {
                   // Do nothing
               }
            }
        };
    }

    /**
     * Emits a single WIFI result synchronously during subscription, without any network call.
     */
    private Observable<DiagnosisStageResult> checkConnectivity() {
        final ConnectionDiagnosisManager myself = this;

        return new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(Observer<? super DiagnosisStageResult> observer) {
                ConnectivityManager cm = (ConnectivityManager)myself.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // No active network gives null, which counts as unreachable. A network that is
                // still connecting counts as reachable, so the later HTTP checks decide whether it
                // works. The WIFI stage covers whatever network is active, not only Wi-Fi.
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                observer.onNext(new DiagnosisStageResult(DiagnosisStage.WIFI, isConnected));
                observer.onComplete();
            }
        };
    }

    /**
     * Emits one INTERNET result from an OkHttp callback thread, so the later stages and the outer
     * observer's events run on that thread too.
     */
    private Observable<DiagnosisStageResult> pingWeb() {
        final ConnectionDiagnosisManager myself = this;

        return new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {

                HttpUrl urlPing = ServiceUrl.route(new HttpUrl.Builder()
                        .scheme("https")
                        .host("www.google.com")
                        .build());

                Request request = new Request.Builder()
                        .url(urlPing)
                        .get()
                        .build();


                // enqueue returns at once; the result arrives in one of the two callbacks, and
                // each of them emits one result and completes.
                myself.client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        observer.onNext(new DiagnosisStageResult(DiagnosisStage.INTERNET, false));
                        observer.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int requestCode = response.code();
                        // Only the status is needed, so the response is closed at once to release
                        // its connection, and the body is never read.
                        response.close();

                        // Any status outside 200 to 299, such as 404 or 500, counts as
                        // unreachable, just like a network failure.
                        if (requestCode >= 200 && requestCode < 300) {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.INTERNET, true));
                        } else {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.INTERNET, false));
                        }

                        observer.onComplete();
                    }
                });
            }
        };
    }

    /**
     * Works the same way as pingWeb, but against the scanner service's alive page, and tags its
     * result ETIX_SERVERS.
     */
    private Observable<DiagnosisStageResult> pingEtix() {
        final ConnectionDiagnosisManager myself = this;

        return new Observable<DiagnosisStageResult>() {
            @Override
            protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {

                HttpUrl urlPing = ServiceUrl.route(new HttpUrl.Builder()
                        .scheme("https")
                        .host("www.scanner-service.example")
                        .addPathSegments("ticket/alive.jsp")
                        .build());

                Request request = new Request.Builder()
                        .url(urlPing)
                        .get()
                        .build();

                myself.client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        observer.onNext(new DiagnosisStageResult(DiagnosisStage.ETIX_SERVERS, false));
                        observer.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int requestCode = response.code();
                        response.close();

                        if (requestCode >= 200 && requestCode < 300) {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.ETIX_SERVERS, true));
                        } else {
                            observer.onNext(new DiagnosisStageResult(DiagnosisStage.ETIX_SERVERS, false));
                        }

                        observer.onComplete();
                    }
                });
            }
        };
    }

    /**
     * Gives createRecoverableRequest a factory rather than a built observable, so each observable
     * it obtains carries the token held at that moment.
     */
    private Observable<DiagnosisStageResult> pingTimestamp() {
        final ConnectionDiagnosisManager myself = this;
        return AuthenticationManager.getInstance().createRecoverableRequest(new AuthenticationManager.RecoverableObservable<DiagnosisStageResult>() {
            @Override
            public Observable<DiagnosisStageResult> getObserver() {
                // The token is read on each call, so the retry after a token refresh sends the new
                // one.
                String username = AuthenticationManager.getInstance().username;
                final String token = User.getUser(username).getToken();

                return new Observable<DiagnosisStageResult>() {
                    @Override
                    protected void subscribeActual(final Observer<? super DiagnosisStageResult> observer) {

                        HttpUrl urlPing = ServiceUrl.route(new HttpUrl.Builder()
                                .scheme("https")
                                .host("api.scanner-service.example")
                                .addPathSegments("v1/timestamp")
                                .build());

                        Request request = new Request.Builder()
                                .url(urlPing)
                                .get()
                                .addHeader("authToken", token)
                                .build();

                        myself.client.newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                observer.onComplete();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                int requestCode = response.code();
                                response.close();

                                if (requestCode >= 200 && requestCode < 300) {
                                    observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, true));
                                    observer.onComplete();
                                } else if (requestCode >= 400 && requestCode < 500) {
                                    // A 4xx status becomes an AuthenticationException error
                                    // instead of a result, so the createRecoverableRequest wrapper
                                    // sees it as an error. 5xx and any other non-2xx code stay a
                                    // TIMESTAMP false result.
                                    observer.onError(new AuthenticationException());
                                } else {
                                    observer.onNext(new DiagnosisStageResult(DiagnosisStage.TIMESTAMP, false));
                                    observer.onComplete();
                                }
                            }
                        });
                    }
                };
            }
        });
    }
}

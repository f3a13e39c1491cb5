/*
 * Sends one ticket scan to the validation API as a PUT of JSON and reports the parsed answer to a
 * ValidationListener. The JSON holds the serial, type TICKET, the upper-cased in/out mode and the
 * UTC scan time. validate takes the OkHttp path: it enqueues the call from the main thread,
 * cancels it after the timeout, and delivers a three-element array of ValidationModel, Message and
 * status code. validateNative does the same through an AsyncTask and HttpURLConnection. The token
 * comes from the stored User for the username.
 */
package mobile.etix.com.etixvalidation.managers.validation;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mobile.etix.com.etixvalidation.managers.AuthenticationManager;
import mobile.etix.com.etixvalidation.managers.authentication.MockingHelper;
import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.etixvalidation.models.Message;
import mobile.etix.com.etixvalidation.models.User;
import mobile.etix.com.etixvalidation.parser.ValidationModel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteValidator {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public Strategy strategy;
    private String username;
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000. It is used for the OkHttp timeouts,
     * the cancel timer and validateNative's watchdog.
     */
    private final int timeout = 5 * 60 * 1000;
    /**
     * Starts from the builder returned by AuthenticationManager.getOkHttpClient and overrides its
     * three timeouts with this class's value.
     */
    public final OkHttpClient client = AuthenticationManager.getOkHttpClient()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .build();
    private MockingHelper mockingHelper;

    public enum Strategy {
        OK, BUILTIN
    }

    public RemoteValidator(String username) {
        this.mockingHelper = new MockingHelper();
        this.username = username;
        this.strategy = Strategy.BUILTIN;
    }

    public void validate(ValidationAttemp attemp, final ValidationListener<Object[], ValidationErrorCode> listener) {
        validateOkHttp(attemp, listener);
    }

    public void validateOkHttp(ValidationAttemp attemp, final ValidationListener<Object[], ValidationErrorCode> listener) {
        HttpUrl httpUrl = new HttpUrl.Builder().scheme("https").host("api.ticketvendor.example").addPathSegments("v1/validate").build();
        // The scan time is sent in UTC with a literal Z; e.g. a scan at 14:05:09 local time in
        // UTC+2 goes out as 12:05:09Z.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String timestamp = df.format(attemp.getScanTimestamp());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serial", attemp.getSerial());
            jsonObject.put("type", "TICKET");
            // E.g. "in" becomes "IN"; a null in/out value throws NullPointerException here, before
            // any request is built.
            jsonObject.put("mode", attemp.getInOut().toUpperCase());
            jsonObject.put("timestamp", timestamp);
        } catch (JSONException e) { // never raised

        }

        User user = User.getUser(username);
        final String json = jsonObject.toString();
        RequestBody body = RequestBody.create(JSON, json);
        String authToken = user.getToken();

        // With MockingHelper's token flag set, only this validator's first call carries the bad
        // token. Each RemoteValidator has its own helper, so the counter is per instance.
        authToken = mockingHelper.getAuthToken(authToken);

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("authToken", authToken)
                .put(body)
                .build();

        final Call call = client.newCall(request);

        // The timer runs on the main looper, whichever thread this is called on. A cancelled call
        // reaches onFailure.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                call.cancel();
            }
        }, timeout);

        // Both callbacks run on OkHttp's dispatcher thread, not the main thread.
        final Callback validationCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures and the timer's cancel both report a null code rather than a
                // ValidationErrorCode.
                listener.onFail(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Statuses 200, 400 and 404 carry a JSON body that is parsed twice, once as
                    // ValidationModel and once as Message. E.g. a 404 still reaches onSuccess,
                    // with 404 in the third slot.
                    if (response.code() == 200 || response.code() == 404 || response.code() == 400) {
                        // string() reads the whole body and closes it, so this branch needs no
                        // explicit close.
                        String jsonBody = response.body().string();
                        Moshi moshi = new Moshi.Builder().build();
                        JsonAdapter<ValidationModel> validationModelJsonAdapter = moshi.adapter(ValidationModel.class);
                        JsonAdapter<Message> messageJsonAdapter = moshi.adapter(Message.class);

                        Object[] result = new Object[]{
                                validationModelJsonAdapter.fromJson(jsonBody),
                                messageJsonAdapter.fromJson(jsonBody),
                                new Integer(response.code())
                        };

                        listener.onSuccess(result);
                        listener.onComplete();
                    } else if (response.code() == 401 || response.code() == 408) {
                        response.close();
                        listener.onFail(ValidationErrorCode.NTW_VALIDATION_ERROR);
                    } else {
                        response.close();
                        listener.onFail(ValidationErrorCode.UNKNOWN);
                    }
                } catch (Exception e) {
                    // An answer that can't be read is no validation.
                    listener.onFail(ValidationErrorCode.UNKNOWN);
                }
            }
        };

        new Handler(Looper.getMainLooper()).post(new Runnable() { // Enqueue the call from the main thread
            @Override
            public void run() {
                call.enqueue(validationCallback);
            }
        });
    }

    /**
     * Runs the request on an AsyncTask and sets a watchdog on the calling thread's looper.
     * AsyncTask.execute and the no-argument Handler both need a looper thread, such as the main
     * thread. If the task has not finished within the timeout, the watchdog cancels it and fails
     * the listener.
     */
    public void validateNative(ValidationAttemp attemp, final ValidationListener<Object[], ValidationErrorCode> listener) {
        final ValidationTask vTask = new ValidationTask(listener);
        vTask.execute(attemp);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vTask.getStatus() != AsyncTask.Status.FINISHED) {
                    vTask.cancel(true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The null check and reset make onFail fire at most once, even if
                            // onCancelled or onPostExecute has already reported.
                            if (vTask.listener != null) vTask.listener.onFail(null);
                            vTask.listener = null;
                        }
                    });
                }
            }
        }, timeout);
    }

    /**
     * Keeps its own listener reference, so whichever of onPostExecute, onCancelled or the watchdog
     * reports first can clear it and silence the others.
     */
    private class ValidationTask extends AsyncTask<ValidationAttemp, Void, Object[]> {
        private ValidationListener<Object[], ValidationErrorCode> listener;

        public ValidationTask(ValidationListener<Object[], ValidationErrorCode> listener) {
            this.listener = listener;
        }

        @Override
        protected Object[] doInBackground(ValidationAttemp... params) {
            ValidationAttemp attemp = params[0];

            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);
            String timestamp = df.format(attemp.getScanTimestamp());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("serial", attemp.getSerial());
                jsonObject.put("type", "TICKET");
                jsonObject.put("mode", attemp.getInOut().toUpperCase());
                jsonObject.put("timestamp", timestamp);
            }
            catch (JSONException e) {
                // never raised
            }

            String json = jsonObject.toString();

            try {
                User user = User.getUser(username);
                String authToken = user.getToken();

                HttpURLConnection conn= (HttpURLConnection) new URL("https://api.ticketvendor.example/v1/validate").openConnection();
                // These three-second limits sit far below the five-minute watchdog, so a slow
                // server usually ends in an IOException and a null result.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                conn.setRequestProperty("authToken", authToken);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(json.getBytes("UTF-8"));
                } finally {
                    os.close();
                }

                int responseCode = conn.getResponseCode();
                InputStream responseStream;

                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // those bodies are read from the error stream.
                if (responseCode < 400) {
                    responseStream = conn.getInputStream();
                }
                else {
                    responseStream = conn.getErrorStream();
                }
                // An error status with no body: the status alone decides the outcome.
                if (responseStream == null) {
                    conn.disconnect();
                    return new Object[]{null, null, new Integer(responseCode)};
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                // Lines are joined without separators, which JSON tolerates because newlines
                // between tokens are only whitespace.
                String output = "";
                String line;
                try {
                    while((line = br.readLine()) != null) {
                        output += line;
                    }
                } finally {
                    br.close();
                    conn.disconnect();
                }

                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<ValidationModel> validationModelJsonAdapter = moshi.adapter(ValidationModel.class);
                JsonAdapter<Message> messageJsonAdapter = moshi.adapter(Message.class);

                return new Object[]{
                        validationModelJsonAdapter.fromJson(output),
                        messageJsonAdapter.fromJson(output),
                        new Integer(responseCode)
                };

            }
            catch (IOException e) {

            }

            // Any I/O failure, including a timeout, arrives here as null, which onPostExecute
            // reports as onFail(null).
            return null;

        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            if (listener != null) {
                if (result == null) {
                    listener.onFail(null);
                }
                else {
                    // The status is read back from the third slot. 200 and 404 succeed, other 4xx
                    // give NTW_SERVER_ERROR, and the rest give UNKNOWN; unlike the OkHttp path,
                    // 400 is a failure here.
                    int responseCode = (int)result[2];
                    if (responseCode == 200 || responseCode == 404) {
                        listener.onSuccess(result);
                        listener.onComplete();
                    }
                    else if (400 <= responseCode && responseCode < 500) {
                        listener.onFail(ValidationErrorCode.NTW_SERVER_ERROR);
                    }
                    else {
                        listener.onFail(ValidationErrorCode.UNKNOWN);
                    }
                }
            }
            listener = null;
        }

        /**
         * Runs on the main thread after cancel, and reports a null code only if no result has been
         * delivered yet.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null) listener.onFail(null);
            listener = null;
        }
    }
}

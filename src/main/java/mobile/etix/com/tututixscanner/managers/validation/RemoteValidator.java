/*
 * Sends one ticket scan to the validation service as a JSON PUT and reports the outcome through a
 * ValidationListener. On success it passes an Object[] holding the parsed ValidationModel, the
 * parsed Message and the Integer HTTP status. validate goes through validateOkHttp, which uses the
 * OkHttpClient and a main-looper timer that cancels the call after timeout. validateNative does
 * the same over HttpURLConnection inside an AsyncTask, with its own cancel timer. Both build the
 * same body from a ValidationAttemp and the stored user's token, but they map statuses to success
 * or error codes differently.
 */
package mobile.etix.com.tututixscanner.managers.validation;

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

import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.managers.authentication.MockingHelper;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.models.Message;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.parser.ValidationModel;
import mobile.etix.com.tututixscanner.util.ServiceUrl;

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

    public enum Strategy {
        OK,
        BUILTIN
    }
    public Strategy strategy;
    /**
     * Used both as the OkHttp client's connect, write and read limit and as the delay of the
     * cancel timers in validateOkHttp and validateNative.
     */
    private final int timeout = 300000; // 5 minutes
    public final OkHttpClient client ;

    /**
     * Returns the real token unchanged while its mock flags are off, which is how they start.
     */
    private MockingHelper mockingHelper = new MockingHelper();

    private String username;

    /**
     * Runs a validation off the main thread and delivers the result on it. listener is cleared
     * once a result or a cancellation has been reported, so a later report from the timeout in
     * validateNative is skipped.
     */
    private class ValidationTask extends AsyncTask<ValidationAttemp, Void, Object[]> {
        private ValidationListener<Object[], ValidationErrorCode> listener;

        public ValidationTask(ValidationListener<Object[], ValidationErrorCode> listener) {
            this.listener = listener;
        }

        @Override
        protected Object[] doInBackground(ValidationAttemp... attemps) {
            // Only the first attempt is sent; validateNative passes exactly one.
            ValidationAttemp attemp = attemps[0];
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Example: a scan at 09:30:00 local time in a UTC+2 zone is formatted with the time
            // T07:30:00Z.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);
            String dateTime = df.format(attemp.getScanTimestamp());

            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("serial",attemp.getSerial());
                postDataParams.put("type", "TICKET");
                // The direction is upper-cased, so in becomes IN.
                postDataParams.put("mode", attemp.getInOut().toUpperCase());
                postDataParams.put("timestamp", dateTime);

            } catch(JSONException e){
            }
            String body = postDataParams.toString();

            try{
                String authToken = User.getUser(username).getToken();
                URL url = ServiceUrl.route(HttpUrl.get("https://api.scanner-service.example/v1/validate")).url();
                // This path sets 3-second connect and read limits on the connection, far shorter
                // than timeout, so a slow server ends here with an IOException and then
                // onFail(null).
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("authToken", authToken);
                OutputStream os = conn.getOutputStream();

                try {
                    os.write(body.getBytes("UTF-8"));
                } finally {
                    os.close();
                }

                int responseCode = conn.getResponseCode();
                InputStream inputStream;
                // Statuses of 400 and above carry their body on the error stream, and
                // getInputStream throws for them.
                if (responseCode < 400) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }
                // An error status with no body: the status alone decides the outcome.
                if (inputStream == null) {
                    conn.disconnect();
                    return new Object[]{null, null, responseCode};
                }

                BufferedReader responseReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                String result = "";
                try {
                    // Lines are joined without separators, which the JSON parser does not need.
                    while ((line = responseReader.readLine()) != null) {
                        result += line;
                    }
                } finally {
                    responseReader.close();
                    conn.disconnect();
                }

                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<ValidationModel> validationModelJsonAdapter = moshi.adapter(ValidationModel.class);
                JsonAdapter<Message> errorMessageModelJsonAdapter = moshi.adapter(Message.class);


                // The same text is parsed twice, and each adapter fills in only the fields its
                // model knows.
                ValidationModel responseModel = validationModelJsonAdapter.fromJson(result);
                Message message = errorMessageModelJsonAdapter.fromJson(result);

                Object[] resultObject = {responseModel, message, new Integer(responseCode)};
                return resultObject;
            } catch (IOException e) {
                // Network error or other problem
            }

            // Reached only after an IOException, which includes parse failures that Moshi reports
            // that way; onPostExecute turns null into onFail(null).
            return null;
        }

        @Override
        protected void onPostExecute(Object[] resultObject) {
            super.onPostExecute(resultObject);

            // Runs on the main thread. Example mappings: 200 or 404 give onSuccess then
            // onComplete, 401 gives NTW_SERVER_ERROR, and 500 or 201 give UNKNOWN.
            if (this.listener != null) {
                if (resultObject == null) {
                    listener.onFail(null);
                } else {
                    int responseCode = (int)resultObject[2];
                    if (responseCode == 200 || responseCode == 404) {
                        listener.onSuccess(resultObject);
                        listener.onComplete();
                    } else if (responseCode >= 400 && responseCode < 500) {
                        listener.onFail(ValidationErrorCode.NTW_SERVER_ERROR);
                    } else {
                        listener.onFail(ValidationErrorCode.UNKNOWN);
                    }
                }
            }
            // Cleared so that the timeout runnable in validateNative, which checks this field,
            // does not report a second time.
            this.listener = null;
        }

        /**
         * Called instead of onPostExecute once cancel succeeds, on the main thread; it reports
         * onFail(null) unless the outcome was already reported.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null) {
                listener.onFail(null);
            }
            this.listener = null;
        }
    }

    public RemoteValidator(String username) {
        // Starts from the builder that AuthenticationManager.getOkHttpClient returns and sets all
        // three limits to timeout. username picks the User whose token each request sends.
        this.client = AuthenticationManager.getOkHttpClient()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        this.username = username;
        this.strategy = Strategy.BUILTIN;
    }

    // Public Facing API
    public void validate(ValidationAttemp attemp, ValidationListener<Object[], ValidationErrorCode> listener) {
        // strategy is not consulted here, so every call takes the OkHttp path.
        this.validateOkHttp(attemp, listener);
    }

    public void validateOkHttp(ValidationAttemp attemp, final   ValidationListener<Object[], ValidationErrorCode> listener) {
        HttpUrl validateUrl = ServiceUrl.route(new HttpUrl.Builder()
                .scheme("https")
                .host("api.scanner-service.example")
                .addPathSegments("v1/validate")
                .build());

        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String dateTime = df.format(attemp.getScanTimestamp());

        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("serial",attemp.getSerial());
            postDataParams.put("type", "TICKET");
            postDataParams.put("mode", attemp.getInOut().toUpperCase());
            postDataParams.put("timestamp", dateTime);

        } catch(JSONException e){
        }
        String body = postDataParams.toString();
        User user = User.getUser(this.username);
        // Requires User.getUser to return a user for this.username, because its token is read
        // without a check.
        String authToken = mockingHelper.getAuthToken(user.getToken());

        RequestBody requestBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder()
                .url(validateUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("authToken", authToken)
                .put(requestBody)
                .build();
        final Call call = this.client .newCall(request);
        // Cancelling the call makes OkHttp report onFailure, so the listener gets onFail(null).
        // Once the call has finished, cancelling has no effect. The main looper runs the cancel
        // whichever thread this is called on.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                call.cancel();
            }
        }, timeout);

        final Callback validationCallback = new Callback() {

            // Runs on an OkHttp background thread, as onResponse does, so the listener's methods
            // are called off the main thread.
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Everything in this try, including the listener's onSuccess and onComplete, falls
                // to the catch below, so an exception thrown by the listener turns into
                // onFail(UNKNOWN).
                try {
                    // For 200, 404 and 400 the body is parsed and passed on as success, so the
                    // caller reads index 2 to tell these outcomes apart.
                    if (response.code() == 200 || response.code() == 404 || response.code() == 400) {
                        // string() reads the whole body and closes the response, so this branch
                        // needs no close call.
                        String result = response.body().string();
                        Moshi moshi = new Moshi.Builder().build();
                        JsonAdapter<ValidationModel> validationModelJsonAdapter = moshi.adapter(ValidationModel.class);
                        JsonAdapter<Message> errorMessageModelJsonAdapter = moshi.adapter(Message.class);


                        ValidationModel responseModel = validationModelJsonAdapter.fromJson(result);
                        Message message = errorMessageModelJsonAdapter.fromJson(result);

                        Object[] resultObject = {responseModel, message, new Integer(response.code())};
                        listener.onSuccess(resultObject);
                        listener.onComplete();
                    } else if (response.code() == 401 || response.code() == 408) {
                        // Bodies that are not read are closed to free the connection.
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

        // The call is enqueued from a main-looper post, so it starts only after the current
        // main-thread work. The cancel timer was scheduled earlier, so its timeout counts from
        // before the enqueue.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                call.enqueue(validationCallback);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Must run on a thread with a Looper, normally the main thread, because AsyncTask.execute
     * needs the main thread and new Handler() binds to the current looper.
     */
    public void validateNative(ValidationAttemp attemp, ValidationListener<Object[], ValidationErrorCode> listener) {
        final ValidationTask vTask = new ValidationTask(listener);
        vTask.execute(attemp);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // After timeout, a task that is still pending or running is cancelled with
                // interruption. onCancelled and the runnable below both report onFail(null) only
                // while listener is non-null and then clear it, so the listener hears one failure.
                if (vTask.getStatus() != AsyncTask.Status.FINISHED) {
                    vTask.cancel(true);
                    // Posted to the main looper so it touches listener on the same thread as
                    // onPostExecute and onCancelled.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (vTask.listener != null) {
                                vTask.listener.onFail(null);
                            }
                            vTask.listener = null;
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        }, timeout);
    }

}

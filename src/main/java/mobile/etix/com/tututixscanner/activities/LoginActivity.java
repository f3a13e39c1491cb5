/*
 * Logs a user in and hands off to the main screen. onClick reads the username and password and
 * calls AuthenticationManager.login. Each token it emits stores inOutMode as true in the
 * GeneralPreferences store and starts MainActivity with the username and a first-login flag. An
 * error shows the exception's message instead. Both paths dismiss the progress dialog on the main
 * thread. onCreate also labels the screen with the installed version name and code.
 */
package mobile.etix.com.tututixscanner.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.models.User;

public class LoginActivity extends Activity implements View.OnClickListener {
    private Button loginButton;

    private TextView usernameTextView;
    private TextView passwordTextView;
    private TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The status bar takes the login background color, matching the one MainActivity sets.
        getWindow().setStatusBarColor(getResources().getColor(R.color.background_login_blue));

        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        usernameTextView = findViewById(R.id.usernameTextField);
        passwordTextView = findViewById(R.id.passwordTextField);
        messageTextView = findViewById(R.id.messageTextView);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);

            String vname = pInfo.versionName;
            int vnum = pInfo.versionCode;

            TextView versionTextView = findViewById(R.id.versionTextView);
            // With versionName 2.0 and versionCode 15, the label reads v2.0 (15); when the package
            // lookup fails, the label keeps its layout text.
            versionTextView.setText("v" + vname + " (" + vnum + ")");
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //hide status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Singleton taken once when the activity is built and reused for every login attempt.
     */
    private AuthenticationManager aManager = AuthenticationManager.getInstance();
    @Override
    public void onClick(View view) {
        try {
            final String username = usernameTextView.getText().toString();
            final String password = passwordTextView.getText().toString();

            final LoginActivity loginActivity = this;
            // The dialog stays up until onNext or onError dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Logging in...", "");

            // This is read before login is called, so it records whether a User existed for this
            // username before this attempt.
            final boolean isFirstLogin = User.getUser(username) == null;
            // No scheduler is set here, so the callbacks may run off the main thread, which is why
            // view updates below go through runOnUiThread.
            aManager.login(username, password)
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(String authToken) {

                            final SharedPreferences preferences = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("inOutMode", true);
                            // commit writes synchronously, so the flag is stored before
                            // MainActivity starts and reads it.
                            editor.commit();

                            Intent intent = new Intent(loginActivity, MainActivity.class);
                            intent.putExtra("username", username);
                            // MainActivity passes these two extras on to its laser scan fragment.
                            intent.putExtra("isFirstLogin", isFirstLogin);
                            startActivity(intent);

                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The message is read here so the Runnable only captures a final
                            // string.
                            final String strMessage = e.getMessage();
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    messageTextView.setText(strMessage);
                                }
                            });
                        }

                        @Override
                        public void onComplete() {
                        }

                    });
        } catch (Exception ex) {

        }

    }
}

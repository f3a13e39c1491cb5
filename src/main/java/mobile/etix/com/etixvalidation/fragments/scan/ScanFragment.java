/*
 * Base for the scan screens: it configures the validation manager and runs one validation at a
 * time through onScan. onScan shows a progress dialog and subscribes to ValidationManager.validate
 * with the serial, the "In" or "Out" mode from preferences and the current time. For each result
 * it reads the last recorded scan of that ticket from the stored user, then shows valid or invalid
 * text, an image, a background color and a sound. Finally it clears the serial field and calls the
 * listener. Subclasses must assign the protected view fields before onScan runs, and may override
 * the empty resetUI hook.
 */
package mobile.etix.com.etixvalidation.fragments.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import java.util.Date;

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.activities.KnowledgeBaseActivity;
import mobile.etix.com.etixvalidation.activities.MainActivity;
import mobile.etix.com.etixvalidation.managers.AuthenticationManager;
import mobile.etix.com.etixvalidation.managers.ValidationManager;
import mobile.etix.com.etixvalidation.managers.validation.RemoteValidator;
import mobile.etix.com.etixvalidation.managers.validation.ValidationListener;
import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.etixvalidation.managers.validation.result.AbstractValidationResult;
import mobile.etix.com.etixvalidation.managers.validation.result.ValidationCode;
import mobile.etix.com.etixvalidation.managers.validation.result.ValidationMode;
import mobile.etix.com.etixvalidation.models.History;
import mobile.etix.com.etixvalidation.models.User;
import mobile.etix.com.etixvalidation.throwables.LoginException;
import mobile.etix.com.etixvalidation.throwables.UnrecoverableException;
import mobile.etix.com.etixvalidation.throwables.ValidationException;

public class ScanFragment extends Fragment {
    private ColorDrawable GREEN;
    private ColorDrawable RED;
    private ColorDrawable YELLOW;
    /**
     * Set for each result and then applied as mRootView's background: green for a valid remote
     * result, yellow for other valid results, red for invalid ones.
     */
    public int mColor;
    protected ValidationManager validationManager;
    public String username;
    /**
     * Not set in this class; showWelcomeMessage shows its dialog only while it is true.
     */
    public boolean isFirstLogin;


        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Copies the username from the AuthenticationManager singleton when the activity is
            // created.
            this.username = AuthenticationManager.getInstance().username;
            this.validationManager = AuthenticationManager.getInstance().getValidationManager(this.getActivity());

            // Strategy defaults to BUILTIN. The "httpMode" preference defaults to true, so only a
            // stored false switches the strategy to OK.
            RemoteValidator.Strategy mode = RemoteValidator.Strategy.BUILTIN;
            boolean isHttpMode = this.getActivity().getSharedPreferences(
                    "GeneralPreferences", Context.MODE_PRIVATE)
                    .getBoolean("httpMode", true);

            if (!isHttpMode) {
                mode = RemoteValidator.Strategy.OK;
            }

            this.validationManager.setStrategy(mode);

            GREEN = new ColorDrawable(ContextCompat.getColor(this.getActivity(), R.color.validation_green));
            RED = new ColorDrawable(ContextCompat.getColor(this.getActivity(), R.color.validation_red));
            YELLOW = new ColorDrawable(ContextCompat.getColor(this.getActivity(), R.color.validation_yellow));
        }

    /**
     * Assigned by subclasses in their own onActivityCreated. serialTextView may stay null, which
     * is why onNext checks it before clearing.
     */
    protected TextView serialTextView;
    protected TextView inOutTextView;
    protected ConstraintLayout mRootView;
    protected TextView isValidTextField;
    protected ImageView scanValidImage;

    /**
     * Guards against overlapping validations; a call made while one is in flight returns at once
     * without calling any listener method.
     */
    private boolean isValidating = false;

    public final void onScan(final String serialCode, final ValidationListener<AbstractValidationResult, ValidationErrorCode> scanListener) {
        if (this.isValidating) {
            return;
        }
        final Activity navigationActivity = this.getActivity();

        final boolean isInMode = isInMode();
        String messageMode = isInMode ? "In" : "Out";

        // Shown before subscribing and dismissed only in onError or onComplete, not in onNext.
        final ProgressDialog progressDialog = ProgressDialog.show(this.getActivity(), "Validating...", null);
        isValidating = true;
        final ScanFragment myself = this;

        // The mode is passed as the string "In" or "Out", along with the current time as the scan
        // time.
        this.validationManager.validate(serialCode, messageMode, new Date()).subscribe(new Observer<AbstractValidationResult>() {

            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onNext(final AbstractValidationResult validationResult) {

                // onNext may arrive off the UI thread, so all view, sound and listener work is
                // posted to the activity's UI thread.
                navigationActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Brings the default Realm up to its latest version before the stored user
                        // is read, then closes this instance.
                        Realm realm = Realm.getDefaultInstance();
                        realm.refresh();
                        realm.close();

                        // The valid flag comes from the stored History of the ticket with the
                        // result's serial, not from validationResult itself.
                        History scanned = User.getUser(AuthenticationManager
                                .getInstance().username)
                                .getTicket(validationResult.getSerial())
                                .getLastScan();

                        boolean isItValid = scanned.getValid().toBoolean();

                        final TextView messageTextView = myself.isValidTextField;

                        messageTextView.setVisibility(View.VISIBLE);

                        if (isItValid) {

                            // Green for remote validation, yellow otherwise
                            if (validationResult.getMode() == ValidationMode.REMOTE) {
                                // These are android.graphics.Color constants, not the
                                // ColorDrawable fields built in onActivityCreated.
                                mColor = Color.GREEN;
                            } else {
                                mColor = Color.YELLOW;
                            }

                            messageTextView.setText(serialCode + " Is Valid");

                            myself.scanValidImage.setVisibility(View.VISIBLE);
                            myself.scanValidImage.setImageResource(R.drawable.scan_valid);

                        } else {
                            Context context = navigationActivity.getBaseContext();
                            String validationCode = scanned.validationCode;
                            // A stored code that fromString does not recognize falls back to
                            // ValidationCode.INVALID.
                            ValidationCode errorMessageEnum = ValidationCode.fromString(
                                    validationCode,
                                    ValidationCode.INVALID);

                            String longMessage = errorMessageEnum
                                    .getLongMessage(context);

                            // The shown text is the serial, " Is Invalid", a line break, then the
                            // code's long message.
                            String initialMessage = serialCode + " Is Invalid \n";
                            String finalMessage = initialMessage + longMessage;

                            messageTextView.setText(finalMessage);

                            mColor = Color.RED;
                            myself.scanValidImage.setVisibility(View.VISIBLE);
                            myself.scanValidImage.setImageResource(R.drawable.scan_invalid);
                        }

                        // Picks the valid or invalid sound resource to match the result.
                        int resId = isItValid ? R.raw.valid_scan : R.raw.invalid_scan;
                        MediaPlayer mp = MediaPlayer.create(navigationActivity, resId);
                        // Released once it has played.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();

                        if (myself.serialTextView != null) {
                            myself.serialTextView.setText("");
                        }

                        // Cleared here as well, so a result re-enables scanning even before
                        // onComplete arrives.
                        isValidating = false;

                        // The result color stays on the root view until something else changes
                        // that background.
                        mRootView.setBackgroundColor(mColor);


                        scanListener.onSuccess(validationResult);

                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                // INVALID_ARGUMENT is used for any error that is not a ValidationException; a
                // LoginException is only logged.
                ValidationErrorCode validationErrorCode = ValidationErrorCode.INVALID_ARGUMENT;

                if (error instanceof ValidationException) {
                    validationErrorCode = ((ValidationException)error).getCode();

                } else if (error instanceof LoginException) {
                    Log.d("DEBUG", "Should not throw <LoginException>");

                } else if (error instanceof UnrecoverableException) {

                }

                final ValidationErrorCode errorCode = validationErrorCode;

                navigationActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Cleared on the UI thread after an error, so another scan can start.
                        myself.isValidating = false;
                        scanListener.onFail(errorCode);
                    }
                });
            }

            @Override
            public void onComplete() {
                navigationActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        myself.isValidating = false;
                        scanListener.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Reads the "inOutMode" preference; the default of true means In mode.
     */
    protected boolean isInMode() {
        return this.getActivity().getSharedPreferences(
                "GeneralPreferences", Context.MODE_PRIVATE)
                .getBoolean("inOutMode", true);
    }

    protected void showWelcomeMessage() {
        // Nothing is shown unless isFirstLogin is true.
        if (!this.isFirstLogin) { return; }

        final MainActivity mainActivity = (MainActivity) this.getActivity();

        String messageBody = "Before you get started with the Acme scanner app, we ask that you read our "
            + "best practices document. It contains helpful hints, including an explanation of why we suggest "
            + "you create a new Acme User for use with this app." + "\n\n"
            + "A link to the Acme Scanner documentation may be found under \"Settings\" in the app menu.";

        AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity())
            .setTitle("Welcome!")
            .setMessage(messageBody)
            .setPositiveButton("Go To Docs", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The Go To Docs button opens KnowledgeBaseActivity from the hosting
                    // MainActivity.
                    Intent myIntent = new Intent(mainActivity, KnowledgeBaseActivity.class);
                    startActivity(myIntent);
                }
            })
            .setNegativeButton("Got It!", new DialogInterface.OnClickListener() {
                // No extra action; the button only closes the dialog.
                public void onClick(DialogInterface dialog, int which) {}
            }).create();

        alertDialog.show();
    }

    /**
     * Empty hook; the subclasses override it to hide their result views.
     */
    public void resetUI() {
    }

}

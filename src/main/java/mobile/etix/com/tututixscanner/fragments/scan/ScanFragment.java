/*
 * Base fragment holding the validation flow and result display shared by the camera and text-entry
 * scanners. onActivityCreated fetches the validation manager from AuthenticationManager and sets
 * its remote strategy from a stored preference; the subclasses then bind the view fields and call
 * onScan. onScan runs one validation at a time behind a progress dialog. On a result it reads the
 * ticket's last recorded scan to set the message, image, sound and background color, then passes
 * the result to the caller's listener. The In/Out mode is read from the same preferences file on
 * each call.
 */
package mobile.etix.com.tututixscanner.fragments.scan;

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

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.activities.KnowledgeBaseActivity;
import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.managers.ValidationManager;
import mobile.etix.com.tututixscanner.managers.validation.RemoteValidator;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.managers.validation.result.AbstractValidationResult;
import mobile.etix.com.tututixscanner.managers.validation.result.ValidationCode;
import mobile.etix.com.tututixscanner.managers.validation.result.ValidationMode;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.throwables.LoginException;
import mobile.etix.com.tututixscanner.throwables.UnrecoverableException;
import mobile.etix.com.tututixscanner.throwables.ValidationException;

@SuppressWarnings({"PointlessBooleanExpression", "SimplifiableIfStatement"})
public class ScanFragment extends Fragment {

  // Set in onActivityCreated and used by onScan, so scanning has to follow that call.
  protected ValidationManager validationManager;

  // Scan Display TextViews
  protected TextView           serialTextView;
  protected TextView           isValidTextField;
  protected TextView           inOutTextView;
  protected ImageView          scanValidImage;
  // Root view whose background onScan paints with the result color.
  protected ConstraintLayout   mRootView;
  // Last result color, one of Color.GREEN, Color.YELLOW or Color.RED, written by onScan.
  public int mColor;
  // Private re-entry guard for onScan. It is set when a validation starts and cleared on a result,
  // an error or completion.
  private boolean isValidating = false;

  // Member
  public String username;
  // Read by showWelcomeMessage. This class never sets it, so the dialog shows only if a caller
  // sets it to true.
  public boolean isFirstLogin;

  private ColorDrawable RED;
  private ColorDrawable GREEN;
  private ColorDrawable YELLOW;

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    username = AuthenticationManager.getInstance().username;

    validationManager = AuthenticationManager.getInstance().getValidationManager(getActivity());

    // The preference defaults to true when absent, so with no stored value BUILTIN is used; false
    // selects OK.
    boolean httpMode =
                    getActivity().getSharedPreferences("GeneralPreferences",
                                                       Context.MODE_PRIVATE).
                                         getBoolean("httpMode", true);


    RemoteValidator.Strategy strategy =  httpMode ? RemoteValidator.Strategy.BUILTIN :
            RemoteValidator.Strategy.OK;

    validationManager.setStrategy(strategy);

    GREEN = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.validation_green));
    RED = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.validation_red));
    YELLOW = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.validation_yellow));
  }

  /**
   * @param aSerial String serial number
   */
  @SuppressWarnings("WrongThread")
  public final void onScan(final String aSerial, ValidationListener<AbstractValidationResult, ValidationErrorCode> scanListener) {
    // A call made while a validation runs returns without notifying scanListener.
    if (isValidating) {
      return;
    }

    final Activity navigationActivity = getActivity();
    // The mode is computed for each scan, so a preference change applies to the next scan.
    final String   mode               = (isInMode() ? "In" : "Out");

    // The dialog is dismissed in onError and onComplete, not in onNext.
    final ProgressDialog pd = ProgressDialog.show(getActivity(), "Validating...", null);
    isValidating = true;
    // Each observer callback posts its UI work with runOnUiThread instead of touching views
    // directly.
    validationManager.validate(aSerial, mode, new Date()).subscribe(new Observer<AbstractValidationResult>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(final AbstractValidationResult validationResult) {
        navigationActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {

            Realm realm = Realm.getDefaultInstance();
            realm.refresh();
            realm.close();
            // Validity comes from the ticket's last stored History, not from validationResult
            // itself, so this relies on the validation having saved that scan before onNext runs.
            final History lastScan = User.getUser(AuthenticationManager.getInstance().username)
                    .getTicket(validationResult.getSerial()).getLastScan();
            final boolean scanValid = lastScan.getValid().toBoolean();

            isValidTextField.setVisibility(View.VISIBLE);

            if (scanValid) {
              isValidTextField.setText(aSerial + " Is Valid");

              // A valid scan is green only when validated in REMOTE mode; any other ValidationMode
              // shows yellow.
              if (validationResult.getMode() == ValidationMode.REMOTE) {
                mColor = Color.GREEN;
              } else {
                mColor = Color.YELLOW;
              }

              scanValidImage.setVisibility(View.VISIBLE);
              scanValidImage.setImageResource(R.drawable.scan_valid);
            } else {
              // ValidationCode.INVALID is the fallback passed to fromString when building the long
              // message shown under the serial.
              String scanInvalidMessage =
                      aSerial + " Is Invalid \n" + ValidationCode.fromString(lastScan.validationCode, ValidationCode.INVALID)
                                                         .getLongMessage(navigationActivity.getBaseContext());
              isValidTextField.setText(scanInvalidMessage);
              mColor = Color.RED;
              scanValidImage.setVisibility(View.VISIBLE);
              scanValidImage.setImageResource(R.drawable.scan_invalid);
            }

            // Each result gets its own MediaPlayer, which its completion listener releases once
            // playback ends.
            MediaPlayer player = MediaPlayer.create(navigationActivity,
                                                    scanValid?R.raw.valid_scan:R.raw.invalid_scan);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                mp.release();
              }
            });
            player.start();

            // Only subclasses with a text field bind serialTextView; the camera subclass leaves it
            // null.
            if (serialTextView != null) {
              serialTextView.setText("");
            }

            // The guard is cleared here as well as in onComplete, so a new scan can start once the
            // result is shown.
            isValidating = false;
            mRootView.setBackgroundColor(mColor);
            scanListener.onSuccess(validationResult);
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        // Any error that is not a ValidationException, including LoginException and
        // UnrecoverableException, is reported as INVALID_ARGUMENT.
        ValidationErrorCode code = ValidationErrorCode.INVALID_ARGUMENT;

        if (e instanceof ValidationException) {
          code = (((ValidationException) e).getCode());
        } else if (e instanceof LoginException) {
          Log.d("DEBUG", "Should not throw <LoginException>");
        } else if (e instanceof UnrecoverableException) {
          //There was an unexpected error
        }

        final ValidationErrorCode aCode = code;
        navigationActivity.runOnUiThread(new Runnable() {
          public void run() {
            // The dialog is dismissed and the guard cleared before the listener is told, so onFail
            // may start another scan.
            pd.dismiss();
            isValidating = false;
            scanListener.onFail(aCode);
          }
        });
      }

      // An RxJava stream ends with either onError or onComplete, so a listener receives onFail or
      // onComplete, never both.
      @Override
      public void onComplete() {
        navigationActivity.runOnUiThread(new Runnable() {
          public void run() {
            pd.dismiss();
            isValidating = false;
            scanListener.onComplete();
          }
        });
      }
    });
  }

  // A missing preference counts as In mode.
  protected boolean isInMode() {
    return getActivity().
                           getSharedPreferences("GeneralPreferences",
                                                Context.MODE_PRIVATE).
                           getBoolean("inOutMode", true);
  }

  protected void showWelcomeMessage() {
    if (isFirstLogin == false) {
      return;
    }
    final MainActivity mainActivity = (MainActivity) getActivity();
    new AlertDialog.Builder(getActivity())
        .setTitle("Welcome!")
        .setMessage("Before you get started with the Example scanner app, we ask that you read our best practices document. It contains helpful hints, including an explanation of " +
                    "why we suggest you create a new Example User for use with this app." +
                    "\n\nA link to the Example Scanner documentation may be found under \"Settings\" in the app menu.")
        // Specifying a listener allows you to take an action before dismissing the dialog.
        // The dialog is automatically dismissed when a dialog button is clicked.
        .setPositiveButton("Go To Docs", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Opens KnowledgeBaseActivity from the main activity; "Got It!" only closes the
            // dialog.
            Intent intent = new Intent(mainActivity, KnowledgeBaseActivity.class);
            startActivity(intent);
          }
        })
        .setNegativeButton("Got It!", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
        })
        .create().show();
  }

  // No-op hook that subclasses override to clear their result display.
  public void resetUI() {
  }
}

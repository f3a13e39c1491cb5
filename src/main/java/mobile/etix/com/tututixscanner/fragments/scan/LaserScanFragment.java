/*
 * Takes a serial typed into a text field and submits it through ScanFragment.onScan, either when
 * the Enter key is released or when the submit button is pressed. The submit button is enabled
 * only while the field holds more than six characters, and this is rechecked on each key event.
 * Every other key event, and every resume, resets the screen to a gray background with the result
 * hidden.
 */
package mobile.etix.com.tututixscanner.fragments.scan;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.managers.validation.result.AbstractValidationResult;

public class LaserScanFragment extends ScanFragment {
  private Button           submitButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    return inflater.inflate(R.layout.fragment_laser_scan, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    submitButton = getActivity().getWindow().findViewById(R.id.submitButton);
    serialTextView = getView().findViewById(R.id.serialTextView);
    scanValidImage = getActivity().getWindow().findViewById(R.id.scanValidImage);
    // Asks the soft keyboard for a phone-style keypad.
    serialTextView.setRawInputType(InputType.TYPE_CLASS_PHONE);
    isValidTextField = getActivity().findViewById(R.id.validTextField);
    mRootView = getActivity().findViewById(R.id.laserScanRootView);

    final Button fSubmitButton = submitButton;
    // The button needs more than six characters: a six-character serial leaves it disabled, and
    // seven characters enable it.
    if(serialTextView.getText().length() <=6) {
      fSubmitButton.setEnabled(false);
    } else {
      fSubmitButton.setEnabled(true);
    }

    final LaserScanFragment myself = this;
    serialTextView.setText("");
    // Called for every key event on the field, both down and up, before the field's own handling.
    serialTextView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reads the view's current text so the submit button follows the same length rule as
        // above.
        if(((TextView)v).getText().length() <=6) {
          fSubmitButton.setEnabled(false);
        } else {
          fSubmitButton.setEnabled(true);
        }

        if(serialTextView.getText() == null) {
          resetUI();
          return false;
        }

        String text = serialTextView.getText().toString();
        // Validation starts only on the key-up event of one of these two keys, so each press is
        // sent once.
        boolean enterKeyPressed = ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER));

        // Returning true consumes the Enter release. Every other event returns false so the field
        // still handles it, and it also hides the last result through resetUI.
        if (text != null && !text.isEmpty() && event.getAction() == KeyEvent.ACTION_UP && enterKeyPressed) {
          myself.onScan(text, new ValidationListener<AbstractValidationResult, ValidationErrorCode>() {
            @Override
            public void onSuccess(AbstractValidationResult result) {

            }

            @Override
            public void onFail(ValidationErrorCode errorCode) {

            }

            @Override
            public void onComplete() {

            }
          });
          return true;
        } else {
          resetUI();
          return false;
        }
      }
    });

    /**
     * The on-screen submit button
     */
    submitButton = getView().findViewById(R.id.submitButton);

    // Submits the current text without checking for Enter; ScanFragment clears the field after a
    // result arrives.
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (serialTextView.getText() == null) {
          return;
        }
        String text = serialTextView.getText().toString();

        if (text == null || text.isEmpty()) {
          return;
        }
        myself.onScan(text, new ValidationListener<AbstractValidationResult, ValidationErrorCode>() {
          @Override
          public void onSuccess(AbstractValidationResult result) {

          }

          @Override
          public void onFail(ValidationErrorCode errorCode) {

          }

          @Override
          public void onComplete() {

          }
        });
      }
    });

    inOutTextView = getView().findViewById(R.id.inOutModeTextView);
    inOutTextView.setText("Scanning " + (isInMode()?"In":"Out"));
    resetUI();
  }

  @Override
  public void onResume() {
    super.onResume();
    resetUI();
    // The welcome dialog appears only when isFirstLogin is set.
    showWelcomeMessage();
    this.getActivity().getWindow().getDecorView();
  }

  /**
   * Replaces the base no-op. It repaints the window background gray and hides the result image and
   * text, but leaves the root view color that onScan set.
   */
  public void resetUI() {
    getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));
    scanValidImage.setVisibility(View.INVISIBLE);
    isValidTextField.setVisibility(View.INVISIBLE);
  }
}

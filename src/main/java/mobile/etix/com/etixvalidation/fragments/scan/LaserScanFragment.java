/*
 * Takes a serial code typed into serialTextView and passes it to ScanFragment.onScan, either from
 * the submit button or on the key-up of Enter or Navigate-Previous. A key listener enables the
 * submit button only while the text is longer than six characters. It also calls resetUI for any
 * key that does not submit. resetUI sets the window background to gray and hides the result text
 * and image; it runs at the end of setup and on every resume. onResume also shows the first-login
 * welcome dialog.
 */
package mobile.etix.com.etixvalidation.fragments.scan;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.managers.validation.ValidationListener;
import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.etixvalidation.managers.validation.result.AbstractValidationResult;

public class LaserScanFragment extends ScanFragment {
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.fragment_laser_scan, container, false);
    }

    public LaserScanFragment() { }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This first lookup goes through the activity window and is captured by the key listener;
        // a later lookup in the fragment view replaces the field.
        this.submitButton = getActivity().getWindow().findViewById(R.id.submitButton);
        this.serialTextView = this.getView().findViewById(R.id.serialTextView);
        this.scanValidImage = getActivity().getWindow().findViewById(R.id.scanValidImage);
        // Sets a phone-style raw input type, so the field is meant for numeric, dial-pad style
        // entry.
        this.serialTextView.setRawInputType(InputType.TYPE_CLASS_PHONE);
        this.isValidTextField = getActivity().findViewById(R.id.validTextField);
        this.mRootView = getActivity().findViewById(R.id.laserScanRootView);
        // Alias used by the anonymous listeners to reach this fragment's fields and onScan.
        final LaserScanFragment myself = this;

        Button fSubmitButton = submitButton;
        // Same length rule as the key listener: six characters or fewer keeps the button off,
        // seven or more turns it on.
        if (this.serialTextView.getText().length() <= 6) {
            fSubmitButton.setEnabled(false);
        } else {
            fSubmitButton.setEnabled(true);
        }
        this.serialTextView.setText("");
        this.serialTextView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Runs for every key event, both down and up, using the field's text at the time
                // the event arrives. Example: a length of 6 disables the button and a length of 7
                // enables it.
                if (((TextView)view).getText().length() <= 6) {
                    fSubmitButton.setEnabled(false);
                } else {
                    fSubmitButton.setEnabled(true);
                }

                final TextView editText = myself.serialTextView;
                if (editText.getText() != null) {
                    final String serialCode = editText.getText().toString();
                    // KEYCODE_ENTER and KEYCODE_NAVIGATE_PREVIOUS both count as submit keys.
                    boolean submitKeyPressed = event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS;
                    // Submits only for non-empty text, a submit key and its key-up event. Returning
                    // true consumes that event.
                    if (serialCode != null && !serialCode.isEmpty() && event.getAction() == KeyEvent.ACTION_UP && submitKeyPressed) {

                        myself.onScan(serialCode, new ValidationListener<AbstractValidationResult, ValidationErrorCode>() {
                            @Override
                            public void onSuccess(AbstractValidationResult result) {

                            }

                            @Override
                            public void onFail(ValidationErrorCode error) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });




                        // Consumes the submit key-up so the field does not also handle it.
                        return true;
                    }
                    // Any other key hides the previous result, so it does not linger while a new
                    // code is typed.
                    myself.resetUI();

                    return false;
                }
                myself.resetUI();

                return false;
            }
        });
        // Rebinds the field through the fragment's own view; the key listener keeps using
        // fSubmitButton from the earlier lookup.
        this.submitButton = getView().findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView editText = myself.serialTextView;
                if (editText.getText() != null) {
                    final String serialCode = editText.getText().toString();
                    // The click path checks only that the text is non-empty. The six-character
                    // rule applies through the button's enabled state.
                    if (serialCode != null && !serialCode.isEmpty()) {

                        myself.onScan(serialCode, new ValidationListener<AbstractValidationResult, ValidationErrorCode>() {
                            @Override
                            public void onSuccess(AbstractValidationResult result) {

                            }

                            @Override
                            public void onFail(ValidationErrorCode error) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }

                }

            }
        });




        this.inOutTextView =  getView().findViewById(R.id.inOutModeTextView);
        // The In/Out preference is read once here; a change made while this fragment stays open is
        // not shown until it is created again.
        this.inOutTextView.setText("Scanning " + (isInMode() ? "In" : "Out"));

        this.resetUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resetUI();

        showWelcomeMessage();

        this.getActivity().getWindow().getDecorView();

    }

    @Override
    public void resetUI() {
        // The window background is reset to gray here, while ScanFragment sets a result color on
        // mRootView.
        this.getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));
        this.scanValidImage.setVisibility(View.INVISIBLE);
        // Both result views start hidden and are made visible only by ScanFragment's onNext
        // handling.
        this.isValidTextField.setVisibility(View.INVISIBLE);
    }



}

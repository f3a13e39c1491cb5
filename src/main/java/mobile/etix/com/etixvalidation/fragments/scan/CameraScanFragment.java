/*
 * Shows a live camera preview, decodes barcodes from it and hands the first decoded value to the
 * shared validation in ScanFragment.onScan. onActivityCreated first finds the views. It then
 * builds a BarcodeDetector limited to QR, ITF, EAN-13 and Code 128, and a CameraSource that feeds
 * it. The camera starts when the preview surface is created, after asking for the camera
 * permission if needed; onRequestPermissionsResult starts it once the permission is granted.
 * Detections arrive off the UI thread and are dropped unless isActive is true and isValidating is
 * false. An accepted one is posted to the UI thread, vibrates the device and calls onScan.
 */
package mobile.etix.com.etixvalidation.fragments.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.activities.MainActivity;
import mobile.etix.com.etixvalidation.managers.validation.ValidationListener;
import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.etixvalidation.managers.validation.result.AbstractValidationResult;

public class CameraScanFragment extends ScanFragment {

    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView cameraPreview;
    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult only reacts
     * to results carrying this code.
     */
    final int RequestCameraPermissionID = 1001;

    /**
     * Not set anywhere in this class; while it is false, receiveDetections ignores every frame.
     */
    public boolean isActive = false;
    /**
     * Separate from ScanFragment's private flag of the same name. It is set when a code is handed
     * to onScan and cleared 3000 ms after validation completes.
     */
    private boolean isValidating = false;

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RequestCameraPermissionID:
                {
                    // An empty grantResults array means the request was cancelled, so the camera
                    // is left off.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The permission is checked again just before start, so CameraSource.start
                        // is only reached while the permission is held.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        try {
                            // Uses the same preview holder as surfaceCreated and relies on
                            // onActivityCreated having already built cameraSource.
                            cameraSource.start(cameraPreview.getHolder());
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle viewGroup) {
        super.onCreateView(inflater, container, viewGroup);

        // The views inside this layout are looked up later, in onActivityCreated, once the layout
        // is attached.
        return inflater.inflate(R.layout.camera_scan_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {



        super.onActivityCreated(savedInstanceState);

        final Activity currentActivity = this.getActivity();

        // These views are found through the activity rather than the fragment view, so the
        // inflated layout must already be attached to the activity.
        cameraPreview = getActivity().findViewById(R.id.cameraPreview);
        isValidTextField = getActivity().findViewById(R.id.validTextFieldCamera);
        scanValidImage = getActivity().getWindow().findViewById(R.id.scanValidImageCamera);
        mRootView = getActivity().findViewById(R.id.cameraScanRootView);

        // resetUI hides scanValidImage, so it must run after the view fields above are assigned.
        resetUI();


        inOutTextView =  getView().findViewById(R.id.inOutModeTextView);
        inOutTextView.setText("Scanning " + (isInMode() ? "In" : "Out"));

        // The format flags are OR-ed into one bitmask, so only these four symbologies are decoded.
        barcodeDetector =
                new BarcodeDetector.Builder(currentActivity)
                        .setBarcodeFormats(Barcode.QR_CODE | Barcode.ITF | Barcode.EAN_13 | Barcode.CODE_128)
                        .build();

        // The camera source pushes every preview frame into barcodeDetector, whose processor is
        // attached below.
        cameraSource =
                new CameraSource.Builder(currentActivity, barcodeDetector)
                        .setAutoFocusEnabled(true)
                        .build();

        // The camera is tied to the preview surface: it starts when the surface exists and stops
        // when it goes away.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Without the permission, the request is sent and the camera start waits for this
                // fragment's onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(currentActivity, android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, RequestCameraPermissionID);
                    return;
                }
                try {
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException exception) {
                    exception.printStackTrace();

                    // If the camera cannot start, a dialog is shown; its Dismiss button closes it
                    // and calls MainActivity.selectItem(0).
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle("Camera unavailable");
                    alertDialog.setButton(
                            AlertDialog.BUTTON_NEUTRAL, "Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((MainActivity) getActivity()).selectItem(0);
                                }
                            });
                    alertDialog.show();


                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Only stops the preview. The next surfaceCreated can start it again because the
                // source is released only in onDestroy.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(
                new Detector.Processor<Barcode>() {

                    @Override
                    public void release() {
                    }

                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {
                        // Runs on the detector's thread; both flags are checked before any work so
                        // no UI code is queued while blocked.
                        if (isValidating) return;
                        if (!isActive) return;
                        // Kept final so the posted Runnable can read the detected items after this
                        // callback returns.
                        final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                        if (qrcodes.size() != 0) {
                            // Posting through a view runs the Runnable on the UI thread, where
                            // vibration, onScan and the view updates take place.
                            isValidTextField.post(new Runnable() {
                                public void run() {

                                    // Regular Scanning stuff
                                    Vibrator vib = (Vibrator) currentActivity
                                            .getSystemService(Context.VIBRATOR_SERVICE);
                                    // Vibrates for 500 ms for each accepted detection.
                                    vib.vibrate(500);

                                    // Only the item at index 0 is used; any other barcodes
                                    // detected in the same frame are ignored.
                                    String etixCode = qrcodes.valueAt(0).displayValue;

                                    // Blocks further detections until the delayed reset in
                                    // onComplete below runs.
                                    isValidating = true;

                                    onScan(etixCode, new ValidationListener<AbstractValidationResult, ValidationErrorCode>() {
                                        @Override
                                        public void onSuccess(AbstractValidationResult result) {
                                            // Logs the validation result at the "what a terrible
                                            // failure" level under the SUCCESS tag.
                                            Log.wtf("SUCCESS", result.toString());
                                        }

                                        @Override
                                        public void onFail(ValidationErrorCode error) {
                                        }

                                        @Override
                                        public void onComplete() {
                                            // ScanFragment calls onComplete on the UI thread, so
                                            // this Handler posts to that thread. Example:
                                            // completion at time t means the next detection can be
                                            // accepted at t + 3000 ms.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isValidating = false;
                                                }
                                            }, 3000);
                                        }
                                    });

                                }
                            });
                        }
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera and, with it, the detector.
        cameraSource.release();
    }

    @Override
    public void resetUI() {
        super.resetUI();
        // The base resetUI does nothing, so hiding the check image is the only reset done here.
        scanValidImage.setVisibility(View.INVISIBLE);
    }
}

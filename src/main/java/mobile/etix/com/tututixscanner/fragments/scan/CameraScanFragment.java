/*
 * Scans barcodes with the device camera and passes the first decoded value to the shared
 * validation flow in ScanFragment.onScan. onActivityCreated binds the views and builds a barcode
 * detector for four formats, plus a camera source that feeds it. It ties camera start and stop to
 * the preview surface's lifecycle and asks for camera permission first when needed. Detections
 * arrive on the detector's thread and are dropped unless isActive is true and no scan is in
 * flight. A hit is posted to the UI thread, vibrates the device and starts validation; the local
 * isValidating flag stays set until three seconds after validation completes.
 */
package mobile.etix.com.tututixscanner.fragments.scan;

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

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.activities.MainActivity;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.managers.validation.result.AbstractValidationResult;

public class CameraScanFragment extends ScanFragment {

  // Member
  SurfaceView cameraPreview;


  // Scan Objects
  BarcodeDetector barcodeDetector;
  CameraSource   cameraSource;

  /**
   * Request code sent with the camera permission request in surfaceCreated and matched in
   * onRequestPermissionsResult, which starts the preview once permission is granted.
   */
  final int RequestCameraPermissionID = 1001;

  /**
   * Every detection checks this gate, and barcodes are dropped while it is false. Nothing in this
   * class sets it, so a caller must set it to true before scanning has any effect.
   */
  public boolean isActive = false;
  /**
   * This is a separate field from ScanFragment's private flag of the same name. It blocks new
   * detections from the moment a code is handed off until three seconds after the listener's
   * onComplete.
   */
  private boolean isValidating = false;

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case RequestCameraPermissionID: {
        // An empty results array means the request was interrupted, so only an explicit grant of
        // the single requested permission starts the camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission is checked again just before start, which needs CAMERA at call time.
          if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                          PackageManager.PERMISSION_GRANTED) {
            return;
          }
          try {
            // Starts streaming frames into the detector and drawing them on the preview surface.
            cameraSource.start(cameraPreview.getHolder());
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.camera_scan_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final Activity currentActivity = getActivity();

    // These views are looked up through the activity; by onActivityCreated the fragment's inflated
    // layout is part of the activity's view hierarchy.
    cameraPreview = getActivity().findViewById(R.id.cameraPreview);
    isValidTextField = getActivity().findViewById(R.id.validTextFieldCamera);
    scanValidImage = getActivity().getWindow().findViewById(R.id.scanValidImageCamera);
    mRootView = getActivity().findViewById(R.id.cameraScanRootView);
    // Hides the result image before any scan. The resetUI override below calls the base version,
    // which does nothing.
    resetUI();

    inOutTextView = getView().findViewById(R.id.inOutModeTextView);
    inOutTextView.setText("Scanning " + (isInMode()?"In":"Out"));
    // Only QR, ITF, EAN-13 and Code 128 codes produce detections.
    barcodeDetector = new BarcodeDetector.Builder(currentActivity)
                              .setBarcodeFormats(Barcode.QR_CODE | Barcode.ITF | Barcode.EAN_13 | Barcode.CODE_128)
                              .build();

    cameraSource = new CameraSource.Builder(currentActivity, barcodeDetector)
                           .setAutoFocusEnabled(true)
                           .build();

    cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        // Without permission the camera is not started here. The request is issued instead, and
        // the start happens later in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(currentActivity, new
                          String[]{
                          Manifest.permission.CAMERA}, RequestCameraPermissionID);
          return;
        }
        try {
          cameraSource.start(cameraPreview.getHolder());
        } catch (IOException e) {
          e.printStackTrace();
          // If the camera cannot open, a dialog offers only Dismiss, which closes it and switches
          // the main activity to item 0.
          final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
          alert.setTitle("Camera unavailable");
          alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Dismiss", new
                                                                         DialogInterface.OnClickListener() {
                                                                           @Override
                                                                           public void onClick(DialogInterface dialog, int
                                                                                                                               which) {
                                                                             dialog.dismiss();
                                                                             ((MainActivity)getActivity()).selectItem(0);
                                                                           }
                                                                         });

          alert.show();
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping here frees the camera while there is no surface; a later surfaceCreated starts
        // it again.
        cameraSource.stop();
      }
    });

    barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
      @Override
      public void release() {

      }

      @Override
      public void receiveDetections(Detector.Detections<Barcode> detections) {
        // Runs on the detector's background thread for each processed frame. The two flags make it
        // drop frames while a scan is in flight or the fragment is inactive.
        if (isValidating) {
          return;
        }

        if (!isActive) {
          return;
        }

        // One frame may hold several codes, but only the first entry is used below.
        final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
        if (qrcodes.size() == 0) {
          return;
        }
        // Posting to a view moves the vibration, the flag change and onScan onto the UI thread,
        // where the progress dialog in onScan has to be created.
        isValidTextField.post(new Runnable() {
          @Override
          public void run() {
            Vibrator v = (Vibrator)currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
            // displayValue is the readable decoded content, and it is used as the serial.
            String serial = qrcodes.valueAt(0).displayValue;

            // Set before onScan so later frames are ignored while validation runs.
            isValidating = true;

            onScan(serial,
                            new ValidationListener<AbstractValidationResult, ValidationErrorCode>() {
                              @Override
                              public void onSuccess(AbstractValidationResult result) {
                                Log.wtf("SUCCESS", result.toString());
                              }

                              @Override
                              public void onFail(ValidationErrorCode errorCode) {
                              }

                              @Override
                              public void onComplete() {
                                // new Handler() binds to the UI thread's looper because onComplete
                                // is delivered there. The flag clears 3000 ms after completion, so
                                // detections made in that window are still dropped.
                                new Handler().postDelayed(
                                                new Runnable() {
                                                  public void run() {
                                                    isValidating = false;
                                                  }
                                                },
                                                3000);
                              }
                            });
          }
        });
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the camera and, with it, the detector.
    cameraSource.release();
  }

  public void resetUI() {
    super.resetUI();
    scanValidImage.setVisibility(View.INVISIBLE);
  }
}

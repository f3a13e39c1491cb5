/*
 * Checks that a barcode found by the camera screen is validated and shown like a typed serial. The
 * test declares a back camera, logs in, opens drawer position 1 and finds the CameraScanFragment,
 * then plays the preview surface callbacks and the camera permission grant by hand. It then hands
 * a detection straight to the processor the detector holds, found by reflection, and waits for the
 * verdict text and the green background that mark a valid ticket.
 */
package mobile.etix.com.tututixscanner.fragments.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;

import mobile.etix.com.tututixscanner.AppDriver;
import mobile.etix.com.tututixscanner.AppTest;
import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class CameraScanJobTest extends AppTest {

    @Test
    public void detectedBarcodeIsValidatedLikeATypedSerial() throws Exception {
        // The device has a back camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Camera id 0 is registered as back-facing, so the app finds a back camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity main = logIn();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        AppDriver.waitFor(() -> true);
        // The fragment is picked from those attached to the activity by its type, since the drawer
        // click created it.
        CameraScanFragment camera = (CameraScanFragment) main.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof CameraScanFragment).findFirst().get();

        // The preview's surface appears: the app asks for the camera, and the person grants it.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera.cameraPreview).getFakeSurfaceHolder();
        // Each callback registered on the preview's holder is told that the surface now exists,
        // which is what makes the app request the camera permission checked below.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        String[] cameraPermission = {Manifest.permission.CAMERA};
        assertArrayEquals(cameraPermission, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(cameraPermission);
        // The grant is stored in the application first, so permission checks made while handling
        // the result pass; 1001 is the request code passed back to the activity.
        main.onRequestPermissionsResult(1001, cameraPermission, new int[]{PackageManager.PERMISSION_GRANTED});

        // The camera's part: a frame in which the detector found a barcode.
        Barcode barcode = new Barcode();
        barcode.displayValue = "1000000002";
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, barcode);
        // The detections are delivered as the detector would deliver them: the barcode under key
        // 0, empty frame metadata, and true for a detector that is operational.
        processorOf(camera.barcodeDetector).receiveDetections(new Detector.Detections<>(found, new Frame.Metadata(), true));

        TextView verdict = main.findViewById(R.id.validTextFieldCamera);
        // The verdict arrives off the main thread, so the test waits until the field has any text.
        AppDriver.waitFor(() -> verdict.getText().length() > 0);
        assertEquals("1000000002 Is Valid", verdict.getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) main.findViewById(R.id.cameraScanRootView).getBackground()).getColor());
    }

    /**
     * Walks only the fields Detector itself declares and returns the value of the first whose type
     * is a Processor, made accessible first; it returns null if that field is unset, and fails
     * with an AssertionError if Detector declares no such field.
     */
    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(Detector<Barcode> detector) throws IllegalAccessException {
        for (Field field : Detector.class.getDeclaredFields()) {
            if (Detector.Processor.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        throw new AssertionError("the detector holds no processor");
    }
}

/*
 * Hosts the barcode reader fragment and turns its outcome into this activity's result. On creation
 * it checks the camera permission and either adds the reader fragment or asks for the permission,
 * adding the fragment only after a grant. The fragment reports back through barcodeHandler with
 * messages whose what is a Status ordinal and whose obj is the barcode text. The handler maps that
 * to SUCCESS with the text under the BarcodeObject extra, or to CANCELED when the text is null or
 * empty, and then finishes. If the permission is refused, a dialog is shown whose OK button
 * finishes the activity.
 */
package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;

import ec.gob.aduana.verificame.R;

/**
 * Activity that hosts the barcode reader fragment and returns the scanned barcode
 * as its result.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity {


    /**
     * Extra key under which the scanned text is put into the result intent, so callers read the
     * barcode back with this key.
     */
    public static final String BarcodeObject = "Barcode";

    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();

    private static final int RC_HANDLE_GMS = 9001;


    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;





    /**
     * Created without a looper argument, so it binds to the thread constructing the activity;
     * messages posted from the detection callbacks are therefore handled on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler barcodeHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            if (msg.what >= 0) {
                // msg.what carries Status.ordinal() as sent by the fragment's sendResult, so 0
                // maps to SCAN_CANCELLED and 1 to BARCODE_DETECTED.
                final BarcodeReaderFragment.Status readerStatus = BarcodeReaderFragment.Status.values()[msg.what];
                switch (readerStatus) {
                    case BARCODE_DETECTED:
                    // Both outcomes share one path because onBarcodeDetected decides success from
                    // the text; a cancel carries null, which yields CANCELED.
                    case SCAN_CANCELLED:
                        onBarcodeDetected((String)msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Initializes the UI and shows the barcode reader once the camera permission is granted.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_barcode_capture);




        // The fragment opens the camera, so it is added only when the permission is already held;
        // otherwise the grant arrives later in onRequestPermissionsResult.
        final int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            showBarcodeFragment();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Handles the requesting of the camera permission.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // The early return and the final call both issue the same request with
        // RC_HANDLE_CAMERA_PERM, so either way the answer reaches onRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed when requesting the permissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for any other request code are left to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the camera was requested, so only the first entry is checked; an empty array, as
        // when the request is interrupted, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");


            showBarcodeFragment();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Finishing without calling setResult leaves the activity's default result,
        // RESULT_CANCELED, for the caller.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.barcode_popup_title)
                .setMessage(R.string.barcode_activity_no_camera_permission)
                .setPositiveButton(R.string.barcode_activity_ok, listener)
                .show();
    }


    //==============================================================================================
    // UI
    //==============================================================================================

    private void showBarcodeFragment() {

        // The fragment instance is shared, so the handler is attached before the add to give
        // sendResult a target.
        final BarcodeReaderFragment readerFragment =
                BarcodeReaderFragment
                        .getInstance()
                        .withBarcodeReaderHandler(barcodeHandler);

        // Uses the platform fragment manager because BarcodeReaderFragment extends
        // android.app.Fragment, not the support Fragment.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.barcode_fragment_container, readerFragment)
                .commit();
    }

    private void onBarcodeDetected(final String barcodeNumber) {

        final Intent data = new Intent();
        // Example: "7861234567890" gives SUCCESS with that value under "Barcode"; null or "" gives
        // CANCELED with an intent that has no extra.
        if (barcodeNumber != null && !barcodeNumber.isEmpty()) {
            data.putExtra(BarcodeObject, barcodeNumber);
            setResult(CommonStatusCodes.SUCCESS, data);
        } else {
            setResult(CommonStatusCodes.CANCELED, data);
        }
        finish();
    }
}

/*
 * Tests the barcode screen as the whistleblowing report form opens it, with the app already paired
 * to a fresh server. Tests grant or withhold the camera permission, move the clock with
 * host.advance past Settings.getBarcodeScanningTimeout so the manual-entry dialog appears, and
 * drive that dialog, the torch button and the permission prompt through Robolectric shadows.
 * HostCamera.opened() exposes the camera the screen opened; it is polled because the screen does
 * not open it at once.
 */
package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.HostCamera;
import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.TestPairing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private StandInServer server;

    /** Paired, so the app's background pairing needs no licence check. */
    @Before
    public void setUp() throws Exception {
        server = TestPairing.startPairedServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void torchAndATypedBarcodeAfterTheTimeoutWithAValidCheckDigit() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openBarcodeCapture();
        host.waitUntil(() -> HostCamera.opened() != null, 10000);
        Camera camera = HostCamera.opened();
        Camera.Parameters parameters = camera.getParameters();
        // Declares torch as a supported flash mode so the flash button has a mode to switch to.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        host.current().findViewById(R.id.barcode_flash_btn_layout).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // Moving the clock by the scanning timeout brings up the manual-entry dialog.
        host.advance(Settings.getBarcodeScanningTimeout());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText input = dialog.findViewById(R.id.edit_text);
        // Differs from the code entered below only in the last digit; with this one the dialog
        // shows info_text and the barcode screen stays open.
        input.setText("7861234500018");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.info_text).getVisibility());
        assertTrue(host.current() instanceof BarcodeCaptureActivity);
        // This code is accepted, and the screen host.current() then shows has it in
        // scanned_barcode.
        input.setText("7861234500017");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle();
        assertEquals("7861234500017", ((TextView) host.current().findViewById(R.id.scanned_barcode)).getText().toString());
    }

    @Test
    public void scanTimeoutStartsAfreshWhenTheUserReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openBarcodeCapture();
        host.waitUntil(() -> HostCamera.opened() != null, 10000);
        long timeout = Settings.getBarcodeScanningTimeout();
        // Half the timeout passes; leaving and returning must then restart the count.
        host.advance(timeout / 2);
        host.leaveAndReturn();
        // Now T + 100 since opening but T/2 + 100 since returning, past the first deadline and
        // short of a fresh one, so no dialog may show yet.
        host.advance(timeout / 2 + 100);
        AlertDialog early = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(early == null || !early.isShowing());
        // Now T + 100 since returning, so the fresh timeout has run out and the dialog must show.
        host.advance(timeout / 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button leaves the scan and goes back to the report form.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(host.current() instanceof ReportingActivity);
    }

    @Test
    public void cameraPermissionIsAskedAgainAfterADenial() {
        // No camera grant in this test, so opening the screen asks for the permission.
        openBarcodeCapture();
        ShadowActivity.PermissionsRequest request = shadowOf(host.current()).getLastRequestedPermission();
        // Answers that request as denied.
        host.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.barcode_popup_title), shadowOf(denial).getTitle().toString());
        // The positive button of the denial dialog goes back to the report form.
        denial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.current() instanceof ReportingActivity);

        // With a rationale to show, pressing the barcode button again must lead to a new
        // permission request rather than nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host.current().findViewById(R.id.scan_barcode).performClick();
        host.idle();
        assertNotNull(shadowOf(host.current()).getLastRequestedPermission());
    }

    /** The report form's barcode button, the way the app opens the barcode screen. */
    private void openBarcodeCapture() {
        // The form needs a flow in its intent; the whistleblowing flow is used here.
        host.start(new Intent(app, ReportingActivity.class).putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), FlowIdentifier.WHISTLEBLOWING.name()));
        host.current().findViewById(R.id.scan_barcode).performClick();
        host.idle();
        assertTrue(host.current() instanceof BarcodeCaptureActivity);
    }
}

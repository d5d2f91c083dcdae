/*
 * Tests the report form end to end: a manual check of an unknown code leads to the not-found
 * report, which is filled in, given a photo and a scanned EAN-13, submitted for a ticket and found
 * again in the reports history. Other tests check that the form refuses a report with no reason,
 * keeps the checked reason across recreation, and that each flow lists at least two reasons, each
 * sent back as its own text. Setup restarts the process, pairs with a fresh server, grants the
 * camera and registers an outside camera app for ACTION_IMAGE_CAPTURE. fillLocationEmailAndPhoto
 * answers that app's request by writing a PNG to the Uri the form asked for.
 */
package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.reporting.ReportingReason;
import com.belnovik.ssavp.sclib.reporting.ReportingReasonsHandler;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.HostCamera;
import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.TestPairing;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        host.killProcess();
        server = TestPairing.startPairedServer(app);
        ValuesStore.setFirstTimeLaunch(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the form's photo request resolves to
        // an app.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "org.example.camera";
        cameraApp.activityInfo.name = "org.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reportOfUnknownCodeWithPhotoAndScannedBarcodeGetsATicketKeptInHistory() throws Exception {
        openMain();
        host.current().findViewById(R.id.scanning_mode_manual).performClick();
        host.idle();
        ((EditText) host.current().findViewById(R.id.hrc_input_text)).setText("4KMT2M7Q9X1B");
        // The server does not know this code, so a not-found dialog must follow.
        host.current().findViewById(R.id.hrc_check_btn).performClick();
        String notFound = app.getString(R.string.request_failed_popup_title_hrc_not_found);
        // Waits for the not-found title in particular, not for any dialog.
        host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notFound.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
        // Accepting the dialog opens the report form for the not-found flow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // The second reason in the group; its text must reach the server as selectedReason.
        RadioButton reason = (RadioButton) ((RadioGroup) host.current().findViewById(R.id.reason_radiogroup)).getChildAt(1);
        reason.setChecked(true);
        fillLocationEmailAndPhoto();
        host.current().findViewById(R.id.scan_barcode).performClick();
        host.waitUntil(() -> HostCamera.opened() != null, 10000);
        // Feeds a camera frame holding the barcode; the scanned code must come back to the form.
        host.deliverPreviewFrame(ean13Picture("7861234500017"));
        host.idle();
        assertEquals("7861234500017", ((TextView) host.current().findViewById(R.id.scanned_barcode)).getText().toString());

        // Submits through the menu; success opens TicketActivity.
        shadowOf(host.current()).clickMenuItem(R.id.action_submit);
        host.waitUntil(() -> host.current() instanceof TicketActivity, 10000);
        assertEquals("INC-000001", ((TextView) host.current().findViewById(R.id.incidentNumber_txt)).getText().toString());
        JSONObject report = server.getReceived("/reporting/").get(0).getJSONObject("reportingRequest");
        // The request carries the flow as context, the typed code as productId and "0" as
        // verificationId.
        assertEquals("ssavp.report.notfound", report.getString("context"));
        assertEquals("4KMT2M7Q9X1B", report.getString("productId"));
        assertEquals("0", report.getString("verificationId"));
        assertEquals("7861234500017", report.getString("skuBarcode"));
        assertEquals(reason.getText().toString(), report.getString("selectedReason"));
        // The photo goes out base64-encoded and must not be empty.
        assertNotEquals("", report.getString("base64Image"));

        // Back to the main screen, where tab 3 is history.
        host.pressBack();
        ((TabLayout) host.current().findViewById(R.id.tabs)).getTabAt(3).select();
        host.current().findViewById(R.id.option_reports).performClick();
        // The reports option switches the ViewSwitcher to the reports list.
        assertEquals(R.id.listview_reports_history, ((ViewSwitcher) host.current().findViewById(R.id.viewSwitcher)).getCurrentView().getId());
        ((ListView) host.current().findViewById(R.id.listview_reports_history)).performItemClick(null, 0, 0);
        host.idle();
        // Opening the row shows the ticket's incident number.
        assertTrue(host.visibleTexts().contains("INC-000001"));
    }

    @Test
    public void formRefusesAReportWithoutReason() {
        openMain();
        ((TabLayout) host.current().findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab 2's report button opens the form with no reason checked.
        host.current().findViewById(R.id.report_btn).performClick();
        host.idle();
        fillLocationEmailAndPhoto();
        // Submitting without a reason keeps the form open, puts an error on reason_lbl and sends
        // nothing.
        shadowOf(host.current()).clickMenuItem(R.id.action_submit);
        host.idle();
        assertTrue(host.current() instanceof ReportingActivity);
        assertNotNull(((TextView) host.current().findViewById(R.id.reason_lbl)).getError());
        assertTrue(server.getReceived("/reporting/").isEmpty());
    }

    @Test
    public void checkedReasonSurvivesRecreation() {
        Intent intent = new Intent(app, ReportingActivity.class).putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), FlowIdentifier.WHISTLEBLOWING.name());
        // setup brings the activity up to resumed and visible.
        ActivityController<ReportingActivity> screen = Robolectric.buildActivity(ReportingActivity.class, intent).setup();
        ((RadioButton) ((RadioGroup) screen.get().findViewById(R.id.reason_radiogroup)).getChildAt(2)).setChecked(true);
        int checked = ((RadioGroup) screen.get().findViewById(R.id.reason_radiogroup)).getCheckedRadioButtonId();
        // recreate saves and restores instance state as a configuration change would.
        screen.recreate();
        assertEquals(checked, ((RadioGroup) screen.get().findViewById(R.id.reason_radiogroup)).getCheckedRadioButtonId());
    }

    /** Each flow lists the reasons of its resources, each sent back as its own text. */
    @Test
    public void eachFlowListsItsReasons() {
        ReportingReasonsHandler handler = ReportingReasonsHandler.getInstance();
        for (FlowIdentifier flow : FlowIdentifier.values()) {
            List<ReportingReason> reasons = handler.getReportingReasons(app, flow);
            // Each flow must offer at least two reasons.
            assertTrue(flow.name(), reasons.size() >= 2);
            for (ReportingReason reason : reasons) {
                // Looking a reason up by its id for the server gives back its own description.
                assertEquals(flow.name(), reason.getReasonDescription(), handler.getReportingReasonForServer(app, reason.getReasonID()));
            }
        }
        List<String> whistleblowing = new ArrayList<>();
        for (ReportingReason reason : handler.getReportingReasons(app, FlowIdentifier.WHISTLEBLOWING)) {
            whistleblowing.add(reason.getReasonDescription());
        }
        // Exact texts and order of the whistleblowing reasons.
        assertEquals(Arrays.asList("Venta ilegal", "Producto sin etiqueta de seguridad", "Otro motivo"), whistleblowing);
    }

    private void openMain() {
        host.launch();
        host.advance(2000);
    }

    /** Fills the other required fields; the photo comes from the camera app, which writes it where the form asks. */
    private void fillLocationEmailAndPhoto() {
        ((EditText) host.current().findViewById(R.id.locationName_txt)).setText("Tienda La Esquina, Quito");
        ((EditText) host.current().findViewById(R.id.userEmail_txt)).setText("ana@example.org");
        // The thumbnail starts the outside camera; answerOutsideRequest acts as that app.
        host.current().findViewById(R.id.thumbnail_img).performClick();
        host.answerOutsideRequest(request -> {
            // Writes to the Uri the form put in EXTRA_OUTPUT.
            try (OutputStream out = app.getContentResolver().openOutputStream((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                // A blank 64x48 PNG is enough, since only the photo's presence is checked.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // A failed write fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }, Activity.RESULT_OK, null);
    }

    /** What the camera sees of the screen's 720x1280 image: an EAN-13 of 300x150 px in its middle, on white. */
    private static Bitmap ean13Picture(String code) throws Exception {
        // Bars drawn at 300x150 px.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 300, 150);
        int[] pixels = new int[720 * 1280];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Offsets 210 = (720 - 300) / 2 and 565 = (1280 - 150) / 2 centre the bars,
                // covering x 210..509 and y 565..714.
                pixels[(565 + y) * 720 + 210 + x] = bars.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Pixels are row-major with a stride of 720, matching the index used above.
        return Bitmap.createBitmap(pixels, 720, 1280, Bitmap.Config.ARGB_8888);
    }
}

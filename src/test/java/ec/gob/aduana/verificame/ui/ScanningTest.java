package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.belnovik.ssavp.sclib.data.LocalProductInfo;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.HostCamera;
import ec.gob.aduana.verificame.TestPairing;
import ec.gob.aduana.verificame.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Scan tab as the app joins it: views of a label are fed to the camera CameraFragment opened.
 * Unpaired, a request ends in the licence check's refusal; paired with the stand-in server (the
 * steps after the licence check run by the test), it ends on the product screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    private static final String S1_QR = "https://label.example/ec/s1/0001";
    private static final String HRC = "4KMT7M2Q9X1B";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private MainActivity main;
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void qrModeReadsTheLabelAndSendsTheRequestAfterConfirmation() throws Exception {
        server = TestPairing.startPairedServer(app);
        openScanTab(true);
        feed(cameraView(S1_QR, "/label/printed-code-block.png"), () -> host.current() instanceof ConfirmLabelAuthenticityActivity);
        host.current().findViewById(R.id.confirmGenuine).performClick();
        assertProductShown(true);
    }

    @Test
    public void wrongQrMissingQrAndUnreadableCodeShowTheirHints() throws Exception {
        openScanTab(true);
        assertTrue(AppHost.drawn(main.findViewById(R.id.qr_code))); // the first step's QR hint
        feed(cameraView("https://label.example/ec/s9", null), () -> shown(R.string.feedback_hint_wrong_qr));

        feed(cameraView(null, null), () -> shown(R.string.overlay_fragment_noqr));
        main.findViewById(R.id.noqr_layout).performClick();
        host.advance(1000);

        // the QR code of a registered stamp, its printed code unreadable: the scan starts over
        feed(cameraView(S1_QR, null), () -> shown(R.string.feedback_hint_timeout));
        assertNotNull(HostCamera.opened());
    }

    @Test
    public void hrcModeReadsTheCodeInTheVisorAndSendsTheRequest() throws Exception {
        openScanTab(true);
        switchMode(R.id.scanning_mode_hrc);
        feed(cameraView(null, "/label/printed-code-line.png"), () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertRegistrationFailed();
    }

    @Test
    public void hrcModeTimeoutOffersTheCodePopup() throws Exception {
        openScanTab(true);
        switchMode(R.id.scanning_mode_hrc);
        assertTrue(AppHost.drawn(main.findViewById(R.id.hrc_frame_hint)));
        feed(cameraView(null, null), () -> shown(R.string.hrc_popup_title));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hrc_popup_title), shadowOf(popup).getTitle().toString());
        EditText code = popup.findViewById(R.id.edit_text);
        TextView info = popup.findViewById(R.id.info_text);
        View submit = popup.getButton(AlertDialog.BUTTON_POSITIVE);
        code.setText(HRC);
        assertTrue(submit.isEnabled());
        code.setText(HRC.substring(1)); // a symbol deleted: the length hint shows
        assertFalse(submit.isEnabled());
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(app.getString(R.string.hrc_popup_serial_length_info), info.getText().toString());
        code.setText(HRC);
        submit.performClick();
        assertRegistrationFailed();
    }

    @Test
    public void manualEntrySendsAValidCodeAsTypedAndRefusesABadOne() throws Exception {
        server = TestPairing.startPairedServer(app);
        openScanTab(false);
        switchMode(R.id.scanning_mode_manual);
        EditText input = main.findViewById(R.id.hrc_input_text);
        View check = main.findViewById(R.id.hrc_check_btn);
        input.setText("4KMT7M2Q9X1C");
        assertFalse(check.isEnabled());
        input.setText(HRC);
        check.performClick();
        assertProductShown(false);
    }

    @Test
    public void torchTogglesAndModeButtonsStartAfresh() {
        openScanTab(true);
        main.findViewById(R.id.flash_btn_layout).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, HostCamera.opened().getParameters().getFlashMode());
        assertTorchLabel(R.string.overlay_fragment_flash_on);
        main.findViewById(R.id.flash_btn_layout).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, HostCamera.opened().getParameters().getFlashMode());
        assertTorchLabel(R.string.overlay_fragment_flash_off);

        main.findViewById(R.id.flash_btn_layout).performClick();
        switchMode(R.id.scanning_mode_qr);
        assertTorchLabel(R.string.overlay_fragment_flash_off);
        main.findViewById(R.id.flash_btn_layout).performClick();
        switchMode(R.id.scanning_mode_manual);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select(); // leaving the tab turns the torch off
        host.idle();
    }

    private void assertTorchLabel(int label) {
        assertEquals(app.getString(label), ((TextView) main.findViewById(R.id.flash_status)).getText().toString());
    }

    private void openScanTab(boolean cameraAllowed) {
        if (cameraAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        host = new AppHost();
        main = (MainActivity) host.start(new Intent(app, MainActivity.class));
        host.advance(1000);
    }

    private void switchMode(int modeButton) {
        main.findViewById(R.id.fabtoolbar_fab).performClick();
        main.findViewById(modeButton).performClick();
        host.advance(1000);
    }

    /**
     * Shows the view to the camera frame after frame, waiting 200 ms after each as the runner's
     * wait does, until done (the scan's timeouts: up to 20 s).
     */
    private void feed(Bitmap view, BooleanSupplier done) {
        for (long waited = 0; !done.getAsBoolean() && waited < 25000; waited += 200) {
            if (HostCamera.opened() != null) {
                host.deliverPreviewFrame(view);
            }
            host.pass(200);
        }
        assertTrue("not reached: " + host.visibleTexts(), done.getAsBoolean());
    }

    /** The text is on the screen, as the runner prints it. */
    private boolean shown(int text) {
        return host.visibleTexts().contains(app.getString(text));
    }

    /** The server answered for the code read or typed: the product screen shows its product. */
    private void assertProductShown(boolean read) {
        host.waitUntil(() -> host.current() instanceof ProductInfoActivity, 20000);
        assertTrue(host.visibleTexts().contains("Agua mineral 500 ml"));
        LocalProductInfo sent = (LocalProductInfo) host.current().getIntent().getSerializableExtra(ScanningFragment.LOCAL_PRODUCT_INFORMATION);
        assertEquals(HRC, sent.getHrc());
        assertEquals(read, sent.isOcrSuccessful());
    }

    /** The request went to the server service, whose pairing the licence check refuses. */
    private void assertRegistrationFailed() {
        host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.request_failed_popup_title_registration_failed)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000);
    }

    /**
     * What the camera sees, upright (as the screen shows it). With a QR code (qr): a label with the
     * QR code in the middle and the printed code (an image of test data, or none) upside down in
     * the stamp's HRC area (label units: QR finder centres 100 apart, HRC area x -150..-25 and
     * y -40..140, y up). Without: the printed code upright in the middle, in the HRC visor.
     */
    private static Bitmap cameraView(String qr, String printedCode) throws Exception {
        Camera.Size size = HostCamera.opened().getParameters().getPreviewSize();
        int width = size.height;
        int height = size.width;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.WHITE);
        double unit = width / 500.0;
        int cx = width / 2;
        int cy = height / 2;
        if (qr != null) {
            BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
            double module = 100 * unit / (code.getWidth() - 7);
            int side = (int) (code.getWidth() * module);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get((int) (x / module), (int) (y / module))) {
                        pixels[(cy - side / 2 + y) * width + cx - side / 2 + x] = Color.BLACK;
                    }
                }
            }
        }
        if (printedCode != null) {
            BufferedImage print = ImageIO.read(ScanningTest.class.getResource(printedCode));
            int w = print.getWidth();
            int h = print.getHeight();
            int left = (qr != null ? cx + (int) ((-87.5 - 50) * unit) : cx) - w / 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[(cy - h / 2 + y) * width + left + x] = qr != null ? print.getRGB(w - 1 - x, h - 1 - y) : print.getRGB(x, y);
                }
            }
        }
        Bitmap view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.setPixels(pixels, 0, width, 0, 0, width, height);
        return view;
    }
}

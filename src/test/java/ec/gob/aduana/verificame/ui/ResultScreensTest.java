/*
 * Drives the app's result screens under Robolectric the way a user reaches them: a label code is
 * typed into the scan tab's manual mode, the paired server answers, and the test inspects
 * whichever activity opens. Setup runs in a fixed order: the host, then the paired server, then
 * the scan-session stats, and only then MainActivity. Each test's server is stopped afterwards.
 * The scan, remote, banner and rowTexts helpers share the host and main fields, and each test
 * presses back to main between scans.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.statistics.StatsManager;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.TestPairing;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.ui.utils.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Result screens and mismatch feedback, reached as the app reaches them: a code typed on the scan
 * tab, the stand-in server's answer (stubs/server/products.json), the screen the scan opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    /**
     * Label codes that the server's product data answers with different results; each test pairs a
     * code with the screen it must open.
     */
    private static final String GENUINE = "4KMT7M2Q9X1B";
    private static final String FOUND = "8HAR3D6W5N0C";
    private static final String FAKE = "2PWZ9F4K7S3E";
    private static final String SUSPICIOUS = "6MAV1T8G2J5A";
    private static final String NOT_ACTIVATED = "9C4B5Q3X7R4D";

    private StandInServer server;
    private AppHost host;
    private Activity main;

    @Before
    public void startApp() throws Exception {
        host = new AppHost();
        // The server is paired with the application before MainActivity starts, so codes typed
        // later go to it.
        server = TestPairing.startPairedServer(RuntimeEnvironment.getApplication());
        // The scan session CameraFragment.startCameraPreview opens; no camera preview runs here.
        StatsManager.getInstance().createScanSessionStats();
        main = host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @After
    public void stopServer() {
        // Each test gets its own server from startApp, so this one must not outlive the test.
        server.stop();
    }

    @Test
    public void eachMaterialResultOpensItsScreen() {
        Activity genuine = scan(GENUINE);
        assertTrue(genuine instanceof ProductInfoActivity);
        assertEquals(R.drawable.valid_label, banner(genuine));
        assertEquals(Arrays.asList("Agua mineral 500 ml", "Fecha de activación", "3/18/24", "Código del producto", "100001",
                "Referencia", "4kmt7m2q9x1b", "Información del Servicio Nacional de Aduana del Ecuador."), rowTexts(genuine));
        // scan() waits until the current activity is no longer main, so without going back the
        // next scan would return the old screen at once.
        host.pressBack();

        Activity found = scan(FOUND);
        assertTrue(found instanceof ProductInfoActivity);
        assertEquals(R.drawable.notauthenticated_label, banner(found));
        assertTrue(rowTexts(found).contains("Jugo de naranja 1 l"));
        // On a FOUND product the report button opens the mismatch question dialog, which is
        // dismissed before going back.
        found.findViewById(R.id.report_btn).performClick();
        assertEquals("¿Qué no coincide?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.pressBack();

        Activity fake = scan(FAKE);
        assertTrue(fake instanceof FakeLabelActivity);
        assertTrue(host.visibleTexts().contains("Etiqueta falsa"));
        assertEquals("100003", remote(fake).getProductId());
        // Parceled, as an intent's extras are, the product without an image leaves what follows intact.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(remote(fake), 0);
        parcel.writeString(FAKE);
        // Rewinds the parcel so the reads start at the first byte written.
        parcel.setDataPosition(0);
        assertEquals("100003", parcel.<ProductInformation>readParcelable(ProductInformation.class.getClassLoader()).getProductId());
        assertEquals(FAKE, parcel.readString());
        host.pressBack();

        // SUSPICIOUS and NOT_ACTIVATED: suspiciousChoicesOpenProductOrFakeScreen.
        // GENUINE's code was checked once; the stand-in answers TOO_FREQUENT after 5 checks.
        for (int i = 0; i < 4; i++) {
            scan(GENUINE);
            host.pressBack();
        }
        // GENUINE has been checked 1 + 4 = 5 times by now, so this sixth check is the one expected
        // to get the TOO_FREQUENT screen.
        Activity tooFrequent = scan(GENUINE);
        assertTrue(tooFrequent instanceof TooFrequentLabelActivity);
        assertTrue(host.visibleTexts().contains("Etiqueta consultada muchas veces"));
        // Reporting from the menu is checked only through the Intent it would start; the activity
        // itself is not run.
        shadowOf(tooFrequent).clickMenuItem(R.id.action_report);
        Intent report = shadowOf(tooFrequent).getNextStartedActivity();
        assertEquals(ReportingActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(FlowIdentifier.TOO_FREQUENT.name(), report.getStringExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey()));
        // The PRODUCT_ID extra carries the typed label code, not the product id such as "100001".
        assertEquals(GENUINE, report.getStringExtra(ReportingRequestAttributes.PRODUCT_ID.getKey()));
        // The verification id must match the one in the ProductInformation the screen was opened
        // with.
        assertEquals(remote(tooFrequent).getVerificationId(), report.getStringExtra(ReportingRequestAttributes.VERIFICATION_ID.getKey()));
    }

    @Test
    public void suspiciousChoicesOpenProductOrFakeScreen() {
        Activity notActivated = scan(NOT_ACTIVATED);
        assertTrue(notActivated instanceof SuspiciousLabelActivity);
        notActivated.findViewById(R.id.yes_button).performClick();
        // Lets the activity started by the click come up before current() is read.
        host.idle();
        Activity product = host.current();
        assertTrue(product instanceof ProductInfoActivity);
        assertEquals(FlowIdentifier.SUSPICIOUS_GENUINE.name(), product.getIntent().getStringExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey()));
        assertEquals(R.drawable.valid_label, banner(product));
        // An activation date the app can't read is shown as "-".
        assertEquals(Arrays.asList("Cerveza 330 ml", "Fecha de activación", "-"), rowTexts(product).subList(0, 3));
        host.pressBack();

        Activity suspicious = scan(SUSPICIOUS);
        assertTrue(suspicious instanceof SuspiciousLabelActivity);
        suspicious.findViewById(R.id.no_button).performClick();
        host.idle();
        assertTrue(host.current() instanceof FakeLabelActivity);
        // The fake screen carries the product of the SUSPICIOUS answer, id "100004".
        assertEquals("100004", remote(host.current()).getProductId());
    }

    @Test
    public void confirmReturnsChoiceAsResultCode() {
        // Entries at the same index go together. A 0 button means the back key instead of a click,
        // so i = 2 presses back and expects RESULT_OK.
        int[] buttons = {R.id.confirmGenuine, R.id.confirmFake, 0};
        int[] codes = {Result.RESULT_GENUINE, Result.RESULT_FAKE, Activity.RESULT_OK};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh confirm screen is started from main on each pass, because the previous one
            // has already finished.
            Activity confirm = host.start(new Intent(main, ConfirmLabelAuthenticityActivity.class));
            if (buttons[i] != 0) {
                confirm.findViewById(buttons[i]).performClick();
            } else {
                confirm.onBackPressed();
            }
            assertTrue(confirm.isFinishing());
            assertEquals(codes[i], shadowOf(confirm).getResultCode());
            // Lets the finishing activity go before the next one starts.
            host.idle();
        }
    }

    @Test
    public void mismatchFeedbackFromProductAndFakeScreensReachesServer() throws Exception {
        Activity product = scan(GENUINE);
        shadowOf(product).clickMenuItem(R.id.action_report);
        submitFirstChoice();
        host.pressBack();
        Activity fake = scan(FAKE);
        shadowOf(fake).clickMenuItem(R.id.action_report);
        submitFirstChoice();

        // Polls for up to 10000 ms, since the feedback is posted asynchronously.
        host.waitUntil(() -> server.getReceived("/feedback/").size() == 2, 10000);
        List<JSONObject> received = server.getReceived("/feedback/");
        for (int i = 0; i < 2; i++) {
            JSONObject feedback = received.get(i).getJSONObject("feedback");
            assertEquals(remote(i == 0 ? product : fake).getVerificationId(), feedback.getString("queryId"));
            assertEquals("true", feedback.getString("mismatch"));
            // Choosing item 0 in the dialog is expected to send the comment "1".
            assertEquals("1", feedback.getString("comment"));
        }
    }

    private void submitFirstChoice() {
        // Relies on the report dialog being the latest one opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The thank-you toast is checked after idling, once the submit has been handled.
        assertEquals("Gracias por su ayuda.", ShadowToast.getTextOfLatestToast());
    }

    /** Types the code in the scan tab's manual mode and checks it; returns the screen that opens. */
    private Activity scan(String hrc) {
        // The floating button opens the mode toolbar, and only then can the manual mode button be
        // clicked.
        main.findViewById(R.id.fabtoolbar_fab).performClick();
        main.findViewById(R.id.scanning_mode_manual).performClick();
        // Lets the mode switch settle before the code field is filled.
        host.idle();
        ((EditText) main.findViewById(R.id.hrc_input_text)).setText(hrc);
        main.findViewById(R.id.hrc_check_btn).performClick();
        // Returns whatever screen replaced main within 10000 ms, so callers must be back on main
        // before calling.
        host.waitUntil(() -> host.current() != main, 10000);
        return host.current();
    }

    private static ProductInformation remote(Activity screen) {
        // The screen's product as parcelled under REMOTE_PRODUCT_INFORMATION in its starting
        // Intent.
        return screen.getIntent().getParcelableExtra(ScanningFragment.REMOTE_PRODUCT_INFORMATION);
    }

    private static int banner(Activity productScreen) {
        ListView list = productScreen.findViewById(R.id.productInfoListView);
        // Row 0 of the adapter is the header that holds the validation banner. It is built fresh
        // with no view to reuse.
        View header = list.getAdapter().getView(0, null, list);
        // Returns the drawable resource id the banner's background was created from, so callers
        // compare it with R.drawable ids.
        return shadowOf(header.findViewById(R.id.validationBanner).getBackground()).getCreatedFromResId();
    }

    /** The texts of the product screen's detail rows, row by row. */
    private static List<String> rowTexts(Activity productScreen) {
        ListView list = productScreen.findViewById(R.id.productInfoListView);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh from the adapter rather than read from the screen, so
            // rows off screen count too.
            collectTexts(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only visible TextViews with text are kept, so hidden or empty fields leave no entry in
        // the list.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Recurses depth-first, which keeps texts in layout order within a row.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

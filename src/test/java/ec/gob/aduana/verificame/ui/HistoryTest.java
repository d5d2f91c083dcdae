/*
 * Tests the history lists: a product checked by hand is listed after a process restart and opens
 * again from its row, a re-check with no answer ends in the communication error after
 * Settings.getProductInformationTimeout, and HistoryManager keeps at most
 * Settings.getHistorySize() items, newest first. Each test restarts the process, starts a paired
 * server, marks the first launch as done and grants the camera. A late or missing answer is made
 * by holding the server object's monitor from a helper thread, which keeps StandInServer.serve
 * waiting until the monitor is released.
 */
package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.data.AbstractHistoryItem;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.google.android.material.tabs.TabLayout;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.TestPairing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Restarted first so the test begins from a fresh process state.
        host.killProcess();
        server = TestPairing.startPairedServer(app);
        // Marks the first launch as done before the app is launched.
        ValuesStore.setFirstTimeLaunch(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scannedProductIsListedAfterRestartAndReopensFromItsRow() throws InterruptedException {
        openMain();
        host.current().findViewById(R.id.scanning_mode_manual).performClick();
        host.idle();
        ((EditText) host.current().findViewById(R.id.hrc_input_text)).setText("4KMT7M2Q9X1B");
        host.current().findViewById(R.id.hrc_check_btn).performClick();
        // The check ends on ProductInfoActivity; the history entry it leaves is read back after
        // the restart.
        host.waitUntil(() -> host.current() instanceof ProductInfoActivity, 10000);

        // Restart, so the list below must come from stored history and not from memory.
        host.killProcess();
        openMain();
        ((TabLayout) host.current().findViewById(R.id.tabs)).getTabAt(3).select();
        host.idle();
        // Index 3 selected above is the history tab; its list holds the one product scanned.
        ListView products = host.current().findViewById(R.id.listview_products_history);
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Agua mineral 500 ml", rowText(products, 0));

        // the server answers the re-check 1.5 s late; a user's wait (the runner's) lets that time pass for real
        CountDownLatch held = new CountDownLatch(1);
        ExecutorService slowServer = Executors.newSingleThreadExecutor();
        slowServer.submit(() -> {
            synchronized (server) { // StandInServer.serve waits for it
                held.countDown();
                Thread.sleep(1500);
            }
            return null;
        });
        // shutdown lets the pool's single thread end once its task returns.
        slowServer.shutdown();
        held.await();
        products.performItemClick(null, 0, 0);
        // host.pass lets 3000 go by in real time, twice the 1500 hold, so the late answer lands
        // inside it.
        host.pass(3000);
        assertTrue(host.current() instanceof ProductInfoActivity);
        assertTrue(host.visibleTexts().contains("Agua mineral 500 ml"));
    }

    /** A row re-checked once, then again while the server gives no answer: the wait ends in the communication error. */
    @Test
    public void reCheckWithoutAnswerTimesOutAfterAnAnsweredOne() throws Exception {
        LocalProductInfo scanned = new LocalProductInfo("4KMT7M2Q9X1B", true, null, 0, null, null);
        // Added straight to HistoryManager with a result, so the row exists without a first scan.
        scanned.setResult(AbstractHistoryItem.Result.GENUINE);
        new HistoryManager(app).addItem(scanned);
        openMain();
        ((TabLayout) host.current().findViewById(R.id.tabs)).getTabAt(3).select();
        host.idle();
        ListView products = host.current().findViewById(R.id.listview_products_history);
        // This first re-check is answered normally.
        products.performItemClick(null, 0, 0);
        host.waitUntil(() -> host.current() instanceof ProductInfoActivity, 10000);
        host.pressBack();

        CountDownLatch held = new CountDownLatch(1);
        // answer stays closed until the finally block, so the server stays blocked for the whole
        // wait.
        CountDownLatch answer = new CountDownLatch(1);
        ExecutorService silentServer = Executors.newSingleThreadExecutor();
        silentServer.submit(() -> {
            synchronized (server) { // StandInServer.serve waits for it
                held.countDown();
                answer.await();
            }
            return null;
        });
        silentServer.shutdown();
        held.await();
        try {
            products.performItemClick(null, 0, 0);
            // Advancing by the product information timeout makes the screen give up on the blocked
            // request.
            host.advance(Settings.getProductInformationTimeout());
            assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(app.getString(R.string.request_failed_popup_title_communication_error)));
        } finally {
            // Released even when an assertion fails, so the helper thread and the server are not
            // left blocked.
            answer.countDown();
        }
    }

    /** The lists keep the newest first and at most Settings.getHistorySize() items, also on file. */
    @Test
    public void historyKeepsNewestFirstUpToItsSize() {
        HistoryManager history = new HistoryManager(app);
        // i runs from 0 to the size inclusive, so size + 1 items are added; with a size of N, HRC0
        // must drop, HRCN comes first and HRC1 last.
        for (int i = 0; i <= Settings.getHistorySize(); i++) {
            history.addItem(new LocalProductInfo("HRC" + i, true, null, 0, null, null));
        }
        // Restart, so the list is read back from file.
        host.killProcess();
        LocalProductInfo[] kept = new HistoryManager(app).getListOfProductItems();
        assertEquals(Settings.getHistorySize(), kept.length);
        assertEquals("HRC" + Settings.getHistorySize(), kept[0].getHrc());
        assertEquals("HRC1", kept[kept.length - 1].getHrc());
    }

    private void openMain() {
        host.launch();
        // Advancing 2000 after launch is what brings the app to the main screen the tests use
        // next.
        host.advance(2000);
    }

    private static String rowText(ListView list, int position) {
        // Asks the adapter for the row view directly, so the text can be read without the list
        // having laid the row out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.historyItemDescription_txt)).getText().toString();
    }
}

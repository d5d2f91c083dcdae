/*
 * Runs the app's server requests end to end under Robolectric, against a server started before
 * each test and stopped after it. Tests either bind ServerService directly through binder, which
 * records every answer by request id, or go through ProductInformationBindService via product,
 * which waits for the product answer and, when asked, for the image that answer names. Seven of
 * the nine tests pair first through TestPairing.pair so their requests are authenticated;
 * pairingRefusedByLicenceCheck and tokenRefreshReachesMessagingService do not pair. Answers arrive
 * on a worker thread, so tests poll with host.waitUntil up to TIMEOUT instead of asserting at
 * once. parse and json turn the raw answer bytes into JSON or a ProductInformation.
 */
package ec.gob.aduana.verificame.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportData;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.Error;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.RawData;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.utils.CommonUtils;
import com.google.firebase.messaging.FirebaseMessagingService;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.TestPairing;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.datatypes.ReportingResponse;
import ec.gob.aduana.verificame.push.PushReceiver;
import ec.gob.aduana.verificame.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's requests through ServerService, its bind services and ServerServiceHelper, against the
 * stand-in server: refused by the licence check when the app pairs, authenticated after a pairing
 * done behind the check (TestPairing).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    /**
     * Limit given to every host.waitUntil in this class, so a slow round trip through the worker
     * thread and the server has room before a test fails.
     */
    private static final long TIMEOUT = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AppHost host;

    @Before
    public void startServer() throws Exception {
        // A server is started per test and stopped in stopServer, so the requests read back with
        // getReceived come from the running test.
        server = TestPairing.startServer();
        host = new AppHost();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pairingRefusedByLicenceCheck() {
        // Synchronized because the listener registered in binder writes from the service's worker
        // thread while the test thread reads.
        Map<Integer, DataType> answers = Collections.synchronizedMap(new HashMap<>());
        binder(answers);
        // No pairing was done here, so the product request itself is refused and its answer is an
        // Error.
        DataType answer = product(new LocalProductInfo("4KMT7M2Q9X1B", true, null, 0, null, null), false)[0];
        assertEquals(Error.Code.AUTHENTICATION_FAILED, ((Error) answer).getCode());
        // the background pairing queued at start-up was refused the same way
        assertEquals(2, answers.size());
        // Two answers means the start-up pairing plus the product request; the smaller request id
        // is the earlier one, so the minimum key picks the pairing.
        assertEquals(Error.Code.AUTHENTICATION_FAILED, ((Error) answers.get(Collections.min(answers.keySet()))).getCode());
        // A refused pairing must leave no authentication client stored.
        assertNull(ValuesStore.getAuthenticationClient(app));
    }

    @Test
    public void productVerificationWithImage() throws Exception {
        TestPairing.pair(app);
        // With withImage set, product chains a bitmap request from the answer's image URL, so
        // answers[1] holds the image bytes.
        DataType[] answers = product(new LocalProductInfo("4KMT7M2Q9X1B", false, null, 0, null, null), true);
        ProductInformation product = parse(answers[0]);
        assertEquals(ProductInformation.Authenticity.GENUINE, product.getMaterialAuthenticity());
        assertEquals("Agua mineral 500 ml", product.getDescription());
        // The image must come back byte for byte as the file on disk.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/images/bottle.png")), ((RawData) answers[1]).getData());
    }

    @Test
    public void historyRecheck() throws Exception {
        TestPairing.pair(app);
        LocalProductInfo info = new LocalProductInfo("2PWZ9F4K7S3E", true, null, 0, null, null);
        // A verification id sends the request down the history re-check path; the answer must
        // carry the same id back, checked below.
        info.setVerificationId("7");
        ProductInformation product = parse(product(info, false)[0]);
        assertEquals(ProductInformation.Authenticity.FAKE, product.getMaterialAuthenticity());
        assertEquals("7", product.getVerificationId());
    }

    @Test
    public void reportReturnsIncidentNumber() throws Exception {
        TestPairing.pair(app);
        UserReportBindService reports = new UserReportBindService(app);
        // One-element array so the anonymous listener can set the flag that the test thread polls.
        boolean[] connected = {false};
        reports.bindService(new UserReportBindService.UserReportServiceListener() {
            public void onReportResponse(DataType result) {}
            public void onServiceConnected() { connected[0] = true; }
            public void onServiceDisconnected() {}
        });
        // sendRequest is only tried once the service reports it is connected.
        host.waitUntil(() -> connected[0], TIMEOUT);
        DataType[] answer = new DataType[1];
        // The callback stores the answer, and the assignment's value being non-null is what it
        // returns as true.
        assertTrue(reports.sendRequest(new ReportData("Precio", null, null, null, null, "Ana", "ana@example.org", "Sello roto", null, "Quito", null),
                message -> (answer[0] = (DataType) message.obj) != null));
        host.waitUntil(() -> answer[0] != null, TIMEOUT);
        ReportingResponse response = ReportingResponse.fromJsonObject(json(answer[0]));
        assertEquals("INC-000001", response.getIncidentNumber());
        // Checks the request body as well: the user message reaches the server under
        // reportingRequest.
        assertEquals("Sello roto", server.getReceived("/reporting/").get(0).getJSONObject("reportingRequest").getString("userMessage"));
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        TestPairing.pair(app);
        // No listener is passed, so the test polls the server's record of /feedback/ instead of
        // waiting for an answer.
        ServerServiceHelper.sendUserFeedback(app, "12", true, "3");
        host.waitUntil(() -> !server.getReceived("/feedback/").isEmpty(), TIMEOUT);
        JSONObject feedback = server.getReceived("/feedback/").get(0).getJSONObject("feedback");
        assertEquals("12", feedback.getString("queryId"));
        // The boolean true arrives at the server as the string "true".
        assertEquals("true", feedback.getString("mismatch"));
    }

    @Test
    public void otpRollsAndDesyncedOtpResyncs() throws Exception {
        TestPairing.pair(app);
        // Otp stored by pairing, kept so it can be written back later.
        String otp = ValuesStore.getAuthenticationClient(app).get("otp");
        product(new LocalProductInfo("8HAR3D6W5N0C", true, null, 0, null, null), false);
        Map<String, String> client = ValuesStore.getAuthenticationClient(app);
        // A successful request replaces the stored otp.
        assertNotEquals(otp, client.get("otp"));

        // Writes the old otp back, leaving the client out of step with the server.
        client.put("otp", otp);
        ValuesStore.setAuthenticationClient(app, client);
        // SecureCommunication gets the context again after the stored client changed; the request
        // below must still be answered FOUND, so the stale otp is resynced rather than refused.
        SecureCommunication.getInstance().setApplicationContext(app);
        assertEquals(ProductInformation.Authenticity.FOUND,
                parse(product(new LocalProductInfo("8HAR3D6W5N0C", true, null, 0, null, null), false)[0]).getMaterialAuthenticity());
    }

    @Test
    public void statisticsSentOnStop() throws Exception {
        TestPairing.pair(app);
        StatsManager stats = StatsManager.getInstance();
        // Cleared first so only the session built here can show up in the upload.
        stats.clearMap();
        stats.createScanSessionStats();
        stats.getScanSessionStats().putStats("step3.product.request.duration", "120");
        stats.saveScanSessionStats();
        // Starting MainActivity and pressing back stops it, which is when statistics must be sent.
        host.start(new Intent(app, MainActivity.class));
        host.pressBack();
        host.waitUntil(() -> !server.getReceived("/statistics/").isEmpty(), TIMEOUT);
        // Each session's values arrive nested under performance inside the scanPerformance array.
        assertTrue(server.getReceived("/statistics/").get(0).getJSONArray("scanPerformance").toString()
                .contains("{\"performance\":{\"step3.product.request.duration\":\"120\"}}"));
    }

    @Test
    public void tokenRefreshReachesMessagingService() {
        // A stored client with a device id, to see that a new token removes it.
        ValuesStore.setAuthenticationClient(app, Collections.singletonMap("deviceID", "d1"));
        // Exactly one service in the app's package must handle the messaging event, and it must be
        // PushReceiver.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
        assertEquals(1, services.size());
        assertEquals(PushReceiver.class.getName(), services.get(0).serviceInfo.name);
        // Delivers a new-token intent to PushReceiver the way the messaging system would start it.
        Robolectric.buildService(PushReceiver.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", "token-2")).create().startCommand(0, 1);
        assertEquals("token-2", ValuesStore.getRegistrationId(app));
        // After the new token is stored, the authentication client is gone.
        assertNull(ValuesStore.getAuthenticationClient(app));
    }

    @Test
    public void errorAnswersMapToCodes() throws Exception {
        TestPairing.pair(app);
        Map<Integer, DataType> answers = Collections.synchronizedMap(new HashMap<>());
        ServerService.ServiceBinder binder = binder(answers);
        // A code the server does not know gives RESOURCE_NOT_FOUND.
        int notFound = binder.requestProductInformationWithNS("ZZZZZZZZZZZZ", true, null, 0, null, null);
        // A null code gives COMMUNICATION_ERROR, not a not-found answer.
        int bad = binder.requestProductInformationWithNS(null, true, null, 0, null, null);
        // With the two requests above, the loop's 29 make 31, so only the loop's last call goes
        // past the server's per-minute allowance.
        int last = 0;
        for (int i = 0; i < 29; i++) { // the 31st request in a minute is one too many (data file)
            last = binder.requestProductInformationFromHistory("4KMT7M2Q9X1B", "1");
        }
        // Copied into an effectively final local so the lambda can use it.
        int lastId = last;
        host.waitUntil(() -> answers.containsKey(lastId), TIMEOUT);
        assertEquals(Error.Code.RESOURCE_NOT_FOUND, ((Error) answers.get(notFound)).getCode());
        assertEquals(Error.Code.COMMUNICATION_ERROR, ((Error) answers.get(bad)).getCode());
        Error tooMany = (Error) answers.get(last);
        assertEquals(Error.Code.ALLOWANCE_EXCEEDED, tooMany.getCode());
        // The allowance error carries a positive number as its data.
        assertTrue((Integer) tooMany.getData() > 0);
    }

    @Test
    public void listenerLeavingOnItsAnswerKeepsTheWorkerAnswering() throws Exception {
        TestPairing.pair(app);
        Map<Integer, DataType> answers = Collections.synchronizedMap(new HashMap<>());
        ServerService.ServiceBinder binder = binder(answers);
        // This listener removes itself while an answer is being delivered; the test only passes if
        // the second request is still answered to the map listener afterwards.
        binder.registerListener(new ServerService.Listener() {
            public void onResponse(int requestId, DataType result) { binder.unregisterListener(this); }
        });
        binder.requestProductInformationFromHistory("4KMT7M2Q9X1B", "1");
        int second = binder.requestProductInformationFromHistory("4KMT7M2Q9X1B", "1");
        host.waitUntil(() -> answers.containsKey(second), TIMEOUT);
    }

    /** Binds to ServerService and collects every answer it gives (synchronized map: worker thread). */
    private ServerService.ServiceBinder binder(Map<Integer, DataType> answers) {
        // One-element array so the connection callback can hand the binder back to this method.
        ServerService.ServiceBinder[] binder = new ServerService.ServiceBinder[1];
        app.bindService(new Intent(app, ServerService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = (ServerService.ServiceBinder) service;
                // Registered on connect, before binder returns, so answers to every request the
                // caller makes afterwards are recorded.
                binder[0].registerListener((id, result) -> answers.put(id, result));
            }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // Binding connects asynchronously; the method returns only once onServiceConnected has
        // run.
        host.waitUntil(() -> binder[0] != null, TIMEOUT);
        return binder[0];
    }

    /** Asks for the product as the scan does, then, with withImage, for its image. */
    private DataType[] product(LocalProductInfo info, boolean withImage) {
        // Slot 0 takes the product answer, slot 1 the image; the wait below ends on slot 1 when
        // withImage is set, otherwise on slot 0.
        DataType[] answers = new DataType[2];
        ProductInformationBindService service = new ProductInformationBindService();
        service.registerListener(new ProductInformationBindService.Listener() {
            public void onUpdateProductData(DataType data) {
                answers[0] = data;
                if (withImage) {
                    // The image URL comes from the product answer, so the image request can only
                    // follow it.
                    service.requestBitmap(parse(data).getImageUrl());
                }
            }
            public void onUpdateProductImage(DataType image) { answers[1] = image; }
        });
        // Binding with info starts the request; its answers come back through the listener above.
        service.bindService(app, info);
        host.waitUntil(() -> answers[withImage ? 1 : 0] != null, TIMEOUT);
        return answers;
    }

    private static ProductInformation parse(DataType answer) {
        return ProductInformation.fromJsonObject(json(answer));
    }

    private static JSONObject json(DataType answer) {
        // The raw bytes are decoded with the platform default charset before JSON parsing.
        return CommonUtils.convertJsonStringToJsonObject(new String(((RawData) answer).getData()));
    }
}

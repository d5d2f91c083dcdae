package ec.gob.aduana.verificame;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.licensing.LicensingServiceStandIn;
import com.belnovik.access.client.AuthenticationClient;
import com.belnovik.access.client.ConfirmationData;
import com.belnovik.access.client.PairingClient;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.net.IResponse;
import com.belnovik.ssavp.sclib.net.Requester;
import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;
import com.belnovik.ssavp.sclib.net.protocol.api.AuthenticationApi;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthConfirmation;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthFinish;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthInit;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ec.gob.aduana.verificame.service.ServerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part when the app runs on Robolectric, which only records what the app asks of the
 * system: creates the app's content providers, runs the main looper, creates the services the app starts and hands back the binders it
 * binds (the licensing service is the always-refusing stand-in), and starts the activities the app
 * starts, passing results back to the caller of startActivityForResult.
 */
public class AppHost {

    private static final String LICENSING_ACTION = "com.android.vending.licensing.ILicensingService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private int startId;

    public AppHost() {
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent serverIntent = new Intent(app, ServerService.class);
        IBinder server = service(ServerService.class).get().onBind(serverIntent);
        shadowApp.setComponentNameAndServiceForBindService(serverIntent.getComponent(), server);
        Intent licensing = new Intent(LICENSING_ACTION).setPackage("com.android.vending");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(licensing,
                new ComponentName("com.android.vending", LicensingServiceStandIn.class.getName()),
                service(LicensingServiceStandIn.class).get().onBind(licensing));
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> serviceClass) {
        return (ServiceController<T>) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create());
    }

    /** Starts the app from its launcher activity. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            if (!activities.isEmpty()) {
                activities.peek().pause();
            }
            activities.push(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Runs the main looper and does what the app asked of the system meanwhile, until all is quiet. */
    public void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverServices() | followActivities();
        }
    }

    /** Lets the given time pass on the app's clock, running what falls due. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Idles until the condition holds (background threads, e.g. the server worker, run meanwhile). */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on " + current());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public void pressBack() {
        current().onBackPressed();
        idle();
    }

    private boolean deliverServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // Robolectric also records binds; one to another app's service (licensing) is no start
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    private boolean followActivities() {
        boolean changed = false;
        // finished activities leave the stack, handing their result to the one below
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = activities.pop();
            ShadowActivity shadowFinished = shadowOf(finished.get());
            finished.pause().stop().destroy();
            if (!activities.isEmpty()) {
                try {
                    shadowOf(activities.peek().get()).receiveResult(finished.getIntent(),
                            shadowFinished.getResultCode(), shadowFinished.getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // a plain startActivity: nothing to hand back
                }
                activities.peek().resume();
            }
            changed = true;
        }
        Intent started;
        while ((started = shadowApp.getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                start(started);
                changed = true;
            }
        }
        return changed;
    }

    /** The texts shown on the current screen, in layout order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collectTexts(current().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Pairs this device with the app's server (the stand-in must be running) by the steps that
     * follow the licence check in SecureCommunication (init, then confirm with no licence, finish,
     * sync), stores the client with ValuesStore and lets SecureCommunication load it, as at a start.
     * Call before the first idle(), so the background pairing queued at start finds the client.
     */
    public void pairBehindLicenceCheck() throws Exception {
        PairingClient pairing = new PairingClient(Settings.getStaticRegistrationID(), CommonUtils.getDeviceInfo(app));
        Requester requester = new Requester();
        AuthInit init = AuthInit.fromJsonObject(answer(requester.execute(
                AuthenticationApi.createAuthenticationInitRequest(pairing.getPushToken(), pairing.getFootprint()))));
        pairing.updateFromPush(init.getKt());
        AuthConfirmation confirmation = AuthConfirmation.fromJsonObject(answer(requester.execute(
                AuthenticationApi.createConfirmRequest(init.getSession(), "null!!null"))));
        ConfirmationData confirmed = pairing.confirm(confirmation.getA(), confirmation.getEncryptedV());
        AuthenticationClient client = pairing.buildClient(AuthFinish.fromJsonObject(answer(requester.execute(
                AuthenticationApi.createFinishRequest(init.getSession(), confirmed.getB(), confirmed.getM1())))).getM2());
        client.syncOTP(AuthenticationApi.extractAuthOtp(requester.execute(
                AuthenticationApi.createSynchronizationRequest(client.getDeviceID(), client.getSynchronizationToken()))));
        ValuesStore.setAuthenticationClient(app, client.toMap());
        SecureCommunication.getInstance().setApplicationContext(app);
    }

    private static JSONObject answer(IResponse response) throws Exception {
        return new JSONObject(new String(response.getResponse(), "UTF-8"));
    }
}

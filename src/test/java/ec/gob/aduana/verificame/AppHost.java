package ec.gob.aduana.verificame;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.licensing.LicensingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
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
            busy = deliverServices() | followActivities() | createSurfaces();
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
                continue; // a bind by implicit intent (the licensing service, bound in the constructor)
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
     * Delivers the image as the camera's next preview frame: turned to the sensor's landscape
     * orientation (the app shows the preview turned by 90 degrees), scaled to the preview size
     * and coded as NV21, as a camera does.
     */
    public void deliverPreviewFrame(Bitmap image) {
        Camera camera = HostCamera.opened();
        if (camera == null) {
            throw new IllegalStateException("no camera open");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Matrix toSensor = new Matrix();
        toSensor.postRotate(-90);
        Bitmap turned = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), toSensor, true);
        Bitmap frame = Bitmap.createScaledBitmap(turned, size.width, size.height, true);
        int[] argb = new int[size.width * size.height];
        frame.getPixels(argb, 0, size.width, 0, 0, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        int uv = size.width * size.height;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int c = argb[y * size.width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * size.width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = uv + (y / 2) * size.width + x;
                    nv21[i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        Shadow.<ShadowCamera>extract(camera).invokePreviewCallback(nv21);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private final Set<SurfaceHolder> createdSurfaces = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Creates the surface of each shown, laid-out SurfaceView of the current screen once, as a
     * device does: its callbacks get surfaceCreated, then surfaceChanged with the view's size.
     */
    private boolean createSurfaces() {
        return current() != null && createSurfaces(current().getWindow().getDecorView());
    }

    private boolean createSurfaces(View view) {
        boolean created = false;
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadow.<ShadowSurfaceView>extract(view).getFakeSurfaceHolder();
            if (createdSurfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
                created = true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                created |= createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
        return created;
    }
}

package ec.gob.aduana.verificame;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.vending.licensing.LicensingServiceStandIn;
import com.belnovik.ssavp.sclib.data.HistoryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
        // view animations run as a device runs them, as their views are drawn at the clock's time;
        // Robolectric's own runner would run each to its end at once, moving the clock on by its length
        ShadowView.setUseRealViewAnimations(true);
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        backCamera.orientation = 90;
        ShadowCamera.addCameraInfo(0, backCamera);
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
        drawFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * Draws the screen's windows at the clock's time (scaled into a single pixel, to nowhere), as a
     * device draws its next frame: a view animation started meanwhile starts now, one past its
     * end ends. A drawing of the screen after it shows the screen at that time.
     */
    public void drawFrame() {
        for (View window : screenWindows()) {
            if (!window.isAttachedToWindow()) {
                continue; // added meanwhile: its first frame comes with its first layout
            }
            Canvas nowhere = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            nowhere.scale(1f / Math.max(1, window.getWidth()), 1f / Math.max(1, window.getHeight()));
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(nowhere);
        }
    }

    /**
     * Lets the given time pass as a user waits: real time (the app's timeouts read the wall clock,
     * and its background threads run meanwhile) and the app's clock, in 50 ms steps.
     */
    public void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            advance(50);
        }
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

    /** The user leaves the app (the home button) and comes back to it: the current activity is paused and stopped, then restarted and resumed. */
    public void leaveAndReturn() {
        activities.peek().pause().stop().restart().resume();
        idle();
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
                continue; // Robolectric lists bound intents too; an implicit one (the licensing service) can only be bound
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).withIntent(delivered(intent)).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** The intent as the system delivers it to another component: a copy through a Parcel. */
    private Intent delivered(Intent sent) {
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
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

    /** The texts shown on the current screen (its window and the dialogs above it), in layout order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        for (View window : screenWindows()) {
            collectTexts(window, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!drawn(view)) {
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
     * Whether the view is drawn on the screen: it and its parents are visible or, as a device draws
     * them meanwhile, invisible with an animation running, and it has an area on the screen.
     */
    public static boolean drawn(View view) {
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            View shown = (View) parent;
            if (shown.getVisibility() != View.VISIBLE && (shown.getAnimation() == null || shown.getAnimation().hasEnded())) {
                return false;
            }
        }
        return view.getGlobalVisibleRect(new Rect());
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

    /** The windows on the screen, bottom to top: the current activity's and those shown above it (its dialogs, popups). */
    public List<View> screenWindows() {
        List<View> shown = new ArrayList<>();
        if (current() == null) {
            return shown;
        }
        View decor = current().getWindow().getDecorView();
        shown.add(decor);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        if (windows.contains(decor)) {
            for (View window : windows.subList(windows.indexOf(decor) + 1, windows.size())) {
                if (window.getVisibility() == View.VISIBLE && activityOf(window.getContext()) == current()) {
                    shown.add(window);
                }
            }
        }
        return shown;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Answers the current activity's last permission request as the user does in the system's dialog, which pauses it meanwhile. */
    public void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission requested");
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activities.peek().pause();
        if (granted) {
            shadowApp.grantPermissions(request.requestedPermissions);
        }
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        activities.peek().resume();
        idle();
    }

    /**
     * Another app's part (e.g. the camera app): does that app's work on the newest intent the
     * current activity started for a result outside this app, then hands back resultCode and data.
     */
    public void answerOutsideRequest(Consumer<Intent> work, int resultCode, Intent data) {
        Intent request = shadowOf(current()).getNextStartedActivityForResult().intent;
        work.accept(request);
        shadowOf(current()).receiveResult(request, resultCode, data);
        idle();
    }

    /**
     * The system kills the app's process (no lifecycle callbacks run): its activities go and so
     * does the app's state that lives only in memory (the history buffers, read again from their
     * files by the next HistoryManager). launch() starts the app again.
     */
    public void killProcess() {
        activities.clear();
        try {
            for (String buffer : new String[]{"productBuffer", "reportBuffer"}) {
                Field field = HistoryManager.class.getDeclaredField(buffer);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Set<SurfaceHolder> createdSurfaces = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Creates the surface of each shown, laid-out SurfaceView of the current screen once, as a
     * device does: its callbacks get surfaceCreated, then surfaceChanged with the view's size
     * (Robolectric's holders never call back and have no Surface).
     */
    private boolean createSurfaces() {
        return current() != null && createSurfaces(current().getWindow().getDecorView());
    }

    private boolean createSurfaces(View view) {
        boolean created = false;
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0) {
            ShadowSurfaceView.FakeSurfaceHolder fake = Shadow.<ShadowSurfaceView>extract(view).getFakeSurfaceHolder();
            if (createdSurfaces.add(fake)) {
                Surface surface = new Surface();
                SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                        new Class<?>[]{SurfaceHolder.class},
                        (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
                for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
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

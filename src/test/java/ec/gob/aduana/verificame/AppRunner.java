/*
 * Drives the app under Robolectric from a small script and records what each step leaves on
 * screen. main hands its arguments to the single JUnit test through a system property, since
 * JUnitCore passes none. run registers a camera activity, clears old screenshots and launches the
 * app through AppHost. It then alternates perform, which turns one command line into touches, text
 * or host calls, and show, which prints and saves the screen. show also notes any activity the app
 * starts outside its own package in outsideRequest, so a later "result" command can answer it;
 * step numbers the output of each show.
 */
package ec.gob.aduana.verificame;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on the Robolectric host as a user would: starts it from its launcher, then takes one
 * command a line (from the arguments, split at ';', or else from stdin), and after each prints the
 * screen's visible texts and saves a screenshot to target/screens/NN-Activity.png. Commands:
 * tap ID|TEXT [N] (N: its N-th clickable view, e.g. a tab), type ID TEXT, done ID (the keyboard's action key),
 * swipe ID left|right, back, wait MS, menu ID|TITLE, allow, deny
 * (the permission request), frame IMAGE-FILE (a camera preview frame),
 * result RESULT_OK|RESULT_CANCELED [IMAGE-FILE] (answers an outside app, e.g. the camera app), quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Arguments are joined with spaces and read back by run, which splits at ';'; the process
     * exits with 0 only when the test passed, after printing each failure's trace.
     */
    public static void main(String[] args) {
        System.setProperty("app.commands", String.join(" ", args));
        Result result = new JUnitCore().run(AppRunner.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Emptied at the start of each run, so it holds only this run's screenshots.
     */
    private final File screens = new File("target/screens");
    private AppHost host;
    /**
     * Set by show from the app's startActivityForResult calls and cleared by answerOutsideApp, so
     * each outside request can be answered once.
     */
    private ShadowActivity.IntentForResult outsideRequest;
    /**
     * Counts show calls, launch included, so the launch screen is 00 and the first command's is
     * 01.
     */
    private int step;

    @Test
    public void run() throws IOException {
        // the device's camera app, which answers ACTION_IMAGE_CAPTURE
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        // Without an activity and an intent filter with CATEGORY_DEFAULT for ACTION_IMAGE_CAPTURE,
        // the package manager finds no app to take a picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        host = new AppHost();
        host.launch();
        host.idle();
        show("launch");
        String given = System.getProperty("app.commands", "").trim();
        // Arguments win over stdin; "tap login;wait 500" becomes two lines.
        BufferedReader commands = new BufferedReader(given.isEmpty() ? new InputStreamReader(System.in) : new StringReader(given.replace(';', '\n')));
        // Input ends at end of stream or at a line that is exactly "quit" after trimming.
        for (String line = commands.readLine(); line != null && !line.trim().equals("quit"); line = commands.readLine()) {
            if (!line.isBlank()) {
                try {
                    // At most three parts, so the last one keeps its spaces: "type name Ana Ruiz"
                    // gives type, name and "Ana Ruiz".
                    perform(line.trim().split("\\s+", 3));
                } catch (RuntimeException | Error e) {
                    e.printStackTrace(System.out);
                }
                try {
                    show(line.trim());
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out); // the app failed to draw its screen
                }
            }
        }
    }

    private void perform(String[] command) throws IOException {
        switch (command[0]) {
            case "tap":
                // the whole rest of the line is the text, but for a number at its end: N
                String[] nth = (command.length > 2 ? command[1] + " " + command[2] : command[1]).split(" (?=\\d+$)");
                // The one-element array is the counter shared through the recursion of clickable;
                // indices start at 0.
                View view = nth.length > 1 ? clickable(find(nth[0]), Integer.parseInt(nth[1]), new int[1]) : find(nth[0]);
                Rect shown = new Rect();
                view.getGlobalVisibleRect(shown);
                // A tap is a gesture whose start and end coincide, so touch sends no move events
                // for it.
                touch(view.getRootView(), shown.exactCenterX(), shown.exactCenterY(), shown.exactCenterX(), shown.exactCenterY());
                break;
            case "type":
                ((TextView) find(command[1])).setText(command.length > 2 ? command[2] : "");
                break;
            case "done":
                ((TextView) find(command[1])).onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's action key
                break;
            case "swipe":
                View pager = find(command[1]);
                Rect area = new Rect();
                pager.getGlobalVisibleRect(area);
                // The finger travels between 80% and 20% of the view's width at its vertical
                // centre; "left" starts at the right side and moves left.
                float from = area.left + area.width() * 0.8f, to = area.left + area.width() * 0.2f;
                boolean left = command[2].equals("left");
                touch(pager.getRootView(), left ? from : to, area.exactCenterY(), left ? to : from, area.exactCenterY());
                break;
            case "back":
                host.pressBack();
                break;
            case "wait":
                host.pass(Long.parseLong(command[1]));
                break;
            case "menu":
                selectMenuItem(command[1]);
                break;
            case "allow":
            case "deny":
                host.answerPermissions(command[0].equals("allow"));
                break;
            case "frame":
                host.deliverPreviewFrame(BitmapFactory.decodeFile(command[1]));
                break;
            case "result":
                answerOutsideApp(command[1].equals("RESULT_OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        command.length > 2 ? new File(command[2]) : null);
                break;
            default:
                System.out.println("! unknown command: " + command[0]);
        }
        // Runs after every command, unknown ones included.
        host.idle();
    }

    /** A finger down at one point, moved in steps to another, and lifted. */
    private void touch(View window, float x, float y, float toX, float toY) {
        // All events of one gesture share this down time; moves follow at 10 ms steps and the lift
        // at 110 ms.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up to ten moves, each at i/10 of the way: from x 800 to 200 they go 740, 680, and so on
        // to 200.
        for (int i = 1; i <= 10 && (x != toX || y != toY); i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        host.advance(500);
    }

    /**
     * The view on screen with that id name, text or description (topmost window first); else one
     * scrolled out of sight, brought into view as a user scrolls to it.
     */
    private View find(String name) {
        // getIdentifier gives 0 when no id has that name, and then only text or description can
        // match.
        int id = host.current().getResources().getIdentifier(name, "id", host.current().getPackageName());
        // The first pass accepts only views already on screen; the second also takes
        // hidden-by-scroll ones and scrolls to them.
        for (boolean scroll : new boolean[]{false, true}) {
            // Windows are searched from the end of the list, taken as topmost.
            for (int i = host.screenWindows().size() - 1; i >= 0; i--) {
                View found = find(host.screenWindows().get(i), id, name, scroll);
                if (found != null) {
                    host.idle();
                    return found;
                }
            }
        }
        throw new IllegalArgumentException("not on screen: " + name);
    }

    private static View find(View view, int id, String name, boolean scroll) {
        // Invisible or gone views are skipped with their whole subtree; in the first pass, so are
        // views with no visible area.
        if (view.getVisibility() != View.VISIBLE || !(scroll || view.getGlobalVisibleRect(new Rect()))) {
            return null;
        }
        // A view matches by id, by content description or by the exact text of a TextView.
        if ((id != 0 && view.getId() == id) || name.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
            if (scroll) {
                // Passing true asks scrolling parents to move at once. If the view is still not
                // visible, this branch returns null and the caller goes on to the next sibling.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            }
            return view.getGlobalVisibleRect(new Rect()) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, name, scroll);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The index-th clickable view inside the view (e.g. a tab of a TabLayout). */
    private static View clickable(View view, int index, int[] seen) {
        // The post-increment counts every clickable view in depth-first order, the given view
        // included, so index 0 is the view itself when it is clickable.
        if (view.isClickable() && seen[0]++ == index) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), index, seen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an item of the toolbar's menu (the overflow menu), by id name or title. */
    private void selectMenuItem(String name) {
        // The toolbar must have the id name "toolbar" in the current activity.
        Toolbar toolbar = host.current().findViewById(host.current().getResources().getIdentifier("toolbar", "id", host.current().getPackageName()));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.equals(String.valueOf(item.getTitle())) || name.equals(host.current().getResources().getResourceEntryName(item.getItemId()))) {
                // Runs the item by its id as if the user had chosen it.
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + name);
    }

    /** Answers the last startActivityForResult to another app, writing the image where it asked for one. */
    private void answerOutsideApp(int resultCode, File image) throws IOException {
        if (outsideRequest == null) {
            throw new IllegalStateException("no outside app was asked for a result");
        }
        Intent result = new Intent();
        // When the request named an output URI, the image bytes are written there and the result
        // carries no data. Otherwise the file's URI becomes the result's data.
        Uri output = outsideRequest.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (image != null && output != null) {
            try (OutputStream out = host.current().getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(image.toPath()));
            }
        } else if (image != null) {
            result.setData(Uri.fromFile(image));
        }
        // After delivery the request is forgotten, so a second "result" without a new request
        // fails.
        shadowOf(host.current()).receiveResult(outsideRequest.intent, resultCode, result);
        outsideRequest = null;
    }

    /** Prints what is on the screen and saves a screenshot of it. */
    private void show(String command) throws IOException {
        Activity activity = host.current();
        String name = activity == null ? "none" : activity.getClass().getSimpleName();
        System.out.printf("%n== %02d %s -> %s%n", step, command, name);
        // Drains every start-for-result intent queued since the last show.
        for (ShadowActivity.IntentForResult started; activity != null && (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Permission requests are only printed; "allow" and "deny" answer them through the
            // host.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                System.out.println("   [asks for permissions] " + String.join(", ", started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else if (started.intent.getComponent() == null || !started.intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("   [asked another app] " + started.intent + (started.intent.getExtras() != null ? " " + started.intent.getExtras() : ""));
                // Only requests with a request code of 0 or more replace the kept one, and the
                // latest of these wins.
                outsideRequest = started.requestCode >= 0 ? started : outsideRequest;
            }
        }
        // Reset after printing, so the same toast is not printed again by the next show.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        if (activity != null) {
            // drawn first: the app's views finish their scrolls and animations when drawn
            host.drawFrame();
            View decor = activity.getWindow().getDecorView();
            // The screenshot has the decor view's size. Windows are drawn in list order, each at
            // its screen position.
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            for (View window : host.screenWindows()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // A dimming window darkens all that was drawn before it: a dimAmount of 0.6
                    // gives alpha 153.
                    canvas.drawARGB((int) (params.dimAmount * 255), 0, 0, 0);
                }
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
            for (String text : host.visibleTexts()) {
                System.out.println("   " + text.replace('\n', ' '));
            }
            // Step 3 on MainActivity gives "03-MainActivity.png".
            File file = new File(screens, String.format("%02d-%s.png", step, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   [screenshot] " + file);
        }
        // Advances even when no activity is shown, so numbers stay in line with commands.
        step++;
    }
}

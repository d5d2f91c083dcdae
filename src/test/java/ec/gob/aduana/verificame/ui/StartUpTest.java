/*
 * Covers the launch flow. A first launch goes from the splash to the tutorial after 2000 ms and
 * stores a registration id, even if the app is left and returned to during the splash. With the
 * first-launch flag cleared, a tap on the splash opens the main screen. The tutorial's done button
 * appears only on its last page, opens the main screen and clears the flag. Each test drives the
 * app through its own AppHost.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.belnovik.ssavp.sclib.persistence.ValuesStore;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * JUnit creates a new test instance per test, so every test starts with a new host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void firstLaunchShowsSplashThenTutorial() {
        assertTrue(host.launch() instanceof SplashLogoActivity);
        // Moves the clock past the splash's wait so the tutorial can open.
        host.advance(2000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof StepsTutorialActivity);
        assertNotNull(ValuesStore.getRegistrationId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void splashLeftAndReturnedToStillOpensTheTutorial() {
        host.launch();
        host.advance(1000);
        // Called 1000 ms into the splash. A further 2000 ms must still reach the tutorial.
        host.leaveAndReturn();
        host.advance(2000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof StepsTutorialActivity);
    }

    @Test
    public void laterLaunchOpensMainScreenOnTap() {
        // Set before launch so the splash takes the later-launch path.
        ValuesStore.setFirstTimeLaunch(RuntimeEnvironment.getApplication(), false);
        Activity splash = host.launch();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10), stamped with the current uptime, stands for the tap.
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.idle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
    }

    @Test
    public void tutorialDoneButtonShowsAtLastStepAndOpensMainScreen() {
        host.launch();
        host.advance(2000);
        Activity tutorial = host.current();
        View done = tutorial.findViewById(R.id.button);
        assertEquals(View.INVISIBLE, done.getVisibility());
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        host.idle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
        assertFalse(ValuesStore.getFirstTimeLaunch(RuntimeEnvironment.getApplication()));
    }
}

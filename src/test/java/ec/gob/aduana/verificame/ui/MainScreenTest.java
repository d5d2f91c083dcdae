/*
 * Tests the main screen's four tabs, the tutorial link, the share menu, the location fix and the
 * camera permission. openMainScreen marks the first launch as done, launches, advances the clock
 * 2000 and returns the MainActivity then current, for direct view lookups. Permission prompts are
 * answered with host.answerPermissions, and HostCamera.opened() tells whether the scan tab opened
 * a camera.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.google.android.material.tabs.TabLayout;

import ec.gob.aduana.verificame.AppHost;
import ec.gob.aduana.verificame.HostCamera;
import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.ui.utils.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AppHost host = new AppHost();

    private MainActivity openMainScreen() {
        ValuesStore.setFirstTimeLaunch(RuntimeEnvironment.getApplication(), false);
        host.launch();
        host.advance(2000);
        return (MainActivity) host.current();
    }

    @Test
    public void fourTabsEachShowTheirScreen() {
        MainActivity main = openMainScreen();
        ViewPager pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The pager starts on index 1, the scan tab.
        assertEquals(1, pager.getCurrentItem());
        // screens and titles are indexed by tab position, in the order of the tab strip.
        Class<?>[] screens = {InformationFragment.class, ScanningFragment.class, WhistleBlowingFragment.class, HistoryFragment.class};
        String[] titles = {"Información", "Escanear", "Denunciar", "Historial"};
        // Visits 0, 2, 3 and then 1, so the starting tab is also checked after being left.
        for (int tab : new int[]{0, 2, 3, 1}) {
            tabs.getTabAt(tab).view.performClick();
            host.idle();
            // Asks the adapter for the fragment at the pager's current position, since the pager
            // keeps neighbouring pages alive as well.
            Fragment shown = ((ViewPagerAdapter) pager.getAdapter()).getActiveFragment(pager, pager.getCurrentItem());
            assertEquals(screens[tab], shown.getClass());
            // isShown requires the view and all its ancestors to be visible.
            assertTrue(shown.getView().isShown());
            assertEquals(titles[tab], ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void infoTabOpensTutorialAndBackReturns() {
        MainActivity main = openMainScreen();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        host.idle();
        // play_tutorial is on the information tab selected above.
        main.findViewById(R.id.play_tutorial).performClick();
        host.idle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof StepsTutorialActivity);
        host.pressBack();
        // Back must return to the same MainActivity instance.
        assertEquals(main, host.current());
    }

    @Test
    public void shareMenuOffersTheAppText() {
        MainActivity main = openMainScreen();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share action starts a chooser that wraps the send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void locationAllowedAtThePromptIsFollowed() {
        MainActivity main = openMainScreen();
        // Allows the permission prompt that opening the main screen raises.
        host.answerPermissions(true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-0.18);
        fix.setLongitude(-78.47);
        // Feeds a network fix; getLocation must return it as latitude then longitude.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.idle();
        // A delta of 0 means both values must match exactly.
        assertArrayEquals(new double[]{-0.18, -78.47}, main.getLocation(), 0);
    }

    @Test
    public void scanTabShowsTheCameraOnceAllowed() {
        MainActivity main = openMainScreen();
        String refusal = main.getString(R.string.camera_not_allowed_message);
        // Before the grant the scan tab shows the refusal text.
        assertTrue(host.visibleTexts().contains(refusal));
        host.answerPermissions(true);
        // After the grant the refusal text is gone and a camera has been opened.
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains(refusal));
        assertNotNull(HostCamera.opened());
    }
}

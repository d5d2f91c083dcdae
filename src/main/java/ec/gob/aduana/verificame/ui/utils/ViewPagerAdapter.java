/*
 * Feeds a view pager with four tabs, building a new fragment for each tab position in getItem. It
 * also lets callers find the fragment the fragment manager already holds for a position by
 * rebuilding that fragment's tag.
 */
package ec.gob.aduana.verificame.ui.utils;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belnovik.ssavp.sclib.log.LogUtils;

import ec.gob.aduana.verificame.ui.HistoryFragment;
import ec.gob.aduana.verificame.ui.InformationFragment;
import ec.gob.aduana.verificame.ui.ScanningFragment;
import ec.gob.aduana.verificame.ui.WhistleBlowingFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = ViewPagerAdapter.class.getSimpleName();

    /**
     * Must equal the number of positions that getItem handles, since getCount reports it to the
     * pager.
     */
    public static final int NUM_TABS = 4;
    public static final int TAB_INFO_INDEX = 0;
    public static final int TAB_SCAN_INDEX = 1;
    public static final int TAB_REPORT_INDEX = 2;
    public static final int TAB_HISTORY_INDEX = 3;

    private FragmentManager mFragmentManager;

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        LogUtils.d(TAG, "getItem() - " + position);

        switch (position) {
            // information fragment
            case TAB_INFO_INDEX:
                return new InformationFragment();
            case TAB_SCAN_INDEX:
                return new ScanningFragment();
            case TAB_REPORT_INDEX:
                return new WhistleBlowingFragment();
            case TAB_HISTORY_INDEX:
                return new HistoryFragment();
        }
        // Any position outside the four tab indexes, for example 4, gets no fragment.
        return null;
    }

    /**
     * Returns null when the pager has not yet added a fragment for this position.
     */
    public Fragment getActiveFragment(ViewPager container, int position) {
        String name = makeFragmentName(container.getId(), position);
        return mFragmentManager.findFragmentByTag(name);
    }

    /**
     * Must keep the same form as the tag FragmentPagerAdapter gives each fragment it adds;
     * otherwise getActiveFragment finds nothing.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override
    public int getCount() {
        return NUM_TABS;
    }

}

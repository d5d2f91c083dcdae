/*
 * Shows a two-page swipeable tutorial and closes it through a floating done button or by
 * navigating back. Each page is a step fragment that the nested adapter builds from parallel
 * resource arrays. The stored first-launch flag steers the flow. While the flag is set, the done
 * button slides in once the last page is selected, and no up arrow is shown. Clicking the button
 * clears the flag and opens the main screen, so later openings get an up arrow and leave with a
 * slide-down transition.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;

import ec.gob.aduana.verificame.R;

/**
 * Activity, which displays short introductions in a horizontal view pager.
 * Opens on first application launch, afterwards through option menu.
 */
public class StepsTutorialActivity extends AppCompatActivity implements
    View.OnClickListener {
  private ViewPager mViewPager;
  private IntroAdapter mIntroAdapter;
  private FloatingActionButton doneButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_tutorial);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    mViewPager = (ViewPager) findViewById(R.id.pager);
    mIntroAdapter = new IntroAdapter(getFragmentManager());
    mViewPager.setAdapter(mIntroAdapter);
    // Setting the off-screen limit to the page count keeps every step fragment alive.
    // onPageSelected relies on this limit equalling the page count to find the last page.
    mViewPager.setOffscreenPageLimit(mIntroAdapter.getCount());

    doneButton = (FloatingActionButton) findViewById(R.id.button);
    doneButton.setOnClickListener(this);

    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      // The last-page test uses the off-screen limit minus one, which is the final index because
      // onCreate set the limit to the count. With two pages, selecting position 1 triggers the
      // slide-in. The visibility check stops the animation from replaying when the user swipes
      // back and forth.
      @Override
      public void onPageSelected(int position) {
        // On first launch, the 'start' button is animated on-screen at the last step
        if (ValuesStore.getFirstTimeLaunch(StepsTutorialActivity.this)
            && position == mViewPager.getOffscreenPageLimit() - 1
            && doneButton != null
            && doneButton.getVisibility() != FloatingActionButton.VISIBLE) {
          Animation offTopAnim = AnimationUtils.loadAnimation(
              getApplicationContext(), R.anim.move_left_button);
          doneButton.setVisibility(FloatingActionButton.VISIBLE);
          doneButton.startAnimation(offTopAnim);
        }

        // Image progress
        ImageView progress = (ImageView) findViewById(R.id.progress_image);
        // PROGRESS_IMAGE_IDS is indexed by page position, so it needs at least as many entries as
        // IMAGE_IDS, which sets the page count.
        progress.setImageResource(IntroAdapter.PROGRESS_IMAGE_IDS[position]);
      }
    });

    // The done button clears the first-launch flag, so any later opening gets an up arrow, which
    // onOptionsItemSelected handles.
    if (!ValuesStore.getFirstTimeLaunch(this)) {
      // Called through option menu, so enable home
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Only the done button is registered with this listener. The flag is cleared before the main
   * screen starts, so that screen and any later tutorial opening treat the tutorial as completed.
   */
  @Override
  public void onClick(View v) {
    // Close the intro permanently
    ValuesStore.setFirstTimeLaunch(this, false);
    // Launch MainActivity
    Intent i = new Intent(this, MainActivity.class);
    // Reorder-to-front brings an existing main activity instance forward instead of stacking a new
    // one.
    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(i);
    // Set the animation new Activity
    overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
    // Finish current
    finish();
  }

  /**
   * Finishes the activity; with a slide-down animation if opened from the option menu.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (!ValuesStore.getFirstTimeLaunch(this)) {
      // Called through option menu, so navigate back to old activity
      finish();
      // An enter animation of 0 leaves the revealed activity still while this one slides down.
      overridePendingTransition(0, R.anim.child_slide_down);
    } else {
      finish();
    }
  }

  /**
   * Used to handle Home-navigation, if entered from option menu.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    if (item.getItemId() == android.R.id.home) {
      // If entered through option menu, just navigate up
      finish();
      overridePendingTransition(0, R.anim.child_slide_down);
    }
    // True is returned for every item, not only home.
    return true;
  }

  /**
   * Image fragment class.
   */
  public static class ImageFragment extends Fragment {
    public static final String ARG_HEADER_ID = "headerId";
    public static final String ARG_MESSAGE_ID = "messageId";
    public static final String ARG_IMAGE_ID = "imageId";
    public static final String ARG_ID = "Id";
    private ImageView imageView;

    /**
     * Reads the four arguments that the adapter sets in getItem. ARG_ID holds the one-based step
     * number, so position 0 shows 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Bundle args = getArguments();

      View rootView = inflater.inflate(R.layout.fragment_tutorial_step, container, false);

      TextView stepNumber = (TextView) rootView.findViewById(R.id.step_number);
      stepNumber.setText(Integer.toString(args.getInt(ARG_ID)));

      TextView header = (TextView) rootView.findViewById(R.id.heading_text);
      header.setText(args.getInt(ARG_HEADER_ID));

      TextView message = (TextView) rootView.findViewById(R.id.message_text);
      message.setText(args.getInt(ARG_MESSAGE_ID));

      imageView = (ImageView) rootView.findViewById(R.id.image);
      imageView.setImageResource(args.getInt(ARG_IMAGE_ID));

      AnimationDrawable imageAnimation;
      // Frame animations do not start on their own, so a step image that is an AnimationDrawable
      // is started here, and static images skip this.
      if (imageView.getDrawable() instanceof AnimationDrawable) {
        imageAnimation = (AnimationDrawable) imageView.getDrawable();
        imageAnimation.start();
      }

      return rootView;
    }

  }

  /**
   * Helper class representing an adapter to show the instruction fragments in
   * a horizontal view pager.
   */
  private static class IntroAdapter extends FragmentStatePagerAdapter {
    // Headers of the pager elements
    static final int[] HEADER_IDS = {
        R.string.tutorial_activity_step1_header,
        R.string.tutorial_activity_step2_header,
    };

    // Text of the pager elements
    static final int[] MESSAGE_IDS = {
        R.string.tutorial_activity_step1_message,
        R.string.tutorial_activity_step2_message,
    };

    /**
     * The length of IMAGE_IDS is the page count. HEADER_IDS and MESSAGE_IDS are read at the same
     * position in getItem, so they must be at least as long.
     */
    static final int[] IMAGE_IDS = {
        R.drawable.tutorial_step1,
        R.drawable.tutorial_step2,
    };

    static final int[] PROGRESS_IMAGE_IDS = {
        R.drawable.tutorial_progress1,
        R.drawable.tutorial_progress2,
    };

    public IntroAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = new ImageFragment();
      Bundle args = new Bundle();
      args.putInt(ImageFragment.ARG_ID, position + 1);
      args.putInt(ImageFragment.ARG_HEADER_ID, HEADER_IDS[position]);
      args.putInt(ImageFragment.ARG_MESSAGE_ID, MESSAGE_IDS[position]);
      args.putInt(ImageFragment.ARG_IMAGE_ID, IMAGE_IDS[position]);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      return IMAGE_IDS.length;
    }
  }
}

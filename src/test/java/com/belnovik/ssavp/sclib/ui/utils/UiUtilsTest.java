/*
 * Covers the texts ErrorDialog shows per error code and DateFormatter's wording and computing of
 * periods. It also covers ImageEffects.blur with AsyncBlurTask and UiTheme, and the measured sizes
 * of ScalingImageView and ColorGauge. Every test runs on Robolectric with the application as
 * context, except the dialogs, which need a set-up activity. Period arrays hold days, months and
 * years in that order. The expected wording is the Spanish text the resources give.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.belnovik.ssavp.sclib.R;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.Error;
import com.belnovik.ssavp.sclib.ui.widget.ColorGauge;
import com.belnovik.ssavp.sclib.ui.widget.ScalingImageView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework classes these tests build views, dialogs and bitmaps
 * with.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    /**
     * One application context serves the period, blur and widget tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requestFailureDialogTextsPerErrorCode() {
        // createRequestFailureDialog gets this activity as its first argument, so the activity is
        // built and set up first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertDialog(activity, Error.Code.COMMUNICATION_ERROR, null, R.string.request_failed_popup_title_communication_error,
                activity.getString(R.string.request_failed_popup_message_communication_error));
        assertDialog(activity, Error.Code.AUTHENTICATION_SYNC_REQUIRED, null, R.string.request_failed_popup_title_registration_failed,
                activity.getString(R.string.request_failed_popup_message_registration_failed));
        int allowance = R.string.request_failed_popup_message_allowance_exceeded;
        // Numeric data 300 expects the message formatted with 5, while the non-numeric data "soon"
        // expects 2.
        assertDialog(activity, Error.Code.ALLOWANCE_EXCEEDED, 300, R.string.request_failed_popup_title_allowance_exceeded, activity.getString(allowance, 5));
        assertDialog(activity, Error.Code.ALLOWANCE_EXCEEDED, "soon", R.string.request_failed_popup_title_allowance_exceeded, activity.getString(allowance, 2));
        // The code passed to createRequestFailureDialog, "ABC123", appears in the not-found
        // message.
        assertDialog(activity, Error.Code.RESOURCE_NOT_FOUND, null, R.string.request_failed_popup_title_hrc_not_found,
                activity.getString(R.string.request_failed_popup_message_hrc_not_found, "ABC123"));
    }

    private static void assertDialog(Activity activity, Error.Code code, Object data, int title, String message) {
        AlertDialog dialog = (AlertDialog) ErrorDialog.createRequestFailureDialog(activity, new Error(code, data), "ABC123");
        // AlertDialog creates its buttons only when shown, so getButton below would return null
        // without show.
        dialog.show();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The main looper is idled so the dismissal runs before isShowing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void elapsedTimeWording() {
        // {1,3,2} means 1 day, 3 months and 2 years. In the second case the 0 months is left out,
        // and all zeros give an empty string.
        assertEquals("2 años, 3 meses y 1 día", DateFormatter.getLocalizedPeriod(context, new int[]{1, 3, 2}));
        assertEquals("1 año y 5 días", DateFormatter.getLocalizedPeriod(context, new int[]{5, 0, 1}));
        assertEquals("2 meses y 1 día", DateFormatter.getLocalizedPeriod(context, new int[]{1, 2, 0}));
        assertEquals("", DateFormatter.getLocalizedPeriod(context, new int[]{0, 0, 0}));

        // The date is written in the "MM-dd-yyyy" form that getDate parses; 2 years and 3 days
        // back yields {3, 0, 2}.
        String twoYearsThreeDaysAgo = new SimpleDateFormat("MM-dd-yyyy").format(new DateTime().minusYears(2).minusDays(3).toDate());
        assertArrayEquals(new int[]{3, 0, 2}, DateFormatter.getPeriodWithCurrentDate(DateFormatter.getDate(twoYearsThreeDaysAgo)));
    }

    @Test
    public void blurChangesPixelsAndBlurTaskThemesViews() {
        // Each 40-pixel row is black in its left half and white in its right, so every row crosses
        // one sharp edge.
        int[] pixels = new int[40 * 20];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 40) < 20 ? Color.BLACK : Color.WHITE;
        }
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.setPixels(pixels, 0, 40, 0, 0, 40, 20);
        // The 0.5 argument halves both sides, so 40x20 becomes 20x10.
        Bitmap blurred = ImageEffects.blur(context, source, 0.5f, 3f);
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        Set<Integer> greys = new HashSet<>();
        // Without blurring, the middle row would hold only black and white; more than 4 distinct
        // values shows the edge spread into greys.
        for (int x = 0; x < 20; x++) {
            greys.add(blurred.getPixel(x, 5));
        }
        assertTrue("edge blurred into greys: " + greys, greys.size() > 4);

        boolean[] completed = {false};
        // Runnable::run runs the background part on this thread. The looper idle then runs the
        // completion posted to the main thread.
        new AsyncBlurTask(() -> completed[0] = true).executeOnExecutor(Runnable::run, context, source, 0.5f, 3f);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(completed[0]);
        View view = new View(context);
        // The view's background is expected to be the blurred bitmap, read back below as a
        // BitmapDrawable.
        UiTheme.updateViewTheme(view);
        // the blurred image turned a quarter: 20x10 becomes 10x20 (legacy graphics keep no pixels through a rotation)
        Bitmap background = ((BitmapDrawable) view.getBackground()).getBitmap();
        assertEquals(10, background.getWidth());
        assertEquals(20, background.getHeight());
    }

    @Test
    public void widgetsSizeThemselvesFromWidth() {
        ScalingImageView image = new ScalingImageView(context);
        image.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        // The width is fixed at 300 and the height is left open. The 400x200 image scaled to 300
        // wide gives 300 * 200 / 400 = 150.
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, image.getMeasuredHeight());

        ColorGauge gauge = new ColorGauge(context, Robolectric.buildAttributeSet().build());
        gauge.setPadding(0, 10, 0, 10);
        gauge.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.AT_MOST));
        // The expected 220 is larger than the 120 AT_MOST bound, so the gauge's height does not
        // come from that limit.
        assertEquals(220, gauge.getMeasuredHeight());
        // The gauge is laid out at its measured size before being updated.
        gauge.layout(0, 0, 100, 220);
        // Progress goes from 0 to 1 in 11 steps while hue rises by 30 degrees each time. There is
        // no assertion, so only an exception fails this loop.
        for (int step = 0; step <= 10; step++) {
            gauge.updateProgress(step / 10f);
            gauge.updateCurrentColor(Color.HSVToColor(new float[]{step * 30f, 1f, 1f}), step / 10f);
        }
    }
}

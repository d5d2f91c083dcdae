/*
 * Blurs a bitmap and rotates it on a background thread. Back on the main thread it sets the result
 * as the theme background image and then notifies the optional listener.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.belnovik.ssavp.sclib.log.LogUtils;

public class AsyncBlurTask extends AsyncTask<Object, Void, Bitmap>
{
    private static final String TAG = AsyncBlurTask.class.getSimpleName();

    private TaskCompletedListener listener = null;

    public AsyncBlurTask()
    {
    }

    public AsyncBlurTask(TaskCompletedListener l)
    {
        listener = l;
    }

    @Override
    protected Bitmap doInBackground(Object... params)
    {
        // The params must come in this order: a Context, the source Bitmap, a Float scale and a
        // Float radius. A double argument boxes to Double and fails the cast.
        Bitmap picture = ImageEffects.blur((Context) params[0], (Bitmap) params[1], (Float) params[2], (Float) params[3]);

        Matrix rotateRight = new Matrix();
        rotateRight.postRotate(90);
        // Rotates the blurred image by 90 degrees, so its width and height swap.
        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), rotateRight, false);

        return picture;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        super.onPostExecute(result);

        // update theme background image
        UiTheme.getInstance().setBackgroundImage(result);

        if (listener != null)
        {
            listener.onTaskCompleted();
        }

        LogUtils.i(TAG, "async blur task finished");
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        LogUtils.i(TAG, "async blur task launched");
    }

}

/*
 * Reads an asset bundled with the app into a byte array, and prepares a destination path by
 * creating missing parent directories and deleting any existing file there. readAssetsFile logs
 * any failure and returns null.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.content.Context;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FilesHelper
{
    private static final String TAG = FilesHelper.class.getSimpleName();

    public static byte[] readAssetsFile(Context ctx, String filename)
    {
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        try
        {
            is = ctx.getAssets().open(filename);
            // AssetManager.open throws an IOException for a missing asset, so a failure reaches
            // the catch block instead of this check.
            if (is == null)
            {
                return null;
            }

            byte[] buff = new byte[1024];
            int readBytes = 0;
            bos = new ByteArrayOutputStream();

            // Copies 1 KB at a time and stops at the first read that returns 0 or -1.
            while ((readBytes = is.read(buff)) > 0)
            {
                bos.write(buff, 0, readBytes);
            }
            bos.flush();

            return bos.toByteArray();
        }
        catch (Exception e)
        {
            LogUtils.e(TAG, "readAssetsFile(" + filename + "): " + e);
        }
        finally
        {
            // The streams close after toByteArray has already built the returned copy, so closing
            // does not affect the result.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return null;
    }

    public static File openDestinationFile(String destPath)
    {
        File destination = new File(destPath);
        // For a bare file name, getParent returns null and new File(null) throws
        // NullPointerException, so destPath must include a directory.
        File targetDir = new File(destination.getParent());

        if (!targetDir.exists())
        {
            targetDir.mkdirs();
        }

        if (destination.exists())
        {
            destination.delete();
        }

        // Returns only the handle. Nothing here creates the file, and the results of mkdirs and
        // delete are ignored.
        return destination;
    }
}

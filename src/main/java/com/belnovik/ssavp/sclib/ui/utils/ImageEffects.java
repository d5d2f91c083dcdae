package com.belnovik.ssavp.sclib.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

public class ImageEffects
{
    /**
     * The result keeps the scaled size: scale 0.25 turns 1000x800 into 250x200. The scale must
     * leave at least one pixel on each side.
     */
    public static Bitmap blur(Context context, Bitmap sourceBitmap, float scale, float radius)
    {
        // create smaller reference of the source bitmap
        Bitmap smallBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(sourceBitmap.getWidth() * scale), Math.round(sourceBitmap.getHeight() * scale), false);
        Bitmap outBitmap = Bitmap.createBitmap(smallBitmap);

        // create RenderScript object that is the core of the Android RenderScript framework
        RenderScript renderscript = RenderScript.create(context);
        // create the intrinsic blur script
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderscript, Element.U8_4(renderscript));

        // The U8_4 element expects ARGB_8888 pixels, so the source bitmap must use that config.
        Allocation inputAlloc = Allocation.createFromBitmap(renderscript, smallBitmap);
        Allocation outputAlloc = Allocation.createFromBitmap(renderscript, outBitmap);

        // setup the blur script according to passed in values
        blurScript.setRadius(radius); // used radius value must lie within (0, 25] interval
        blurScript.setInput(inputAlloc);
        // run the script for the specified allocation of memory
        blurScript.forEach(outputAlloc);
        // Copies the blurred pixels back into the bitmap that is returned.
        outputAlloc.copyTo(outBitmap);
        // The returned bitmap holds the pixels; the allocations, the script and the context are freed.
        inputAlloc.destroy();
        outputAlloc.destroy();
        blurScript.destroy();
        renderscript.destroy();

        return outBitmap;
    }
}

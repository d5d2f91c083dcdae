/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two, whose natives exist for Android only):
 * the same calls handed on to tesseract through tess4j's JNA API (TessAPI1) and the machine's
 * libtesseract 5.
 * Trained data: init(dataPath, lang) uses <dataPath>/tessdata/<lang>.traineddata when that file
 * exists. When it doesn't (the app's own "ocrfull" model is not in this project), it uses Debian's
 * English model "eng" from /usr/share/tesseract-ocr/5/tessdata instead and logs that it did.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.util.Log;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {

    private static final String TAG = "TessBaseAPI";

    /** Debian's tessdata folder; libtesseract 5 takes the tessdata folder itself as data path. */
    static final String SYSTEM_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    static final String SYSTEM_LANGUAGE = "eng";

    private ITessAPI.TessBaseAPI mHandle = TessAPI1.TessBaseAPICreate();
    private final List<ResultIterator> mIterators = new ArrayList<>();
    private boolean mDebug = false;

    public static final class PageSegMode {
        /** Assume a single uniform block of text. */
        public static final int PSM_SINGLE_BLOCK = 6;
    }

    public static final class PageIteratorLevel {
        /** Symbol (character) within a word. */
        public static final int RIL_SYMBOL = 4;
    }

    /** With debug off, tesseract's own diagnostic messages are not written. */
    public void setDebug(boolean enabled) {
        mDebug = enabled;
    }

    public boolean init(String dataPath, String language) {
        String tessdata = dataPath + File.separator + "tessdata";
        if (!new File(tessdata, language + ".traineddata").exists()) {
            Log.w(TAG, "No " + language + ".traineddata in " + tessdata + "; using "
                    + SYSTEM_LANGUAGE + " from " + SYSTEM_TESSDATA + " instead");
            tessdata = SYSTEM_TESSDATA;
            language = SYSTEM_LANGUAGE;
        }
        boolean success = TessAPI1.TessBaseAPIInit3(mHandle, tessdata, language) == 0;
        if (success && !mDebug) {
            TessAPI1.TessBaseAPISetVariable(mHandle, "debug_file", "/dev/null");
        }
        return success;
    }

    public boolean setVariable(String var, String value) {
        return TessAPI1.TessBaseAPISetVariable(mHandle, var, value) != 0;
    }

    public void setPageSegMode(int mode) {
        TessAPI1.TessBaseAPISetPageSegMode(mHandle, mode);
    }

    /** Gives tesseract the bitmap's pixels as 32-bit RGBA rows. */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer data = ByteBuffer.allocateDirect(pixels.length * 4);
        for (int pixel : pixels) {
            data.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel)
                    .put((byte) (pixel >>> 24));
        }
        data.flip();
        TessAPI1.TessBaseAPISetImage(mHandle, data, width, height, 4, width * 4);
    }

    /** Recognizes the image; the text without leading and trailing white space. */
    public String getUTF8Text() {
        Pointer text = TessAPI1.TessBaseAPIGetUTF8Text(mHandle);
        if (text == null) {
            return null;
        }
        String result = text.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(text);
        return result.trim();
    }

    public int meanConfidence() {
        return TessAPI1.TessBaseAPIMeanTextConf(mHandle);
    }

    /** Iterator over the last recognition; valid until clear() or end(). */
    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator iterator = TessAPI1.TessBaseAPIGetIterator(mHandle);
        if (iterator == null) {
            return null;
        }
        ResultIterator result = new ResultIterator(iterator);
        mIterators.add(result);
        return result;
    }

    /** Frees the image and the recognition results; the model stays loaded. */
    public void clear() {
        deleteIterators();
        TessAPI1.TessBaseAPIClear(mHandle);
    }

    /** Frees everything; this instance can't be used afterwards. */
    public void end() {
        deleteIterators();
        TessAPI1.TessBaseAPIEnd(mHandle);
        TessAPI1.TessBaseAPIDelete(mHandle);
        mHandle = null;
    }

    private void deleteIterators() {
        for (ResultIterator iterator : mIterators) {
            iterator.delete();
        }
        mIterators.clear();
    }
}

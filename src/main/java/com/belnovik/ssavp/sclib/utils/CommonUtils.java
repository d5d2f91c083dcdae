/*
 * Static helpers for an Android app that keep no state between calls. They build a user-agent
 * string and a device identifier, and convert or resize bitmaps (OpenCV Mat, JPEG Base64, EXIF
 * rotation, scaling, decode sample size). They also check barcode check digits and write or read
 * raw bytes in the cache directory. The only delegation is from createThumbnailBitmap to
 * createScaledBitmap.
 */
package com.belnovik.ssavp.sclib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class CommonUtils {
	
	private final static String TAG = CommonUtils.class.getSimpleName();

    /**
     * Builds "package/versionName (Android release; brand; model; CPU ABI; manufacturer)". If the
     * package lookup fails, the version part is left empty.
     */
    public static String getUserAgent(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }

        String userAgent = context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.BRAND + "; " + Build.MODEL + "; " + Build.CPU_ABI + "; " + Build.MANUFACTURER + ")";
        LogUtils.v(TAG, "getUserAgent() - UserAgent=[" + userAgent + "]");
        return userAgent;

    }

	public static String getDeviceInfo(Context context) {
		String deviceId;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The Android ID and the build serial are joined with no separator.
		deviceId = androidId + Build.SERIAL;
		return deviceId;
	}
	
	public static Bitmap getMatAsBitmap(Mat mat) {
		int width = mat.width();
		int height = mat.height();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(mat, bitmap);
		return bitmap;
	}

	public static JSONObject convertJsonStringToJsonObject(String jsonString) {
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			// A parse failure is logged and returned as null instead of thrown, so callers must
			// check the result.
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	public static String bitmapToBase64String(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}
	
	public static Bitmap obtainOrientedBitmap(Bitmap src, ExifInterface exif) {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotate = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_270:
		    rotate = 270;
		    break;
		case ExifInterface.ORIENTATION_ROTATE_180:
		    rotate = 180;
		    break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		// Any other orientation value, including mirrored ones or a missing tag, leaves the
		// rotation at 0 degrees.
		default:
            break;
		}
		final Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	
	public static Bitmap createThumbnailBitmap(Bitmap bitmap) {
		final int THUMBNAIL_PICTURE_WIDTH = 512;
		// 512 by 288 is only a bounding box, and the source aspect ratio is kept.
		final int THUMBNAIL_PICTURE_HEIGHT = 288;
		return createScaledBitmap(bitmap, THUMBNAIL_PICTURE_WIDTH, THUMBNAIL_PICTURE_HEIGHT);
	}

	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// The original bitmap is returned only when it is smaller than the target on both sides.
		// If just one side is smaller, the bitmap is still resized to fit.
		if (width > bitmapWidth && height > bitmapHeight) {
		    return bitmap;
		}
		// The larger ratio marks the limiting side, which keeps its target size while the other
		// side is recomputed by integer division. For a 1024x768 bitmap into 512x288 the ratios
		// are 2.0 and 2.67, so the width becomes 1024*288/768 = 384, giving 384x288.
		float srcRatio = (float) bitmapWidth / (float) width;
		float destRatio = (float) (bitmapHeight) / (float) height;
		// keep the aspect ratio, fitting the limiting side
		if (srcRatio > destRatio) {
		    height = bitmapHeight * width / bitmapWidth;
		} else {
		    width = bitmapWidth * height / bitmapHeight;
		}
		LogUtils.d(TAG, String.format("scaling bitmap to %dx%d", width, height));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

    /**
     * Doubles the factor while half of each dimension, divided by it, still exceeds the request,
     * so the result is always a power of two. For 4000x3000 with a 1000x750 request, the factor
     * goes to 2 and stops because 1500/2 is not above 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Emits one "key: value" line per entry in HashMap iteration order, which is unspecified. A
     * null map gives null and an empty map gives an empty string.
     */
    public static String hashMapToString(HashMap<String, String> imageInfo) {
        if (imageInfo != null) {
            StringBuilder builder = new StringBuilder();
            Set<String> keys = imageInfo.keySet();
            for (String key : keys) {
                builder.append(key).append(": ").append(imageInfo.get(key)).append("\n");
            }
            return builder.toString();
        }
        return null;
    }
	
	/**
	 * Only lengths 8, 12, 13 and 14 are accepted, and a non-digit makes Integer.parseInt throw
	 * NumberFormatException. For "96385074" the weighted sum is 27+6+9+8+15+0+21+4 = 90, so the
	 * code is valid.
	 */
	public static boolean validateEnteredBarcode(String barcode) {
        int barcodeLength = barcode.length();
        if (barcodeLength != 8 && barcodeLength != 12 && barcodeLength != 13 && barcodeLength != 14) {
            return false;
        }
        int sum = 0;
        for (int index = 0; index < barcodeLength; index++) {
            int digit = Integer.parseInt(barcode.charAt(index) + "");
            // Every other digit, counting from the check digit on the right, is weighted by 3
            if ((barcodeLength - 1 - index) % 2 != 0) {
                digit = digit * 3;
            }
            // Sum up the numbers
            sum += digit;
        }
        // check if divisible by 10
        return ((sum % 10) == 0);
    }

	/**
	 * An existing file with the same name is overwritten, and the name passed in is returned for
	 * later use with loadFromCache.
	 */
	public static String storeInCache(Context context, String fileName, byte[] data) throws IOException {
		File file = new File(context.getCacheDir(), fileName);

		FileOutputStream fos = null;
		try {
		    // Write the data into the application's cache directory.
		    fos = new FileOutputStream(file);
		    fos.write(data);
		} finally {
		    if (fos != null) {
		        fos.close();
		    }
		}
		return fileName;
    }

	public static byte[] loadFromCache(Context context, String fileName) throws IOException {
		File file = new File(context.getCacheDir(), fileName);
		// The buffer is sized from the file length before the file is opened. A missing file
		// reports length 0, and opening it then throws FileNotFoundException.
		byte[] data = new byte[(int) file.length()]; 
		DataInputStream dis = null;
		FileInputStream fip = null;
		try {
		    fip = new FileInputStream(file);
		    dis = new DataInputStream(fip);
		    dis.readFully(data);
		} finally {
			// Closing the DataInputStream also closes the FileInputStream it wraps, so the raw
			// stream is closed directly only if the wrapper was never created.
			if (dis == null) {
				if (fip != null) {
					fip.close();
				}
			} else {
				dis.close();
			}
		}
		return data;
	}
	
}

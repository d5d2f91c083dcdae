package com.belnovik.ssavp.sclib.scansession;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.util.HashMap;

/**
 * Implements container class for aggregated statistics from Scan Session.
 */
public class ScanSessionStats implements Parcelable {
	private static final String TAG = ScanSessionStats.class.getSimpleName();

	// REMOTE API CALL STATUS
	public static final String REMOTE_CALL_STATUS = "RemoteCallStatus";
	/**
	 * Flat key with no step prefix, unlike the step keys below.
	 */
	public static final String VERIFICATION_ID = "verificationId";
	// STEP 1 specific statistics
	public static final String SCAN_SESSION_STEP_ONE_ROOT = "step1";
	/**
	 * Keys are dot paths built from their root, e.g. SCAN_SESSION_STEP_ONE_OCR_STATS_RETRY_COUNT
	 * is "step1.ocr.stats.retryCount". Renaming a root renames every key under it.
	 */
	public static final String SCAN_SESSION_STEP_ONE_STATUS = SCAN_SESSION_STEP_ONE_ROOT + ".status";
	public static final String SCAN_SESSION_STEP_ONE_DURATION = SCAN_SESSION_STEP_ONE_ROOT + ".duration";
	public static final String SCAN_SESSION_STEP_ONE_NSQR_STATS_DURATION = SCAN_SESSION_STEP_ONE_ROOT + ".nsqr.stats.duration";
	public static final String SCAN_SESSION_STEP_ONE_QR_LOCATE_STATS_DURATION = SCAN_SESSION_STEP_ONE_ROOT + ".qrLocate.stats.duration";
	public static final String SCAN_SESSION_STEP_ONE_OCR_ROOT = SCAN_SESSION_STEP_ONE_ROOT + ".ocr";
	public static final String SCAN_SESSION_STEP_ONE_OCR_STATS_ROOT = SCAN_SESSION_STEP_ONE_OCR_ROOT + ".stats";
	public static final String SCAN_SESSION_STEP_ONE_OCR_STATS_RETRY_COUNT = SCAN_SESSION_STEP_ONE_OCR_STATS_ROOT + ".retryCount";
	public static final String SCAN_SESSION_STEP_ONE_OCR_STATS_CAMERA_FRAMES_COUNT = SCAN_SESSION_STEP_ONE_OCR_STATS_ROOT + ".cameraFramesCount";
	public static final String SCAN_SESSION_STEP_ONE_OCR_STATS_STRING_RECOGNIZED_COUNT = SCAN_SESSION_STEP_ONE_OCR_STATS_ROOT + ".stringsRecognizedCount";
	public static final String SCAN_SESSION_STEP_ONE_OCR_STATS_ITERATIONS = SCAN_SESSION_STEP_ONE_OCR_STATS_ROOT + ".iterations";
	public static final String SCAN_SESSION_STEP_ONE_OCR_STATS_DURATION = SCAN_SESSION_STEP_ONE_OCR_STATS_ROOT + ".duration";
	// STEP 2 specific statistics
	public static final String SCAN_SESSION_STEP_TWO_ROOT = "step2";
	public static final String SCAN_SESSION_STEP_TWO_STATUS = SCAN_SESSION_STEP_TWO_ROOT + ".status";
	public static final String SCAN_SESSION_STEP_TWO_DURATION = SCAN_SESSION_STEP_TWO_ROOT + ".duration";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_ROOT = SCAN_SESSION_STEP_TWO_ROOT + ".material";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATUS = SCAN_SESSION_STEP_TWO_MATERIAL_ROOT + ".status";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT = SCAN_SESSION_STEP_TWO_MATERIAL_ROOT + ".stats";
	/**
	 * Material keys all share the prefix "step2.material.stats".
	 */
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_LOWL = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".lowL";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_LOWA = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".lowA";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_LOWB = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".lowB";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_HIGHL = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".highL";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_HIGHA = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".highA";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_HIGHB = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".highB";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_LOW_POPULATION_COUNT = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".lowPopulationCount";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_HIGH_POPULATION_COUNT = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".highPopulationCount";
	public static final String SCAN_SESSION_STEP_TWO_MATERIAL_STATS_OUTLIER_COUNT = SCAN_SESSION_STEP_TWO_MATERIAL_STATS_ROOT + ".outlierCount";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_ROOT = SCAN_SESSION_STEP_TWO_ROOT + ".tracking";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_STATS_ROOT = SCAN_SESSION_STEP_TWO_TRACKING_ROOT + ".stats";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_STATS_MAX_ANGLE = SCAN_SESSION_STEP_TWO_TRACKING_STATS_ROOT + ".maxAngle";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_STATS_MIN_ANGLE = SCAN_SESSION_STEP_TWO_TRACKING_STATS_ROOT + ".minAngle";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_STATS_CAMERA_FRAMES_COUNT = SCAN_SESSION_STEP_TWO_TRACKING_STATS_ROOT + ".cameraFramesCount";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_STATS_TARGET_LOST_COUNT = SCAN_SESSION_STEP_TWO_TRACKING_STATS_ROOT + ".targetLostCount";
	public static final String SCAN_SESSION_STEP_TWO_TRACKING_STATS_OUTLIER_SKIPPED_FRAMES_COUNT = SCAN_SESSION_STEP_TWO_TRACKING_STATS_ROOT + ".outlierSkippedFramesCount";
	// STEP 3 specific statistics
	public static final String SCAN_SESSION_STEP_THREE_PRODUCT_REQUEST_DURATION = "step3.product.request.duration";
	public static final String SCAN_SESSION_STEP_THREE_IMAGE_REQUEST_DURATION = "step3.image.request.duration";

	/**
	 * Container for key-value pairs of statistics
	 */
	private HashMap<String, String> mPairs = new HashMap<>();

	// Parcel.Creator for ScanSessionStats objects
	public static final Parcelable.Creator<ScanSessionStats> CREATOR = new Parcelable.Creator<ScanSessionStats>() {
		// Read and instantiate ScanSessionStats object from Parcel
		public ScanSessionStats createFromParcel(Parcel in) {
			// Reading is delegated to the Parcel constructor, which must mirror writeToParcel.
			return new ScanSessionStats(in);
		}

		// Create array of multiple ScanSessionStats objects
		public ScanSessionStats[] newArray(int size) {
			// The array's elements start as null.
			return new ScanSessionStats[size];
		}
	};

	/**
	 * Creates new instance of container for segmented statistics.
	 */
	public ScanSessionStats() {
	}

	/**
	 * Reads object data from given Parcel
	 *
	 * @param parcel - parcel object to read data from
	 */
	public ScanSessionStats(Parcel parcel) {
		// Reads exactly the one Bundle that writeToParcel writes; the layout on both sides must
		// stay the same.
		Bundle bundle = parcel.readBundle();
		// The key "pairs" must match the key used in writeToParcel.
		mPairs = (HashMap<String, String>)bundle.getSerializable("pairs");
	}

	/**
	 * Returns container for stored key-value pairs of statistics
	 * @return the instance of container for statistics
	 */
	public HashMap<String, String> getStatistics() {
		// Returns the live map, so changes made by the caller change these statistics.
		return mPairs;
	}

	/**
	 * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
	 * @return a bitmask indicating the set of special object types
	 */
	public int describeContents() {
		// Zero: the parcel holds no file descriptors or other special objects.
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel
	 * @param out (android.os.Parcel) - The Parcel in which the object should be written.
	 * @param flags  (int) - Additional flags about how the object should be written.
	 *               May be 0 or Parcelable.PARCELABLE_WRITE_RETURN_VALUE
	 *               Value is either 0 or a combination of Parcelable.PARCELABLE_WRITE_RETURN_VALUE, and Parcelable.PARCELABLE_ELIDE_DUPLICATES
	 */
	public void writeToParcel(Parcel out, int flags) {
		// prepare bundle for parcel access
		Bundle bundle = new Bundle();

		// Write pairs
		bundle.putSerializable("pairs", mPairs);

		// The whole map travels as a single serialized Bundle entry.
		out.writeBundle(bundle);
	}

	/**
	 * Forms and returns a string representation of this instance of ScanSessionStats
	 * @return the string representation of this instance of ScanSessionStats
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ScanSessionStats{\n");
		// HashMap order is unspecified, so entries print in no fixed order. Every entry, including
		// the last, ends with ",\n".
		for(String key : mPairs.keySet()) {
			stringBuilder.append(key).append(" : ")
					.append(mPairs.get(key))
					.append(",\n");
		}
		stringBuilder.append("}");
		return stringBuilder.toString();
	}

	/**
	 * Puts string value pair into internal map
	 * @param key the key to associate with the entry
	 * @param value the value of the entry
	 */
	public void putStats(String key, String value) {
		// Replaces any earlier value for the key, including a counter.
		mPairs.put(key, value);
	}

	/**
	 * Increments stats value for provided key
	 * @param key the key of the entry to increment for
	 */
	public void incrementStats(String key) {
		String currentValue = mPairs.get(key);
		try {
			// Values are stored as strings. A missing key starts at "1", and "4" becomes "5". A
			// non-numeric value throws inside the try, is logged, and stays unchanged.
			// "2147483647" wraps to Integer.MIN_VALUE.
			int parsedValue = currentValue == null ? 1 : (Integer.parseInt(currentValue) + 1);
			mPairs.put(key, Integer.toString(parsedValue));
		} catch (Exception e) {
			LogUtils.e(TAG, "Failed to increment value for key=" + key);
		}
	}
}

package com.belnovik.ssavp.sclib.statistics;

import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.scansession.ScanSessionStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements class for managing statistics gathered from the library
 * runtime for further processing by library user.
 * A shared instance of StatsManager is obtained from this class.
 */
public class StatsManager {
    private static final String TAG = StatsManager.class.getSimpleName();

    public static final String STATISTICS_ID = "id";
    public static final String SCAN_SESSION_LIST = "scanPerformance";

    /**
     * Created lazily by the first getInstance call.
     */
    private static StatsManager instance;
    /**
     * Values are Strings from putStats and incrementStats, plus a List of ScanSessionStats under
     * SCAN_SESSION_LIST.
     */
    private final HashMap<String, Object> mPairs = new HashMap<>();
    private ScanSessionStats mSessionStats;

    /**
     * Returns shared instance of StatsManager.
     * The instance is created only one time, on first call of this method,
     * so on each call of this method it will return same instance.
     *
     * @return - instance of StatsManager
     */
    public static StatsManager getInstance() {
        if (instance == null) {
            instance = new StatsManager();
        }

        return instance;
    }

    /**
     * Puts string value pair into internal map
     * @param key the key to associate with the entry
     * @param value the value of the entry
     */
    public void putStats(String key, String value) {
        mPairs.put(key, value);
    }

    /**
     * Increments stats value for provided key
     * @param key the key of the entry to increment for
     */
    public void incrementStats(String key) {
        String currentValue = (String) mPairs.get(key);
        try {
            // A missing key starts at "1". A non-numeric value is logged and left unchanged.
            int parsedValue = currentValue == null ? 1 : (Integer.parseInt(currentValue) + 1);
            mPairs.put(key, Integer.toString(parsedValue));
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to increment value for key=" + key);
        }
    }

    /**
     * Informs whether or not the map of statistics is empty
     */
    public boolean isEmptyMap() {
        return mPairs.isEmpty();
    }

    /**
     * Clears current content of map
     */
    public void clearMap() {
        // This also drops the saved scan session list, so the next save starts a new list.
        mPairs.clear();
    }

    /**
     * Returns reference to the map of statistics
     * @return the map of statistics
     */
    public HashMap getMap() {
        // Returns the live map, not a copy.
        return mPairs;
    }

    /**
     * Creates new scan session statistics container
     */
    public void createScanSessionStats() {
        // Replaces the current container. The previous one survives only if it was saved.
        mSessionStats = new ScanSessionStats();
    }

    /**
     * Returns scan session statistics container
     * @return the scan session statistics container
     */
    public ScanSessionStats getScanSessionStats() {
        // Null until createScanSessionStats has been called.
        return mSessionStats;
    }

    /**
     * Saves current scan session statistics object into list
     * of such objects
     */
    public void saveScanSessionStats() {
        // The list is created on the first save and stored under SCAN_SESSION_LIST.
        List<ScanSessionStats> scanSessionStatsList = (List<ScanSessionStats>)mPairs.get(SCAN_SESSION_LIST);
        if (scanSessionStatsList == null) {
            scanSessionStatsList = new ArrayList<>();
            mPairs.put(SCAN_SESSION_LIST, scanSessionStatsList);
        }
        // ScanSessionStats does not override equals, so this checks identity. Saving the same
        // object twice adds it once. Since the list holds a reference, stats added after saving
        // still show up in it.
        if (!scanSessionStatsList.contains(mSessionStats)) {
            scanSessionStatsList.add(mSessionStats);
        }
    }

    /**
     * Forms and returns a string representation of this instance of StatsManager
     * @return the string representation of this instance of StatsManager
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("StatsManager{\n");
        for(String key : mPairs.keySet()) {
            stringBuilder.append(key).append(" : ")
                    .append(mPairs.get(key).toString())
                    .append(",\n");
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

}

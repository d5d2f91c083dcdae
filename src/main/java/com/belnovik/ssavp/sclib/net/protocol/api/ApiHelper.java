/*
 * Reads one named header from a response, returning null when the response, its header map or the
 * key is missing; the integer variant parses that string and also returns null, after logging,
 * when the value is not a plain decimal integer.
 */
package com.belnovik.ssavp.sclib.net.protocol.api;

import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.IResponse;

import java.util.Map;

/**
 * Utility class providing common functionality used by different API commands.
 */
public class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();
    
    public static String extractStringHeaderValue(final IResponse response, final String key) {
        if (response != null) {
            final Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                return headers.get(key);
            }
        }
        return null;
    }

    public static Integer extractIntegerHeaderValue(final IResponse response, final String key) {
        final String intString = extractStringHeaderValue(response, key);
        if (intString != null) {
            try {
                // For example "30" yields 30, while " 30" or "3.5" throws NumberFormatException
                // and ends in the null return below.
                return Integer.parseInt(intString);
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "extractIntHeaderValue(): " + e);
            }
        }
        return null;
    }
}

/*
 * Builds the product, history, feedback, statistics and user-report requests as POST requests to
 * paths appended to Settings.getServerURL(), every one using the DEVICE_AUTH protocol. Product
 * lookups send either URL-encoded form fields or a JSON body assembled by ProductApiParams, while
 * feedback, statistics and reports always send JSON from ProductApiParams' map serializers. Each
 * method only builds and returns the request; sending it is up to the caller.
 */
package com.belnovik.ssavp.sclib.net.protocol.api;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.data.NSQRData;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.Request;

import java.util.HashMap;
import java.util.Map;

public class ProductApi {

    public static IRequest createProductInformationRequest(final String hrc, final boolean isManualHrc, final int materialAuthResult, final double[] location, final boolean needsResponse, final String acceptLanguage) {
        Request request = new Request(
                Settings.getServerURL() + "/product/",
                IRequest.Type.POST,
                IRequest.Protocol.DEVICE_AUTH
        );

        // Holds at most five fields, because location is added only when coordinates are given.
        HashMap<String, String> map = new HashMap<>(6);
        map.put(ProductApiParams.ProductInformation.HRC.toString(), hrc);
        // Booleans travel as the literal strings "true" or "false" and the auth result as its
        // decimal text.
        map.put(ProductApiParams.ProductInformation.IS_MANUAL_HRC.toString(), isManualHrc ? "true" : "false");
        map.put(ProductApiParams.ProductInformation.MATERIAL_AUTH_RESULT.toString(), String.valueOf(materialAuthResult));
        if(location != null) {
            // Needs at least two coordinates and ignores any beyond the second; {47.5, 8.7}
            // becomes "47.5;8.7".
            map.put(ProductApiParams.ProductInformation.LOCATION.toString(), location[0] + ";" + location[1]);
        }
        map.put(ProductApiParams.ProductInformation.NEEDS_RESPONSE.toString(), needsResponse ? "true" : "false");
        request.setUrlEncodedFormData(map);

        request.addHeader("Accept-language", acceptLanguage);
        return request;
    }

    public static IRequest createProductInformationWithNSRequest(
            final String hrc,
            final boolean isManualHrc,
            final double[] location,
            final int materialAuthResult,
            final NSQRData nsQrData,
            final String acceptLanguage,
            final String barcode
    ) {
        Request request = new Request(
                Settings.getServerURL() + "/product/",
                IRequest.Type.POST,
                IRequest.Protocol.DEVICE_AUTH
        );

        // The JSON builder returns null when serialization fails, so the body can be null in that
        // case.
        request.setStringData(
                ProductApiParams.createProductVerificationRequestJSON(
                        hrc,
                        isManualHrc,
                        location,
                        materialAuthResult,
                        nsQrData,
                        barcode
                )
        );

        // Marks the body as JSON, whereas the form-based builders set form data instead.
        request.addHeader("content-type", "application/json");
        request.addHeader("Accept-language", acceptLanguage);
        return request;
    }

    public static IRequest createProductInformationFromHistoryRequest(final String hrc, final String verificationId, final String acceptLanguage) {
        Request request = new Request(
                Settings.getServerURL() + "/product/history",
                IRequest.Type.POST,
                IRequest.Protocol.DEVICE_AUTH
        );

        HashMap<String, String> map = new HashMap<>(2);
        map.put(ProductApiParams.ProductInformation.HRC.toString(), hrc);
        // A history lookup is identified by the HRC together with an earlier verification id
        // rather than by a fresh scan.
        map.put(ProductApiParams.ProductInformation.VERIFICATION_ID.toString(), verificationId);
        request.setUrlEncodedFormData(map);

        request.addHeader("Accept-language", acceptLanguage);
        return request;
    }

    /**
     * The method represents a request for feedback: "/feedback".
     *
     * @param feedBackItems The items are the feedback items
     */
    public static IRequest createFeedbackRequest(final Map<String, String> feedBackItems) {
        Request request = new Request(
                Settings.getServerURL() + "/feedback/",
                IRequest.Type.POST,
                IRequest.Protocol.DEVICE_AUTH
        );

        // Produces {"feedback": {...items}}, with every feedback entry nested under that single
        // root key.
        request.setStringData(ProductApiParams.fromStringMapToJsonString(ProductApiParams.Feedback.FEEDBACK.toString(), feedBackItems));
        request.addHeader("content-type", "application/json");

        return request;
    }

    public static IRequest createStatsRequest(final Map<?, ?> stats) {
        // return null request if no stats data is available.
        if(stats == null) {
            // Callers must check for null, since no request exists when there are no statistics.
            return null;
        }

        Request request = new Request(
                Settings.getServerURL() + "/statistics/",
                IRequest.Type.POST,
                IRequest.Protocol.DEVICE_AUTH
        );

        // The map must carry an "id" entry and a "scanPerformance" list of ScanSessionStats, which
        // fromStatsMapToJsonString reads.
        request.setStringData(ProductApiParams.fromStatsMapToJsonString(stats));
        request.addHeader("content-type", "application/json");

        return request;
    }

    public static IRequest createUserReportRequest(final RESTSerializable report) {
        // The report's path is appended with no separator, so it must start with its own "/".
        Request request = new Request(
                Settings.getServerURL() + report.getPath(),
                IRequest.Type.POST,
                IRequest.Protocol.DEVICE_AUTH
        );

        request.addHeader("content-type", "application/json");
        // The body nests the report's parameter map under the report's own root key.
        request.setStringData(ProductApiParams.fromStringMapToJsonString(report.getRootNode(), report.convertToRestParams()));

        return request;
    }
}

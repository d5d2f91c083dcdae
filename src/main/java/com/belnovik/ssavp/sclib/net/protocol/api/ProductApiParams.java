/*
 * Turns request data into JSON strings for the product API and holds the enums whose toString
 * values are the keys used in those payloads and in ProductApi's form fields. Each serializer
 * catches JSONException, logs it and returns null. The product verification builder fills one
 * nested object and passes it through helper methods that each add an optional section before the
 * result is wrapped under a root key.
 */
package com.belnovik.ssavp.sclib.net.protocol.api;

import com.belnovik.ssavp.sclib.data.NSQRData;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.scansession.ScanSessionStats;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApiParams {

    private static final String TAG = ProductApiParams.class.getSimpleName();

    /**
     * Keys for feedback payloads; only FEEDBACK is used here, as the root key of the feedback
     * body.
     */
    public enum Feedback {
        FEEDBACK("feedback"),
        MISMATCH("mismatch"),
        COMMENT("comment"),
        QUERY_ID("queryId");

        private final String value;

        Feedback(String value){
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }
    }

    /**
     * Keys for the statistics payload: the id, the session list and the per-session wrapper.
     */
    public enum Statistics {
        STATISTICS("statistics"),
        STATISTICS_ID("id"),
        SCAN_SESSION_LIST("scanPerformance"),
        SCAN_SESSION("performance");

        private final String value;

        Statistics(String value){
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }
    }

    /**
     * Field names for product lookups, shared by the form requests and the JSON verification
     * payload; toString returns the wire name, not the constant name.
     */
    public enum ProductInformation {
        PRODUCT_VERIFICATION("verificationRequest"),
        HRC("hrc"),
        PRODUCT_ID("productId"),
        IS_MANUAL_HRC("isManualHrc"),
        MANUAL_HRC("manualHrc"),
        MATERIAL_AUTH_RESULT("materialAuthResult"),
        LOCATION("location"),
        CONCATENATED_LOCATION("concatenatedLocation"),
        NEEDS_RESPONSE("needsResponse"),
        VERIFICATION_ID("verificationId"),
        OVI_MEASURES("oviMeasures"),
        AUTHENTICITY("authenticity"),
        MEASUREMENT_ANGLE("measurementAngle"),
        WHITE_COLOR("whiteColor"),
        OVI_COLOR("oviColor"),
        COMP_R("r"),
        COMP_G("g"),
        COMP_B("b"),
        NSQR("nsqr"),
        RASTER_SIZE("rasterSize"),
        SHARPNESS("sharpness"),
        QR("qr"),
        QR_CODE("code"),
        QR_WIDTH("width"),
        QR_HEIGHT("height"),
        QR_ECL("ecl"),
        NS_DATA("nsData"),
        BARCODE("skuBarcode");

        private final String value;

        ProductInformation(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Wraps every map entry under one root key; root "feedback" with {comment: "ok"} gives
     * {"feedback":{"comment":"ok"}}. The map must be non-null.
     */
    public static String fromStringMapToJsonString(final String rootNode, final Map<String, ?> map) {
        String JSonString = null;
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jDataObject = new JSONObject();
            for (String key : map.keySet()) {
                Object val = map.get(key);
                // In org.json, putting a null value removes the key, so null map values are left
                // out of the output.
                jDataObject.put(key, val);
            }
            // create the root node
            jObject.put(rootNode, jDataObject);

            JSonString = jObject.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "fromStringMapToJsonString() - failed to generate the JSon string! Exception: " + e);
        }

        return JSonString;
    }

    /**
     * Produces {"id": ..., "scanPerformance": [{"performance": {...}}, ...]}, with one array
     * element per session in list order.
     */
    public static String fromStatsMapToJsonString(final Map<?,?> map) {
        String JSonString = null;
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(ProductApiParams.Statistics.STATISTICS_ID.toString(), map.get("id"));
            // This cast is unchecked, so the entry must really be an ArrayList of
            // ScanSessionStats; a missing entry makes the loop below throw.
            ArrayList<ScanSessionStats> scanStats = (ArrayList<ScanSessionStats>) map.get("scanPerformance");
            JSONArray jSessionList = new JSONArray();
            for(ScanSessionStats sessionStats : scanStats) {
                JSONObject jObjSession = new JSONObject();
                JSONObject jObjStats = new JSONObject();
                // Copies each session's statistics map key by key into its own object, which is
                // then wrapped under "performance".
                for (String key : sessionStats.getStatistics().keySet()) {
                    Object val = sessionStats.getStatistics().get(key);
                    jObjStats.put(key, val);
                }
                jObjSession.put(ProductApiParams.Statistics.SCAN_SESSION.toString(), jObjStats);
                jSessionList.put(jObjSession);
            }
            jObj.put(ProductApiParams.Statistics.SCAN_SESSION_LIST.toString(), jSessionList);
            JSonString = jObj.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "fromStatsMapToJsonString() - failed to generated the JSon string! Exception: " + e);
        }

        return JSonString;
    }

    /**
     * Builds {"verificationRequest": {...}} holding productId, manualHrc and authenticity. The
     * location, nsqr and skuBarcode sections are added only when their inputs are non-null, and
     * oviMeasures is added on every call.
     */
    public static String createProductVerificationRequestJSON(
            String hrc,
            boolean isManualHrc,
            double[] locationCoordinates,
            int materialAuthenticationResult,
            NSQRData nsqrData,
            String barcode
    ) {
        String JSonString = null;
        try {
            JSONObject wrapperObj = new JSONObject();

            // manualHrc is stored as a "true"/"false" string, while authenticity stays an integer.
            JSONObject jOneObject = new JSONObject()
                    .put(ProductInformation.PRODUCT_ID.toString(), hrc)
                    .put(ProductInformation.MANUAL_HRC.toString(), isManualHrc ? "true" : "false")
                    .put(ProductInformation.AUTHENTICITY.toString(), materialAuthenticationResult);

            if (locationCoordinates != null) {
                // Needs at least two coordinates, joined with ";" exactly as in the form-based
                // request.
                jOneObject.put(ProductInformation.CONCATENATED_LOCATION.toString(), locationCoordinates[0] + ";" + locationCoordinates[1]);
            }

            addOviMeasures(jOneObject);
            addNSQRData(jOneObject, nsqrData);
            addBarcode(jOneObject, barcode);

            // put product verification to the root object
            wrapperObj.put(ProductInformation.PRODUCT_VERIFICATION.toString(), jOneObject);

            JSonString = wrapperObj.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "fromProductRequestMapToJsonString() - failed to generate the JSon string! Exception: " + e);
        }

        return JSonString;
    }

    /**
     * Adds an "nsqr" object holding a "qr" sub-object plus raster size, sharpness and NS data; the
     * QR width and height are sent as strings.
     */
    private static JSONObject addNSQRData(JSONObject fatherNode, NSQRData nsqrData) throws JSONException {
        if (nsqrData != null) {
            JSONObject qr = new JSONObject()
                    .put(ProductInformation.QR_CODE.toString(), nsqrData.getQrCode())
                    .put(ProductInformation.QR_WIDTH.toString(), String.valueOf(nsqrData.getQrWidth()))
                    .put(ProductInformation.QR_HEIGHT.toString(), String.valueOf(nsqrData.getQrHeight()))
                    .put(ProductInformation.QR_ECL.toString(), nsqrData.getQrEcl());

            JSONObject nsqr = new JSONObject()
                    .put(ProductInformation.QR.toString(), qr)
                    .put(ProductInformation.RASTER_SIZE.toString(), nsqrData.getRasterSize())
                    .put(ProductInformation.SHARPNESS.toString(), nsqrData.getSharpness())
                    .put(ProductInformation.NS_DATA.toString(), nsqrData.getNsData());

            fatherNode.put(ProductInformation.NSQR.toString(), nsqr);
        }
        return fatherNode;
    }

    /**
     * Always adds "oviMeasures" as an array holding one empty object, whatever the input.
     */
    private static JSONObject addOviMeasures(JSONObject fatherNode) throws JSONException {
        JSONArray jArrayOviMeasures = new JSONArray();
        // the array holds a single empty object
        JSONObject oviMeasures = new JSONObject();
        jArrayOviMeasures.put(oviMeasures);

        fatherNode.put(ProductInformation.OVI_MEASURES.toString(), jArrayOviMeasures);

        return fatherNode;
    }

    /**
     * The "skuBarcode" key is present only when a barcode is given.
     */
    private static JSONObject addBarcode(final JSONObject fatherNode, final String barcode) throws JSONException {
        if(barcode != null) {
            fatherNode.put(ProductInformation.BARCODE.toString(), barcode);
        }

        return fatherNode;
    }
}

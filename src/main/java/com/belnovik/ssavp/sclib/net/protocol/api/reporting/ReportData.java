/*
 * Builds the request parameters for a user report. The constructor stores each report field under
 * its wire key from ReportingRequestAttributes. getRequestAttributes names the eleven attributes
 * the request carries, and getPath and getRootNode supply the fixed service path and root node
 * name. The photo and the coordinates are converted to strings before they are stored, and only
 * when they are not null.
 */
package com.belnovik.ssavp.sclib.net.protocol.api.reporting;

import android.graphics.Bitmap;

import com.belnovik.ssavp.sclib.net.protocol.api.RESTRequestParameters;
import com.belnovik.ssavp.sclib.net.protocol.api.RequestAttributes;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;

public class ReportData extends RESTRequestParameters {

    /**
     * These two values are returned unchanged by getRootNode and getPath.
     */
    private final String rootNode = "reportingRequest";
    private final String SERVICE_PATH = "/reporting/";

    public ReportData(){
        super();
    }

    /**
     * Every parameter except photo and coordinates is passed to withAttributeValue as given,
     * whether it is null or not.
     */
    public ReportData(final String selectedReason,
                      final String productId,
                      final String verificationId,
                      final String contextFlow,
                      final String skuBarcode,
                      final String userName,
                      final String userEmail,
                      final String userDescription,
                      final Bitmap photo,
                      final String userLocationDescription,
                      final double[] coordinates){
        super();
        withAttributeValue(ReportingRequestAttributes.SELECTED_REASON.getKey(), selectedReason);
        withAttributeValue(ReportingRequestAttributes.PRODUCT_ID.getKey(), productId);
        withAttributeValue(ReportingRequestAttributes.VERIFICATION_ID.getKey(), verificationId);
        withAttributeValue(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), contextFlow);
        withAttributeValue(ReportingRequestAttributes.SKU_BARCODE.getKey(), skuBarcode);
        withAttributeValue(ReportingRequestAttributes.USER_NAME.getKey(), userName);
        withAttributeValue(ReportingRequestAttributes.USER_EMAIL.getKey(), userEmail);
        withAttributeValue(ReportingRequestAttributes.USER_DESCRIPTION.getKey(), userDescription);
        // A null photo skips the base64Image key entirely; otherwise
        // CommonUtils.bitmapToBase64String converts the bitmap to a string.
        if(photo != null){
            withAttributeValue(ReportingRequestAttributes.PHOTO.getKey(), CommonUtils.bitmapToBase64String(photo));
        }
        withAttributeValue(ReportingRequestAttributes.USER_LOCATION_DESCRIPTION.getKey(), userLocationDescription);
        // A non-null array needs at least two entries, or the index throws
        // ArrayIndexOutOfBoundsException; any further entries are ignored. For example, {48.2,
        // 16.37} is stored as "48.2;16.37" under concatenatedLocation.
        if(coordinates != null){
            withAttributeValue(ReportingRequestAttributes.LOCATION.getKey(), coordinates[0] + ";" + coordinates[1]);
        }
    }

    @Override
    protected List<? extends RequestAttributes> getRequestAttributes() {
        // Lists all eleven attributes, but in a different order from the enum declaration: PHOTO
        // comes after USER_DESCRIPTION here.
        return Arrays.asList(ReportingRequestAttributes.PRODUCT_ID,
                ReportingRequestAttributes.VERIFICATION_ID,
                ReportingRequestAttributes.CONTEXT_FLOW,
                ReportingRequestAttributes.SKU_BARCODE,
                ReportingRequestAttributes.SELECTED_REASON,
                ReportingRequestAttributes.USER_NAME,
                ReportingRequestAttributes.USER_EMAIL,
                ReportingRequestAttributes.USER_DESCRIPTION,
                ReportingRequestAttributes.PHOTO,
                ReportingRequestAttributes.USER_LOCATION_DESCRIPTION,
                ReportingRequestAttributes.LOCATION);
    }

    @Override
    public String toString(){
        // Prints every enum key.
        StringBuffer result = new StringBuffer("ReportData{");
        // Walks values() in declaration order, so each key is printed, including keys never set,
        // with whatever getAttributeValue returns for it. Each entry ends in ", ", which leaves a
        // trailing separator before the closing brace.
        for(ReportingRequestAttributes classAttributes : ReportingRequestAttributes.values()){
            result.append(classAttributes.getKey() + "='" + this.getAttributeValue(classAttributes.getKey()) + "', ");
        }
        return result.append("}").toString();
    }

    @Override
    public String getPath() {
        return SERVICE_PATH;
    }

    @Override
    public String getRootNode() {
        return rootNode;
    }


}

/*
 * Sends requests with no authentication and returns the response body whenever there is one, or
 * otherwise an Error chosen by status. In fake-server mode it serves asset files for "images:"
 * URLs instead, which needs setApplicationContext to have run first.
 */
package com.belnovik.ssavp.sclib.net.protocol;

import android.content.Context;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.IRequester;
import com.belnovik.ssavp.sclib.net.IResponse;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.Error;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.RawData;
import com.belnovik.ssavp.sclib.ui.utils.FilesHelper;

public class StandardCommunication {

    private static final StandardCommunication sInstance = new StandardCommunication();

    private Context mContext;

    private StandardCommunication() {}

    public static StandardCommunication getInstance() {
        return sInstance;
    }

    public synchronized void setApplicationContext(Context context) {
        mContext = context;
    }

    /**
     * Not synchronized. A body takes priority over the status, so a 500 with a body still returns
     * RawData; without a body, 404 maps to RESOURCE_NOT_FOUND and anything else to
     * COMMUNICATION_ERROR.
     */
    public DataType executeRequest(IRequester requester, IRequest request) {
        if(Settings.isFakeServer()) {
            return contactFakeServer(request);
        }

        IResponse response = requester.execute(request);
        if (response != null) {
            byte[] responseData = response.getResponse();
            if(responseData != null) {
                return new RawData(responseData);
            }

            if (response.getStatusCode() == 404) {
                return new Error(Error.Code.RESOURCE_NOT_FOUND);
            }
        }

        return new Error(Error.Code.COMMUNICATION_ERROR);
    }

    private DataType contactFakeServer(IRequest request) {
        byte[] responseData;

        String url = request.getUrl();
        if(url != null && url.startsWith("images:")) {
            // Seven characters is the length of "images:"; for example, "images:a.png" reads
            // demo/a.png.
            String productSerial = url.substring(7);
            responseData = FilesHelper.readAssetsFile(mContext, "demo/" + productSerial);
            if(responseData != null) {
                return new RawData(responseData);
            }
        }

        // Reached when the URL is null, has no "images:" prefix, or the asset file is missing.
        return new Error(Error.Code.RESOURCE_NOT_FOUND);
    }
}

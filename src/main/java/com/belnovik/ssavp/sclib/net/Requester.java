/*
 * Performs one blocking HTTP GET or POST per execute call over HttpURLConnection and packs the
 * status, the first value of each header and, for status 200 only, the body into a Response. The
 * open connection is kept in a shared field so that cancel, called from another thread, can
 * disconnect it. cancel and the opening step of execute lock on the instance while they read or
 * set the cancel flag and that field. Once cancel has run, the flag stays set and every later
 * execute on the same instance returns null.
 */
package com.belnovik.ssavp.sclib.net;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Requester implements IRequester {

    private static final String TAG = Requester.class.getSimpleName();

    /**
     * Volatile so that a cancel on another thread sees the connection set by execute; it stays
     * assigned after execute returns.
     */
    private volatile HttpURLConnection mUrlConnection = null;

    /**
     * Set by cancel and never cleared; execute reads it only under the instance lock.
     */
    private boolean mIsCancelled = false;

    @Override
    public synchronized void cancel() {
        LogUtils.d(TAG, "cancel()");
        // Setting the flag under the lock means an execute that has not yet reached its locked
        // check will stop before opening a connection.
        mIsCancelled = true;
        if (mUrlConnection != null) {
            LogUtils.d(TAG, "cancel() - calling UrlConnection.disconnect() - mUrlConnection=" + mUrlConnection);
            mUrlConnection.disconnect();
            LogUtils.d(TAG, "cancel() - after UrlConnection.disconnect()");
        }
    }

    @Override
    public IResponse execute(IRequest request) {
        BufferedOutputStream os;
        InputStream is;
        Response response = null;

        ByteArrayOutputStream baos = null;
        is = null;
        os = null;
        try {
            synchronized (this)
            {
                // A cancelled requester opens no connection and returns null rather than an empty
                // Response.
                if (mIsCancelled) {
                    if (mUrlConnection != null) {
                        mUrlConnection.disconnect();
                    }
                    return null;
                }

                // A bad URL throws MalformedURLException, caught below, and execute then returns
                // null because response has not been created yet.
                URL url = new URL(request.getUrl());
                LogUtils.i(TAG, ">>>>>>>>>> [url=" + url + "]");

                mUrlConnection = (HttpURLConnection) url.openConnection();
                LogUtils.i(TAG, ">>>>>>>>>> mUrlConnection=" + mUrlConnection);
            }

            // Created only after the connection is open, so an IOException from here on returns
            // this object with whatever fields were filled, the status staying -1 if none were.
            response = new Response();

            //set headers
            Map<String, String> headers = request.getHeaders();
            String sVal;
            if ((headers != null) && (!headers.isEmpty()))
            {
                Set<String> sKeys = headers.keySet();
                for (String sKey : sKeys)
                {
                    sVal = headers.get(sKey);
                    // setRequestProperty replaces any earlier value for the same name, and the
                    // form branch below overrides a caller-supplied Content-Type.
                    mUrlConnection.setRequestProperty(sKey, sVal);
                    LogUtils.i(TAG, ">>>>>>>>>> [header=" + sKey + " : " + sVal + "]");
                }
            }

            //Generate the output (request content)
            if (request.getType() == IRequest.Type.POST) {
                LogUtils.i(TAG, ">>>>>>>>>> POST");

                mUrlConnection.setDoOutput(true);

                sVal = request.getStringData();
                // Form data is used only when no string body is given; keys are appended as they
                // are and only values are encoded, so {q: "a b"} becomes q=a+b.
                if (sVal == null && request.getUrlEncodedFormData() != null) {
                    // Form fields as k=v pairs joined by '&', each value URL-encoded as UTF-8.
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> field : request.getUrlEncodedFormData().entrySet()) {
                        form.append(form.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                    }
                    sVal = form.toString();
                    mUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }

                // A POST with neither string nor form data sends no body.
                if (sVal != null) {

                    byte[] writeBuffer = sVal.getBytes();

                    // Must come before getOutputStream, and the declared length is the byte count
                    // of writeBuffer, so exactly those bytes must be written.
                    mUrlConnection.setFixedLengthStreamingMode(writeBuffer.length);

                    LogUtils.i(TAG, ">>>>>>>>>> [post data=" + sVal + "]");
                    LogUtils.i(TAG, ">>>>>>>>>> [post data size=" + writeBuffer.length + " bytes]");

                    os = new BufferedOutputStream(mUrlConnection.getOutputStream());

                    os.write(writeBuffer);
                    os.flush();
                    os.close();
                    os = null;
                }
            } else {
                LogUtils.i(TAG, ">>>>>>>>>> GET");
            }

            //Get the response
            response.mStatusCode = mUrlConnection.getResponseCode();
            LogUtils.i(TAG, "<<<<<<<<<< [status code=" + response.mStatusCode + "]");

            response.mStatusMessage = mUrlConnection.getResponseMessage();
            LogUtils.i(TAG, "<<<<<<<<<< [status message=" + response.mStatusMessage + "]");

            response.mHeaders = extractHeaders(mUrlConnection.getHeaderFields());

            // Only 200 reads the body; any other code, including other 2xx codes, leaves mResponse
            // null.
            if (response.mStatusCode == HttpURLConnection.HTTP_OK)
            {
                // Reads in chunks of up to 1024 bytes until end of stream, so a 2500-byte body
                // takes at least three reads and the array ends up holding all 2500 bytes.
                byte[] buffer = new byte[1024];
                int len;
                is = mUrlConnection.getInputStream();
                baos = new ByteArrayOutputStream();
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                response.mResponse = baos.toByteArray();
                LogUtils.i(TAG, "<<<<<<<<<< [response=" + response.mResponse + "]");
            }
            else
            {
                response.mResponse = null;
            }
        }
        catch (MalformedURLException e) {
            LogUtils.e(TAG, ">>>>>>>>>> Malformed URL: " + e);
        }
        catch (IOException e) {
            LogUtils.e(TAG, "---------- IOException: " + e);
        } finally {
            // Streams are closed quietly and the connection is disconnected whenever one was
            // opened, so the field then holds a disconnected connection.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
            if (mUrlConnection != null) {
                mUrlConnection.disconnect();
            }
        }

        return response;
    }

    /**
     * Keeps only the first value of each header name, so Set-Cookie [a, b] yields Set-Cookie = a,
     * and it drops names whose list is null or empty. Returns null when the input map is null or
     * empty.
     */
    private Map<String, String> extractHeaders(Map<String, java.util.List<String>> headers)
    {
        Map<String, String> ret = null;

        if (headers != null)
        {
            Set<String> keys = headers.keySet();

            if (keys.size() > 0)
            {
                ret = new HashMap<String, String>(keys.size());

                String value;
                java.util.List<String> values;
                for (String key: keys)
                {
                    values = headers.get(key);
                    if (values != null && values.size() > 0)
                    {
                        value = values.get(0);
                        ret.put(key, value);
                    }
                }
            }
        }

        return ret;
    }
}

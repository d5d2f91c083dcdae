package com.belnovik.access.client;

/**
 * A data class containing the credentials of a client as kept by the server.
 *
 * @see ServerCredentials#ServerCredentials(String, byte[], byte[])
 */
public class ServerCredentials {
    private final String deviceID;
    private final byte[] footprint;
    private final byte[] ss;

    /**
     * Create a ServerCredentials instance containing the authentication data of a client.
     *
     * @param deviceID  the deviceID of the client
     * @param footprint the footprint of the client
     * @param ss        the shared secret between the client and the server
     */
    public ServerCredentials(String deviceID, byte[] footprint, byte[] ss) {
        // The arrays are stored as given and returned as-is by the getters, so changes made by the
        // caller are visible through this object.
        this.deviceID = deviceID;
        this.footprint = footprint;
        this.ss = ss;
    }

    /**
     * Return the deviceID of the SC.
     *
     * @return the deviceID of the SC
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Return the footprint of the SC.
     *
     * @return the footprint of the SC
     */
    public byte[] getFootprint() {
        return footprint;
    }

    /**
     * Return the shared secret of the SC.
     *
     * @return the shared secret of the SC
     */
    public byte[] getSS() {
        return ss;
    }
}

package com.belnovik.ssavp.sclib.net.protocol.api;

import java.io.Serializable;
import java.util.Map;

/**
 * RESTSerializable is a definition of functions which should be supported by RESTful POJO's.
 * <p>
 * The goal of this interface is to provide mechanisms to
 * convert POJO's so they can be used to generate suitable
 * payload serialisations.
 * <p>
 */
public interface RESTSerializable extends Serializable {

    /**
     * Converts a concrete class so it can be transferred to a server, normally this is a POST request.
     *
     * @return a map that will be used to serialise the requests body.
     */
    Map<String, String> convertToRestParams();

    /**
     * By implementing this method, the REST client can determine where to send the server request. <p> This should
     * return a suffix for the base URL of the REST client.
     *
     * @return The API URL suffix.
     */
    String getPath();

    /**
     * Definition of the key of the root node for serialisation.
     *
     * @return the key.
     */
    String getRootNode();
}

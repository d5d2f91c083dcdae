/*
 * Describes one request attribute: getKey supplies the map key that RESTRequestParameters fills
 * in, and attributeValues returns a further list of attributes.
 */
package com.belnovik.ssavp.sclib.net.protocol.api;

import java.util.List;

public interface RequestAttributes {
    String getKey();

    List<? extends RequestAttributes> attributeValues();
}

/*
 * Base checked exception for image errors, carrying a message and optionally a cause.
 */
package com.lorriria.gssd.ssavp.common.image.exceptions;

public class ImageException extends Exception {

	public ImageException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ImageException(String message) {
		super(message);
	}

}

package com.ibm.wbimonitor.rest.exceptions;

/**
 * Raised when a request input cannot be read, e.g. a page size that is not a number.
 */
public class InvalidPayloadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidPayloadException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.ibm.wbimonitor.resources.g11n.exceptions;

/**
 * Raised when a currency code is not one that the formatting library knows.
 */
public class InvalidCurrencyCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCurrencyCodeException(String message) {
		super(message);
	}
}

package com.ibm.wbimonitor.rest.exceptions;

/**
 * Raised when the row filters of a request cannot be read; carries the cause when there is one.
 */
public class InvalidFilterInputsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Exception embeddedException;

	public InvalidFilterInputsException(String message, Exception embeddedException) {
		super(message, embeddedException);
		this.embeddedException = embeddedException;
	}

	public boolean hasEmbeddedException() {
		return embeddedException != null;
	}

	public Exception getEmbeddedException() {
		return embeddedException;
	}
}

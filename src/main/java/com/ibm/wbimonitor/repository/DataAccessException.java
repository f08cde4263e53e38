package com.ibm.wbimonitor.repository;

/**
 * Raised when the repository database cannot be reached or read.
 */
public class DataAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataAccessException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}

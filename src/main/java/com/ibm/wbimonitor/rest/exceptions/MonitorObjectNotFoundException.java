package com.ibm.wbimonitor.rest.exceptions;

/**
 * Raised when a model, MC, metric or instance named by a request is not in the repository.
 */
public class MonitorObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public MonitorObjectNotFoundException(String message) {
		super(message);
	}
}

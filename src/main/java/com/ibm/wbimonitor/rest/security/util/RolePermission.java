package com.ibm.wbimonitor.rest.security.util;

import java.util.List;

/**
 * One permission of a role: a URI pattern and the HTTP methods allowed on it.
 */
public class RolePermission {

	private final String pattern;
	private final List<String> methods;

	public RolePermission(String pattern, List<String> methods) {
		this.pattern = pattern;
		this.methods = methods;
	}

	/**
	 * The URI pattern, for example "/monitor/models/*".
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * The HTTP methods allowed on the pattern.
	 */
	public List<String> getMethods() {
		return methods;
	}
}

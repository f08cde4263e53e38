package com.ibm.wbimonitor.xml.server.gen.exp;

/**
 * Raised when a user-defined function cannot be described, for example when it uses a Java type
 * that has no data type.
 */
public class XPathFunctionAssistException extends Exception {

	private static final long serialVersionUID = 1L;

	public XPathFunctionAssistException(String message) {
		super(message);
	}
}

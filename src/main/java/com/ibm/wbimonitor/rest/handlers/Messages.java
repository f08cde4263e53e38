/*
 * Looks up handler message texts by key in one resource bundle, which is loaded when the class is
 * first initialized.
 */
package com.ibm.wbimonitor.rest.handlers;

import java.util.ResourceBundle;

/**
 * Reads the handlers' messages from com/ibm/wbimonitor/rest/handlers/messages.properties.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.ibm.wbimonitor.rest.handlers.messages");

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}

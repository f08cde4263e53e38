/*
 * Stand-in for the host's logging levels: the java.util.logging levels under the names the handlers use.
 */
package com.ibm.websphere.logging;

import java.util.logging.Level;

public class WsLevel extends Level {

	private static final long serialVersionUID = 1L;

	public static final Level SEVERE = Level.SEVERE;
	public static final Level WARNING = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level FINE = Level.FINE;
	public static final Level FINER = Level.FINER;
	public static final Level FINEST = Level.FINEST;

	private WsLevel(String name, int value) {
		super(name, value);
	}
}

/*
 * Stand-in for the host's first-failure data capture: logs the exception with its source and probe
 * through java.util.logging.
 */
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {

	private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
		logger.logp(Level.WARNING, sourceId, probeId, "FFDC " + sourceId + " probe " + probeId, th);
	}
}

/*
 * Stand-in for the host's security helper: server security is on when the setting
 * monitor.security.enabled is true.
 */
package com.ibm.websphere.security;

import com.ibm.wbimonitor.rest.util.Settings;

public class WSSecurityHelper {

	public static boolean isServerSecurityEnabled() {
		return Boolean.parseBoolean(Settings.get("monitor.security.enabled"));
	}
}

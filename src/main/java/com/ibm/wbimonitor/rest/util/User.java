package com.ibm.wbimonitor.rest.util;

/**
 * A user found in the directory: the uid and the full DN.
 */
public class User {

	private final String uid;
	private final String dn;

	public User(String uid, String dn) {
		this.uid = uid;
		this.dn = dn;
	}

	public String getUid() {
		return uid;
	}

	public String getDN() {
		return dn;
	}
}

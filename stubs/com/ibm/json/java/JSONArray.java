/*
 * Stand-in for the host's JSON array class: an ArrayList that writes JSON through json-simple.
 */
package com.ibm.json.java;

import java.util.ArrayList;

import org.json.simple.JSONValue;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public String toString() {
		return JSONValue.toJSONString(this);
	}
}

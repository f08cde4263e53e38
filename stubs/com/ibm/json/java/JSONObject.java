/*
 * Stand-in for the host's JSON object class: a HashMap that writes and reads JSON,
 * handing the work on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads a JSON object; nested objects and arrays come back as JSONObject and JSONArray.
	 */
	public static JSONObject parse(String json) throws IOException {
		Object value;
		try {
			value = new JSONParser().parse(json);
		} catch (ParseException e) {
			throw new IOException("Not valid JSON: " + e, e);
		}
		if (!(value instanceof Map)) {
			throw new IOException("Not a JSON object");
		}
		return (JSONObject) convert(value);
	}

	private static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put((String) entry.getKey(), convert(entry.getValue()));
			}
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value) {
				array.add(convert(item));
			}
			return array;
		}
		return value;
	}

	public String serialize() throws IOException {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return JSONValue.toJSONString(this);
	}
}

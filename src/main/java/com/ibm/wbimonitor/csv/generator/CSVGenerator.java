package com.ibm.wbimonitor.csv.generator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONObject;

/**
 * Turns an instance-list payload into CSV text.
 */
public class CSVGenerator {

	private CSVGenerator() {
	}

	/**
	 * Builds CSV from an instance-list payload: an optional header line ("Instance ID", "Version"
	 * when the instance rows carry one, then the metric IDs), then one line per instance with its
	 * ID, its version and its metric data. Lines end with CR LF.
	 *
	 * @param json the payload, with "Metric ID Array" and "Instance Data"
	 * @param withHeader whether to write the header line
	 * @throws IOException when the payload is not valid JSON
	 * @throws SQLException declared for the callers; not raised here
	 */
	public static String generateCSVFromInstanceJSON(String json, boolean withHeader) throws IOException, SQLException {
		JSONObject payload = JSONObject.parse(json);
		List<?> metricIds = (List<?>) payload.get("Metric ID Array");
		List<?> instances = (List<?>) payload.get("Instance Data");

		boolean withVersion = false;
		for (Object instance : instances) {
			if (((Map<?, ?>) instance).containsKey("Version")) {
				withVersion = true;
				break;
			}
		}

		StringBuilder csv = new StringBuilder();
		if (withHeader) {
			List<Object> fields = new ArrayList<Object>();
			fields.add("Instance ID");
			if (withVersion) {
				fields.add("Version");
			}
			fields.addAll(metricIds);
			appendLine(csv, fields);
		}
		for (Object instance : instances) {
			Map<?, ?> row = (Map<?, ?>) instance;
			List<Object> fields = new ArrayList<Object>();
			fields.add(row.get("Instance ID"));
			if (withVersion) {
				fields.add(row.get("Version"));
			}
			fields.addAll((List<?>) row.get("Metric Data"));
			appendLine(csv, fields);
		}
		return csv.toString();
	}

	/**
	 * Appends one line of comma-separated fields ending with CR LF. Null is written as an empty
	 * field; a field holding a comma, a quote, CR or LF is quoted, with inner quotes doubled.
	 */
	private static void appendLine(StringBuilder csv, List<Object> fields) {
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				csv.append(',');
			}
			Object value = fields.get(i);
			if (value == null) {
				continue;
			}
			String text = String.valueOf(value);
			if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
				csv.append('"').append(text.replace("\"", "\"\"")).append('"');
			} else {
				csv.append(text);
			}
		}
		csv.append("\r\n");
	}
}

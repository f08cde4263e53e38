/*
 * Drives the instance endpoints over HTTP through the inherited get, call and send helpers and
 * checks the returned JSON or CSV against the sample data. payload and ids unwrap the "Instance
 * Data" rows, value finds a metric's cell by its position in "Metric ID Array", and status reduces
 * an answer to its code plus whether an "Error" key came back. Some tests first add their own
 * model tables with sql. Tests that change the JDBC URL property or the default time zone restore
 * them in finally blocks, so later tests still see the shared server unchanged.
 */
package com.ibm.wbimonitor.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.h2.util.DateTimeUtils;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Jobs 4-10, served by InstancesHandler: instance lists over all versions and one version, one
 * instance, paging, sorting, filtering, localization, and the CSV exports. Sample data: model Shop,
 * MC Order with instances 1-200 in version 1 and 201-300 in version 2; order 1 has Items 3 and 6.
 */
public class InstancesHandlerTest extends ServiceTestBase {

	/**
	 * ALL has no versions segment, so rows of every version come back, each with its own
	 * "Version". V1 limits the rows to version 1 and moves "Version" to the top level of the
	 * answer.
	 */
	private static final String ALL = "/models/Shop/mcs/Order/instances";
	private static final String V1 = "/models/Shop/versions/1/mcs/Order/instances";

	/**
	 * Fails with the path and the parsed body in the message unless the status is 200, so a
	 * failing request shows the server's error text.
	 */
	private static Map<?, ?> payload(String path) throws Exception {
		Object[] answer = get(path);
		assertEquals(path + " " + answer[1], 200, answer[0]);
		return (Map<?, ?>) answer[1];
	}

	private static List<?> rows(Map<?, ?> payload) {
		return (List<?>) payload.get("Instance Data");
	}

	/**
	 * The cast to Long holds because json-simple parses integral JSON numbers as Long.
	 */
	private static List<Long> ids(Map<?, ?> payload) {
		List<Long> ids = new ArrayList<Long>();
		for (Object row : rows(payload)) {
			ids.add((Long) ((Map<?, ?>) row).get("Instance ID"));
		}
		return ids;
	}

	/** The value of a metric in a row, found by its place in "Metric ID Array". */
	private static Object value(Map<?, ?> payload, Object row, String metric) {
		// indexOf gives -1 for a metric that is not listed, and get(-1) then throws, so asking for
		// an unlisted metric fails the test instead of yielding null.
		int index = ((List<?>) payload.get("Metric ID Array")).indexOf(metric);
		return ((List<?>) ((Map<?, ?>) row).get("Metric Data")).get(index);
	}

	/**
	 * For example, "404 true" for an unknown instance. The cast fails if the body is not a JSON
	 * object.
	 */
	private static String status(String path) throws Exception {
		Object[] answer = get(path);
		return answer[0] + " " + ((Map<?, ?>) answer[1]).containsKey("Error");
	}

	@Test
	public void listsInstancesOverAllVersionsAndOneVersion() throws Exception {
		// pageNumber=-1 returns every row on one page, so all 300 rows are listed.
		Map<?, ?> all = payload(ALL + "?pageNumber=-1");
		assertEquals(300L, all.get("Record Count"));
		assertEquals(300, rows(all).size());
		for (Object row : rows(all)) {
			long id = (Long) ((Map<?, ?>) row).get("Instance ID");
			// IDs up to 200 belong to version 1, and the rest belong to version 2.
			assertEquals(id <= 200 ? 1L : 2L, ((Map<?, ?>) row).get("Version"));
		}

		// Without paging parameters, one page of 10 rows comes back, with the highest MCIID first.
		Map<?, ?> one = payload(V1);
		assertEquals("1", one.get("Version"));
		assertEquals(200L, one.get("Record Count"));
		assertEquals(Arrays.asList(200L, 199L, 198L), ids(one).subList(0, 3));
		assertEquals(10, rows(one).size());
		Map<?, ?> first = (Map<?, ?>) rows(one).get(0);
		// Rows of the version form carry no "Version", because the top level holds it.
		assertTrue(!first.containsKey("Version"));
		// Instance 200 has Customer 4, since 200 mod 7 = 4.
		assertEquals("Customer 4", value(one, first, "Customer"));
		assertEquals(2500.0, value(one, first, "Cost"));
		assertTrue(first.containsKey("Children"));
	}

	@Test
	public void retrievesOneInstanceInBothFormsAlsoByPostAndPut() throws Exception {
		// Collects the Children of both URI forms so they can be compared after the loop.
		List<Object> children = new ArrayList<Object>();
		for (String path : new String[] { ALL + "/1", V1 + "/1" }) {
			Map<?, ?> one = payload(path);
			Map<?, ?> data = (Map<?, ?>) one.get("Instance Data");
			// The single-instance form gives the Instance ID as the string "1", while list rows
			// give a Long.
			assertEquals("1", data.get("Instance ID"));
			assertEquals("Customer 1", value(one, data, "Customer"));
			children.add(data.get("Children"));
		}
		// In the ALL form "Version" sits inside "Instance Data"; in the V1 form it sits at the top
		// level.
		assertEquals("1", ((Map<?, ?>) payload(ALL + "/1").get("Instance Data")).get("Version"));
		assertEquals("1", payload(V1 + "/1").get("Version"));
		Map<?, ?> child = (Map<?, ?>) ((List<?>) children.get(0)).get(0);
		assertEquals("Item", child.get("Child MC ID"));
		assertEquals(Arrays.asList(3L, 6L), child.get("Child Instance IDs"));
		assertEquals(children.get(0), children.get(1));

		// POST and PUT with no body on an instance URI answer exactly as GET does.
		Object[] post = call("POST", V1 + "/1", null, null);
		Object[] put = call("PUT", V1 + "/1", null, null);
		assertEquals(200, post[0]);
		assertEquals(payload(V1 + "/1"), post[1]);
		assertEquals(post[1], put[1]);
	}

	@Test
	public void postReportsADatabaseThatCannotBeReached() throws Exception {
		// The test relies on the service reading this property when the request arrives. A URL
		// that no driver accepts makes DriverManager fail, and the finally block restores H2 for
		// the other tests in the same JVM.
		System.setProperty("monitor.jdbc.url", "jdbc:nosuchdb:x");
		try {
			Object[] post = call("POST", V1 + "/1", null, null);
			assertEquals(500, post[0]);
			assertTrue(((Map<?, ?>) post[1]).get("Error").toString().contains("No suitable driver"));
		} finally {
			System.setProperty("monitor.jdbc.url", JDBC_URL);
		}
	}

	@Test
	public void pagesFallBackToFirstAndMinusOneReturnsAll() throws Exception {
		// Page 3 of size 5 skips 10 rows (200 to 191), which leaves 190 to 186.
		Map<?, ?> third = payload(V1 + "?pageSize=5&pageNumber=3");
		assertEquals(Arrays.asList(190L, 189L, 188L, 187L, 186L), ids(third));
		assertEquals(3L, third.get("Page Number"));

		// Page 100 lies past the 20 pages of 10 rows, so the service falls back to page 1 and
		// reports 1 in "Page Number".
		Map<?, ?> past = payload(V1 + "?pageNumber=100");
		assertEquals(1L, past.get("Page Number"));
		assertEquals(200L, (long) ids(past).get(0));
		assertEquals(10, rows(past).size());

		// With -1, "Page Size" reports the row count of 200. The TreeSet check proves that no ID
		// is repeated.
		Map<?, ?> every = payload(V1 + "?pageNumber=-1");
		assertEquals(200, rows(every).size());
		assertEquals(200L, every.get("Page Size"));
		assertEquals(200, new TreeSet<Long>(ids(every)).size());
	}

	@Test
	public void sortsByFixedColumnAndByMetricWithMciidTieBreaker() throws Exception {
		// Version 2 holds instances 201 to 300, so ascending creation time starts at 201.
		assertEquals(Arrays.asList(201L, 202L, 203L),
				ids(payload("/models/Shop/versions/2/mcs/Order/instances?sortColumn=CREATION_TIME&sortOrder=ASC&pageSize=3")));
		// Customer = "Customer " + id mod 7: the "Customer 0" rows come first, highest ID first
		assertEquals(Arrays.asList(196L, 189L, 182L),
				ids(payload(V1 + "?sortColumn=Customer&sortOrder=asc&pageSize=3")));
		// "Customer 6" sorts last, so DESC puts its rows first: 195, 188 and 181 all leave 6 mod
		// 7. Ties are still ordered highest ID first in both directions.
		assertEquals(Arrays.asList(195L, 188L, 181L),
				ids(payload(V1 + "?sortColumn=Customer&sortOrder=DESC&pageSize=3")));
		// an unknown metric falls back to MCIID when a version is given
		assertEquals(Arrays.asList(200L, 199L), ids(payload(V1 + "?sortColumn=Nothing&pageSize=2")));
	}

	@Test
	public void filtersNarrowCountAndRows() throws Exception {
		// The loop confirms that every returned row really is below the bound, not just that the
		// count matches.
		Map<?, ?> small = payload(V1 + "?pageNumber=-1&filter=Quantity:LT:10");
		assertEquals(19L, small.get("Record Count"));
		assertEquals(19, rows(small).size());
		for (Object row : rows(small)) {
			assertTrue((Long) value(small, row, "Quantity") < 10);
		}
		// %3B is an encoded ';' that joins two conditions, and a row must meet both of them.
		assertEquals(Arrays.asList(183L, 153L, 123L, 93L, 63L, 33L),
				ids(payload(V1 + "?pageNumber=-1&filter=Quantity:LT:10%3BExpress:EQ:true")));
		// the value is read in the request's locale: 2.000,5 is 2000.5 in German
		assertEquals(40L, payload(V1 + "?locale=de-DE&filter=Cost:GT:2.000,5").get("Record Count"));
		// The ALL form accepts filters too, and here it counts matches across both versions.
		assertEquals(100L, payload(ALL + "?filter=Quantity:GE:0%3BCost:GT:2500").get("Record Count"));

		// A value that does not parse, an unknown operator and an unknown metric each give 500
		// with an Error body. The single-instance URI validates its filter as well.
		assertEquals("500 true", status(V1 + "?filter=Quantity:LT:ten"));
		assertEquals("500 true", status(V1 + "?filter=Quantity:XX:10"));
		assertEquals("500 true", status(V1 + "?filter=Nothing:EQ:1"));
		assertEquals("500 true", status(ALL + "/1?filter=Quantity:LT:ten"));
	}

	@Test
	public void dateAndTimeFiltersFindWhatIsShownWhateverTheServerZone() throws Exception {
		// Builds a one-MC model with a datetime, a date and a time metric. MERGE and IF NOT EXISTS
		// let the setup run again in the shared database without key clashes.
		sql("MERGE INTO MODEL_VERSION KEY (MODEL_ID, VERSION) VALUES ('Zones', 1, TRUE)",
				"MERGE INTO MC KEY (MC_ID, VERSION) VALUES ('/Zones/Visit', 1, NULL, 'IHT_ZONES_VISIT')",
				"MERGE INTO METRIC KEY (METRIC_ID, VERSION) VALUES ('/Zones/Visit/Arrived', 1, '/Zones/Visit', 'datetime', 'ARRIVED'),"
						+ " ('/Zones/Visit/Day', 1, '/Zones/Visit', 'date', 'VISIT_DAY'), ('/Zones/Visit/Opens', 1, '/Zones/Visit', 'time', 'OPENS')",
				"CREATE TABLE IF NOT EXISTS IHT_ZONES_VISIT (MCIID BIGINT, VERSION BIGINT, PARENT_MCIID BIGINT, CREATION_TIME TIMESTAMP,"
						+ " TERMINATION_TIME TIMESTAMP, COMPLETED SMALLINT, ARRIVED TIMESTAMP, VISIT_DAY DATE, OPENS TIME, PRIMARY KEY (MCIID, VERSION))",
				"MERGE INTO IHT_ZONES_VISIT KEY (MCIID, VERSION) VALUES (1, 1, NULL, NULL, NULL, 0, TIMESTAMP '2025-05-02 09:30:00',"
						+ " DATE '2025-05-02', TIME '08:30:00'), (2, 1, NULL, NULL, NULL, 0, TIMESTAMP '2025-05-02 11:30:00',"
						+ " DATE '2025-05-01', TIME '09:30:00')");
		String uri = "/models/Zones/versions/1/mcs/Visit/instances?locale=en-US&filter=";
		// H2 caches a calendar for the default zone, so resetCalendar is needed after each change
		// for H2 to see Berlin. The finally block restores both the zone and the cache.
		TimeZone serverZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		DateTimeUtils.resetCalendar();
		try {
			Map<?, ?> one = payload("/models/Zones/versions/1/mcs/Visit/instances/1?locale=en-US&timeZone=Europe/Berlin");
			assertEquals(Arrays.asList("2025-05-02T09:30:00", "May 2, 2025, 11:30:00\u202fAM", "2025-05-02", "May 2, 2025",
					"08:30:00", "9:30:00\u202fAM"), ((Map<?, ?>) one.get("Instance Data")).get("Metric Data"));
			// Each filter is written in the shown, localized form. Instance 2's stored Opens of
			// 09:30 does not match 9:30 AM in Berlin, because the comparison uses the shown value
			// (instance 1 stores 08:30 and shows 9:30).
			assertEquals(Arrays.asList(1L), ids(payload(uri + "Arrived:EQ:May%202,%202025,%209:30:00%20AM")));
			assertEquals(Arrays.asList(1L), ids(payload(uri + "Day:EQ:May%202,%202025&timeZone=Asia/Tokyo")));
			assertEquals(Arrays.asList(1L), ids(payload(uri + "Opens:EQ:9:30:00%20AM&timeZone=Europe/Berlin")));
		} finally {
			TimeZone.setDefault(serverZone);
			DateTimeUtils.resetCalendar();
		}
	}

	@Test
	public void localizesValuesAndListsOnlyDisplayMetrics() throws Exception {
		String g11n = "locale=de-DE&timeZone=Europe/Berlin&metrics=Cost:EUR,Quantity:0,Placed&displayMetrics=true";
		// The metrics parameter picks and orders the columns, and each one is followed by its
		// Localized column. Sorting by MCIID ascending with two rows puts instance 2 at index 1.
		Map<?, ?> list = payload(V1 + "?" + g11n + "&sortColumn=MCIID&sortOrder=ASC&pageSize=2");
		assertEquals(Arrays.asList("Cost", "Cost Localized", "Quantity", "Quantity Localized", "Placed", "Placed Localized"),
				list.get("Metric ID Array"));
		List<?> second = (List<?>) ((Map<?, ?>) rows(list).get(1)).get("Metric Data");
		assertEquals(25.0, second.get(0));
		String cost = (String) second.get(1);
		// Checks only for the euro sign and 25, leaving spacing and separators unchecked.
		assertTrue(cost, cost.contains("€") && cost.contains("25"));
		// Placed is stored as 09:02 and shown as 10:02 in Berlin in March, with German
		// day.month.year order.
		assertEquals(Arrays.asList(74L, "74", "2024-03-01T09:02:00", "01.03.2024, 10:02:00"), second.subList(2, 6));

		// The single-instance form of instance 2 gives the same columns and values as its list
		// row.
		Map<?, ?> one = payload(V1 + "/2?" + g11n);
		assertEquals(list.get("Metric ID Array"), one.get("Metric ID Array"));
		assertEquals(second, ((Map<?, ?>) one.get("Instance Data")).get("Metric Data"));

		// An unknown format code in the metrics list gives 500 on both forms.
		assertEquals("500 true", status(V1 + "?metrics=Cost:QQQ"));
		assertEquals("500 true", status(V1 + "/2?metrics=Cost:QQQ"));
	}

	@Test
	public void unknownInstanceOrVersionIsNotFound() throws Exception {
		// Each of these gives 404 with an Error body: an unknown instance, instance 1 asked for
		// under version 2, an unknown version in both forms, and an unknown model or MC.
		assertEquals("404 true", status(ALL + "/9999"));
		assertEquals("404 true", status("/models/Shop/versions/2/mcs/Order/instances/1"));
		assertEquals("404 true", status("/models/Shop/versions/9/mcs/Order/instances"));
		assertEquals("404 true", status("/models/Shop/versions/9/mcs/Order/instances/1"));
		assertEquals("404 true", status("/models/Nothing/mcs/Order/instances"));
		assertEquals("404 true", status("/models/Shop/mcs/Nothing/instances"));
	}

	/** Sends the request and returns the CSV lines after checking type, charset and BOM. */
	private static List<String> csv(String path) throws Exception {
		// Uses send rather than call, because the body is not JSON.
		HttpResponse<byte[]> response = send("GET", path, null, null);
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
		byte[] body = response.body();
		// The bytes 0xFF 0xFE are the UTF-16LE byte order mark, so decoding starts after them.
		// split drops the empty string after the final CRLF, which leaves one entry per record.
		assertEquals((byte) 0xFF, body[0]);
		assertEquals((byte) 0xFE, body[1]);
		String text = new String(body, 2, body.length - 2, StandardCharsets.UTF_16LE);
		assertTrue(text.endsWith("\r\n"));
		return Arrays.asList(text.split("\r\n"));
	}

	@Test
	public void exportsMoreThanAThousandRowsFromTheDatabaseAsCsv() throws Exception {
		// Inserts 1500 rows with SYSTEM_RANGE, where row X has Amount X/4.0 and Label 'row X'.
		sql("MERGE INTO MODEL_VERSION KEY (MODEL_ID, VERSION) VALUES ('BigCsv', 1, TRUE)",
				"MERGE INTO MC KEY (MC_ID, VERSION) VALUES ('/BigCsv/Bulk', 1, NULL, 'IHT_BIG_BULK')",
				"MERGE INTO METRIC KEY (METRIC_ID, VERSION) VALUES ('/BigCsv/Bulk/Amount', 1, '/BigCsv/Bulk', 'decimal', 'AMOUNT'),"
						+ " ('/BigCsv/Bulk/Label', 1, '/BigCsv/Bulk', 'string', 'LABEL')",
				"CREATE TABLE IF NOT EXISTS IHT_BIG_BULK (MCIID BIGINT, VERSION BIGINT, PARENT_MCIID BIGINT,"
						+ " CREATION_TIME TIMESTAMP, TERMINATION_TIME TIMESTAMP, COMPLETED SMALLINT, AMOUNT DECIMAL(12, 2),"
						+ " LABEL VARCHAR(32), PRIMARY KEY (MCIID, VERSION))",
				"MERGE INTO IHT_BIG_BULK KEY (MCIID, VERSION) SELECT X, 1, NULL, TIMESTAMP '2024-01-01 00:00:00', NULL, 1,"
						+ " X / 4.0, 'row ' || X FROM SYSTEM_RANGE(1, 1500)");
		String uri = "/models/BigCsv/mcs/Bulk/instances?outputType=csv";

		// Expects 1501 lines: one header plus 1500 rows. The loop checks that no header repeats
		// inside the body, and the TreeSet checks that each ID from 1 to 1500 appears exactly
		// once.
		List<String> lines = csv(uri + "&pageNumber=-1");
		assertEquals(1501, lines.size());
		assertEquals("Instance ID,Version,Amount,Amount Localized,Label", lines.get(0));
		TreeSet<Long> seen = new TreeSet<Long>();
		for (String line : lines.subList(1, lines.size())) {
			assertTrue(line, !line.startsWith("Instance ID"));
			// A limit of 3 keeps everything after Version in fields[2], so commas in later fields
			// cannot shift the ID or the Version.
			String[] fields = line.split(",", 3);
			assertEquals("1", fields[1]);
			seen.add(Long.valueOf(fields[0]));
			assertTrue(line, line.endsWith(",row " + fields[0]));
		}
		assertEquals(1500, seen.size());
		assertEquals(1L, (long) seen.first());
		assertEquals(1500L, (long) seen.last());

		// without pageNumber the export holds the requested page
		assertEquals(11, csv(uri).size());
		// Expects 1200 rows plus the header.
		assertEquals(1201, csv(uri + "&pageSize=1200").size());
		// a page past the end falls back to page 1, here 1200 rows in two chunks
		assertEquals(1201, csv(uri + "&pageSize=1200&pageNumber=5").size());
	}

	@Test
	public void exportsPostedInstanceDataAsCsv() throws Exception {
		// Fetches the JSON of the first 3 rows and posts it back. The answer is a JSON object
		// whose only key, "CSV", holds the text: 4 lines, one header plus 3 rows.
		String path = V1 + "?pageSize=3";
		String json = new String(send("GET", path, null, null).body(), StandardCharsets.UTF_8);
		Object[] answer = call("POST", path + "&outputType=csv", json, null);
		assertEquals(200, answer[0]);
		Map<?, ?> result = (Map<?, ?>) answer[1];
		assertEquals(1, result.size());
		String[] lines = ((String) result.get("CSV")).split("\r\n");
		assertEquals(4, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Instance ID,Cost,Cost Localized,Customer,"));
		assertArrayEquals(new String[] { "200", "199", "198" },
				new String[] { lines[1].split(",")[0], lines[2].split(",")[0], lines[3].split(",")[0] });
		assertTrue(lines[1], lines[1].contains(",Customer 4,"));

		// A row with an Instance ID but no metric data or metric list is rejected with 500.
		String bad = JSONValue.toJSONString(Map.of("Instance Data", List.of(Map.of("Instance ID", 1))));
		assertEquals(500, call("POST", path + "&outputType=csv", bad, null)[0]);
	}
}

/*
 * Requests the distinct-value list of a string metric and checks "Values", the paging fields and
 * the error codes. ok asserts 200 and unwraps the body. Tests that need other data first add their
 * own models with sql, using MERGE and IF NOT EXISTS so reruns against the shared in-memory
 * database do not fail.
 */
package com.ibm.wbimonitor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * Job 11: the value list of a string metric, in both URI forms, paged and searched; a metric that
 * is not a string and unknown objects get their error status.
 */
public class MetricValueListTest extends ServiceTestBase {

	/**
	 * Customer is a string metric of Shop's Order MC.
	 */
	private static final String LIST = "/models/Shop/mcs/Order/metrics/Customer/valuelist";

	/**
	 * Fails with the path and the parsed body in the message unless the status is 200.
	 */
	private static Map<?, ?> ok(String path) throws Exception {
		Object[] answer = get(path);
		assertEquals(path + " " + answer[1], 200, answer[0]);
		return (Map<?, ?>) answer[1];
	}

	@Test
	public void bothFormsListTheDistinctValues() throws Exception {
		// The seven distinct values come back sorted ascending, with a default "Page Size" of 100
		// and "Page Number" 1.
		Map<?, ?> latest = ok(LIST);
		assertEquals(Arrays.asList("Customer 0", "Customer 1", "Customer 2", "Customer 3", "Customer 4", "Customer 5",
				"Customer 6"), latest.get("Values"));
		assertEquals(7L, latest.get("Record Count"));
		assertEquals(100L, latest.get("Page Size"));
		assertEquals(1L, latest.get("Page Number"));

		Map<?, ?> versioned = ok("/models/Shop/versions/1/mcs/Order/metrics/Customer/valuelist");
		assertEquals(latest.get("Values"), versioned.get("Values"));
		// The version form adds a top-level "Version", given as a string.
		assertEquals("1", versioned.get("Version"));
	}

	@Test
	public void withoutVersionListsTheLatestEnabledVersionsValues() throws Exception {
		// Version 3 is disabled, so the form without a version reads version 2, the latest enabled
		// one. It returns "current", neither the "old" of version 1 nor the "disabled" of version
		// 3.
		sql("MERGE INTO MODEL_VERSION KEY (MODEL_ID, VERSION) VALUES ('Aged', 1, TRUE), ('Aged', 2, TRUE), ('Aged', 3, FALSE)",
				"MERGE INTO MC KEY (MC_ID, VERSION) SELECT '/Aged/Case', X, NULL, 'MVT_AGED_CASE' FROM SYSTEM_RANGE(1, 3)",
				"MERGE INTO METRIC KEY (METRIC_ID, VERSION) SELECT '/Aged/Case/Name', X, '/Aged/Case', 'string', 'NAME' FROM SYSTEM_RANGE(1, 3)",
				"CREATE TABLE IF NOT EXISTS MVT_AGED_CASE (MCIID BIGINT, VERSION BIGINT, PARENT_MCIID BIGINT, CREATION_TIME TIMESTAMP,"
						+ " TERMINATION_TIME TIMESTAMP, COMPLETED SMALLINT, NAME VARCHAR(32), PRIMARY KEY (MCIID, VERSION))",
				"MERGE INTO MVT_AGED_CASE KEY (MCIID, VERSION) VALUES (1, 1, NULL, NULL, NULL, 0, 'old'), (2, 2, NULL, NULL, NULL, 0, 'current'),"
						+ " (3, 3, NULL, NULL, NULL, 0, 'disabled')");
		assertEquals(Arrays.asList("current"), ok("/models/Aged/mcs/Case/metrics/Name/valuelist").get("Values"));
		assertEquals(Arrays.asList("old"), ok("/models/Aged/versions/1/mcs/Case/metrics/Name/valuelist").get("Values"));
	}

	@Test
	public void aVersionsOwnMetricTypeDecides() throws Exception {
		// Code is a string in version 1 and a decimal in version 2, held in different columns. The
		// form without a version takes version 2's decimal type and gets 400.
		sql("MERGE INTO MODEL_VERSION KEY (MODEL_ID, VERSION) VALUES ('Typed', 1, TRUE), ('Typed', 2, TRUE)",
				"MERGE INTO MC KEY (MC_ID, VERSION) SELECT '/Typed/Case', X, NULL, 'MVT_TYPED_CASE' FROM SYSTEM_RANGE(1, 2)",
				"MERGE INTO METRIC KEY (METRIC_ID, VERSION) VALUES ('/Typed/Case/Code', 1, '/Typed/Case', 'string', 'CODE_TEXT'),"
						+ " ('/Typed/Case/Code', 2, '/Typed/Case', 'decimal', 'CODE_NUMBER')",
				"CREATE TABLE IF NOT EXISTS MVT_TYPED_CASE (MCIID BIGINT, VERSION BIGINT, PARENT_MCIID BIGINT, CREATION_TIME TIMESTAMP,"
						+ " TERMINATION_TIME TIMESTAMP, COMPLETED SMALLINT, CODE_TEXT VARCHAR(16), CODE_NUMBER DECIMAL(10, 2),"
						+ " PRIMARY KEY (MCIID, VERSION))",
				"MERGE INTO MVT_TYPED_CASE KEY (MCIID, VERSION) VALUES (1, 1, NULL, NULL, NULL, 0, 'A7', NULL), (2, 2, NULL, NULL, NULL, 0, NULL, 7.5)");
		assertEquals(Arrays.asList("A7"), ok("/models/Typed/versions/1/mcs/Case/metrics/Code/valuelist").get("Values"));
		assertEquals(400, get("/models/Typed/mcs/Case/metrics/Code/valuelist")[0]);
	}

	@Test
	public void pagesAndFallsBackToTheFirstPage() throws Exception {
		// Page 2 of size 3 skips the first three values. Page 3 holds the one value left, and page
		// 9 falls back to page 1 and reports it.
		assertEquals(Arrays.asList("Customer 3", "Customer 4", "Customer 5"),
				ok(LIST + "?pageSize=3&pageNumber=2").get("Values"));
		assertEquals(Arrays.asList("Customer 6"), ok(LIST + "?pageSize=3&pageNumber=3").get("Values"));
		Map<?, ?> pastTheEnd = ok(LIST + "?pageSize=3&pageNumber=9");
		assertEquals(Arrays.asList("Customer 0", "Customer 1", "Customer 2"), pastTheEnd.get("Values"));
		assertEquals(1L, pastTheEnd.get("Page Number"));
	}

	@Test
	public void searchStringNarrowsTheListIgnoringCase() throws Exception {
		// "MER 5" matches "Customer 5" regardless of case, and "Record Count" counts only matches.
		// No match gives 0 and an empty list, not an error.
		Map<?, ?> found = ok(LIST + "?searchString=MER%205");
		assertEquals(Arrays.asList("Customer 5"), found.get("Values"));
		assertEquals(1L, found.get("Record Count"));
		Map<?, ?> none = ok(LIST + "?searchString=nobody");
		assertEquals(0L, none.get("Record Count"));
		assertTrue(((java.util.List<?>) none.get("Values")).isEmpty());
	}

	@Test
	public void errorsHaveTheirStatus() throws Exception {
		// A metric that is not a string gives 400, and an unknown model or version gives 404. A
		// version that is not a number also gives 404 on this URI.
		Object[] notString = get("/models/Shop/mcs/Order/metrics/Cost/valuelist");
		assertEquals(400, notString[0]);
		assertTrue(((Map<?, ?>) notString[1]).get("Error").toString().startsWith("DS6024E"));

		Object[] noModel = get("/models/Nope/mcs/Order/metrics/Customer/valuelist");
		assertEquals(404, noModel[0]);
		assertTrue(((Map<?, ?>) noModel[1]).get("Error").toString().startsWith("DS6002E"));

		Object[] noVersion = get("/models/Shop/versions/9/mcs/Order/metrics/Customer/valuelist");
		assertEquals(404, noVersion[0]);
		assertTrue(((Map<?, ?>) noVersion[1]).get("Error").toString().startsWith("DS6002E"));
		assertEquals(404, get("/models/Shop/versions/x/mcs/Order/metrics/Customer/valuelist")[0]);
	}
}

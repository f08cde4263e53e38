/*
 * Tests the model-version UDF listing through get, whose answer holds the HTTP status at index 0
 * and the decoded JSON body as a map at index 1. The body nests namespaces, then functions, then
 * signatures, then parameters, and the at and list helpers cast each level so the assertions can
 * walk that tree. The tests cover a full listing, an empty one, an unknown version and a UDF row
 * whose class cannot be loaded.
 */
package com.ibm.wbimonitor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Job 12: the UDFs of a model version, grouped by namespace and name; no UDFs, an unknown model
 * version and a missing UDF class.
 */
public class UDFHandlerTest extends ServiceTestBase {

	private static Map<?, ?> at(List<?> list, int index) {
		return (Map<?, ?>) list.get(index);
	}

	private static List<?> list(Map<?, ?> map, String key) {
		return (List<?>) map.get(key);
	}

	@Test
	public void listsTheUDFsByNamespaceAndName() throws Exception {
		Object[] answer = get("/models/Shop/versions/1/udfs");
		assertEquals(200, answer[0]);
		// Each entry of "UDF Array" is one namespace, and the indexes assert their order: dates
		// before shop.
		List<?> namespaces = list((Map<?, ?>) answer[1], "UDF Array");
		assertEquals(2, namespaces.size());

		Map<?, ?> dates = at(namespaces, 0);
		assertEquals("http://example.com/dates", dates.get("UDF Namespace"));
		assertEquals("dates", dates.get("UDF Prefix"));
		Map<?, ?> isLate = at(list(dates, "UDF Function Array"), 0);
		assertEquals("isLate", isLate.get("UDF Name"));
		Map<?, ?> isLateSig = at(list(isLate, "Signature Array"), 0);
		assertEquals("boolean", isLateSig.get("Output Type"));
		assertEquals("datetime", at(list(isLateSig, "Parameter Array"), 0).get("Parameter Type"));

		Map<?, ?> shop = at(namespaces, 1);
		assertEquals("http://example.com/shop", shop.get("UDF Namespace"));
		assertEquals("shop", shop.get("UDF Prefix"));
		List<?> functions = list(shop, "UDF Function Array");
		assertEquals(2, functions.size());
		Map<?, ?> label = at(functions, 0);
		assertEquals("label", label.get("UDF Name"));
		// label has two signatures, with one and two parameters, and their order is not asserted,
		// so only the set of parameter counts is compared.
		Set<Integer> arities = new HashSet<Integer>();
		for (Object sig : list(label, "Signature Array")) {
			assertEquals("Labels a value", ((Map<?, ?>) sig).get("Signature Long Description"));
			assertEquals("string", ((Map<?, ?>) sig).get("Output Type"));
			arities.add(list((Map<?, ?>) sig, "Parameter Array").size());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), arities);
		// Within a namespace, functions are expected sorted by name, so label comes at index 0 and
		// tax at index 1.
		Map<?, ?> tax = at(functions, 1);
		assertEquals("tax", tax.get("UDF Name"));
		Map<?, ?> taxSig = at(list(tax, "Signature Array"), 0);
		assertEquals("Adds the tax", taxSig.get("Signature Long Description"));
		assertEquals("decimal", taxSig.get("Output Type"));
		assertEquals("decimal", at(list(taxSig, "Parameter Array"), 0).get("Parameter Type"));
	}

	@Test
	public void noUDFsAndUnknownVersion() throws Exception {
		Object[] none = get("/models/Bank/versions/1/udfs");
		assertEquals(200, none[0]);
		// A model version with no UDFs still answers 200, with an empty list under the key and not
		// a missing key.
		assertEquals(Arrays.asList(), ((Map<?, ?>) none[1]).get("UDF Array"));

		Object[] unknown = get("/models/Shop/versions/9/udfs");
		assertEquals(404, unknown[0]);
		// Only the message code prefix is checked, not the rest of the error text.
		assertTrue(((Map<?, ?>) unknown[1]).get("Error").toString().startsWith("DS6002E"));
	}

	@Test
	public void missingClassIsAnError() throws Exception {
		// The inserted UDF row names a class that is not on the classpath, so building the listing
		// should fail with a 500.
		sql("INSERT INTO MODEL_VERSION (MODEL_ID, VERSION, ENABLED) VALUES ('UdfMissingClass', 1, TRUE)",
				"INSERT INTO UDF (MODEL_ID, VERSION, PREFIX, NAMESPACE, CLASS_NAME, FUNCTION_NAME, DESCRIPTION) VALUES "
						+ "('UdfMissingClass', 1, 'x', 'http://example.com/x', 'com.example.NoSuchClass', 'f', 'none')");
		try {
			Object[] answer = get("/models/UdfMissingClass/versions/1/udfs");
			assertEquals(500, answer[0]);
			assertTrue(((Map<?, ?>) answer[1]).get("Error").toString().contains("ClassNotFoundException"));
		} finally {
			// Cleanup sits in finally so the added rows are removed even when an assertion fails.
			sql("DELETE FROM UDF WHERE MODEL_ID = 'UdfMissingClass'",
					"DELETE FROM MODEL_VERSION WHERE MODEL_ID = 'UdfMissingClass'");
		}
	}
}

package com.ibm.wbimonitor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The router: a route reaches its handler; an unknown URI, an unsupported method and a body that
 * is not JSON get their error status with a JSON body.
 */
public class RouterTest extends ServiceTestBase {

	@Test
	public void routeReachesItsHandler() throws Exception {
		Object[] answer = get("/models");
		assertEquals(200, answer[0]);
		assertTrue(((List<?>) answer[1]).size() > 0);
	}

	@Test
	public void errorsHaveTheirStatus() throws Exception {
		Object[] unknown = get("/nothing/here");
		assertEquals(404, unknown[0]);
		assertTrue(((Map<?, ?>) unknown[1]).get("Error").toString().startsWith("DS6001E"));

		Object[] unsupported = call("DELETE", "/models", null, null);
		assertEquals(405, unsupported[0]);
		assertEquals(405L, ((Map<?, ?>) unsupported[1]).get("Status Code"));

		Object[] notJson = call("PUT", "/userdata", "{not json", "adam");
		assertEquals(400, notJson[0]);
	}
}

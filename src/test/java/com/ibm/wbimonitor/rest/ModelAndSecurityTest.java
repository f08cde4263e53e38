package com.ibm.wbimonitor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Jobs 1-3 (the model URIs) and 13-16 (the caller's roles, the user look-up, the caller's stored
 * data and the user list), through the web app.
 */
public class ModelAndSecurityTest extends ServiceTestBase {

	private static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
	private static final String ADAM = "uid=adam,ou=people,dc=example,dc=com";

	/** Parses JSON written with ' for ". */
	private static Object json(String text) {
		return JSONValue.parse(text.replace('\'', '"'));
	}

	private static String error(Object[] answer) {
		return (String) ((Map<?, ?>) answer[1]).get("Error");
	}

	@Test
	public void modelsVersionsAndOneVersion() throws Exception {
		Object[] models = get("/models");
		assertEquals(200, models[0]);
		List<?> list = (List<?>) models[1];
		assertTrue(list.contains(json("{'Model ID':'Shop'}")) && list.contains(json("{'Model ID':'Bank'}")));

		Object[] versions = get("/models/Shop");
		assertEquals(200, versions[0]);
		assertEquals(json("{'Model ID':'Shop','Versions':[{'Version':1,'Enabled':true},{'Version':2,'Enabled':true}]}"),
				versions[1]);

		Object[] version = get("/models/Shop/versions/1");
		assertEquals(200, version[0]);
		assertEquals(json("{'Model ID':'Shop','Version':1,'Enabled':true,'MCs':["
				+ "{'MCID':'Item','Parent MCID':'Order'},{'MCID':'Order','Parent MCID':null}]}"), version[1]);
	}

	/** Unknown model or version: 404 with DS6002E; a URI ModelHandler doesn't take: 404 DS6001E. */
	@Test
	public void unknownModelOrVersion() throws Exception {
		for (String path : new String[] { "/models/Nope", "/models/Nope/versions/1", "/models/Shop/versions/9" }) {
			Object[] answer = get(path);
			assertEquals(path, 404, answer[0]);
			assertTrue(path, error(answer).startsWith("DS6002E"));
		}
		Object[] noVersion = get("/models/Shop/versions");
		assertEquals(404, noVersion[0]);
		assertTrue(error(noVersion).startsWith("DS6001E"));
		// a version that is not a number: an error status with a JSON body, not a stack trace
		Object[] badVersion = get("/models/Shop/versions/x");
		assertEquals(500, badVersion[0]);
		assertTrue(error(badVersion).startsWith("DS6003E"));
	}

	@Test
	public void rolesOfTheCaller() throws Exception {
		System.setProperty("monitor.security.enabled", "true");
		Object[] answer = call("GET", "/security/roles?resource=/monitor/models", null, "alice");
		assertEquals(200, answer[0]);
		assertEquals(json("{'SecurityEnabled':true,'Resource':'/monitor/models','UID':'alice','UserDN':'" + ALICE
				+ "','Roles':[{'RoleName':'MonitorAdministrator','Description':"
				+ "[{'URI':'/monitor/*','Method':['GET','POST','PUT','DELETE']}]}]}"), answer[1]);

		// anonymous, security off: no UID, no DN, no roles
		System.clearProperty("monitor.security.enabled");
		Object[] anonymous = get("/security/roles");
		assertEquals(200, anonymous[0]);
		assertEquals(json("{'SecurityEnabled':false,'Resource':null,'Roles':[]}"), anonymous[1]);
	}

	@Test
	public void usersFromTheDirectory() throws Exception {
		Object[] answer = get("/security/users?filter=a*");
		assertEquals(200, answer[0]);
		assertEquals(json("{'Users':['" + ADAM + "','" + ALICE + "']}"), answer[1]);
		// no filter: everyone; a filter that matches no one: an empty list, no fall-back
		assertEquals(3, ((List<?>) ((Map<?, ?>) get("/security/users")[1]).get("Users")).size());
		assertEquals(json("{'Users':[]}"), get("/security/users?filter=zz*")[1]);
	}

	/** Directory down: filter=* falls back to the stored users; the secured user list fails. */
	@Test
	public void directoryDown() throws Exception {
		int ldapPort = directory.getListenPort();
		sql("MERGE INTO USER_DATA KEY (USER_ID) VALUES ('mas-stored', '{}')");
		directory.shutDown(true);
		try {
			Object[] answer = get("/security/users?filter=*");
			assertEquals(200, answer[0]);
			List<?> users = (List<?>) ((Map<?, ?>) answer[1]).get("Users");
			assertTrue(users.contains("mas-stored"));
			assertFalse(users.contains(ALICE));

			System.setProperty("monitor.security.enabled", "true");
			Object[] list = get("/userdata/users");
			assertEquals(500, list[0]);
			assertTrue(error(list).startsWith("DS6003E"));
		} finally {
			directory.startListening();
			sql("DELETE FROM USER_DATA WHERE USER_ID = 'mas-stored'");
		}
		assertEquals(ldapPort, directory.getListenPort());
	}

	@Test
	public void storeReadReplaceDeleteOwnData() throws Exception {
		assertEquals(200, call("DELETE", "/userdata", null, "bob")[0]); // nothing stored: still OK
		assertEquals(200, call("PUT", "/userdata", "{\"layout\":\"mas-one\"}", "bob")[0]);
		assertEquals(json("{'layout':'mas-one'}"), call("GET", "/userdata", null, "bob")[1]);
		assertNotEquals(json("{'layout':'mas-one'}"), call("GET", "/userdata", null, "alice")[1]);

		assertEquals(200, call("POST", "/userdata", "{\"layout\":\"mas-two\",\"n\":2}", "bob")[0]);
		assertEquals(json("{'layout':'mas-two','n':2}"), call("GET", "/userdata", null, "bob")[1]);

		assertEquals(200, call("DELETE", "/userdata", null, "bob")[0]);
		Object[] gone = call("GET", "/userdata", null, "bob");
		assertEquals(200, gone[0]);
		assertNull(gone[1]);

		// no body to store: an error, nothing stored
		Object[] noBody = call("PUT", "/userdata", null, "bob");
		assertEquals(500, noBody[0]);
		assertNull(call("GET", "/userdata", null, "bob")[1]);
	}

	/** Security on: the uids of the directory; off: the IDs of the users with stored data. */
	@Test
	public void userList() throws Exception {
		sql("MERGE INTO USER_DATA KEY (USER_ID) VALUES ('mas-listed', '{}')");
		try {
			Object[] stored = get("/userdata/users");
			assertEquals(200, stored[0]);
			assertTrue(((List<?>) stored[1]).contains("mas-listed"));

			System.setProperty("monitor.security.enabled", "true");
			Object[] directoryUsers = call("GET", "/userdata/users", null, "alice");
			assertEquals(200, directoryUsers[0]);
			assertEquals(json("['adam','alice','bob']"), directoryUsers[1]);
		} finally {
			sql("DELETE FROM USER_DATA WHERE USER_ID = 'mas-listed'");
		}
	}
}

/*
 * Loads the role definitions once, during class initialization, into a map from role name to
 * permissions and a sorted list of the names. Both static getters return these shared structures
 * directly. An I/O failure while reading the resource aborts class initialization.
 * URIRouterServlet checks each listed name against the request to build the caller's roles.
 */
package com.ibm.wbimonitor.rest.security.accesscontrol;

import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.rest.security.util.RolePermission;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The role definitions, read once from the class path resource /roles.json:
 * {"RoleName": {"uri pattern": ["GET", ...], ...}, ...}.
 */
public class AuthorizationService {

	private static final Map<String, RoleDefinition> roles = new HashMap<String, RoleDefinition>();
	private static final List<String> roleNames = new ArrayList<String>();

	static {
		try (InputStream in = AuthorizationService.class.getResourceAsStream("/roles.json")) {
			JSONObject file = JSONObject.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (Map.Entry<String, Object> role : file.entrySet()) {
				RoleDefinition definition = new RoleDefinition();
				for (Map.Entry<String, Object> permission : ((JSONObject) role.getValue()).entrySet()) {
					List<String> methods = new ArrayList<String>();
					// Each permission value must be a JSON array of strings; any other shape fails
					// these casts with ClassCastException during initialization.
					for (Object method : (List<?>) permission.getValue()) {
						methods.add((String) method);
					}
					// Keyed by pattern, so the LinkedHashMap keeps the patterns in the order the
					// parsed object iterates them.
					definition.permissions.put(permission.getKey(), new RolePermission(permission.getKey(), methods));
				}
				roles.put(role.getKey(), definition);
				roleNames.add(role.getKey());
			}
			// Sorted only after all names are added, so getRoleNames is alphabetical whatever the
			// file's order.
			Collections.sort(roleNames);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * One role's permissions.
	 */
	public static class RoleDefinition {

		private final Map<String, RolePermission> permissions = new LinkedHashMap<String, RolePermission>();

		/**
		 * The permissions keyed by URI pattern.
		 */
		public Map<String, RolePermission> getPermissions() {
			return permissions;
		}
	}

	/**
	 * The definition of a role, null for an unknown role.
	 */
	public static RoleDefinition getRoleDefinition(String role) {
		return roles.get(role);
	}

	/**
	 * The defined role names, sorted.
	 */
	public static List<String> getRoleNames() {
		return roleNames;
	}
}

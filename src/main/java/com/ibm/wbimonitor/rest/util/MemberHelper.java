package com.ibm.wbimonitor.rest.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Looks users up in the LDAP directory named by the settings monitor.ldap.url and
 * monitor.ldap.baseDN.
 */
public class MemberHelper {

	/**
	 * Marks a failed lookup: the list holds this, then the error message.
	 */
	public static final String ERROR = "ERROR";

	/**
	 * Returns the users whose uid matches the filter (* is the wildcard) as User entries sorted
	 * by uid. When the directory cannot be searched, returns ERROR followed by the message.
	 */
	public static List<Object> getAllUserDNs(String filter) {
		List<Object> result = new ArrayList<Object>();
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, Settings.get("monitor.ldap.url"));
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		env.put("com.sun.jndi.ldap.connect.timeout", "3000");
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[] {"uid"});
				NamingEnumeration<SearchResult> results = ctx.search(Settings.get("monitor.ldap.baseDN"),
						"(uid=" + escape(filter) + ")", controls);
				List<User> users = new ArrayList<User>();
				while (results.hasMore()) {
					SearchResult entry = results.next();
					users.add(new User((String) entry.getAttributes().get("uid").get(), entry.getNameInNamespace()));
				}
				results.close();
				users.sort(Comparator.comparing(User::getUid));
				result.addAll(users);
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			result.add(ERROR);
			result.add(e.getMessage());
		}
		return result;
	}

	/**
	 * Escapes the LDAP filter special characters of a value except *.
	 */
	private static String escape(String value) {
		return value.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}
}

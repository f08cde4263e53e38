/*
 * Answers GET requests for security data: with six URI segments, segment 5 chooses between listing
 * the caller's roles with their permitted URI patterns and HTTP methods, and listing user DNs that
 * match a filter. Role names and the user's DN and ID are read from keys of the input JSON, role
 * permissions come from AuthorizationService, and users come from MemberHelper with a
 * UserDataAccess fallback. Static helpers log through one shared logger at a fixed level each;
 * create, update and delete return null.
 */
package com.ibm.wbimonitor.rest.handlers;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.rest.dbhelper.UserDataAccess;
import com.ibm.wbimonitor.rest.security.accesscontrol.AuthorizationService;
import com.ibm.wbimonitor.rest.security.util.RolePermission;
import com.ibm.wbimonitor.rest.util.MemberHelper;
import com.ibm.wbimonitor.rest.util.User;
import com.ibm.websphere.logging.WsLevel;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.ws.ffdc.FFDCFilter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityHandler extends URIHandler {
	
	private final static Logger logger = Logger.getLogger("SecurityHandler");
	/**
	 * Log records written by retrieve are tagged with the MemberHelper class name held here.
	 */
	private static final String CLASSNAME = MemberHelper.class.getName();
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2007, 2009."; //$NON-NLS-1$
			
	/*
	 * Logging methods by levels go here
	 */
	
	/**
	 * Logs at Level.INFO
	 * @param message
	 */
	public static void logInfo(String message){
		if (logger.isLoggable(WsLevel.INFO)){
			logger.info(message);
		}
	}
	
	/**
	 * Logs at Level.WARNING
	 * @param message
	 */
	public static void logWarning(String message){
		if (logger.isLoggable(WsLevel.WARNING)){
			logger.warning(message);
		}
	}
	
	/**
	 * Logs at Level.SEVERE
	 * @param message
	 */
	public static void logSevere(String message){
		if (logger.isLoggable(WsLevel.SEVERE)){
			logger.severe(message);
		}
	}
	
	/**
	 * Logs using Level.FINE
	 * @param className
	 * @param methodName
	 * @param log
	 */
	public static void logFine (String className, String methodName, String log) {
		// logp records the caller-supplied class and method names rather than this helper's own.
		if (logger.isLoggable(WsLevel.FINE)){
			logger.logp(WsLevel.FINE, className,methodName,log);
		}
	}
	
	/**
	 * logs using Level.FINER
	 * @param className
	 * @param methodName
	 * @param log
	 */
	public static void logFiner(String className, String methodName,String log) {
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, className,methodName,log);
		}
	}
	
	/**
	 * logs using Level.FINEST
	 * @param className
	 * @param methodName
	 * @param log
	 */
	public static void logFinest (String className,String methodName,String log) {
		if (logger.isLoggable(WsLevel.FINEST)){
			logger.logp(WsLevel.FINEST, className,methodName,log);
		}
		
	}
	
	

	/*
	 * Handles these URIs
	 * <context root>/monitor/security/roles?resource={resourcepath}
	 * <context root>/monitor/security/users?filter={wildcarded string}
	 */
	@Override
	public JSONObject retrieve(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws SQLException {
			
		String[] paths = ((String) input.get("requestUri")).split("/");
		JSONObject result = new JSONObject();
		// Both branches read queryParms without a null check, so the input must carry a
		// queryStringMap.
		JSONObject queryParms = (JSONObject) input.get("queryStringMap");
		logFine(CLASSNAME, "retrieve(JSONObject input)", " paths.length = "+paths.length);
		// The guard keeps the per-segment messages from being built when FINE is off.
		if (logger.isLoggable(WsLevel.FINE)) {
			for (int i=0;i<paths.length;i++) {
				logFine(CLASSNAME, "retrieve(JSONObject input)", "path["+i+"]:"+paths[i]);
			}
		}
		try {
			if (paths.length == 6) {
				// paths[5] specifies an optional look up condition
				if ("roles".equals(paths[5])) {
					
					String resource = (String) queryParms.get("resource");
					logFine(CLASSNAME, "retrieve(JSONObject input)", " resource = "+resource);
					JSONObject payload = new JSONObject();
					
					payload.put("SecurityEnabled",WSSecurityHelper.isServerSecurityEnabled());
					payload.put("Resource", resource);
					
					// The user DN and ID are optional and only appear in the payload when the
					// input holds them.
					String dn = (String) input.get("userdn");
					logFine(CLASSNAME, "retrieve(JSONObject input)", "DN"+dn);
					if (dn != null) {
						payload.put("UserDN",dn);
					}
					
					String uid = (String) input.get("userid");
					logFine(CLASSNAME, "retrieve(JSONObject input)", "UID"+uid);
					if (uid != null) {
						payload.put("UID", uid);
					}
					
					JSONArray rolesInfo = new JSONArray();
					// The roles list is read without a null check, so a roles request needs this
					// key present.
					ArrayList roles = (ArrayList) input.get("roles");
					
					logFine(CLASSNAME,"retrieve(JSONObject input)","Roles as received from URIRouterServlet in input JSON = "+roles.toString());
					
					// If a role lookup fails, the general error status is set but execution
					// continues, so roles gathered before the failure are still returned and the
					// OK status is then set below.
					try {
						for (int i=0;i<roles.size();i++) {
							JSONObject roleInfo = new JSONObject();	
							roleInfo.put("RoleName", roles.get(i));
							Map permissions = AuthorizationService.getRoleDefinition((String)roles.get(i)).getPermissions();
							Iterator it = permissions.keySet().iterator();
							JSONArray permissionInfo = new JSONArray();
							while(it.hasNext()){
		            			// Each permission becomes an entry with its URI pattern and a
		            			// Method array; for example a permission with pattern p and
		            			// methods GET and PUT gives {URI: p, Method: [GET, PUT]}.
		            			RolePermission permission = (RolePermission) permissions.get(it.next());
		            			JSONObject permInfo = new JSONObject();
		            			JSONArray onePermission = new JSONArray();
		            			permInfo.put("URI", permission.getPattern());
		            			for(int j=0; j< permission.getMethods().size(); j++){
		            				onePermission.add(permission.getMethods().get(j));
		            			}							
		            			permInfo.put("Method", onePermission);	            				
			            		permissionInfo.add(permInfo);	
		            		}
							// The permission list is stored under the Description key of the role
							// entry.
							roleInfo.put("Description",permissionInfo);
							rolesInfo.add(roleInfo);
							logFine(CLASSNAME,"retrieve(JSONObject input)","added this roleInfo to all roles =  "+roleInfo.toString());
							}
					} catch (Exception e) {
						FFDCFilter.processException(
								e,
								"com.ibm.wbimonitor.rest.handlers.SecurityHandler.retrieve",
								"180", this);
						setGeneralThrowableStatus(result, e);
						
					}
					logFine(CLASSNAME,"retrieve(JSONObject input)","All Roles being put in Http RESPONSE "+rolesInfo.toString());
					payload.put("Roles",rolesInfo);

					result.put("payload",payload);
					setOkResultStatus(result);
				}else if ("users".equals(paths[5])) {
					
					String filter = (String) queryParms.get("filter");
					if (filter == null){
						// A missing filter defaults to the wildcard, which also enables the
						// database fallback below.
						filter = "*";
					}
					
					JSONObject payload = new JSONObject();
					boolean worked = false;
					
					try {
						List users = MemberHelper.getAllUserDNs(filter);
						JSONArray userArray = new JSONArray();
						// Users is put before the loop, so DNs added before an exception stay in
						// the payload, while an exception from getAllUserDNs itself leaves no
						// Users key.
						payload.put("Users",userArray);
						for (int i=0;i<users.size();i++) {
							userArray.add(((User) users.get(i)).getDN());
							// worked turns true only once a DN is added, so an empty list and an
							// exception both leave it false.
							worked = true;							
						}
					}catch (Exception e) {  // Problem retrieving the list of member users
						FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.SecurityHandler.retrieve", "212", this);
					}
					
					// The database list replaces Users only for the wildcard filter; a narrower
					// filter that finds nothing returns an empty or absent Users entry.
					if (worked == false && "*".equals(filter)) {
						//if the member lookup failed or found no users, try and get an allUsers list
						//from the internal DB list
						payload.put("Users", new UserDataAccess().getAllUsers());
					}
					
					result.put("payload", payload);
					setOkResultStatus(result);


				} else {
					setURINotSupportedStatus(result);
				}
			} else {
				setURINotSupportedStatus(result);
			}
		} catch (NumberFormatException e) {
			// A NumberFormatException inside the try is reported as an unsupported URI.
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.SecurityHandler.retrieve", "240", this);
			setURINotSupportedStatus(result);
		}
		
		return result;
	}

	/**
	 * Only retrieve is served; the other operations return null.
	 */
	@Override
	protected JSONObject create(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	@Override
	protected JSONObject update(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	@Override
	protected JSONObject delete(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

}

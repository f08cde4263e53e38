/*
 * Stores, removes and reads per-user data held as serialized JSON through UserDataAccess, and
 * lists user IDs. The create and update handlers both go through createOrUpdate, so either verb
 * inserts or overwrites. retrieve chooses between one user's data and the full user list by how
 * many parts the request URI has. Every handler catches all exceptions and reports them through
 * the general error status instead of rethrowing them.
 */
package com.ibm.wbimonitor.rest.handlers;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.DataAccessException;
import com.ibm.wbimonitor.rest.dbhelper.UserDataAccess;
import com.ibm.wbimonitor.rest.util.MemberHelper;
import com.ibm.wbimonitor.rest.util.User;
import com.ibm.websphere.logging.WsLevel;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserHandler extends URIHandler {

	public static final String COPYRIGHT =
		"(C) Copyright IBM Corporation 2006, 2009.";
	
    private static final Logger logger = Logger
            .getLogger("com.ibm.wbimonitor.rest.handlers.UserHandler");
    
	private final String CLASSNAME = UserHandler.class.getName();
	
    public UserHandler() {
        super();
    }

	/**
	 * Serializes the request payload and stores it under the request's user ID. An existence check
	 * chooses between update and insert, and the check and the write are separate calls. A missing
	 * payload causes an exception that the catch turns into an error status.
	 */
	private JSONObject createOrUpdate(JSONObject input) {
		logger.entering(CLASSNAME, "createOrUpdate", input);
		JSONObject result = new JSONObject();
		
		try {		
			String userid = (String) input.get("userid");
			JSONObject payload = (JSONObject) input.get("payload");
			String value = payload.serialize();
			UserDataAccess userDataAccess = new UserDataAccess();
			
			if(userDataAccess.userDataExists(userid)) {
				userDataAccess.updateUserData(userid, value);
			} else {
				userDataAccess.createUserData(userid, value);
			}
			// On success the client gets back an empty payload object, not the stored data.
			JSONObject newPayload = new JSONObject();
			result.put("payload", newPayload);

			setOkResultStatus(result);
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.UserHandler.createOrUpdate", "59", this);
			if(logger.isLoggable(WsLevel.SEVERE)){
				logger.logp( WsLevel.SEVERE, CLASSNAME, "createOrUpdate", null, e);
			}
			setGeneralThrowableStatus(result, e);
		}
		logger.exiting(CLASSNAME, "createOrUpdate", result);
		return result;
	}

    protected JSONObject create(JSONObject input, HttpServletRequest request,
            HttpServletResponse response) {
		logger.entering(CLASSNAME, "create", input);
		JSONObject result = createOrUpdate(input);
		logger.exiting(CLASSNAME, "create", result);
		return result;
    }

    /**
     * Removes the stored data for the user ID in the input. An ID with no data is not an error and
     * still returns OK with an empty payload.
     */
    protected JSONObject delete(JSONObject input, HttpServletRequest request,
            HttpServletResponse response) {
		logger.entering(CLASSNAME, "delete", input);
		JSONObject result = new JSONObject();
		
		try {		
			String userId = (String) input.get("userid");
			
			UserDataAccess userDataAccess = new UserDataAccess();
			
			if(userDataAccess.userDataExists(userId)) {
				userDataAccess.deleteUserData(userId);
			}
			JSONObject payload = new JSONObject();
			result.put("payload", payload);

			setOkResultStatus(result);
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.UserHandler.delete", "91", this);
			if(logger.isLoggable(WsLevel.SEVERE)){
				logger.logp( WsLevel.SEVERE, CLASSNAME, "delete", null, e);
			}
			setGeneralThrowableStatus(result, e);
		}
		logger.exiting(CLASSNAME, "delete", result);
		return result;
    }

    /**
     * A URI of five parts, such as "/a/b/c/d", which splits into an empty part and four segments,
     * returns the data of the user named by the input's "userid" field, not a segment of the path.
     * A URI of six parts returns the list of all users.
     */
    protected JSONObject retrieve(JSONObject input, HttpServletRequest request,
            HttpServletResponse response) throws DataAccessException {
		logger.entering(CLASSNAME, "retrieve", input);
		JSONObject result = new JSONObject();
		
		try {
	        String requestURI = (String) input.get("requestUri");
	        String[] uriParts = requestURI.split("/");
			
			if (uriParts.length == 5) {
				String userId = (String) input.get("userid");
				UserDataAccess userDataAccess = new UserDataAccess();
				
				JSONObject payload = userDataAccess.getUserData(userId); 
		
				result.put("payload", payload);

				setOkResultStatus(result);
			} else if (uriParts.length == 6) {
				// With server security enabled, users come from the member registry lookup with
				// the "*" pattern; otherwise they come from the user data store.
				if(WSSecurityHelper.isServerSecurityEnabled()){
					List dnList = MemberHelper.getAllUserDNs("*");
					JSONArray payload = new JSONArray();
					for(int i = 0; i < dnList.size(); i++){
						Object next = dnList.get(i);
						// Only User entries add a UID to the list; entries of any other type are
						// skipped.
						if(next instanceof User){
							payload.add(((User)next).getUid());
						}
						// A String entry marks an error; its message follows it
						if(next instanceof String){
							// Hitting an error marker discards the UIDs collected so far and
							// returns with no payload, only the error status.
							String error = (String)dnList.get(i+1);
							setGeneralThrowableStatus(result, new Exception(error));
							logger.exiting(CLASSNAME, "retrieve", result);
							return result;
						}
					}
					result.put("payload", payload);

					setOkResultStatus(result);
				} else {
					UserDataAccess userDataAccess = new UserDataAccess();
					
					JSONArray payload = userDataAccess.getAllUsers(); 
			
					result.put("payload", payload);
	
					setOkResultStatus(result);
				}
			} else {
				setURINotSupportedStatus(result);
			}
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.UserHandler.retrieve", "136", this);
			if(logger.isLoggable(WsLevel.SEVERE)){
				logger.logp(WsLevel.SEVERE, CLASSNAME, "retrieve", null, e);
			}
			setGeneralThrowableStatus(result, e);
		}
		logger.exiting(CLASSNAME, "retrieve", result);
		return result;
    }

    
    /**
     * Behaves the same as create, because both delegate to createOrUpdate.
     */
    protected JSONObject update(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		logger.entering(CLASSNAME, "update", input);
		JSONObject result = createOrUpdate(input);
		logger.exiting(CLASSNAME, "update", result);
		return result;
	}
}

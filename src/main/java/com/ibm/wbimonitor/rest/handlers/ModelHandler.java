/*
 * Serves read requests for monitor models, choosing the response by how many segments the
 * slash-split request URI has and returning the ResourceAccess result as is; create, update and
 * delete return null.
 */
package com.ibm.wbimonitor.rest.handlers;

import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.resources.apis.ResourceAccess;
import com.ibm.websphere.logging.WsLevel;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModelHandler extends URIHandler {
	
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2007, 2009."; //$NON-NLS-1$
	private static final String CLASSNAME = ModelHandler.class.getName();
	//Logger for this class
	protected static Logger logger = Logger.getLogger(
			CLASSNAME, "com.ibm.wbimonitor.rest.handlers.messages");

	/*
	 * Returns the list of models, the versions of one model, or one model
	 * version, depending on the number of URI path segments.
	 */
	public Object retrieve(JSONObject input, HttpServletRequest request, HttpServletResponse response) {

		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME, "retrieve(JSONObject input)", "Entry");
		}
		
		String[] path = ((String)input.get("requestUri")).split("/");
		
		JSONObject result = new JSONObject();
				
		// Five segments list every model, six list the versions of the model named in segment 5,
		// and eight return one version using segments 5 and 7; these branches return early, so the
		// exit trace is not logged.
		if (path.length == 5){
			return ResourceAccess.getMonitorModels(null);
		}else if (path.length == 6) 
		{
			return ResourceAccess.getMonitorModelVersions(path[5], null);
		}else if (path.length == 8) 
		{
			String monitorModelId = path[5];
			String versionId = path[7];
			// The version segment must parse as a long; a NumberFormatException from new Long is
			// not caught in this method.
			return ResourceAccess.getMonitorModelVersion(monitorModelId, new Long(versionId), null);
		}else {
			// Any other segment count returns the JSONObject carrying the unsupported-URI status.
			setURINotSupportedStatus(result);
		}
		
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME, "retrieve(JSONObject input)", "Exit");
		}
		return result;
	}
	
	protected JSONObject create(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {

		return null;
	}

	protected JSONObject update(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {

		return null;
	}

	protected JSONObject delete(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

}

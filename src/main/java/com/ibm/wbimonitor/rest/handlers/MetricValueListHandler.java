package com.ibm.wbimonitor.rest.handlers;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.DataAccessException;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;
import com.ibm.wbimonitor.repository.apis.RepositoryConstants;
import com.ibm.wbimonitor.rest.exceptions.InvalidPayloadException;
import com.ibm.wbimonitor.rest.exceptions.MonitorObjectNotFoundException;
import com.ibm.wbimonitor.rest.util.ResourceUtils;
import com.ibm.websphere.logging.WsLevel;
import com.ibm.ws.ffdc.FFDCFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the value list of one String metric, paged. The request URI has either 11 segments
 * (latest enabled model version) or 13 segments (a given version).
 */
public class MetricValueListHandler extends URIHandler {

	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2008, 2009."; //$NON-NLS-1$
	private static final String CLASSNAME = MetricValueListHandler.class.getName();
	//Logger for this class
	protected static Logger logger = Logger.getLogger(
			CLASSNAME, "com.ibm.wbimonitor.rest.handlers.messages");
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.wbimonitor.rest.handlers.URIHandler#create(com.ibm.json.java.JSONObject, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected JSONObject create(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.wbimonitor.rest.handlers.URIHandler#retrieve(com.ibm.json.java.JSONObject, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject retrieve(JSONObject input, HttpServletRequest request, 
				HttpServletResponse response) 
			throws DataAccessException, SQLException {
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME, "retrieve(JSONObject input)", "Entry");
		}
		// split drops trailing empty strings, so a trailing slash does not change the segment
		// count that picks the URI form below.
		String[] path = ((String)input.get("requestUri")).split("/");
		JSONObject payload = new JSONObject();
		JSONArray valueArray = new JSONArray();
		JSONObject result = new JSONObject();
		RepositoryAccess repos = new RepositoryAccess();
		String uriModelId = path[5];
		try {
			if (path.length == 11) 
			{
				// Get the value list for the model version with latest enablement
				String userFacingMCId = path[7];
				String userFacingMetricId = path[9];
				String reposMCId = ResourceUtils.convertURIIdToReposId(uriModelId, userFacingMCId);
				String reposMetricId = ResourceUtils.convertURIMetricIdToReposMetricId(uriModelId, userFacingMCId, userFacingMetricId);
				payload.put("Model ID", uriModelId);
				payload.put("MCID", userFacingMCId);
				payload.put("Metric ID", userFacingMetricId);
				payload.put("Values", valueArray);
				result.put("payload", payload);

				// 0L is passed as the version to ask for the model version with latest enablement.
				retrieveMetricValueArray(input, repos, result, payload, valueArray, uriModelId, reposMCId, reposMetricId, 0L);
				setOkResultStatus(result);
			} 
			else if (path.length == 13) 
			{
				// Get the value list for a specific model version
				String versionId = path[7];
				String userFacingMCId = path[9];
				String userFacingMetricId = path[11];
				String reposMCId = ResourceUtils.convertURIIdToReposId(uriModelId, userFacingMCId);
				String reposMetricId = ResourceUtils.convertURIMetricIdToReposMetricId(uriModelId, userFacingMCId, userFacingMetricId);
				// A non-numeric version segment throws NumberFormatException here, which is caught
				// below and reported as an unsupported URI.
				long versionIdLong = new Long(versionId).longValue();
				payload.put("Model ID", uriModelId);
				payload.put("Version",versionId);
				payload.put("MCID", userFacingMCId);
				payload.put("Metric ID", userFacingMetricId);
				payload.put("Values", valueArray);
				result.put("payload", payload);
				
				retrieveMetricValueArray(input, repos, result, payload, valueArray, uriModelId, reposMCId, reposMetricId, versionIdLong);
				setOkResultStatus(result);
			} 
			else 
			{
				setURINotSupportedStatus(result);
			}
		}catch(NumberFormatException e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.MetricValueListHandler.retrieve", "214", this);
			setURINotSupportedStatus(result);
			if (logger.isLoggable(WsLevel.SEVERE)){
				logger.logp(WsLevel.SEVERE,CLASSNAME, 
						"retrieve(JSONObject input)", null, e);
			}
		}catch (MonitorObjectNotFoundException e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.MetricValueListHandler.retrieve", "221", this);
			setMonitorObjectNotFoundStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)){
				logger.logp(WsLevel.SEVERE,CLASSNAME, 
						"retrieve(JSONObject input)", null, e);
			}
		} catch(InvalidPayloadException e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.MetricValueListHandler.retrieve", "228", this);
			setGeneralThrowableStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)){
				logger.logp(WsLevel.SEVERE,CLASSNAME, 
						"retrieve(JSONObject input)", null, e);
			}
		}
		finally
		{
			// Runs on every exit, including DataAccessException and SQLException, which propagate
			// to the caller.
			repos.closeConnection();
		}
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME, "retrieve(JSONObject input)", "Exit");
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.wbimonitor.rest.handlers.URIHandler#update(com.ibm.json.java.JSONObject, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected JSONObject update(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException,
			SQLException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.wbimonitor.rest.handlers.URIHandler#delete(com.ibm.json.java.JSONObject, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected JSONObject delete(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) {
		return null;
	}

	// Check if the Metric type is String type
	private boolean checkIfStringMetricType(RepositoryAccess repos, String reposMetricId, long versionIdLong) throws SQLException, MonitorObjectNotFoundException{
		String metricType = repos.getMetricInfo(reposMetricId, versionIdLong).getProperty("metricType");
		if (metricType.equalsIgnoreCase("STRING")) {
			return true;			
		}
		else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void retrieveMetricValueArray(JSONObject input, RepositoryAccess repos, JSONObject result, JSONObject payload, JSONArray valueArray, String uriModelId, String reposMCId, String reposMetricId, long versionIdLong) throws SQLException, MonitorObjectNotFoundException, InvalidPayloadException {		
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME,
						"retrieveMetricValueArray(" +
						"RepositoryAccess repos, "+
						"JSONObject metricValueObj, "+
						"JSONArray metricValueArray, " +
						"String reposMCId, "+
						"String reposMetricId, "+
						"long versionIdLong)", 
						"Entry: reposMCId=" + reposMCId +
						" reposMetricId=" + reposMetricId +
						" versionIdLong=" + versionIdLong);
		}

		// check if the model exists
		if (!ResourceUtils.modelVersionExists(repos, uriModelId, versionIdLong)){
			String errorDescription = setMonitorObjectNotFoundStatus(
					result, RepositoryConstants.MODEL_VERSION, versionIdLong, uriModelId);
			if(logger.isLoggable(WsLevel.SEVERE)){
				logger.logp(WsLevel.SEVERE,CLASSNAME,
								"retrieveMetricValueArray(" +
								"RepositoryAccess repos, "+
								"JSONObject metricValueObj, "+
								"JSONArray metricValueArray, " +
								"String reposMCId, "+
								"String reposMetricId, "+
								"long versionIdLong)", 
								errorDescription);
			}
			if (logger.isLoggable(WsLevel.FINER)){
				logger.logp(WsLevel.FINER,CLASSNAME, 
						"retrieveMetricValueArray(" +
						"RepositoryAccess repos, "+
						"JSONObject metricValueObj, "+
						"JSONArray metricValueArray, " +
						"String reposMCId, "+
						"String reposMetricId, "+
						"long versionIdLong)", 
						"Exit");  
			}
			return;
		}
		
		// check if the metric type is String type 
		if (!checkIfStringMetricType(repos, reposMetricId, versionIdLong)) {
			String errorDescription = setMetricDataTypeNotStringStatus(result);
			if(logger.isLoggable(WsLevel.SEVERE)){
				logger.logp(WsLevel.SEVERE,CLASSNAME,
								"retrieveMetricValueArray(" +
								"RepositoryAccess repos, "+
								"JSONObject metricValueObj, "+
								"JSONArray metricValueArray, " +
								"String reposMCId, "+
								"String reposMetricId, "+
								"long versionIdLong)", 
								errorDescription);
			}
			if (logger.isLoggable(WsLevel.FINER)){
				logger.logp(WsLevel.FINER,CLASSNAME, 
						"retrieveMetricValueArray(" +
						"RepositoryAccess repos, "+
						"JSONObject metricValueObj, "+
						"JSONArray metricValueArray, " +
						"String reposMCId, "+
						"String reposMetricId, "+
						"long versionIdLong)", 
						"Exit");  
			}
			return;
		}			
		
		
		// Get query string parms and use them to get query results
		String searchString = getSearchString(input);
		if (searchString == null|| searchString.length() == 0) {
			// Falls back to the search string parameter when the primary search string is null or
			// empty.
			searchString = getSearchStringParm(input);
		}

		// Default page size is 100.
		long pageSize = getPageSize(input, 100);
		int pageNumber = getPageNumber(input);

		Object [] instancesCountAndResultSet = repos.getMetricValueCountAndList("/" + uriModelId, reposMCId, reposMetricId, versionIdLong, searchString);
		// getMetricValueCountAndList returns a pair: [0] is the Long record count, [1] the
		// ResultSet.
		long recordCount = (Long) instancesCountAndResultSet[0];
		payload.put("Record Count", recordCount);

		// With no records the Values array stays empty, and only paging fields are added.
		if (recordCount == 0) 
		{
			// No records so no need to go further
			payload.put("Page Number", pageNumber);
			payload.put("Page Size", pageSize);
			return;
		}
		
		ResultSet instancesResultSet = (ResultSet)instancesCountAndResultSet[1];
		
		// This next() leaves the cursor on row 1. processInstanceRowResultSet relies on that and
		// reads the current row directly when the start row is 1.
		if (instancesResultSet == null || !instancesResultSet.next())
		{
			payload.put("Record Count", 0);
		}
		else
		{
			// Determine what range of records to process and
			// return their data in the response

			// Determine whether we want all records in the resultset  (pageNumber == -1)
			// Note that pageNumber == -1 implies pageSize == recordCount also
			if (pageNumber == -1)
			{
				// The reported page size then equals the record count, e.g. 250 records gives a
				// page size of 250.
				pageSize = recordCount;
			}

			// Process the resultset rows using the caclulated offset and row count
			List rowsList = processInstanceRowResultSet(instancesResultSet, 
					getStartRowNum(pageSize, pageNumber), getEndRowNum(pageSize, pageNumber), recordCount);

			// null means the start row lay beyond the result set, e.g. page 5 of size 100 with 250
			// records.
			if (rowsList == null)
			{
				// Page number must have been bigger than the total number of pages for this dataset
				// So fall back to the records on the first page
				pageNumber = 1;  // Now on first page
				// The failed absolute() left the cursor after the last row: back to row 1.
				instancesResultSet.first();
				rowsList = processInstanceRowResultSet(instancesResultSet, 1, pageSize, recordCount);
			}

			// Add the extracted row data to the response
			for ( Object row : rowsList){
				// Each row is the String read from column 1.
				valueArray.add(row);
			}

		}  // Endif results rowset contain records to return for this page request
		
		// Reports the page actually returned, which is 1 after the fallback.
		payload.put("Page Number", pageNumber);
		payload.put("Page Size", pageSize);
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME,
						"retrieveMetricValueArray(" +
						"RepositoryAccess repos, "+
						"JSONObject metricValueObj, "+
						"JSONArray metricValueArray, " +
						"String reposMCId, "+
						"String reposMetricId, "+
						"long versionIdLong)", 
						"Exit");
		}
	}
	
	@SuppressWarnings("unchecked")
	private List processInstanceRowResultSet(
			ResultSet instancesResultSet, long startRowNum, long endRowNum, long recordCount) throws SQLException {

		if (logger.isLoggable(WsLevel.FINER)) 
		{
			logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet(" +
					"ResultSet instancesResultSet, " +
					"long startRowNum, " +
					"long endRowNum, "+
					"long recordCount)", 
					"Entry");
		}

		List returnList = new ArrayList();
		
		
		// Advance the resultset cursor to start of range to process.
		// Process the entire resultset when both row bounds are -1
		long currentRow = startRowNum;
		long finalRow = endRowNum;

		// -1 for both bounds means the whole result set, rows 1 to recordCount.
		if (currentRow == -1 && finalRow == -1)
		{
			currentRow = 1;
			finalRow = recordCount;
		}  // Endif both row bounds == -1

		
		// For a start of 1 or less, the cursor is not moved and reading begins at the current row.
		if (currentRow > 1)
		{
			// Move resultset cursor to start point
			// Note the 1st resultset record already processed
			if (!instancesResultSet.absolute((int)currentRow))
			{
				// Details requested for an out of range row position
				if (logger.isLoggable(WsLevel.FINER)) 
				{
					logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet(" +
							"ResultSet instancesResultSet, " +
							"long startRowNum, " +
							"long endRowNum, "+
							"long recordCount)", 
							"Exit: retVal=null");
				}
				return null;
			}
		}

		while (currentRow <= finalRow)
		{
			returnList.add(instancesResultSet.getString(1));
			
			currentRow++;
			// Breaking when next() fails gives a short last page instead of reading past the final
			// row.
			if (!instancesResultSet.next()) 
			{
				break;
			}
		}  // Endwhile processing resultset
		
		if (logger.isLoggable(WsLevel.FINER)) 
		{
			logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet(" +
					"ResultSet instancesResultSet, " +
					"long startRowNum, " +
					"long endRowNum, "+
					"long recordCount)", 
					"Exit");
		}

		return returnList;
	}

	/**
	 * Sets the result to status 400 with the localized message, and returns the message so the
	 * caller can log it.
	 */
	private String setMetricDataTypeNotStringStatus(JSONObject result) {
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME,"setMetricDataTypeNotStringStatus(JSONObject result)","Entry");
		}
		result.put("Status Code", 400);
		String errorDescription = Messages.getString("DS6024.INVALID_METRIC_DATA_TYPE_FOR_METRIC_VALUE_LIST");
		result.put("Error", errorDescription);
		if (logger.isLoggable(WsLevel.FINER)){
			logger.logp(WsLevel.FINER, CLASSNAME,"setMetricDataTypeNotStringStatus(JSONObject result)","Exit");
		}
		return errorDescription;	
	}

}

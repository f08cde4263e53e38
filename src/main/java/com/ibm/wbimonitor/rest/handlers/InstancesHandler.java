package com.ibm.wbimonitor.rest.handlers;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.csv.generator.CSVGenerator;
import com.ibm.wbimonitor.persistence.UTCDate;
import com.ibm.wbimonitor.repository.DataAccessException;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;
import com.ibm.wbimonitor.repository.apis.RepositoryConstants;
import com.ibm.wbimonitor.resources.g11n.MetricGlobalizationInfo;
import com.ibm.wbimonitor.resources.g11n.exceptions.InvalidCurrencyCodeException;
import com.ibm.wbimonitor.rest.exceptions.InvalidFilterInputsException;
import com.ibm.wbimonitor.rest.exceptions.InvalidPayloadException;
import com.ibm.wbimonitor.rest.exceptions.MonitorObjectNotFoundException;
import com.ibm.wbimonitor.rest.g11n.temp.GlobalizationInfo;
import com.ibm.wbimonitor.rest.g11n.temp.GlobalizationUtils;
import com.ibm.wbimonitor.rest.util.FilterArray;
import com.ibm.wbimonitor.rest.util.ResourceUtils;
import com.ibm.websphere.logging.WsLevel;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles request to the instances resource.
 * 
 */
public class InstancesHandler extends URIHandler {
	
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2007, 2009."; //$NON-NLS-1$
	
	private static final String CLASSNAME = InstancesHandler.class.getName();
	/**
	 * Log messages are resolved through the named resource bundle.
	 */
	protected static Logger logger = Logger.getLogger(CLASSNAME, "com.ibm.wbimonitor.rest.handlers.messages");
	
	//
	// Default values and valid column names
	//
	public static final String DEFAULT_INSTANCE_SORTORDER = "DESC";
	
	/**
	 * Used when a version is given and no sort column is requested. It is also the tie-breaker
	 * column.
	 */
	public static final String DEFAULT_INSTANCE_SORTCOLUMN = "MCIID";

	public static final String INSTANCE_CREATION_TIME = "CREATION_TIME";
	
	public static final String INSTANCE_TERMINATION_TIME = "TERMINATION_TIME";
	
	/**
	 * This method returns either a list of instances or a single instance
	 * for a specified MC ID and model version, depending on the request URI.
	 * 
	 * @param input
	 * @param request
	 * @param response
	 *            , the HttpServletResponse instance used to set the response
	 *            headers and to write response data to the client
	 * 
	 * @return the result object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject retrieve(JSONObject input, HttpServletRequest request, HttpServletResponse response) throws DataAccessException, SQLException {
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "retrieve(JSONObject input)", "Entry");
		}
		
		RepositoryAccess repos = new RepositoryAccess();
        // The URI is split on "/", so a leading slash gives an empty first element. The number of
        // elements selects one of the four supported URI shapes.
        String [] pathArgs = ((String) input.get( "requestUri")).split("/");
		String uriModelId = null;
		String uriMCId = null;
		String uriVer = null;
		String uriInstanceId = null;
		// 0 stands for "no version in the URI" throughout this class.
		long version = 0;
        JSONObject result = new JSONObject();

        // The model ID sits at index 5 in all four supported shapes, so it is read once before the
        // dispatch.
        uriModelId = pathArgs[5];
		try {
			// model ID at [5], MC ID at [7]
			if (pathArgs.length == 9) {
				uriMCId = pathArgs[7];
				getInstanceListOutput(response, repos, input, result, uriModelId, uriMCId, 0);
			}

			// model ID at [5], MC ID at [7], instance ID at [9]
			else if (pathArgs.length == 10) {
				uriMCId = pathArgs[7];
				uriInstanceId = pathArgs[9];
				
				retrieveForInstanceId(repos, input, result, uriModelId, uriMCId, 0, uriInstanceId);
			}

			// model ID at [5], version at [7], MC ID at [9]
			else if (pathArgs.length == 11) {
				uriVer = pathArgs[7];
				// A non-numeric version raises NumberFormatException, which is reported below as
				// an unsupported URI.
				version = (new Long(uriVer)).longValue();
				uriMCId = pathArgs[9];
				getInstanceListOutput(response, repos, input, result, uriModelId, uriMCId, version);
			}

			// model ID at [5], version at [7], MC ID at [9], instance ID at [11]
			else if (pathArgs.length == 12) {
				uriVer = pathArgs[7];
				version = (new Long(uriVer)).longValue();
				uriMCId = pathArgs[9];
				uriInstanceId = pathArgs[11];

				retrieveForInstanceId(repos, input, result, uriModelId, uriMCId, version, uriInstanceId);
			} else {
				setURINotSupportedStatus(result);
			}
		} catch (NumberFormatException e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieve", "359", this);
			setURINotSupportedStatus(result);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, "retrieve(JSONObject input)", null, e);
			}
		} catch (SQLException e) {
			FFDCFilter.processException(e, "com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieve", "390", this);
			setSQLExceptionStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, "retrieve(JSONObject input)", null, e);
			}
		} finally {
			// Runs on every path, including exceptions that propagate, so the repository
			// connection is always released here.
			repos.closeConnection();
		}

		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "retrieve(JSONObject input)", "Exit");
		}
		
        return result;
	}		

	/**
	 * This method displays list of metric instances for the specified MC ID and
	 * model version. Metric instance list is either returned in JSON format or
	 * exported as CSV.
	 * 
	 * @param response
	 * 		  the HttpServletResponse instance used to set the response headers 
	 * 		  and to write response data to the client
	 * 		  
	 * @param repos
	 *            the repository access instance
	 * 
	 * @param uriModelId
	 *            the model ID
	 * 
	 * @param uriMCId
	 *            the mc ID
	 * @param version
	 *            the model version
	 * @param result 
	 * 			  the output object
	 */
	@SuppressWarnings("unchecked")
	protected void getInstanceListOutput(HttpServletResponse response, RepositoryAccess repos, JSONObject input, JSONObject result, String uriModelId, String uriMCId,
			long version) throws DataAccessException, SQLException {
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
					"getInstanceListOutput(" +
					"RepositoryAccess repos, " +
					"JSONObject input, " +
					"JSONObject result, " +
					"String modelId, " +
					"String uriMCId, " +
					"long version)", 
					
					"Entry");
		}
		
		boolean isExportRequest = false;
		boolean export = false;
		JSONObject jsonExportRequest = null;
		// outputType must be present in the input, because a missing value makes this comparison
		// throw.
		if ( ((String) input.get( "outputType")).equals("csv"))
		{
			export = true;
			// A non-null result means the request already carries the instance data to export. The
			// CSV is then built from it without querying the database.
			jsonExportRequest = getExportData(input);
			
			if (jsonExportRequest != null)
			{
				isExportRequest = true;
			}
		}
		
		if (isExportRequest)
		{  
			try
			{
				//replace JSONObject with a JSONObject.CSV
				//add in serialized CSV to the JSONObject.CSV
				String jsonCSV = CSVGenerator.generateCSVFromInstanceJSON(jsonExportRequest.serialize(), true);		
				// The same object is reused, so the payload holds only the CSV string.
				jsonExportRequest.clear(); 
				jsonExportRequest.put("CSV", jsonCSV);
				result.put("payload", jsonExportRequest);
			}
			catch (IOException e)
			{
				// Anything already in result is dropped, so only the error status is returned.
				result.clear();
				setGeneralThrowableStatus(result, e);
				FFDCFilter.processException(e, 
						"com.ibm.wbimonitor.rest.handlers.InstancesHandler.getInstanceListOutput", "478", this);
				
				if (logger.isLoggable(WsLevel.FINER)) {
					logger.logp(WsLevel.FINER, CLASSNAME, 
							"getInstanceListOutput(" +
							"RepositoryAccess repos, " +
							"JSONObject input, " +
							"JSONObject result, " +
							"String modelId, " +
							"String uriMCId, " +
							"long version)", 
							
							"Exit");
				}
				return;				
			}
			catch (SQLException e)
			{
				result.clear();
				setSQLExceptionStatus(result, e);
				FFDCFilter.processException(e, 
						"com.ibm.wbimonitor.rest.handlers.InstancesHandler.getInstanceListOutput", "489", this);
				
				if (logger.isLoggable(WsLevel.FINER)) {
					logger.logp(WsLevel.FINER, CLASSNAME, 
							"getInstanceListOutput(" +
							"RepositoryAccess repos, " +
							"JSONObject input, " +
							"JSONObject result, " +
							"String modelId, " +
							"String uriMCId, " +
							"long version)", 
							
							"Exit");
				}
				return;				
			}
			catch (DataAccessException e)
			{
				result.clear();
				setGeneralThrowableStatus(result, e);
				FFDCFilter.processException(e, 
						"com.ibm.wbimonitor.rest.handlers.InstancesHandler.getInstanceListOutput", "500", this);
				
				if (logger.isLoggable(WsLevel.FINER)) {
					logger.logp(WsLevel.FINER, CLASSNAME, 
							"getInstanceListOutput(" +
							"RepositoryAccess repos, " +
							"JSONObject input, " +
							"JSONObject result, " +
							"String modelId, " +
							"String uriMCId, " +
							"long version)", 
							
							"Exit");
				}
				return;				
			}	
			catch (InvalidPayloadException e)
			{
				result.clear();
				setGeneralThrowableStatus(result, e);
				FFDCFilter.processException(e, 
						"com.ibm.wbimonitor.rest.handlers.InstancesHandler.getInstanceListOutput", "511", this);
				
				if (logger.isLoggable(WsLevel.FINER)) {
					logger.logp(WsLevel.FINER, CLASSNAME, 
							"getInstanceListOutput(" +
							"RepositoryAccess repos, " +
							"JSONObject input, " +
							"JSONObject result, " +
							"String modelId, " +
							"String uriMCId, " +
							"long version)", 
							
							"Exit");
				}
				
				return;				
			}							
		}
		else
		{
			// With export set and no export data supplied, rows are read from the database and
			// streamed to the response as CSV.
			retrieveExportInstanceListFromDB(response, repos, input, result, uriModelId, uriMCId, version, export);
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
					"getInstanceListOutput(" +
					"RepositoryAccess repos, " +
					"JSONObject input, " +
					"JSONObject result, " +
					"String modelId, " +
					"String uriMCId, " +
					"long version)", 
					
					"Exit: result=" + result);
		}
	}
	
	
	
	
	/*
	 * Retrieves the instance list for an MC and either returns it as JSON or,
	 * for an export request, streams it to the client as CSV.
	 */
	@SuppressWarnings("unchecked")
	private void retrieveExportInstanceListFromDB(HttpServletResponse response, RepositoryAccess repos, JSONObject input, JSONObject result, 
			String uriModelId, String uriMCId,
			long version, boolean export) throws DataAccessException, SQLException {
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
					"retrieveExportInstanceListFromDB(" +
					"RepositoryAccess repos, " +
					"JSONObject input, " +
					"JSONObject result, " +
					"String modelId, " +
					"String uriMCId, " +
					"long version, " +
					"boolean export)", 
					
					"Entry: " +
					"modelId=" + uriModelId +
					" uriMCId=" + uriMCId +
					" version=" + version +
					" export=" + export);
		}
		
		JSONObject jsonInstancePayload = new JSONObject();
		JSONArray jsonInstanceDataJSONArray = new JSONArray();
        // The array is put into the payload now and filled in place later. Every serialize() of
        // the payload reflects its current contents.
        jsonInstancePayload.put ("Instance Data", jsonInstanceDataJSONArray);				
       
        
        // Convert uriMCId to reposMCId 
        String reposMCId = ResourceUtils.convertURIIdToReposId(uriModelId, uriMCId);
        
        ResultSet instancesResultSet = null;
        try 
        {        	
            // Check if model ID and version are in repository
            if(!ResourceUtils.modelVersionExists(repos, uriModelId, version))
            {
                // The payload is left unset; only the not-found status goes back.
                String gmsg = setMonitorObjectNotFoundStatus(result, RepositoryConstants.MODEL_VERSION, version, uriModelId);
                if (logger.isLoggable(WsLevel.SEVERE)) {
                    logger.logp(WsLevel.SEVERE, CLASSNAME, 
					"retrieveExportInstanceListFromDB(" +
					"RepositoryAccess repos, " +
					"JSONObject input, " +
					"JSONObject result, " +
					"String modelId, " +
					"String uriMCId, " +
					"long version, " +
					"boolean export)", 
					gmsg);
                }        			
        		
                if (logger.isLoggable(WsLevel.FINER)) {
                    logger.logp(WsLevel.FINER, CLASSNAME, 
					"retrieveExportInstanceListFromDB(" +
					"RepositoryAccess repos, " +
					"JSONObject input, " +
					"JSONObject result, " +
					"String modelId, " +
					"String uriMCId, " +
					"long version, " +
					"boolean export)", 
					"Exit");
                }        			
        		
                return;
            }    			

			jsonInstancePayload.put("Model ID", uriModelId);
			jsonInstancePayload.put("MCID", uriMCId);
        
            boolean versionUnspecified =false;
            
            // Version 0 means the URI carried no version. Each row then reports its own VERSION
            // column.
            if ( version == 0)
            {
            	versionUnspecified = true;
            }
            
            if ( !versionUnspecified)
            {
            	// The version is stored as a string here, while per-row versions are stored as
            	// numbers.
            	jsonInstancePayload.put("Version", "" + version);
            }
                    	
 			// Retrieve the list of metric IDs
 			
 			// Where the display metrics input parameter exists and is set to true, it's allowed
 			// to use this function to retrieve a subset of metric values that need
 			// to be formatted according to localization parameters.
           
            // get globalization info
            GlobalizationInfo g11nInfo = getG11NInfo(input);
            
            // get displayMetric input param
            boolean getDisplayMetricsForInstancesPage = getDisplayMetrics(input);
 			
 			JSONArray jsonMetricIDArray = null;
			String[] reposExportMetricIDArray = null; 			
			
			// Display metrics are used only when requested and the globalization list is
			// non-empty. Otherwise all metrics of the MC are listed, and the display flag is
			// cleared so no display column list is built below.
			if (getDisplayMetricsForInstancesPage && (g11nInfo.getG11nInfoList()!=null) && (!g11nInfo.getG11nInfoList().isEmpty()))
			{
				Object[] responseArray = getJSONDisplayMetricIdArray(uriModelId, uriMCId, g11nInfo.getG11nInfoList());
				jsonMetricIDArray = (JSONArray) responseArray[0];
				
				// Index 0 holds the feed metric IDs and index 1 the repository metric IDs, both in
				// the same order.
				reposExportMetricIDArray =  (String[]) responseArray[1];
			}
			else
			{
				// metric ID list is an array of String type variables				
				reposExportMetricIDArray = getReposMetricIDArray(repos, reposMCId, version);
				jsonMetricIDArray = getJSONMetricIdArray(reposExportMetricIDArray);
				// Cleared so displayMetricsList stays null and getInstanceData is not asked for
				// display columns.
				getDisplayMetricsForInstancesPage = false;
			}			
      
            jsonInstancePayload.put ("Metric ID Array", jsonMetricIDArray);

			long pageSize = getPageSize(input, 10);
			int pageNumber = getPageNumber(input);

			// With no metrics the data query is skipped, and the payload reports a record count of
			// 0.
			if (reposExportMetricIDArray != null && reposExportMetricIDArray.length > 0) 
			{
				// retrieve a list of column names and data types
				// based on list of metric IDs (String array variable)
				// 
				List<String[]> colNamesAndDataTypes = ResourceUtils.getDatamartColumnNamesAndDataTypesForReposMetricIds(repos, version, reposExportMetricIDArray);	
				
				// Instance order by column
				String instOrderByColumn=getSortColumn(input);
				
				// Instance order by direction
				String instOrderByDirection=getSortOrder(input, DEFAULT_INSTANCE_SORTORDER);
			
				// Without a version and with no sort column requested, the column stays null and
				// no ordering is passed on.
				if (instOrderByColumn == null) 
				{
					// order instances by MC-IID in descending order when a
					// version is specified
					if (!versionUnspecified) {
						instOrderByColumn = DEFAULT_INSTANCE_SORTCOLUMN;
					}
				} 
				else if (        instOrderByColumn.equalsIgnoreCase(INSTANCE_CREATION_TIME)
						||		instOrderByColumn.equalsIgnoreCase(INSTANCE_TERMINATION_TIME)
						|| 		instOrderByColumn.equalsIgnoreCase("COMPLETED")
						||		instOrderByColumn.equalsIgnoreCase("MCIID")
				) 
				{
					// a fixed instance column; only the case of COMPLETED is normalized
					if (instOrderByColumn.equalsIgnoreCase("COMPLETED"))
					{
						// The other fixed columns are passed on in the case the caller used; only
						// COMPLETED is made upper case.
						instOrderByColumn = "COMPLETED";
					}
				} 
				else 
				{
					
					// Otherwise the sort column is a metric ID, which is
					// mapped to its datamart column
					
					String alphaMetricID = instOrderByColumn;
					String[] alphaMetricIDAsArray = new String[1];
					alphaMetricIDAsArray[0] = ResourceUtils.convertURIMetricIdToReposMetricId(uriModelId, uriMCId, alphaMetricID);
				
					String[] datamartAlphaCodeArray = ResourceUtils.getDatamartColumnNamesForReposMetricIds(repos, version, alphaMetricIDAsArray);
					
					if ( datamartAlphaCodeArray != null 
					&&    datamartAlphaCodeArray.length > 0 && datamartAlphaCodeArray[0]!=null) 
					{					
						// Without a version, a metric ID that maps to no column is left as the
						// caller gave it.
						instOrderByColumn = datamartAlphaCodeArray[0];
					}
					else if (!versionUnspecified) 
					{
						// Unknown metric: fall back to sorting by the MC-IID column
						instOrderByColumn = "MCIID";
					}
				}

				// Each entry is a [column, direction] pair, listed in priority order.
				List<List<String>> instOrderByList = new Vector<List<String>>();
				List<String> orderByPair = new Vector<String>();

				// With no version and no sort column given, the order-by list stays empty.
				if (instOrderByColumn != null) 
				{
					orderByPair.add(0, instOrderByColumn);
					orderByPair.add(1, instOrderByDirection);
					instOrderByList.add(0, orderByPair);
					
					// MCIID becomes the tie-breaker, always in DESC order whatever direction was
					// requested. Example: CREATION_TIME ASC with version 3 gives [[CREATION_TIME,
					// ASC], [MCIID, DESC]].
					if (!instOrderByColumn.equalsIgnoreCase("MCIID") && !versionUnspecified) 
					{
						// If sorting by other than MCIID and a version is given,
						// add MCIID as 2nd sort column
						orderByPair = new Vector<String>();
						orderByPair.add(0, "MCIID");
						orderByPair.add(1, DEFAULT_INSTANCE_SORTORDER); // SORT MCIID
						instOrderByList.add(1, orderByPair);
					}
				}
				
				// PARSE OUT FILTERING PARAMETERS				
				FilterArray filters = null;
				try
				{
					// On bad filter input the status is set from the embedded cause when there is
					// one. The method then returns without putting a payload into result.
					filters = getRowFilters(input, repos, reposMCId, version,  g11nInfo);
				}
				catch(InvalidFilterInputsException e)
				{
					FFDCFilter.processException(e, 
							"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "511", this);
					
					if (e.hasEmbeddedException())
					{
						setGeneralThrowableStatus(result, e.getEmbeddedException());
						
						if (logger.isLoggable(WsLevel.SEVERE)) {
							logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveExportInstanceListFromDB(" +
									"RepositoryAccess repos, " +
									"JSONObject input, " +
									"JSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"boolean export)", 
									null, e.getEmbeddedException());
						}
					}
					else
					{
						setGeneralThrowableStatus(result, e);
						if (logger.isLoggable(WsLevel.SEVERE)) {
							logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveExportInstanceListFromDB(" +
									"RepositoryAccess repos, " +
									"JSONObject input, " +
									"JSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"boolean export)", 
									null, e);
						}
					}
					
					return;
				}
				
				// The count is taken with the same filters but before the data query. Rows added
				// or deleted in between are handled by the absolute() check in
				// processInstanceRowResultSet.
				long RecordCount = repos.getInstanceCount ("/" + uriModelId, reposMCId, version, filters);
				
				//
				// Get the list of display metrics
				List<String> displayMetricsList = null;
				if (getDisplayMetricsForInstancesPage )
				{	
					displayMetricsList = getDisplayMetricColumnNameArray(colNamesAndDataTypes);
				}
			
				// Retrieve the specific values based on the instance row filters, instance order by, page size, 
				// and page number combinations
				
				instancesResultSet = repos.getInstanceData("/" + uriModelId, reposMCId, version, pageSize,
						pageNumber, instOrderByList, filters, getDisplayMetricsForInstancesPage, displayMetricsList );
			
				// next() puts the cursor on the first row. processInstanceRowResultSet reads the
				// current row before advancing, so it depends on this call having been made.
				if (instancesResultSet != null && instancesResultSet.next()) 
				{			
					// Populate the result object
					jsonInstancePayload.put("Record Count", RecordCount);	
	  
					// Page number -1 means all records. The reported page size then becomes the
					// total count.
					if (pageNumber == -1) 
					{
						pageSize = RecordCount;
					} 
					
					// CSV headers are only written with the first chunk. This variable
					// indicates whether we're at the first one or not.
					boolean firstChunk = true;
      
					// This list is filled by the method processInstanceRowResultSet(). It has a list of
					// row values in index 0 and a mapping of column index to the globalized
					// values in index 1.
					List<Object> processedResults = new ArrayList<Object>();
					OutputStream output = null;
					long startRowNum = getStartRowNum(pageSize, pageNumber);
					long endRowNum = getEndRowNum(pageSize, pageNumber);
			
					boolean moreToProcess = processInstanceRowResultSet(processedResults, instancesResultSet, g11nInfo, colNamesAndDataTypes, startRowNum, endRowNum, versionUnspecified, RecordCount, export, false);	  

					// sets the pagenumber to 1 if the startRowNum is greater than the RecordCount.
					if (processedResults.isEmpty()) 
					{
						pageNumber = 1;
						// Later export chunks count on from the rows of page 1.
						startRowNum = getStartRowNum(pageSize, pageNumber);
						endRowNum = getEndRowNum(pageSize, pageNumber);
						moreToProcess = processInstanceRowResultSet(processedResults, instancesResultSet, g11nInfo, colNamesAndDataTypes, 1, pageSize, versionUnspecified, RecordCount, export, false);
					}
					
					// Index 1 maps a column index to the per-row localized strings for this chunk.
					HashMap<Integer,String> globalizedMetricsMap = (HashMap<Integer,String>) processedResults.get(1);

					// Localized names are inserted into the header array only once, from the first
					// chunk. Later chunks reuse it, so every chunk's values must have the same
					// localized columns.
					if (globalizedMetricsMap != null && !globalizedMetricsMap.isEmpty()) 
					{			
						// Insert the localized metric names right after the global metric names.
						insertGlobalizedMetricIds(jsonMetricIDArray, globalizedMetricsMap);
					}
				
					boolean endOfRowSet = false;
				
					while (!endOfRowSet)
					{				
						List<HashMap<String, Object>> processedRows = (List<HashMap<String, Object>>) processedResults.get(0);
						globalizedMetricsMap = (HashMap<Integer,String>) processedResults.get(1);	
												
						Iterator<HashMap<String,Object>> rowResultIterator = processedRows.iterator();
						// rowNumber indexes the per-chunk lists in the globalized map, so it
						// restarts at 0 for every chunk.
						int rowNumber = 0;
						// This array is the same object stored under "Instance Data" in the
						// payload. Clearing it means each chunk's serialized payload carries only
						// that chunk's rows.
						jsonInstanceDataJSONArray.clear(); 
					
						while (rowResultIterator.hasNext())
						{
							JSONObject jsonInstanceInfo = new JSONObject();
							JSONArray metricValues = new JSONArray(); 
				
							HashMap<String,Object> curInstance = rowResultIterator.next();
							// MCIID is always put into each row map by
							// processInstanceRowResultSet.
							long curInstanceId = ((Long) curInstance.get("MCIID")).longValue();
				
							jsonInstanceInfo.put("Instance ID", curInstanceId);
				
							long curVersion = version;
							if (versionUnspecified)
							{
								// VERSION is present in the row map only when no version was
								// given, because processInstanceRowResultSet reads it only then.
								curVersion = ((Long)curInstance.get("VERSION")).longValue(); 
								jsonInstanceInfo.put("Version", curVersion);
							}
				
							if (logger.isLoggable(WsLevel.FINEST)) {
								logger.logp(WsLevel.FINEST, CLASSNAME, 
										"retrieveExportInstanceListFromDB(" +
										"RepositoryAccess repos, " +
										"JSONObject input, " +
										"JSONObject result, " +
										"String modelId, " +
										"String uriMCId, " +
										"long version, " +
										"boolean export)", 
										"instanceVersion=" + curVersion);
							}		

							// Values follow the column list order, which matches the metric ID
							// array before the localized entries are inserted.
							for (int i = 0; i < colNamesAndDataTypes.size(); ++i) 
							{		
								String[] colNameDT = colNamesAndDataTypes.get(i);
								
								metricValues.add(curInstance.get(colNameDT[0]));
							}
							
							if (globalizedMetricsMap != null && !globalizedMetricsMap.isEmpty())
							{						
								insertGlobalizedMetricValues(metricValues, globalizedMetricsMap, rowNumber);
							}
							
							jsonInstanceInfo.put("Metric Data", metricValues);
				
							// Child instance data is looked up per row for JSON output only, so an
							// export issues no per-row child queries.
							if (!export)
							{
								jsonInstanceInfo.put("Children", getChildrenInstanceData(repos, uriModelId, ResourceUtils.convertURIIdToReposId(uriModelId, uriMCId), curVersion, curInstanceId));
							}
							else
							{
								if (logger.isLoggable(WsLevel.FINEST)) {
									logger.logp(WsLevel.FINEST, CLASSNAME, 
											"retrieveExportInstanceListFromDB(" +
											"RepositoryAccess repos, " +
											"JSONObject input, " +
											"JSONObject result, " +
											"String modelId, " +
											"String uriMCId, " +
											"long version, " +
											"boolean export)", 
											"---------Skipping child instance data because this is an export request---------");
								}
							}

							jsonInstanceDataJSONArray.add(jsonInstanceInfo);
							rowNumber++;
						}
					
						//if not an export request, then we're done after one iteration so break here
						if (!moreToProcess && !export)
						{
							break;
						}
						
						String jsonCSV = null;
						if (firstChunk)
						{
							// Headers are set before the output stream is obtained and written to.
							// Once the response is committed they can no longer change.
							response.setContentType("text/csv");  
							response.setHeader("Content-Disposition","attachment; filename=exportinstances.csv");  
							response.setCharacterEncoding("UTF-16LE");
		
							firstChunk = false;
							output = response.getOutputStream();	
							
							// Write BOM to out-stream
							output.write(255);
							output.write(254);
							// true includes the CSV header row. Only the first chunk passes it, so
							// the file has a single header line.
							jsonCSV = CSVGenerator.generateCSVFromInstanceJSON(jsonInstancePayload.serialize(), true);
						}
						else
						{
							jsonCSV = CSVGenerator.generateCSVFromInstanceJSON(jsonInstancePayload.serialize(), false);
						}
						
						try
						{
							// An IOException here is treated as the client cancelling the
							// download. The method returns without a payload, and the finally
							// block still closes the statement and result set.
							output.write(jsonCSV.getBytes("UTF-16LE"));
							output.flush();
						}
						catch(IOException ex)
						{
							if (logger.isLoggable(WsLevel.FINER)) {
								logger.logp(WsLevel.FINER, CLASSNAME, 
										"retrieveExportInstanceListFromDB(" +
										"RepositoryAccess repos, " +
										"JSONObject input, " +
										"JSONObject result, " +
										"String modelId, " +
										"String uriMCId, " +
										"long version, " +
										"boolean export)", 
										"Client may have cancelled the export. Exit.");
							}
							return;
						}
						
						// The last chunk has been written, so the loop ends here before any
						// further rows are read.
						if (!moreToProcess)
						{
							endOfRowSet = true;
							break;
						}

						processedResults.clear();
								
						// Must match the 1000-row export limit in processInstanceRowResultSet.
						// Example: start 1, end 2500 gives calls covering rows 1-1000, 1001-2000
						// and 2001-2500. With -1/-1 the callee resets to 1..RecordCount on every
						// call and stops on the 1000-row limit or the end of the result set.
						if ((startRowNum != -1) && (endRowNum != -1))
						{
							// Increment the starting row number by the maximum number 
							// of rows retrieved per iteration.
							startRowNum += 1000;
						}
					
						// true tells the callee that the cursor already sits on the next unread
						// row, so no absolute() jump is made.
						moreToProcess = processInstanceRowResultSet(processedResults, instancesResultSet, g11nInfo, colNamesAndDataTypes, startRowNum, endRowNum, versionUnspecified, RecordCount, export, true);
					}
				
					// Close the output stream, which is only opened for an export
					if (output != null)
					{
						try 
						{
							// A failure closing the stream is only logged. The client may already
							// have gone away.
							output.close();						
						} 
						catch (IOException ex) 
						{
							if (logger.isLoggable(WsLevel.FINER)) {
								logger.logp(WsLevel.FINER, CLASSNAME, 
										"retrieveExportInstanceListFromDB(" +
										"RepositoryAccess repos, " +
										"JSONObject input, " +
										"JSONObject result, " +
										"String modelId, " +
										"String uriMCId, " +
										"long version, " +
										"boolean export)", 
										
										"The download may have been cancelled.");
							}
						}
					}
				}
				else 
				{
					// No instance rows were returned
					jsonInstancePayload.put("Record Count", 0);
				}
			}
			else 
			{
				jsonInstancePayload.put("Record Count", 0);
			}
			
			
			// An export has already streamed its data, so the payload only holds the marker
			// "exported" and no OK status is set here.
			if (!export)
			{
				jsonInstancePayload.put ("Page Number", pageNumber);
				jsonInstancePayload.put ("Page Size", pageSize);
				result.put ("payload", jsonInstancePayload);            
            
				setOkResultStatus(result);
			}
			else
			{
				//If this was an export request we just need to put something in the payload parameter say "exported"
				JSONObject jsonExportRequest = new JSONObject();
				jsonExportRequest.put("CSV", "exported");
				result.put("payload", jsonExportRequest);
			}
        } 
        catch (SQLException e) 
        {
        	FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "628", this);
            setSQLExceptionStatus(result, e);
    		if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
						"retrieveExportInstanceListFromDB(" +
						"RepositoryAccess repos, " +
						"JSONObject input, " +
						"JSONObject result, " +
						"String modelId, " +
						"String uriMCId, " +
						"long version, " +
						"boolean export)", 
						null, e);
    		}
        } 
        catch(InvalidFilterInputsException e)
        {
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "635", this);
			
			if (e.hasEmbeddedException())
			{
				setGeneralThrowableStatus(result, e.getEmbeddedException());
		   		if (logger.isLoggable(WsLevel.SEVERE)) {
					logger.logp(WsLevel.SEVERE, CLASSNAME, 
							"retrieveExportInstanceListFromDB(" +
							"RepositoryAccess repos, " +
							"JSONObject input, " +
							"JSONObject result, " +
							"String modelId, " +
							"String uriMCId, " +
							"long version, " +
							"boolean export)", 
							null, e.getEmbeddedException());
		   		}
			}
			else
			{
				setGeneralThrowableStatus(result, e);
		   		if (logger.isLoggable(WsLevel.SEVERE)) {
					logger.logp(WsLevel.SEVERE, CLASSNAME, 
							"retrieveExportInstanceListFromDB(" +
							"RepositoryAccess repos, " +
							"JSONObject input, " +
							"JSONObject result, " +
							"String modelId, " +
							"String uriMCId, " +
							"long version, " +
							"boolean export)", 
							null, e);
		   		}
			}
        }
        catch (InvalidCurrencyCodeException e)
        {
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "650", this);
			setGeneralThrowableStatus(result, e);
    		if (logger.isLoggable(WsLevel.SEVERE)) {
    			logger.logp(WsLevel.SEVERE, CLASSNAME, 
						"retrieveExportInstanceListFromDB(" +
						"RepositoryAccess repos, " +
						"JSONObject input, " +
						"JSONObject result, " +
						"String modelId, " +
						"String uriMCId, " +
						"long version, " +
						"boolean export)", 
						null, e);
    		}	           	
        }
        catch (MonitorObjectNotFoundException e) 
        {
        	FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "657", this);
            setMonitorObjectNotFoundStatus(result, e);
    		if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
						"retrieveExportInstanceListFromDB(" +
						"RepositoryAccess repos, " +
						"JSONObject input, " +
						"JSONObject result, " +
						"String modelId, " +
						"String uriMCId, " +
						"long version, " +
						"boolean export)", 
						null, e);
    		}
        } 
        catch(ParseException e)
        {
        	FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "664", this);
            setGeneralThrowableStatus(result, e);
    		if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
						"retrieveExportInstanceListFromDB(" +
						"RepositoryAccess repos, " +
						"JSONObject input, " +
						"JSONObject result, " +
						"String modelId, " +
						"String uriMCId, " +
						"long version, " +
						"boolean export)", 
						null, e);
    		}           	
        }
        catch (IOException ioException) 
        {
        	FFDCFilter.processException(ioException, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "983", this);
			
            setGeneralThrowableStatus(result, ioException);
    		if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
						"retrieveExportInstanceListFromDB(" +
						"RepositoryAccess repos, " +
						"JSONObject input, " +
						"JSONObject result, " +
						"String modelId, " +
						"String uriMCId, " +
						"long version, " +
						"boolean export)", 
						null, ioException);
    		}
		} 
        finally
        { 
        	if (instancesResultSet != null)
        	{
        	
        		if (logger.isLoggable(WsLevel.FINER)) {
        			logger.logp(WsLevel.FINER, CLASSNAME, 
        					"retrieveExportInstanceListFromDB(" +
        					"RepositoryAccess repos, " +
        					"JSONObject input, " +
        					"JSONObject result, " +
        					"String modelId, " +
        					"String uriMCId, " +
        					"long version, " +
        					"boolean export)", 
        					"Closing the SQL statement and the resultset");
        		}
        		// The statement is fetched before the result set is closed, because getStatement()
        		// on a closed result set throws. Closing the statement also closes its result set,
        		// and closing it again is a no-op under JDBC. The connection is closed by
        		// retrieve.
        		instancesResultSet.getStatement().close();
        		instancesResultSet.close();
        	}
        } 
        
        if (logger.isLoggable(WsLevel.FINER)) {
        	logger.logp(WsLevel.FINER, CLASSNAME, 
        			"retrieveExportInstanceListFromDB(" +
        			"RepositoryAccess repos, " +
        			"JSONObject input, " +
        			"JSONObject result, " +
        			"String modelId, " +
        			"String uriMCId, " +
        			"long version, " +
        			"boolean export)", 
        			"Exit: result=" + result);
        }
	}
	
    

	/**
	 * This method displays instance data for a specified MC ID and
	 *  specified instance ID.
	 * 
	 * @param repos
	 *            the repository
	 * @param result
	 *            the output object in JSON format.
	 * @param uriModelId
	 *            the model ID
	 * @param uriMCId
	 *            the globalized measuring context ID received as part of the URI
	 * @param version
	 *            the model version
	 * @param uriInstanceIdStr
	 *            the instance ID
	 */
	@SuppressWarnings("unchecked")
	protected void retrieveForInstanceId(RepositoryAccess repos, JSONObject input, JSONObject result, String uriModelId, String uriMCId,
			long version, String uriInstanceIdStr) throws DataAccessException {

		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
					"retrieveInstanceList(" +
					"RepositoryAccess repos," +
					"\tJSONObject result, " +
					"String modelId, " +
					"String uriMCId, " +
					"long version, " +
					"String instanceId)", 
					
					"Entry");
		}
    
		ResultSet instanceDataResultSet = null;

		try {
			// Check if model ID and version are in the repository
			if (!ResourceUtils.modelVersionExists(repos, uriModelId, version)) {
				
				String gmsg = setMonitorObjectNotFoundStatus(result, RepositoryConstants.MODEL_VERSION, version, uriModelId);
				if (logger.isLoggable(WsLevel.SEVERE)) {
					logger.logp(WsLevel.SEVERE, CLASSNAME, 
										"retrieveInstanceList(" +
										"RepositoryAccess repos," +
										"\tJSONObject result, " +
										"String modelId, " +
										"String uriMCId, " +
										"long version, " +
										"String instanceId)", 
							gmsg);
				}
				
				if (logger.isLoggable(WsLevel.FINER)) {
					logger.logp(WsLevel.FINER, CLASSNAME, 
										"retrieveInstanceList(" +
										"RepositoryAccess repos," +
										"\tJSONObject result, " +
										"String modelId, " +
										"String uriMCId, " +
										"long version, " +
										"String instanceId)", 
							"Exit");
				}
				
				return;
			}
			// A non-numeric instance ID throws NumberFormatException. It is not caught in this
			// method and reaches retrieve, which reports an unsupported URI.
			long instanceId = (new Long(uriInstanceIdStr)).longValue();
			JSONObject jsonInstancePayload = new JSONObject();

			jsonInstancePayload.put("Model ID", uriModelId);
			jsonInstancePayload.put("MCID", uriMCId);
			// The ID is echoed as the URI string, not the parsed number, so "007" stays "007".
			jsonInstancePayload.put("Instance ID", uriInstanceIdStr);

			boolean versionUnspecified = false;

			// Convert the URI MC ID to the repository MC ID
			String reposMCId = ResourceUtils.convertURIIdToReposId(uriModelId, uriMCId);
			
			// get globalization parameters
			GlobalizationInfo g11nInfo = getG11NInfo(input);
			
			boolean getDisplayMetricsForInstancesPage = getDisplayMetrics(input);

			FilterArray filters = null;
			if (version == 0) {
				versionUnspecified = true;
			}

			// Row filters are parsed only when no version was given; with a version, filters stays
			// null.
			if (!versionUnspecified) {
				jsonInstancePayload.put("Version", "" + version);
			}
			else
			{
				// Parse out filtering parameters
				try
				{
					filters = getRowFilters(input, repos, reposMCId, version, g11nInfo);
				}
				catch(InvalidFilterInputsException e)
				{
					FFDCFilter.processException(e, 
							"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveInstanceListFromDB", "511", this);
					
					if (e.hasEmbeddedException())
					{
						setGeneralThrowableStatus(result, e.getEmbeddedException());
						
						if (logger.isLoggable(WsLevel.SEVERE)) {
							logger.logp(WsLevel.SEVERE, CLASSNAME, 
												"retrieveInstanceList(" +
												"RepositoryAccess repos," +
												"\tJSONObject result, " +
												"String modelId, " +
												"String uriMCId, " +
												"long version, " +
												"String instanceId)", 
									 null, e.getEmbeddedException());
						}
					}
					else
					{
						setGeneralThrowableStatus(result, e);
						if (logger.isLoggable(WsLevel.SEVERE)) {
							logger.logp(WsLevel.SEVERE, CLASSNAME, 
												"retrieveInstanceList(" +
												"RepositoryAccess repos," +
												"\tJSONObject result, " +
												"String modelId, " +
												"String uriMCId, " +
												"long version, " +
												"String instanceId)", 
									null, e);
						}
					}
					
					return;
				}
			}
			
			// retrieve array of metric ids for this MC
			
			String[] reposMetricIDArray = null;
			JSONArray jsonMetricIDArray = null;
			
			//
			// Metric ID list is based on a String array... two different cases
			 
            if (getDisplayMetricsForInstancesPage && (g11nInfo.getG11nInfoList()!=null) && (!g11nInfo.getG11nInfoList().isEmpty()))
            {
				Object[] responseArray = getJSONDisplayMetricIdArray(uriModelId, uriMCId, g11nInfo.getG11nInfoList());
				jsonMetricIDArray = (JSONArray) responseArray[0];
				
				reposMetricIDArray =  (String[]) responseArray[1];
            }
            else
            {
            	// Retrieves the list of metric Ids from the respository of the MC
				// Turns the metric id list into JSON format
            	reposMetricIDArray= getReposMetricIDArray(repos, reposMCId, version);            	
            	jsonMetricIDArray = getJSONMetricIdArray(reposMetricIDArray);
            	getDisplayMetricsForInstancesPage = false;
            }
			
			jsonInstancePayload.put("Metric ID Array", jsonMetricIDArray);

			JSONObject jsonInstanceDataJSONObj = new JSONObject();

			if (reposMetricIDArray != null && reposMetricIDArray.length > 0) 
			{
				// Retrieve the list of column names and data types from the list
				// of metric IDs
				List<String[]> colNamesAndDataTypes = ResourceUtils.getDatamartColumnNamesAndDataTypesForReposMetricIds(repos,  version, reposMetricIDArray);

				//
				// Get the list of display metrics
				List<String> displayMetricsList = null;
				if (getDisplayMetricsForInstancesPage )
				{				
					displayMetricsList = getDisplayMetricColumnNameArray(colNamesAndDataTypes);
				}				
				
				// Retrieve the specific instance data based on instance ID
				instanceDataResultSet = repos.getInstanceData("/" + uriModelId, reposMCId, version, instanceId, filters, getDisplayMetricsForInstancesPage, displayMetricsList);

				// A null result set leaves Instance Data as an empty object and still sets OK
				// status.
				if (instanceDataResultSet != null) 
				{
					Locale locale = g11nInfo.getLocale();
					TimeZone timezone = g11nInfo.getTimeZone();
	    
					DateFormat dateFormat = GlobalizationUtils.getICUDateFormat(locale, timezone);
					DateFormat timeFormat = GlobalizationUtils.getICUTimeFormat(locale, timezone);
					DateFormat datetimeFormat = GlobalizationUtils.getICUDateTimeFormat(locale, timezone);
					NumberFormat numberFormat = GlobalizationUtils.getNumberFormat(locale);
	    
					// Only the first row is used.
					if (instanceDataResultSet.next()) 
					{
						JSONArray metricDataJSONArray = new JSONArray();
						jsonInstanceDataJSONObj.put("Instance ID", uriInstanceIdStr);

						//if no specific version, get version of the returned instance
						long actualversion = 0L;
						if ( versionUnspecified)
						{
							actualversion = instanceDataResultSet.getLong("VERSION");
							jsonInstanceDataJSONObj.put ("Version", String.valueOf(actualversion));
						}
						else
						{
							actualversion = version;
						}
						
						if (logger.isLoggable(WsLevel.FINER)) {
							logger.logp(WsLevel.FINER, CLASSNAME, 
												"retrieveInstanceList(" +
												"RepositoryAccess repos," +
												"\tJSONObject result, " +
												"String modelId, " +
												"String uriMCId, " +
												"long version, " +
												"String instanceId)", 
									"instanceVersion=" + actualversion);
						}
						
						// Unlike the list path, each column index maps to a single localized
						// string. That is why the two-argument insertGlobalizedMetricValues is
						// used below.
						HashMap<Integer,String> globalizedMetricsMap = new HashMap<Integer,String>(); 
						for (int i = 0; i < colNamesAndDataTypes.size(); i++) 
						{
							String[] colNameDT = colNamesAndDataTypes.get(i);
							String colName = colNameDT[0];
							String colDataType = colNameDT[1];
							String colMetricId = colNameDT[2];							
							
							Object metricVal = getStandardizedColumnValue(instanceDataResultSet, colName, colDataType, colMetricId, g11nInfo,
										numberFormat, dateFormat, timeFormat, datetimeFormat, locale, timezone);
							
							// A List carries the raw value at 0 and the localized text at 1.
							// Booleans and strings come back unwrapped and get no localized
							// column.
							if (metricVal instanceof List)
							{
								List<Object> metricsArray =  (List<Object>) metricVal;
								String strMetric = (String)metricsArray.get(1);
							
								globalizedMetricsMap.put(new Integer(i), strMetric);
								metricDataJSONArray.add(metricsArray.get(0));
							}
							else
							{					
								metricDataJSONArray.add(metricVal);
							}
						}

						if (globalizedMetricsMap != null && !globalizedMetricsMap.isEmpty()) 
						{
							// Localized metric names are inserted into the array of
							// metric names, each right after its global counterpart.
							insertGlobalizedMetricIds(jsonMetricIDArray, globalizedMetricsMap);

							// Localized metric values are inserted into the array of
							// metric values, each right after its global counterpart.
							insertGlobalizedMetricValues(metricDataJSONArray, globalizedMetricsMap);
						}
						
						jsonInstanceDataJSONObj.put("Metric Data", metricDataJSONArray);
						jsonInstanceDataJSONObj.put(
								"Children",
								getChildrenInstanceData(
										repos, 
										uriModelId, 
										reposMCId, 										
										actualversion,
										instanceId));
					}
					else 
					{
						// When the instance is not found, the following
						// error message is returned
						String gmsg = setMonitorObjectNotFoundStatus(result, RepositoryConstants.INSTANCE, version,  reposMCId + "/" + uriInstanceIdStr);
						if (logger.isLoggable(WsLevel.SEVERE)) {
							logger.logp(WsLevel.SEVERE, CLASSNAME, 
												"retrieveInstanceList(" +
												"RepositoryAccess repos," +
												"\tJSONObject result, " +
												"String modelId, " +
												"String uriMCId, " +
												"long version, " +
												"String instanceId)", 
									gmsg);
						}
						// Returning inside the try still runs the finally block, which closes the
						// connection.
						return;
					}
				}
			} 
			
			jsonInstancePayload.put("Instance Data", jsonInstanceDataJSONObj);
			result.put("payload", jsonInstancePayload);

			setOkResultStatus(result);

		} 
		catch (SQLException e) 
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveForInstanceId", "842", this);
			
			setSQLExceptionStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveInstanceList(" +
									"RepositoryAccess repos," +
									"\tJSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"String instanceId)", 
						null, e);
			}
		} 
		catch (InvalidPayloadException e) 
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveForInstanceId", "849", this);
			
			setGeneralThrowableStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveInstanceList(" +
									"RepositoryAccess repos," +
									"\tJSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"String instanceId)", 
					null, e);
			}
		} 
		catch (InvalidCurrencyCodeException e) 
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveForInstanceId", "1088", this);
			
			setGeneralThrowableStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveInstanceList(" +
									"RepositoryAccess repos," +
									"\tJSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"String instanceId)", 
					null, e);
			}
		} 
		catch (InvalidFilterInputsException e) 
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveForInstanceId", "1095", this);
			setGeneralThrowableStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveInstanceList(" +
									"RepositoryAccess repos," +
									"\tJSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"String instanceId)", 
					null, e);
			}
		} 
		catch (ParseException e) 
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveForInstanceId", "1102", this);
			setGeneralThrowableStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveInstanceList(" +
									"RepositoryAccess repos," +
									"\tJSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"String instanceId)", 
					null, e);
			}
		} 
		catch (MonitorObjectNotFoundException e) 
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.retrieveForInstanceId", "870", this);
			setMonitorObjectNotFoundStatus(result, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, 
									"retrieveInstanceList(" +
									"RepositoryAccess repos," +
									"\tJSONObject result, " +
									"String modelId, " +
									"String uriMCId, " +
									"long version, " +
									"String instanceId)", 
					null, e);
			}
		} 	
		finally
		{ 
			// Closes the connection even on early returns. retrieve closes it again afterwards.
			repos.closeConnection();
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
								"retrieveInstanceList(" +
								"RepositoryAccess repos," +
								"\tJSONObject result, " +
								"String modelId, " +
								"String uriMCId, " +
								"long version, " +
								"String instanceId)", 
					"Exit");
		}
	}

	@Override
	protected JSONObject create(JSONObject input, HttpServletRequest request, HttpServletResponse response) 
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "create(JSONObject inputs)", "Entry");
		}
		
		JSONObject jsonResult = new JSONObject();		
		
		try
		{
			// POST is served as the same read that retrieve performs.
			jsonResult = retrieve(input, request, response);			
		} 
		catch (DataAccessException e)
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.create", "1087", this);
			
			setGeneralThrowableStatus(jsonResult, e);
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, "create(JSONObject inputs)", null, e);
			}
		} 
		catch (SQLException e)
		{
			FFDCFilter.processException(e, 
					"com.ibm.wbimonitor.rest.handlers.InstancesHandler.create", "1094", this);
			
			setSQLExceptionStatus(jsonResult, e);			
			if (logger.isLoggable(WsLevel.SEVERE)) {
				logger.logp(WsLevel.SEVERE, CLASSNAME, "create(JSONObject inputs)", null, e);
			}
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "create(JSONObject inputs)", "Exit");
		}
		
		return jsonResult;
	}
    
	@Override
	protected JSONObject delete(JSONObject input, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
    
	@Override
	protected JSONObject update(JSONObject input, HttpServletRequest request, HttpServletResponse response) throws DataAccessException, SQLException {
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "update(JSONObject inputs)", "Entry");
		}		
		
		// PUT is served as the same read that retrieve performs.
		JSONObject jsonResult = retrieve(input, request, response);
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "update(JSONObject inputs)", "Exit");
		}
		
		return jsonResult;
	}
	
	/**
	 * This method builds an array of metric IDs as Strings for a given MC ID
	 * and model version.
	 * 
	 * @param repos
	 *            the repository access instance
	 * @param reposMCId
	 *            the MC ID
	 * @param version
	 *            the model version
	 * 
	 * @return the array of metric IDs
	 * 
	 * @throws MonitorObjectNotFoundException	 
	 */

	private String[] getReposMetricIDArray(RepositoryAccess repos, String reposMCId, long version) throws MonitorObjectNotFoundException 
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "getReposMetricIDArray(" +
										 "RepositoryAccess repos, " +
										 "String reposMCId, " +
										 "long version)", 
										 "Entry");
		}			
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										  "getReposMetricIDArray(" +
										  "RepositoryAccess repos, " +
										  "String reposMCId, " +
										  "long version)", 
										 "Exit");
		}	
		
		// retrieve array of metric ids for this MC
		return repos.getMetricIdsByMCId(reposMCId, version);
	}

	/**
	 * This method builds a JSON array of metric IDs from an array of string
	 * metric IDs.
	 * 
	 * @param reposMetricIDArray
	 *            The array of metric IDs in String format
	 * 
	 * @return jsonMetricIDArray The JSON array of metric IDs
	 */
	private JSONArray getJSONMetricIdArray(String[] reposMetricIDArray) 
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "getJSONMetricIdArray(String[] reposMetricIDArray)", 
										 "Entry");
		}	

		JSONArray jsonMetricIDArray = new JSONArray();

		// Turns the metric id list into JSON format
		if (reposMetricIDArray != null && reposMetricIDArray.length > 0) 
		{
			for (int i = 0; i < reposMetricIDArray.length; ++i) 
			{
				String feedMetricID = ResourceUtils.convertReposIdToFeedId(reposMetricIDArray[i]);
				
				jsonMetricIDArray.add(feedMetricID);
			}
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "getJSONMetricIdArray(String[] reposMetricIDArray)", 
										 "Exit");
		}	
		
		return jsonMetricIDArray;
	}

	/**
	 * This method builds a JSON Array of metric IDs from the passed in globalization information list.
	 * 
	 * @param displayMetricG11nArray
	 *            MetricGlobalizationInfo list e.g. contains metric ID, Currency label, etc. 
	 * 
	 * @return an array holding the JSON array of metric IDs at index 0 and the
	 *         array of repository metric IDs at index 1
	 */
	private Object[] getJSONDisplayMetricIdArray(String uriModelId, String uriMCId, List<MetricGlobalizationInfo> displayMetricG11nArray) 
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "getJSONDisplayMetricIdArray(String modelId, String mcid, List<MetricGlobalizationInfo> displayMetricG11nArray)", 
										 "Entry");
		}	
		
		// Both slots stay null for a null or empty list. Callers only reach this with a non-empty
		// list.
		Object[] retValArray = new Object[2];

		if ( (displayMetricG11nArray != null) && !displayMetricG11nArray.isEmpty())
		{			
			JSONArray jsonMetricIDArray = new JSONArray();
			String[] reposMetricIDArray = new String[displayMetricG11nArray.size()];

			// Turns the metric id list into JSON format
			int count = 0;
			Iterator<MetricGlobalizationInfo> metricG11nIter = displayMetricG11nArray.iterator();
			while( metricG11nIter.hasNext())
			{
				MetricGlobalizationInfo metricG11nInfo = metricG11nIter.next();
				
				// Both arrays are filled in list order, so index i refers to the same metric in
				// each.
				jsonMetricIDArray.add(metricG11nInfo.getMetricId()  );   // metric id is already a 'feed' id
				
				reposMetricIDArray[count++] =  ResourceUtils.convertURIMetricIdToReposMetricId(uriModelId, uriMCId, metricG11nInfo.getMetricId());
			}
					
			retValArray[0] =  jsonMetricIDArray; 
			retValArray[1] =  reposMetricIDArray;
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "getJSONDisplayMetricIdArray(String modelId, String mcid, List<MetricGlobalizationInfo> displayMetricG11nArray)", 
										 "Exit");
		}	
		
		return retValArray;
	}
		/**
	 * This method extracts the column names from a list of column name and
	 * data type entries.
	 * 
	 * @param reposColumnNamesAndDataType
	 *            The list of column names and data types for which to build list of names only
	 * 
	 * @return List<String> ColumnNameArray
	 */
	private List<String> getDisplayMetricColumnNameArray(List<String[]> reposColumnNamesAndDataType) 
	{
		List<String> colNames = new ArrayList<String>();
		// Keeps only element 0, the column name, in the original order.
		for (String[] curNameDT : reposColumnNamesAndDataType)
		{
			colNames.add(curNameDT[0]);
		}
		
		return colNames;
	}
	
	
	/**
	 * Insert localized metric names right after their global counterparts.
	 * @param jsonMetricIDArray
	 *            The array of metric IDs in JSON Array format.
	 * @param globalizedMetricsMap
	 *            A mapping keyed by the indexes of the metrics that have a localized value.
	 */	
	@SuppressWarnings("unchecked")
	private void insertGlobalizedMetricIds(JSONArray jsonMetricIDArray, HashMap<Integer,String> globalizedMetricsMap)
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "insertGlobalizedMetricIds(JSONArray JSONMetricIDArray, HashMap<Integer, String> globalizedMetricIndexMap)", 
										 "Entry");
		}	
		
		int indexShiftCounter = 0;
		
		for (int i = 0; i < jsonMetricIDArray.size(); ++i)
		{
			
			// Keys are column positions before any insertion, so the index is shifted back by the
			// number of names already inserted. Example: [A, B, C] with keys {0, 2} becomes [A, A
			// Localized, B, C, C Localized]. At i=3 the key checked is 3-1=2, which is C. The
			// method must run only once per array, or names would be inserted twice.
			if (globalizedMetricsMap.containsKey(new Integer(i - indexShiftCounter)))
			{
				String origMetricId = (String)jsonMetricIDArray.get(i);				
				// The localized column is named after its global one. Example: "Cost" becomes
				// "Cost Localized".
				String localizedMetricId = origMetricId + " " + "Localized";
				
				jsonMetricIDArray.add(i + 1, localizedMetricId);
				
				indexShiftCounter++;
				// Skips the element just inserted so it is not tested against the map. The loop
				// re-reads size(), so the growing array is walked to its end.
				i++;
			}
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "insertGlobalizedMetricIds(JSONArray JSONMetricIDArray, HashMap<Integer, String> globalizedMetricIndexMap)", 
										 "Exit");
		}	
	}
	
	/**
	 * Insert localized metric values right after their global counterparts.
	 * This is different from the method that takes in a map of single values in that
	 * this one is dealing with values for several rows.
	 * 
	 * Even though the globalizedValues hashmap is a mapping of column index to
	 * list of values for that column, we are dealing with an array that is in terms
	 * of metric ID order, so the value for the given row number is picked from each
	 * list and inserted into the array of data in the correct position. 
	 * 
	 * @param metricDataArray
	 *            The array of values corresponding to array of metric IDs.
	 * @param globalizedValuesMap
	 *            A mapping of column index to the list of localized values per row.
	 * @param rowNumber
	 * 			  The row number of the values for metricDataArray           
	 */	
	@SuppressWarnings("unchecked")
	private void insertGlobalizedMetricValues(JSONArray metricDataArray, HashMap globalizedValuesMap, int rowNumber)
	{
		if (logger.isLoggable(WsLevel.FINEST)) {
			logger.logp(WsLevel.FINEST, CLASSNAME, 
										 "insertGlobalizedMetricValues(JSONArray metricDataArray, HashMap globalizedMetricIndexMap, int rowNumber)", 
										 "Entry");
		}	
		
		int indexShiftCounter = 0;
		
		for (int i = 0; i < metricDataArray.size(); ++i)
		{
			// Same shift as in insertGlobalizedMetricIds: the key is the original column index.
			// The metric values therefore line up with the metric ID array once both have had
			// their localized entries inserted.
			Integer key = new Integer(i - indexShiftCounter);
			if (globalizedValuesMap.containsKey(key))
			{
				List<String> globalizedColumnValues = (List<String>)globalizedValuesMap.get(key); 
				// Each map value holds one localized string per row of the current chunk, in row
				// order. rowNumber must therefore be below the list size, which holds because
				// every row of a chunk adds to every list.
				metricDataArray.add(i + 1, globalizedColumnValues.get(rowNumber));
								
				indexShiftCounter++;
				i++;
			}
		}
		
		if (logger.isLoggable(WsLevel.FINEST)) {
			logger.logp(WsLevel.FINEST, CLASSNAME, 
										 "insertGlobalizedMetricValues(JSONArray metricDataArray, HashMap globalizedMetricIndexMap, int rowNumber)", 
										 "Exit");
		}	
	}
	
	/**
	 * Insert localized metric values right after their global counterparts.
	 * @param metricDataArray
	 *            The array of values corresponding to array of metric IDs.
	 * @param globalizedValuesMap
	 *            A mapping of column index to the localized value of that column.
	 */	
	@SuppressWarnings("unchecked")
	private void insertGlobalizedMetricValues(JSONArray metricDataArray, HashMap<Integer, String> globalizedValuesMap)
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "insertGlobalizedMetricValues(JSONArray metricDataArray, HashMap<Integer, String> globalizedMetricIndexMap)", 
										 "Entry");
		}	
		
		int indexShiftCounter = 0;
		
		for (int i = 0; i < metricDataArray.size(); ++i)
		{
			if (globalizedValuesMap.containsKey(new Integer(i - indexShiftCounter)))
			{
				metricDataArray.add(i + 1, globalizedValuesMap.get(new Integer(i - indexShiftCounter)));
				
				indexShiftCounter++;
				i++;
			}
		}
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										 "insertGlobalizedMetricValues(JSONArray metricDataArray, HashMap<Integer, String> globalizedMetricIndexMap)", 
										 "Exit");
		}	
	}
	
	
	/*
	 * Process a set of rows from the Result Set.
	 * Fills the results list with a List<HashMap> at index 0 and a HashMap at index 1,
	 * and returns whether more rows remain to be processed.
	 */
	@SuppressWarnings("unchecked")
	private boolean processInstanceRowResultSet(List<Object> results, ResultSet rst, GlobalizationInfo g11nInfo, 
			List<String[]> colNamesAndDataType, long startRowNum, long endRowNum, boolean versionUnspecified, long maxRowCount, boolean export, boolean cursorAlreadyMoved) 
			throws SQLException, InvalidPayloadException, ParseException, InvalidCurrencyCodeException
	{
		//- For each row in the result set, it creates a HashMap of column name to column value. All HashMaps representing
		//the current set of rows are set to a List<HashMap>.
		//- The rows processed range from StartRowNum to EndRowNum, taking
		//into account the maximum number of rows per iteration for an export.
		//- For columns that have a globalized (localized) value, that value is added to a HashMap
		//where the key is the column index (Integer) and the value is the list of globalized values per row.
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet()", "Entry: " +
					"startRowNum=" + startRowNum +
					" endRowNum=" + endRowNum +
					" export=" + export +
					" resultSetCursorCont=" + cursorAlreadyMoved);
		}
		
		List<HashMap<String, Object>> processedRows = new Vector<HashMap<String, Object>>();
		int rowNumber = 0;
		boolean moreRowsToProcess = false;
		int processedRowCount = 0;
		
		// -1/-1 is the all-records marker. Reading then runs from row 1 up to maxRowCount.
		if ((startRowNum == -1) && (endRowNum == -1))
		{
			// -1/-1 means all records are requested
			startRowNum = 1;
			endRowNum = maxRowCount;
			if (logger.isLoggable(WsLevel.FINER)) {
				logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet()", 
						"Getting all records. Resetting startRowNum and endRowNum. startRowNum=" + startRowNum +  ", endRowNum=" + endRowNum);
			}
		}
		
		//No rows to process
		if (startRowNum > maxRowCount)
		{
			if (logger.isLoggable(WsLevel.FINER)) {
				logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet()", "Exit: Requested page does not exist. retVal=null");
			}
			return moreRowsToProcess;
		}
		
		if (startRowNum > 1)
		{
			// On later export chunks the previous call's rst.next() has already left the cursor on
			// the next unread row. Repositioning it would re-read or skip rows.
			if (!cursorAlreadyMoved)		// Also, make sure cursor was not already moved
			{
				// JDBC rows are 1-based, so this places the cursor on the first row of the
				// requested page. absolute() needs a scrollable result set. It returns false when
				// the row no longer exists, and then results is left empty for the caller to
				// detect.
				if (!rst.absolute((int)startRowNum))
				{
					if (logger.isLoggable(WsLevel.FINER)) {
						logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet()", "Exit: Instances may have been changed (deleted/added) " +
								"between the time the total record count was retrieved and the time of the instance query. retVal=null");
					}
					return moreRowsToProcess;
				}
			}
		}
		
	    Locale locale = g11nInfo.getLocale();
		TimeZone timezone = g11nInfo.getTimeZone();
		
		DateFormat dateFormat = GlobalizationUtils.getICUDateFormat(locale, timezone);
		DateFormat timeFormat = GlobalizationUtils.getICUTimeFormat(locale, timezone);
		DateFormat datetimeFormat = GlobalizationUtils.getICUDateTimeFormat(locale, timezone);
		NumberFormat numberFormat = GlobalizationUtils.getNumberFormat(locale);
		
		//Mapping of all globalized values for this set.
		HashMap<Integer, List<String>> globalizedValues = new HashMap<Integer, List<String>>();
		
		// An export processes at most 1000 rows per call
		while ((startRowNum <= endRowNum) && ((export && processedRowCount < 1000) || !export))
		{
			HashMap<String, Object> instanceData = new HashMap<String, Object>();
			
			long instanceId = rst.getLong("MCIID");
			instanceData.put("MCIID", Long.valueOf(instanceId));
			
			long curInstVersion = 0L;
			// Only when no version was given does the query carry a VERSION column to read.
			if (versionUnspecified)
			{
				curInstVersion = rst.getLong("VERSION");
				instanceData.put("VERSION", Long.valueOf(curInstVersion));
			}
			
			for (int i = 0; i < colNamesAndDataType.size(); ++i)
			{
				String[] colNameDT = colNamesAndDataType.get(i);
				String colName = colNameDT[0];
				String colDataType = colNameDT[1];
				String colMetricId = colNameDT[2];				
	
				Object metricsVal = getStandardizedColumnValue(rst, colName, colDataType, colMetricId, g11nInfo,
						numberFormat, dateFormat, timeFormat, datetimeFormat, locale, timezone);
				
				if (metricsVal instanceof List)
				{
					//special handling for various data types where the result object is a list containing 
					//the logic value and the display value to use for the metric such as Duration, Decimal, etc.
					List<Object> metricsArray =  (List<Object>) metricsVal;
					String strMetric = (String)metricsArray.get(1);					
					Integer colIndex = new Integer(i);
					List<String> values = null;
					
					if (!globalizedValues.containsKey(colIndex))
					{
						//This is the first value for a column
						//and hence the list has to be created
						values = new ArrayList<String>();
						globalizedValues.put(colIndex, values);
					}
					else
					{
						values = globalizedValues.get(colIndex);
					}
					
					// add(rowNumber, ...) only works if the list already holds exactly rowNumber
					// entries. It holds because each column's data type is fixed and the
					// List-returning types return a List for every row, including SQL NULL. If a
					// column gave a List for some rows and not others, this would throw
					// IndexOutOfBoundsException.
					values.add(rowNumber, strMetric);
					instanceData.put(colName, metricsArray.get(0));
				}
				else
				{
					instanceData.put(colName, metricsVal);
				}
			}
			processedRows.add(rowNumber, instanceData);
			rowNumber++;
			startRowNum++;
			processedRowCount++;
			
			//Move to the next record, if there is one.
			if (rst.next())
			{
				moreRowsToProcess = true;
			}
			else
			{
				moreRowsToProcess = false;
				break;
			}
		} //END WHILE
		
		// The page ended before the result set did. The cursor is left on the first unread row,
		// but the caller is told there is nothing more.
		if (startRowNum > endRowNum)
		{
			//reached the end, this means all rows have been processed
			moreRowsToProcess = false;
		}
		
		// index 0: the row maps, index 1: the globalized values by column index
		results.add(0, processedRows);
		results.add(1, globalizedValues);
		
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, "processInstanceRowResultSet()", "Exit: moreRowsToProcess=" + moreRowsToProcess
					+ " processedRows=" + processedRowCount);
		}
		
		return moreRowsToProcess;
	}
	
	/**
	 * Returns the children instance data of an instance.
	 * 
	 * @param repos, 			the Repository Access object
	 * @param uriModelId, 		the Model Id to use to query for children
	 * @param reposMCId, 		the repository ID of the MC whose instance's
	 *   						children are loaded
	 * @param version, 			the version of the instance
	 * @param instanceIdlong, 	the instance Id you are getting children of
	 * 
	 * 
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getChildrenInstanceData(RepositoryAccess repos, String uriModelId,  String reposMCId, long version,
			long instanceIdlong) throws DataAccessException, SQLException 
	{
		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										"getChildrenInstanceData(" +
										"RepositoryAccess repos, " +
										"String modelId, " +
										"String reposMCId, " + 
										"long versionIdLong, " +
										"long instanceId)", 
										"Entry");
		}
		
		// Keys are repository child MC IDs, each mapped to its instance IDs. Being sorted,
		// children come out in key order and IDs ascend.
		SortedMap<String, SortedSet<Long>> childInstancesMap = repos.getChildInstanceData("/" + uriModelId, reposMCId, version, instanceIdlong);

		JSONArray jsonArray_ChildInstances = new JSONArray();

		for (String childMCId : childInstancesMap.keySet()) 
		{
			SortedSet<Long> idsOfChildInstances = childInstancesMap.get(childMCId);			
			
			// Child MC IDs are returned in feed form, like the metric IDs.
			String uriChildMCId = ResourceUtils.convertReposIdToFeedId(childMCId);	
			
			JSONObject jsonChild = new JSONObject();
			jsonChild.put("Child MC ID", uriChildMCId);

			JSONArray jsonArray_InstanceIds = new JSONArray();

			for (Long instanceId : idsOfChildInstances) 
			{
				jsonArray_InstanceIds.add(instanceId);
			}

			jsonChild.put("Child Instance IDs", jsonArray_InstanceIds);

			jsonArray_ChildInstances.add(jsonChild);
		}

		if (logger.isLoggable(WsLevel.FINER)) {
			logger.logp(WsLevel.FINER, CLASSNAME, 
										"getChildrenInstanceData(" +
										"RepositoryAccess repos, " +
										"String modelId, " +
										"String reposMCId, " + 
										"long versionIdLong, " +
										"long instanceId)", 
										"Exit");
		}
		
		return jsonArray_ChildInstances;
	}

	/*
	 * Retrieves the a column value from the result set and returns it as the correct Java Object type
	 * according to its Metric data type.
	 */
	private Object getStandardizedColumnValue(ResultSet instancesResultSet, String columnName, 
			String metricDataType, String metricId, GlobalizationInfo g11nInfo, 
			NumberFormat numberFormat, DateFormat dateFormat, DateFormat timeFormat, 
			DateFormat datetimeFormat, Locale locale, TimeZone timezone) throws SQLException, ParseException, InvalidCurrencyCodeException 
	{
		if (logger.isLoggable(WsLevel.FINEST)) {
			logger.logp(WsLevel.FINEST, CLASSNAME, 
										"getStandardizedColumnValue(" +
										"ResultSet instancesResultSet, " +
										"String columnName, " +
										"String metricDataType, " +
										"String metricId, " +
										"GlobalizationInfo g11nInfo, " +
										"NumberFormat numberFormat, " +
										"DateFormat dateFormat, " +
										"DateFormat timeFormat, " +
										"DateFormat datetimeFormat, " +
										"Locale locale, " +
										"TimeZone timezone)", 
										
										"Entry: columnName=" + columnName + 
										" metricDataType=" + metricDataType);
		}		
		
		// For time, date, datetime, decimal, integer, counter and duration the result is always a
		// two-element List [raw, localized], even for SQL NULL. Callers rely on the List check to
		// find localized columns.
		List<Object> retVal = new ArrayList<Object>();
		
		//
		// Time Data Type
		//
		if (metricDataType.equalsIgnoreCase("time")) 
		{
			Time timeCellValue = instancesResultSet.getTime(columnName);
			
			if (timeCellValue != null ) 
			{
				//this is needed to localize a time value. The reason is that we pass this value to the globalization utilities
				//in this format so they can turn it into a UTCDate.
				
				String globalizedTimeValue = GlobalizationUtils.formatTime(timeFormat, new UTCDate(timeCellValue.toString(), GlobalizationUtils.getGMTTimeZone()), locale, timezone);
				// Time.toString() gives hh:mm:ss, which is both the raw value returned and the
				// text parsed as GMT.
				retVal.add(0, timeCellValue.toString());
				retVal.add(1, globalizedTimeValue);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=" + timeCellValue.toString() + 
												", globalized=" + globalizedTimeValue);
				}				
			}
			else 
			{				
				retVal.add(0, null);
				retVal.add(1, null);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=null, globalized=null");
				}				
			}
			
			return retVal;
		}
		//
		// Date Data Type
		//			
		else if (metricDataType.equalsIgnoreCase("date")) 
		{				
			Date dateCellValue = instancesResultSet.getDate(columnName);
			
			if (dateCellValue != null ) 
			{
				//this is needed to localize a date value. The reason is that we pass this value
				//in this ISO 8601 format to the globalization utilities so they can turn it into a UTCDate.
				//The appended time value does not have any affect on the date value it is only 
				//added so the string can be turned into a UTCDate. The time used for this "date"
				//is 12:00:00 GMT.
				
				String dateISO8601Format = dateCellValue.toString() + "T12:00:00";  //yyyy-mm-dd
				
				String globalizedDateValue = GlobalizationUtils.formatDate(dateFormat, new UTCDate(dateISO8601Format, GlobalizationUtils.getGMTTimeZone()), locale, timezone);
				
				retVal.add(0, dateCellValue.toString());
				retVal.add(1, globalizedDateValue);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=" + dateCellValue.toString() + 
												", date string passed to GlobalizationUtils=" + dateISO8601Format + 
												", globalized=" + globalizedDateValue);
				}				
			}
			else 
			{				
				retVal.add(0, null);
				retVal.add(1, null);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=null, globalized=null");
				}								
			}
			
			return retVal;
		}
		//
		// Date-Time Data Type
		//			
		else if (metricDataType.equalsIgnoreCase("datetime")) 
		{				
			Timestamp timestampCellValue = instancesResultSet.getTimestamp(columnName);
			
			if (timestampCellValue != null ) 
			{
				//this is needed to localize a datetime value.
				//The timestamp string has the yyyy-mm-dd hh:mm:ss.fffffffff format, which
				//is turned into ISO 8601 format to pass through globalization utilities which
				//use the ICU library to properly format it according to locale and timezone.
	
				String datetimeString = timestampCellValue.toString();
				// Timestamp.toString() always has a "." before the fraction, so indexOf never
				// returns -1 here. Fractional seconds are dropped.
				String datetimePrefix = datetimeString.substring(0, datetimeString.indexOf("."));
				String datetimeISO8601Format = datetimePrefix.replaceAll(" ", "T");
				
				String globalizedDatetimeValue = GlobalizationUtils.formatDateTime(datetimeFormat, new UTCDate(datetimeISO8601Format, GlobalizationUtils.getGMTTimeZone()), locale, timezone);
					
				// The raw value returned is the ISO 8601 string, not the Timestamp.
				retVal.add(0, datetimeISO8601Format);
				retVal.add(1, globalizedDatetimeValue);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=" + datetimeISO8601Format +
												", globalized=" + globalizedDatetimeValue);
				}				
			}
			else 
			{
				retVal.add(0, null);
				retVal.add(1, null);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=null, globalized=null");
				}								
			}
			
			return retVal;
		}
		//
		// Real (Decimal) Data Type
		//
		else if (metricDataType.equalsIgnoreCase("decimal")) 
		{
			// getString is checked first because getDouble returns 0 for SQL NULL, which would
			// hide a missing value.
			String realCellValueStr = instancesResultSet.getString(columnName);
			
			if (realCellValueStr == null)
			{
				retVal.add(0, null);
				retVal.add(1, null);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=null, globalized=null");
				}								
				
				return retVal;				
			}
			else 
			{
				
				double realCellValue = instancesResultSet.getDouble(columnName);
				boolean isMetricCurrency = false;
				// Two decimal places are used when the metric has no globalization info. Currency
				// metrics use their currency format instead.
				long numDecimals = 2;

				MetricGlobalizationInfo metricG11nInfo = getMetricG11nInfo(g11nInfo, metricId);
				String globalizedRealValue = null;
				
				if (metricG11nInfo != null) {
					isMetricCurrency = metricG11nInfo.isCurrency();

					if (isMetricCurrency) {
						NumberFormat currencyFormat = GlobalizationUtils.getCurrencyFormat(metricG11nInfo.getCurrencyCode());
						globalizedRealValue = GlobalizationUtils.formatCurrency(currencyFormat, realCellValue);
					} else {
						numDecimals = metricG11nInfo.getDecimalPlaces();
					}
				}

				if (!isMetricCurrency) {
					globalizedRealValue = GlobalizationUtils.formatNumber(numberFormat, realCellValue, numDecimals);
				}

				retVal.add(0, Double.valueOf(realCellValue));
				retVal.add(1, globalizedRealValue);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=" + realCellValue +
												", globalized=" + globalizedRealValue);
				}				
				
				return retVal;				
			}
		} 
		//
		// Integer (or Counter) Data Type
		//			
		else if (metricDataType.equalsIgnoreCase("integer") || metricDataType.equalsIgnoreCase("COUNTER")) 
		{
			// Checked as a string for the same reason as decimals: getLong returns 0 for SQL NULL.
			String intCellValueStr = instancesResultSet.getString(columnName);
			
			if (intCellValueStr == null)
			{
				retVal.add(0, null);
				retVal.add(1, null);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=null, globalized=null");
				}				
				
				return retVal;		
			}
			else 
			{
				long intCellValue = instancesResultSet.getLong(columnName);

				boolean isMetricCurrency = false;
				
				MetricGlobalizationInfo metricG11nInfo = getMetricG11nInfo(g11nInfo, metricId);
				String globalizedIntegerValue = null;

				if (metricG11nInfo != null) 
				{
					isMetricCurrency = metricG11nInfo.isCurrency();

					if (isMetricCurrency) 
					{
						NumberFormat currencyFormat = GlobalizationUtils.getCurrencyFormat(metricG11nInfo.getCurrencyCode());
						globalizedIntegerValue = GlobalizationUtils.formatCurrency(currencyFormat, intCellValue);
					} 
				}

				if (!isMetricCurrency) 
				{
					globalizedIntegerValue = GlobalizationUtils.formatNumber(numberFormat,intCellValue);
				}
				
				retVal.add(0, Long.valueOf(intCellValue));
				retVal.add(1, globalizedIntegerValue);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=" + intCellValue +
												", globalized=" + globalizedIntegerValue);
				}				
				
				return retVal;		
			}
		} 
		//
		// Duration (Stopwatch) Data Type
		//			
		else if (metricDataType.equalsIgnoreCase("duration") ||
				 metricDataType.equalsIgnoreCase("STOPWATCH-A") ||
				 metricDataType.equalsIgnoreCase("STOPWATCH-NA") ||
				 metricDataType.equalsIgnoreCase("STOPWATCH")) 
		{
			String durationCellValueStr = instancesResultSet.getString(columnName);
			
			if (durationCellValueStr == null)
			{
				retVal.add(0, null);
				retVal.add(1, null);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=null, globalized=null");
				}				
				
				return retVal;		
			}
			else
			{
				// The stored value is a long passed to formatDuration with the locale, and
				// returned unchanged as the raw value.
				long durationMillis = instancesResultSet.getLong(columnName);
				String globalizedDurationValue = GlobalizationUtils.formatDuration(Long.valueOf(durationMillis), locale);
				
				retVal.add(0, Long.valueOf(durationMillis));
				retVal.add(1, globalizedDurationValue);
				
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 
												
												"Exit: retVal=" + durationMillis +
												", globalized=" + globalizedDurationValue);
				}				
				
				return retVal;						
			}
		} 
		//
		// Boolean Data Type
		//
		else if (metricDataType.equalsIgnoreCase("boolean")) 
		{
			String booleanCellValueStr = instancesResultSet.getString(columnName);
			
			// Only "1" and "0" are recognised. Anything else, including SQL NULL, gives null, and
			// no localized column is produced.
			if (booleanCellValueStr != null && booleanCellValueStr.equals("1")) 
			{
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 												
												"Exit: metricVal=TRUE");
				}			
				return Boolean.TRUE;
			} 
			else if (booleanCellValueStr != null && booleanCellValueStr.equals("0")) 
			{
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 												
												"Exit: metricVal=FALSE");
				}			
				
				return Boolean.FALSE;				
			} 
			else 
			{
				if (logger.isLoggable(WsLevel.FINEST)) {
					logger.logp(WsLevel.FINEST, CLASSNAME, 
												"getStandardizedColumnValue(" +
												"ResultSet instancesResultSet, " +
												"String columnName, " +
												"String metricDataType, " +
												"String metricId, " +
												"GlobalizationInfo g11nInfo, " +
												"NumberFormat numberFormat, " +
												"DateFormat dateFormat, " +
												"DateFormat timeFormat, " +
												"DateFormat datetimeFormat, " +
												"Locale locale, " +
												"TimeZone timezone)", 												
												"Exit: metricVal=NULL");
				}			
				
				return null;
			}
		}
		//
		// String Data Type
		//			
		else 
		{
			// Any other data type is returned as its string value, with no localized column.
			String strCellValue = instancesResultSet.getString(columnName);
			
			if (logger.isLoggable(WsLevel.FINEST)) {
				logger.logp(WsLevel.FINEST, CLASSNAME, 
											"getStandardizedColumnValue(" +
											"ResultSet instancesResultSet, " +
											"String columnName, " +
											"String metricDataType, " +
											"String metricId, " +
											"GlobalizationInfo g11nInfo, " +
											"NumberFormat numberFormat, " +
											"DateFormat dateFormat, " +
											"DateFormat timeFormat, " +
											"DateFormat datetimeFormat, " +
											"Locale locale, " +
											"TimeZone timezone)", 
											"Exit: retVal=" + strCellValue);
			}			
			
			return strCellValue;
		}
	}
	
	/**
	 * Returns the first entry whose metric ID matches without regard to case, or null when none
	 * does. The info list must be non-null.
	 */
	private static MetricGlobalizationInfo getMetricG11nInfo(GlobalizationInfo g11nInfo, String metricId)
	{
		Iterator<MetricGlobalizationInfo> g11nIter = g11nInfo.getG11nInfoList().iterator();
		while (g11nIter.hasNext()) 
		{
			MetricGlobalizationInfo curG11nInfo =  g11nIter.next();
			if ( curG11nInfo.getMetricId().equalsIgnoreCase(metricId) )
			{
				return curG11nInfo;
			}
		}		
		
		return null;
	}
}

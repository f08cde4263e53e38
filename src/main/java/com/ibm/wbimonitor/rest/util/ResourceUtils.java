/*
 * Translates between URI-level IDs and slash-joined repository IDs, and queries the repository
 * connection for model versions, metric datamart columns and user-defined functions. The metric
 * helpers take repository metric IDs of the form built by convertURIMetricIdToReposMetricId.
 * getUDFInfoList checks the model version through modelVersionExists before reading the UDF rows,
 * and reports a miss with URIHandler's not-found message.
 */
package com.ibm.wbimonitor.rest.util;

import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;
import com.ibm.wbimonitor.repository.apis.RepositoryConstants;
import com.ibm.wbimonitor.rest.exceptions.MonitorObjectNotFoundException;
import com.ibm.wbimonitor.rest.handlers.URIHandler;
import com.ibm.wbimonitor.xml.server.gen.exp.DataTypes;
import com.ibm.wbimonitor.xml.server.gen.exp.XPathFunctionAssistException;
import com.ibm.wbimonitor.xml.server.gen.exp.XPathFunctionSignature;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Converts between the IDs in URIs ("feed" IDs, the last segment) and repository IDs (paths such
 * as /{model}/{mc}/{metric}), and reads repository facts that the handlers need.
 */
public class ResourceUtils {

	public static String convertURIIdToReposId(String modelId, String mcId) {
		return "/" + modelId + "/" + mcId;
	}

	public static String convertURIMetricIdToReposMetricId(String modelId, String mcId, String metricId) {
		// Example: model M, monitoring context C and metric Cost give /M/C/Cost.
		return convertURIIdToReposId(modelId, mcId) + "/" + metricId;
	}

	public static String convertReposIdToFeedId(String reposId) {
		// For /M/C/Cost this yields Cost; with no slash, lastIndexOf gives -1 and the whole string
		// is returned.
		return reposId.substring(reposId.lastIndexOf('/') + 1);
	}

	/**
	 * True when the model has that version; for version 0, when it has any version.
	 */
	public static boolean modelVersionExists(RepositoryAccess repos, String modelId, long version) throws SQLException {
		try (PreparedStatement stmt = repos.getConnection().prepareStatement(
				"SELECT COUNT(*) FROM MODEL_VERSION WHERE MODEL_ID = ? AND (VERSION = ? OR ? = 0)")) {
			stmt.setString(1, modelId);
			stmt.setLong(2, version);
			stmt.setLong(3, version);
			try (ResultSet rs = stmt.executeQuery()) {
				// COUNT(*) returns exactly one row, so next() is not checked.
				rs.next();
				return rs.getLong(1) > 0;
			}
		}
	}

	/**
	 * Returns { datamart column, data type, feed metric ID } for each metric, in order.
	 */
	public static List<String[]> getDatamartColumnNamesAndDataTypesForReposMetricIds(RepositoryAccess repos, long version,
			String[] reposMetricIds) throws SQLException, MonitorObjectNotFoundException {
		List<String[]> columns = new ArrayList<String[]>();
		for (String reposMetricId : reposMetricIds) {
			// A MonitorObjectNotFoundException from getMetricInfo propagates, so one unknown
			// metric fails the whole list; getRowFilters turns it into an
			// InvalidFilterInputsException.
			Properties info = repos.getMetricInfo(reposMetricId, version);
			columns.add(new String[] { info.getProperty("columnName"), info.getProperty("metricType"),
					convertReposIdToFeedId(reposMetricId) });
		}
		return columns;
	}

	/**
	 * Returns the datamart column of each metric, null for a metric that is not found.
	 */
	public static String[] getDatamartColumnNamesForReposMetricIds(RepositoryAccess repos, long version,
			String[] reposMetricIds) throws SQLException {
		String[] columns = new String[reposMetricIds.length];
		for (int i = 0; i < reposMetricIds.length; i++) {
			try {
				columns[i] = repos.getMetricInfo(reposMetricIds[i], version).getProperty("columnName");
			} catch (MonitorObjectNotFoundException e) {
				// Unlike the typed variant, a missing metric leaves a null slot, so the array
				// stays aligned index by index with the input IDs.
				columns[i] = null;
			}
		}
		return columns;
	}

	/**
	 * Returns the UDFs of a model version: "XPathFunctionSignatureSet" holds one signature per
	 * public static method (overloads included) named by a UDF row, "PrefixToNamespaceMap" maps
	 * each prefix to its namespace. Each UDF class is loaded and instantiated once.
	 */
	public static HashMap<String, Object> getUDFInfoList(RepositoryAccess access,
			String modelId, long version) throws MonitorObjectNotFoundException,
			InstantiationException, ClassNotFoundException, IllegalAccessException,
			XPathFunctionAssistException, SQLException {
		if (!modelVersionExists(access, modelId, version)) {
			// The JSONObject only serves to build the message; the status it receives is
			// discarded, and the message becomes the exception text.
			throw new MonitorObjectNotFoundException(URIHandler.setMonitorObjectNotFoundStatus(
					new JSONObject(), RepositoryConstants.MODEL_VERSION, version, modelId));
		}
		Set<XPathFunctionSignature> signatures = new LinkedHashSet<XPathFunctionSignature>();
		Map<String, URI> prefixMap = new HashMap<String, URI>();
		// Records the loaded classes so that several UDF rows naming the same class instantiate it
		// only once.
		Set<Class<?>> created = new HashSet<Class<?>>();
		PreparedStatement stmt = access.getConnection().prepareStatement(
				"SELECT PREFIX, NAMESPACE, CLASS_NAME, FUNCTION_NAME, DESCRIPTION FROM UDF"
						+ " WHERE MODEL_ID = ? AND VERSION = ?");
		try {
			stmt.setString(1, modelId);
			stmt.setLong(2, version);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				URI namespace;
				try {
					namespace = new URI(rs.getString("NAMESPACE"));
				} catch (URISyntaxException e) {
					throw new XPathFunctionAssistException(e.getMessage());
				}
				// A later row with the same prefix replaces the earlier namespace.
				prefixMap.put(rs.getString("PREFIX"), namespace);
				// Loaded and initialized through the current thread's context class loader.
				Class<?> clazz = Class.forName(rs.getString("CLASS_NAME"), true,
						Thread.currentThread().getContextClassLoader());
				if (created.add(clazz)) {
					// Instantiation needs an accessible no-argument constructor; otherwise
					// InstantiationException or IllegalAccessException ends the lookup.
					clazz.newInstance();
				}
				String functionName = rs.getString("FUNCTION_NAME");
				// getMethods lists public methods, inherited ones included, so each static
				// overload with that name adds its own signature.
				for (Method method : clazz.getMethods()) {
					if (method.getName().equals(functionName)
							&& Modifier.isStatic(method.getModifiers())) {
						Class<?>[] parameterTypes = method.getParameterTypes();
						int[] argumentTypes = new int[parameterTypes.length];
						for (int i = 0; i < parameterTypes.length; ++i) {
							// A parameter type that DataTypes does not map raises
							// XPathFunctionAssistException and aborts the whole lookup.
							argumentTypes[i] = DataTypes.getTypeForJavaClass(parameterTypes[i]);
						}
						signatures.add(new XPathFunctionSignature(namespace, functionName, rs
								.getString("DESCRIPTION"), DataTypes.getTypeForJavaClass(method
								.getReturnType()), argumentTypes));
					}
				}
			}
			rs.close();
		} finally {
			stmt.close();
		}
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("XPathFunctionSignatureSet", signatures);
		info.put("PrefixToNamespaceMap", prefixMap);
		return info;
	}
}

package com.ibm.wbimonitor.repository.apis;

import com.ibm.wbimonitor.repository.DataAccessException;
import com.ibm.wbimonitor.rest.exceptions.InvalidFilterInputsException;
import com.ibm.wbimonitor.rest.exceptions.MonitorObjectNotFoundException;
import com.ibm.wbimonitor.rest.util.FilterArray;
import com.ibm.wbimonitor.rest.util.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads the repository tables and the MCs' datamart tables. Each object holds one connection,
 * opened when it is created and released by closeConnection(). Version 0 stands for "no version
 * given": metric look-ups then use the model's latest enabled version, instance queries every
 * version.
 */
public class RepositoryAccess {

	private static final Map<String, String> OPERATORS = new HashMap<String, String>();

	static {
		OPERATORS.put("EQ", "=");
		OPERATORS.put("NE", "<>");
		OPERATORS.put("LT", "<");
		OPERATORS.put("LE", "<=");
		OPERATORS.put("GT", ">");
		OPERATORS.put("GE", ">=");
		OPERATORS.put("LIKE", "LIKE");
	}

	private Connection connection;

	public RepositoryAccess() {
		connection = openConnection();
	}

	/**
	 * Opens a connection to the database that the setting monitor.jdbc.url names.
	 */
	public static Connection openConnection() {
		try {
			return DriverManager.getConnection(Settings.get("monitor.jdbc.url"));
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void closeConnection() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Returns the version itself, or for version 0 the latest enabled version of the model, -1
	 * when it has none.
	 */
	private long getEffectiveVersion(String modelId, long version) throws SQLException {
		if (version != 0) {
			return version;
		}
		try (PreparedStatement stmt = connection.prepareStatement(
				"SELECT MAX(VERSION) FROM MODEL_VERSION WHERE MODEL_ID = ? AND ENABLED")) {
			stmt.setString(1, modelId);
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				long latest = rs.getLong(1);
				return rs.wasNull() ? -1 : latest;
			}
		}
	}

	private long getMetadataVersion(String reposId, long version) throws SQLException {
		return getEffectiveVersion(reposId.split("/")[1], version);
	}

	public String[] getMetricIdsByMCId(String reposMCId, long version) throws MonitorObjectNotFoundException {
		try {
			long metadataVersion = getMetadataVersion(reposMCId, version);
			getDatamartTable(reposMCId, metadataVersion);
			List<String> ids = new ArrayList<String>();
			try (PreparedStatement stmt = connection.prepareStatement(
					"SELECT METRIC_ID FROM METRIC WHERE MC_ID = ? AND VERSION = ? ORDER BY METRIC_ID")) {
				stmt.setString(1, reposMCId);
				stmt.setLong(2, metadataVersion);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						ids.add(rs.getString(1));
					}
				}
			}
			return ids.toArray(new String[ids.size()]);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Returns the datamart table of the MC in that version (not 0).
	 */
	private String getDatamartTable(String reposMCId, long metadataVersion) throws SQLException, MonitorObjectNotFoundException {
		try (PreparedStatement stmt = connection.prepareStatement(
				"SELECT TABLE_NAME FROM MC WHERE MC_ID = ? AND VERSION = ?")) {
			stmt.setString(1, reposMCId);
			stmt.setLong(2, metadataVersion);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					throw new MonitorObjectNotFoundException("MC " + reposMCId + " was not found in version " + metadataVersion + ".");
				}
				return rs.getString(1);
			}
		}
	}

	/**
	 * Returns the metric's "metricType" (its data type) and "columnName".
	 */
	public Properties getMetricInfo(String reposMetricId, long version) throws SQLException, MonitorObjectNotFoundException {
		long metadataVersion = getMetadataVersion(reposMetricId, version);
		try (PreparedStatement stmt = connection.prepareStatement(
				"SELECT DATA_TYPE, COLUMN_NAME FROM METRIC WHERE METRIC_ID = ? AND VERSION = ?")) {
			stmt.setString(1, reposMetricId);
			stmt.setLong(2, metadataVersion);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					throw new MonitorObjectNotFoundException("Metric " + reposMetricId + " was not found in version " + metadataVersion + ".");
				}
				Properties info = new Properties();
				info.setProperty("metricType", rs.getString(1));
				info.setProperty("columnName", rs.getString(2));
				return info;
			}
		}
	}

	/**
	 * Returns the number of distinct values of the metric's datamart column and a scrollable
	 * ResultSet of them, sorted; version 0 reads the latest enabled version. A search string narrows
	 * the values to those that contain it, without regard to case.
	 */
	public Object[] getMetricValueCountAndList(String modelPath, String reposMCId, String reposMetricId, long version,
			String searchString) throws SQLException, MonitorObjectNotFoundException {
		String column = quote(getMetricInfo(reposMetricId, version).getProperty("columnName"));
		long metadataVersion = getMetadataVersion(reposMCId, version);
		String table = quote(getDatamartTable(reposMCId, metadataVersion));
		List<Object> parms = new ArrayList<Object>();
		StringBuilder where = new StringBuilder(" WHERE " + column + " IS NOT NULL AND VERSION = ?");
		parms.add(Long.valueOf(metadataVersion));
		if (searchString != null && searchString.length() > 0) {
			where.append(" AND LOWER(" + column + ") LIKE ?");
			parms.add("%" + searchString.toLowerCase() + "%");
		}
		long count;
		try (PreparedStatement stmt = prepare("SELECT COUNT(DISTINCT " + column + ") FROM " + table + where, parms)) {
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				count = rs.getLong(1);
			}
		}
		PreparedStatement stmt = prepare("SELECT DISTINCT " + column + " FROM " + table + where + " ORDER BY " + column, parms);
		return new Object[] { Long.valueOf(count), stmt.executeQuery() };
	}

	public long getInstanceCount(String modelPath, String reposMCId, long version, FilterArray filters)
			throws SQLException, InvalidFilterInputsException, MonitorObjectNotFoundException {
		List<Object> parms = new ArrayList<Object>();
		String from = getInstanceFrom(reposMCId, version, filters, parms);
		try (PreparedStatement stmt = prepare("SELECT COUNT(*)" + from, parms); ResultSet rs = stmt.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Returns the MC's instances as a scrollable ResultSet, filtered and ordered by the [column,
	 * direction] pairs given; the caller pages through it. With displayMetrics only the columns
	 * listed are read besides MCIID and VERSION.
	 */
	public ResultSet getInstanceData(String modelPath, String reposMCId, long version, long pageSize, int pageNumber,
			List<List<String>> orderBy, FilterArray filters, boolean displayMetrics, List<String> displayColumns)
			throws SQLException, InvalidFilterInputsException, MonitorObjectNotFoundException {
		List<Object> parms = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(getSelectList(displayMetrics, displayColumns));
		sql.append(getInstanceFrom(reposMCId, version, filters, parms));
		String separator = " ORDER BY ";
		for (List<String> pair : orderBy) {
			sql.append(separator).append(quote(pair.get(0))).append("ASC".equalsIgnoreCase(pair.get(1)) ? " ASC" : " DESC");
			separator = ", ";
		}
		return prepare(sql.toString(), parms).executeQuery();
	}

	/**
	 * Returns the one instance as a ResultSet; with version 0 the instance of the latest version
	 * comes first.
	 */
	public ResultSet getInstanceData(String modelPath, String reposMCId, long version, long instanceId,
			FilterArray filters, boolean displayMetrics, List<String> displayColumns)
			throws SQLException, InvalidFilterInputsException, MonitorObjectNotFoundException {
		List<Object> parms = new ArrayList<Object>();
		String from = getInstanceFrom(reposMCId, version, filters, parms);
		parms.add(Long.valueOf(instanceId));
		return prepare(getSelectList(displayMetrics, displayColumns) + from + " AND MCIID = ? ORDER BY VERSION DESC", parms).executeQuery();
	}

	private static String getSelectList(boolean displayMetrics, List<String> displayColumns) {
		if (!displayMetrics) {
			return "SELECT *";
		}
		StringBuilder select = new StringBuilder("SELECT MCIID, VERSION");
		for (String column : displayColumns) {
			select.append(", ").append(quote(column));
		}
		return select.toString();
	}

	/**
	 * Builds the FROM and WHERE clauses of an instance query and adds their parameters.
	 */
	private String getInstanceFrom(String reposMCId, long version, FilterArray filters, List<Object> parms)
			throws SQLException, InvalidFilterInputsException, MonitorObjectNotFoundException {
		StringBuilder from = new StringBuilder(" FROM ");
		from.append(quote(getDatamartTable(reposMCId, getMetadataVersion(reposMCId, version)))).append(" WHERE 1 = 1");
		if (version != 0) {
			from.append(" AND VERSION = ?");
			parms.add(Long.valueOf(version));
		}
		if (filters != null) {
			for (Object[] filter : filters) {
				String operator = OPERATORS.get(((String) filter[1]).toUpperCase());
				if (operator == null) {
					throw new InvalidFilterInputsException("Unknown filter operator " + filter[1], null);
				}
				from.append(" AND ").append(quote((String) filter[0])).append(' ').append(operator).append(" ?");
				parms.add(filter[2]);
			}
		}
		return from.toString();
	}

	/**
	 * Returns, for each child MC of the MC in that version, the IDs of the child instances whose
	 * parent is the instance.
	 */
	public SortedMap<String, SortedSet<Long>> getChildInstanceData(String modelPath, String reposMCId, long version,
			long instanceId) throws SQLException {
		SortedMap<String, String> childTables = new TreeMap<String, String>();
		try (PreparedStatement stmt = connection.prepareStatement(
				"SELECT MC_ID, TABLE_NAME FROM MC WHERE PARENT_MC_ID = ? AND VERSION = ?")) {
			stmt.setString(1, reposMCId);
			stmt.setLong(2, version);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					childTables.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		SortedMap<String, SortedSet<Long>> children = new TreeMap<String, SortedSet<Long>>();
		for (Map.Entry<String, String> child : childTables.entrySet()) {
			SortedSet<Long> ids = new TreeSet<Long>();
			try (PreparedStatement stmt = connection.prepareStatement(
					"SELECT MCIID FROM " + quote(child.getValue()) + " WHERE PARENT_MCIID = ? AND VERSION = ?")) {
				stmt.setLong(1, instanceId);
				stmt.setLong(2, version);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						ids.add(Long.valueOf(rs.getLong(1)));
					}
				}
			}
			children.put(child.getKey(), ids);
		}
		return children;
	}

	private PreparedStatement prepare(String sql, List<Object> parms) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int i = 0; i < parms.size(); i++) {
			stmt.setObject(i + 1, parms.get(i));
		}
		return stmt;
	}

	/**
	 * Quotes a table or column name, upper case as the database stores unquoted names.
	 */
	private static String quote(String name) {
		return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
	}
}

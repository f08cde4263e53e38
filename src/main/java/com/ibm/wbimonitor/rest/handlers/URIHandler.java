package com.ibm.wbimonitor.rest.handlers;

import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.json.java.JSONObject;
import com.ibm.wbimonitor.repository.DataAccessException;
import com.ibm.wbimonitor.repository.apis.RepositoryAccess;
import com.ibm.wbimonitor.resources.g11n.MetricGlobalizationInfo;
import com.ibm.wbimonitor.rest.exceptions.InvalidFilterInputsException;
import com.ibm.wbimonitor.rest.exceptions.InvalidPayloadException;
import com.ibm.wbimonitor.rest.exceptions.MonitorObjectNotFoundException;
import com.ibm.wbimonitor.rest.g11n.temp.GlobalizationInfo;
import com.ibm.wbimonitor.rest.g11n.temp.GlobalizationUtils;
import com.ibm.wbimonitor.rest.util.FilterArray;
import com.ibm.wbimonitor.rest.util.ResourceUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base class of the request handlers. URIRouterServlet calls retrieve, create, update or
 * delete for GET, POST, PUT or DELETE with the input it builds from the request; a handler answers
 * with a result object that holds "Status Code", "payload" and, on failure, "Error".
 */
public abstract class URIHandler {

	protected abstract Object retrieve(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException, SQLException;

	protected abstract JSONObject create(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException, SQLException;

	protected abstract JSONObject update(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException, SQLException;

	protected abstract JSONObject delete(JSONObject input, HttpServletRequest request,
			HttpServletResponse response) throws DataAccessException, SQLException;

	//
	// Status setters
	//

	/**
	 * Sets status 200, unless an earlier step has already set an error status.
	 */
	public static void setOkResultStatus(JSONObject result) {
		if (!result.containsKey("Status Code")) {
			result.put("Status Code", 200);
		}
	}

	public static String setURINotSupportedStatus(JSONObject result) {
		return setStatus(result, 404, Messages.getString("DS6001.URI_NOT_SUPPORTED"));
	}

	public static String setGeneralThrowableStatus(JSONObject result, Throwable throwable) {
		return setStatus(result, 500, MessageFormat.format(Messages.getString("DS6003.GENERAL_ERROR"), throwable.toString()));
	}

	public static String setSQLExceptionStatus(JSONObject result, SQLException e) {
		return setStatus(result, 500, MessageFormat.format(Messages.getString("DS6004.SQL_ERROR"), e.getMessage()));
	}

	public static String setMonitorObjectNotFoundStatus(JSONObject result, MonitorObjectNotFoundException e) {
		return setStatus(result, 404, e.getMessage());
	}

	/**
	 * Sets the not-found status for an object of the given type, and returns the message.
	 */
	public static String setMonitorObjectNotFoundStatus(JSONObject result, String objectType, long version, String id) {
		return setStatus(result, 404, MessageFormat.format(Messages.getString("DS6002.OBJECT_NOT_FOUND"),
				objectType, String.valueOf(version), id));
	}

	static String setStatus(JSONObject result, int statusCode, String error) {
		result.put("Status Code", statusCode);
		result.put("Error", error);
		return error;
	}

	//
	// Input readers: the query parameters are in the input's "queryStringMap", a POST or PUT
	// body in its "payload".
	//

	private static String getParameter(JSONObject input, String name) {
		JSONObject queryParms = (JSONObject) input.get("queryStringMap");
		return queryParms == null ? null : (String) queryParms.get(name);
	}

	/**
	 * Returns the instance data that the request body carries for an export, or null when it
	 * carries none.
	 */
	protected JSONObject getExportData(JSONObject input) {
		JSONObject payload = (JSONObject) input.get("payload");
		return payload != null && payload.containsKey("Instance Data") ? payload : null;
	}

	/**
	 * Reads the locale ("locale", e.g. de-DE), the time zone ("timeZone", e.g. Europe/Berlin) and
	 * the metrics to format ("metrics", e.g. Cost:USD,Amount:3,Name: a currency code or a number
	 * of decimal places after each metric ID).
	 */
	protected GlobalizationInfo getG11NInfo(JSONObject input) {
		String localeName = getParameter(input, "locale");
		Locale locale = localeName == null ? Locale.getDefault() : Locale.forLanguageTag(localeName.replace('_', '-'));
		String timeZoneId = getParameter(input, "timeZone");
		TimeZone timeZone = timeZoneId == null ? GlobalizationUtils.getGMTTimeZone() : TimeZone.getTimeZone(timeZoneId);
		List<MetricGlobalizationInfo> metrics = new ArrayList<MetricGlobalizationInfo>();
		String metricsParm = getParameter(input, "metrics");
		if (metricsParm != null && metricsParm.length() > 0) {
			for (String metric : metricsParm.split(",")) {
				String[] parts = metric.split(":", 2);
				if (parts.length == 1) {
					metrics.add(new MetricGlobalizationInfo(parts[0], null, 2));
				} else if (parts[1].matches("\\d+")) {
					metrics.add(new MetricGlobalizationInfo(parts[0], null, Integer.parseInt(parts[1])));
				} else {
					metrics.add(new MetricGlobalizationInfo(parts[0], parts[1], 2));
				}
			}
		}
		return new GlobalizationInfo(locale, timeZone, metrics);
	}

	/**
	 * True when "displayMetrics" is true: only the metrics named in "metrics" are listed.
	 */
	protected boolean getDisplayMetrics(JSONObject input) {
		return Boolean.parseBoolean(getParameter(input, "displayMetrics"));
	}

	protected long getPageSize(JSONObject input, long defaultPageSize) {
		String pageSize = getParameter(input, "pageSize");
		return pageSize == null ? defaultPageSize : parseNumber("pageSize", pageSize);
	}

	/**
	 * Returns "pageNumber", 1 when absent; -1 asks for every record.
	 */
	protected int getPageNumber(JSONObject input) {
		String pageNumber = getParameter(input, "pageNumber");
		return pageNumber == null ? 1 : (int) parseNumber("pageNumber", pageNumber);
	}

	private static long parseNumber(String name, String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new InvalidPayloadException(name + ": " + value, e);
		}
	}

	/**
	 * Returns "sortColumn": a metric ID or one of MCIID, CREATION_TIME, TERMINATION_TIME and
	 * COMPLETED; null when absent.
	 */
	protected String getSortColumn(JSONObject input) {
		return getParameter(input, "sortColumn");
	}

	/**
	 * Returns "sortOrder", ASC or DESC, or the default for any other value.
	 */
	protected String getSortOrder(JSONObject input, String defaultSortOrder) {
		String sortOrder = getParameter(input, "sortOrder");
		if ("ASC".equalsIgnoreCase(sortOrder) || "DESC".equalsIgnoreCase(sortOrder)) {
			return sortOrder.toUpperCase();
		}
		return defaultSortOrder;
	}

	protected long getStartRowNum(long pageSize, long pageNumber) {
		return pageNumber == -1 ? -1 : (pageNumber - 1) * pageSize + 1;
	}

	protected long getEndRowNum(long pageSize, long pageNumber) {
		return pageNumber == -1 ? -1 : pageNumber * pageSize;
	}

	/**
	 * Returns the search string of the request body ("searchString"), or null.
	 */
	protected String getSearchString(JSONObject input) {
		JSONObject payload = (JSONObject) input.get("payload");
		return payload == null ? null : (String) payload.get("searchString");
	}

	/**
	 * Returns the search string query parameter ("searchString"), or null.
	 */
	protected String getSearchStringParm(JSONObject input) {
		return getParameter(input, "searchString");
	}

	/**
	 * Reads the row filters of "filter": metricId:operator:value entries separated by ";". The
	 * operator is one of EQ, NE, LT, LE, GT, GE and LIKE; the value is read by the metric's data
	 * type, numbers and dates in the request's locale and time zone.
	 */
	protected FilterArray getRowFilters(JSONObject input, RepositoryAccess repos, String reposMCId, long version,
			GlobalizationInfo g11nInfo) throws InvalidFilterInputsException {
		FilterArray filters = new FilterArray();
		String filterParm = getParameter(input, "filter");
		if (filterParm == null || filterParm.length() == 0) {
			return filters;
		}
		for (String filter : filterParm.split(";")) {
			String[] parts = filter.split(":", 3);
			if (parts.length < 3) {
				throw new InvalidFilterInputsException("filter: " + filter, null);
			}
			try {
				String[] colNameDT = ResourceUtils.getDatamartColumnNamesAndDataTypesForReposMetricIds(repos, version,
						new String[] { reposMCId + "/" + parts[0] }).get(0);
				filters.add(new Object[] { colNameDT[0], parts[1], parseFilterValue(parts[2], colNameDT[1], g11nInfo) });
			} catch (MonitorObjectNotFoundException e) {
				throw new InvalidFilterInputsException(e.getMessage(), e);
			} catch (ParseException e) {
				throw new InvalidFilterInputsException("filter: " + filter, e);
			} catch (SQLException e) {
				throw new InvalidFilterInputsException(e.getMessage(), e);
			}
		}
		return filters;
	}

	private static Object parseFilterValue(String value, String dataType, GlobalizationInfo g11nInfo) throws ParseException {
		Locale locale = g11nInfo.getLocale();
		TimeZone timeZone = g11nInfo.getTimeZone();
		String type = dataType.toLowerCase();
		if (type.equals("integer") || type.equals("counter") || type.startsWith("duration") || type.startsWith("stopwatch")) {
			return Long.valueOf(parseNumber(GlobalizationUtils.getNumberFormat(locale), value).longValue());
		} else if (type.equals("decimal")) {
			return Double.valueOf(parseNumber(GlobalizationUtils.getNumberFormat(locale), value).doubleValue());
		} else if (type.equals("boolean")) {
			if (value.equalsIgnoreCase("true") || value.equals("1")) {
				return Integer.valueOf(1);
			} else if (value.equalsIgnoreCase("false") || value.equals("0")) {
				return Integer.valueOf(0);
			}
			throw new ParseException(value, 0);
		} else if (type.equals("date")) {
			// the calendar date typed, whatever the time zone
			return LocalDate.ofInstant(GlobalizationUtils.getICUDateFormat(locale, GlobalizationUtils.getGMTTimeZone())
					.parse(value).toInstant(), ZoneOffset.UTC);
		} else if (type.equals("time")) {
			// the datamart holds GMT wall clocks: bound as such, not in the server's default zone
			return LocalTime.ofInstant(GlobalizationUtils.getICUTimeFormat(locale, timeZone).parse(value).toInstant(), ZoneOffset.UTC);
		} else if (type.equals("datetime")) {
			return LocalDateTime.ofInstant(GlobalizationUtils.getICUDateTimeFormat(locale, timeZone).parse(value).toInstant(), ZoneOffset.UTC);
		}
		return value;
	}

	private static Number parseNumber(NumberFormat format, String value) throws ParseException {
		ParsePosition position = new ParsePosition(0);
		Number number = format.parse(value, position);
		if (number == null || position.getIndex() != value.length()) {
			throw new ParseException(value, position.getErrorIndex());
		}
		return number;
	}
}

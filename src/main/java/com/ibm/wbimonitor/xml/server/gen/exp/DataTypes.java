package com.ibm.wbimonitor.xml.server.gen.exp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * The data types of the service: a code and a name for each, and the data type of a Java type.
 */
public class DataTypes {

	public static final int STRING = 0;
	public static final int INTEGER = 1;
	public static final int DECIMAL = 2;
	public static final int BOOLEAN = 3;
	public static final int DATE = 4;
	public static final int TIME = 5;
	public static final int DATETIME = 6;
	public static final int DURATION = 7;

	private static final String[] NAMES = { "string", "integer", "decimal",
			"boolean", "date", "time", "datetime", "duration" };

	// Exact classes only: java.sql.Date extends java.util.Date but is a date, not a datetime.
	private static final Map<Class<?>, Integer> JAVA_TYPES = new HashMap<Class<?>, Integer>();

	static {
		JAVA_TYPES.put(String.class, STRING);
		JAVA_TYPES.put(int.class, INTEGER);
		JAVA_TYPES.put(Integer.class, INTEGER);
		JAVA_TYPES.put(long.class, INTEGER);
		JAVA_TYPES.put(Long.class, INTEGER);
		JAVA_TYPES.put(short.class, INTEGER);
		JAVA_TYPES.put(Short.class, INTEGER);
		JAVA_TYPES.put(byte.class, INTEGER);
		JAVA_TYPES.put(Byte.class, INTEGER);
		JAVA_TYPES.put(BigInteger.class, INTEGER);
		JAVA_TYPES.put(double.class, DECIMAL);
		JAVA_TYPES.put(Double.class, DECIMAL);
		JAVA_TYPES.put(float.class, DECIMAL);
		JAVA_TYPES.put(Float.class, DECIMAL);
		JAVA_TYPES.put(BigDecimal.class, DECIMAL);
		JAVA_TYPES.put(boolean.class, BOOLEAN);
		JAVA_TYPES.put(Boolean.class, BOOLEAN);
		JAVA_TYPES.put(java.sql.Date.class, DATE);
		JAVA_TYPES.put(java.sql.Time.class, TIME);
		JAVA_TYPES.put(java.sql.Timestamp.class, DATETIME);
		JAVA_TYPES.put(java.util.Date.class, DATETIME);
		JAVA_TYPES.put(java.util.Calendar.class, DATETIME);
		JAVA_TYPES.put(java.time.Duration.class, DURATION);
	}

	/**
	 * Returns the name of a data type code, for example "decimal" for DECIMAL.
	 */
	public static String getTypeName(int code) {
		return NAMES[code];
	}

	/**
	 * Returns the data type code of a Java type; a type with no data type raises
	 * XPathFunctionAssistException.
	 */
	public static int getTypeForJavaClass(Class<?> type)
			throws XPathFunctionAssistException {
		Integer code = JAVA_TYPES.get(type);
		if (code == null) {
			throw new XPathFunctionAssistException("No data type for the Java type "
					+ type.getName());
		}
		return code;
	}
}

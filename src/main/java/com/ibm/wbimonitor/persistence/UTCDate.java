package com.ibm.wbimonitor.persistence;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

/**
 * A date read from "yyyy-MM-dd'T'HH:mm:ss", or from a bare "HH:mm:ss" (that time on 1970-01-01),
 * in a given time zone.
 */
public class UTCDate extends Date {

	private static final long serialVersionUID = 1L;

	private static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String TIME_PATTERN = "HH:mm:ss";

	/**
	 * @param value the date and time, or the time alone
	 * @param zone the time zone the value is in
	 * @throws ParseException when the value has neither form
	 */
	public UTCDate(String value, TimeZone zone) throws ParseException {
		super(parse(value, zone));
	}

	private static long parse(String value, TimeZone zone) throws ParseException {
		Date date = parse(value, zone, DATETIME_PATTERN);
		if (date == null) {
			date = parse(value, zone, TIME_PATTERN);
		}
		if (date == null) {
			throw new ParseException("Not a date and time (" + DATETIME_PATTERN + ") or a time ("
					+ TIME_PATTERN + "): " + value, 0);
		}
		return date.getTime();
	}

	/**
	 * Returns the date when the whole value matches the pattern, else null.
	 */
	private static Date parse(String value, TimeZone zone, String pattern) {
		// The root locale keeps the Gregorian calendar and Latin digits whatever the default is.
		SimpleDateFormat format = new SimpleDateFormat(pattern, ULocale.ROOT);
		format.setTimeZone(zone);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value, position);
		if (date == null || position.getIndex() != value.length()) {
			return null;
		}
		return date;
	}
}

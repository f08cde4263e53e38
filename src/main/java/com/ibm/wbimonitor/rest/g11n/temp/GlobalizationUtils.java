package com.ibm.wbimonitor.rest.g11n.temp;

import java.util.Locale;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.MeasureFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.Measure;
import com.ibm.icu.util.MeasureUnit;
import com.ibm.icu.util.TimeZone;
import com.ibm.wbimonitor.persistence.UTCDate;
import com.ibm.wbimonitor.resources.g11n.exceptions.InvalidCurrencyCodeException;

/**
 * Localized formats for dates, times, numbers, currencies and durations.
 */
public class GlobalizationUtils {

	private GlobalizationUtils() {
	}

	/**
	 * Returns the locale's medium date format in the given time zone.
	 */
	public static DateFormat getICUDateFormat(Locale locale, TimeZone timeZone) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		format.setTimeZone(timeZone);
		return format;
	}

	/**
	 * Returns the locale's medium time format in the given time zone.
	 */
	public static DateFormat getICUTimeFormat(Locale locale, TimeZone timeZone) {
		DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		format.setTimeZone(timeZone);
		return format;
	}

	/**
	 * Returns the locale's medium date and time format in the given time zone.
	 */
	public static DateFormat getICUDateTimeFormat(Locale locale, TimeZone timeZone) {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		format.setTimeZone(timeZone);
		return format;
	}

	/**
	 * Returns the locale's number format.
	 */
	public static NumberFormat getNumberFormat(Locale locale) {
		return NumberFormat.getInstance(locale);
	}

	/**
	 * Formats a time with the given format, which already carries the time zone.
	 */
	public static String formatTime(DateFormat format, UTCDate date, Locale locale, TimeZone timeZone) {
		return format.format(date);
	}

	/**
	 * Formats a date with the given format, which already carries the time zone.
	 */
	public static String formatDate(DateFormat format, UTCDate date, Locale locale, TimeZone timeZone) {
		return format.format(date);
	}

	/**
	 * Formats a date and time with the given format, which already carries the time zone.
	 */
	public static String formatDateTime(DateFormat format, UTCDate date, Locale locale, TimeZone timeZone) {
		return format.format(date);
	}

	/**
	 * Formats a number with exactly the given count of fraction digits. The format is set anew on
	 * each call, since callers reuse it for many values.
	 */
	public static String formatNumber(NumberFormat format, double value, long decimals) {
		format.setMinimumFractionDigits((int) decimals);
		format.setMaximumFractionDigits((int) decimals);
		return format.format(value);
	}

	/**
	 * Formats a whole number, with no fraction digits.
	 */
	public static String formatNumber(NumberFormat format, long value) {
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(0);
		return format.format(value);
	}

	/**
	 * Returns the default locale's currency format, set to the given ISO 4217 currency.
	 *
	 * @throws InvalidCurrencyCodeException when the code is null or unknown
	 */
	public static NumberFormat getCurrencyFormat(String currencyCode) throws InvalidCurrencyCodeException {
		if (currencyCode == null || !Currency.isAvailable(currencyCode, null, null)) {
			throw new InvalidCurrencyCodeException("Invalid currency code: " + currencyCode);
		}
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currencyCode));
		return format;
	}

	/**
	 * Formats an amount with a currency format.
	 */
	public static String formatCurrency(NumberFormat format, double value) {
		return format.format(value);
	}

	/**
	 * Formats milliseconds as hours, minutes and seconds in the locale's short units, for example
	 * "1 hr, 2 min, 3 sec". Milliseconds below a second are dropped.
	 */
	public static String formatDuration(Long millis, Locale locale) {
		long totalSeconds = millis.longValue() / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		MeasureFormat format = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT);
		return format.formatMeasures(new Measure(hours, MeasureUnit.HOUR),
				new Measure(minutes, MeasureUnit.MINUTE), new Measure(seconds, MeasureUnit.SECOND));
	}

	/**
	 * Returns the GMT time zone.
	 */
	public static TimeZone getGMTTimeZone() {
		return TimeZone.getTimeZone("GMT");
	}
}

package com.ibm.wbimonitor.resources.g11n;

/**
 * How one metric's values are localized: as a currency, or as a number with a fixed count of
 * decimal places.
 */
public class MetricGlobalizationInfo {

	private final String metricId;
	private final String currencyCode;
	private final int decimalPlaces;

	/**
	 * @param metricId the metric ID
	 * @param currencyCode the ISO 4217 currency code, or null when the metric is not a currency
	 * @param decimalPlaces the fraction digits shown for a non-currency number
	 */
	public MetricGlobalizationInfo(String metricId, String currencyCode, int decimalPlaces) {
		this.metricId = metricId;
		this.currencyCode = currencyCode;
		this.decimalPlaces = decimalPlaces;
	}

	public String getMetricId() {
		return metricId;
	}

	/**
	 * Returns true when the metric has a currency code.
	 */
	public boolean isCurrency() {
		return currencyCode != null;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}
}

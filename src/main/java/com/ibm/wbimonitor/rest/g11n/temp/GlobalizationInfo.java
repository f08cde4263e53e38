package com.ibm.wbimonitor.rest.g11n.temp;

import java.util.List;
import java.util.Locale;

import com.ibm.icu.util.TimeZone;
import com.ibm.wbimonitor.resources.g11n.MetricGlobalizationInfo;

/**
 * The locale, time zone and per-metric settings that a request asks values to be localized with.
 */
public class GlobalizationInfo {

	private final Locale locale;
	private final TimeZone timeZone;
	private final List<MetricGlobalizationInfo> g11nInfoList;

	public GlobalizationInfo(Locale locale, TimeZone timeZone, List<MetricGlobalizationInfo> g11nInfoList) {
		this.locale = locale;
		this.timeZone = timeZone;
		this.g11nInfoList = g11nInfoList;
	}

	public Locale getLocale() {
		return locale;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Returns the per-metric settings.
	 */
	public List<MetricGlobalizationInfo> getG11nInfoList() {
		return g11nInfoList;
	}
}

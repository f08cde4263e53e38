package com.ibm.wbimonitor.rest.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The service's settings: monitor.properties on the class path, where a system property of the
 * same name overrides a key.
 */
public class Settings {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = Settings.class.getResourceAsStream("/monitor.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String get(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}
}

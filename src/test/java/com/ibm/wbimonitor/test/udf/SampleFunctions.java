/*
 * Static functions for the UDF tests: a tax rate, two label overloads and a lateness check.
 */
package com.ibm.wbimonitor.test.udf;

import java.sql.Timestamp;

/**
 * A small class of user-defined functions for the tests.
 */
public class SampleFunctions {

	public SampleFunctions() {
	}

	public static double tax(double amount) {
		return amount * 0.2;
	}

	public static String label(String text) {
		return "[" + text + "]";
	}

	public static String label(String text, long number) {
		return "[" + text + " " + number + "]";
	}

	/**
	 * The result depends on the clock when the call runs.
	 */
	public static boolean isLate(Timestamp due) {
		return due.getTime() < System.currentTimeMillis();
	}
}

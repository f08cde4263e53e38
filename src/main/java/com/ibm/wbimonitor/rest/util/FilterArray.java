package com.ibm.wbimonitor.rest.util;

import java.util.ArrayList;

/**
 * The row filters of an instance query, each { datamart column, operator, value }.
 */
public class FilterArray extends ArrayList<Object[]> {

	private static final long serialVersionUID = 1L;
}

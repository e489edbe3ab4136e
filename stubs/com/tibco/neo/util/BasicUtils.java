/*
 * Stand-in for the TIBCO library class com.tibco.neo.util.BasicUtils,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class BasicUtils {

	/**
	 * @param s a comma-separated list
	 * @return its items, trimmed, without empty ones
	 */
	public static List<String> stringToList(String s) {
		List<String> list = new ArrayList<String>();
		for (String item : s.split(",")) { //$NON-NLS-1$
			if (item.trim().length() > 0) {
				list.add(item.trim());
			}
		}
		return list;
	}
}

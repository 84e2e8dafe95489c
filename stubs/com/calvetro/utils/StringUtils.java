// Stand-in for the workflow application (the host): its string helper.
package com.calvetro.utils;

public class StringUtils {
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}

/*
 * Tells whether a whole string has an email address's shape; null gives false.
 */
package com.ixroria.xuexue.utils;

import java.util.regex.Pattern;

public class MatcherUtil {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}
}

package com.ixroria.xuexue.utils;

/**
 * Keys of values kept in SEApplication.
 */
public class Constants {

	/** Set when my picture or nickname has changed (ProfileFragment). */
	public static final String isChanged = "isChanged";
}

/*
 * Holds three string constants, each equal to its own name, used as notification names for
 * language, user and currency changes.
 */
package com.mitavex.vhservice;

public interface VHNotificationName {

	public final static String NOTIFICATION_LANGUAGE_CHANGED = "NOTIFICATION_LANGUAGE_CHANGED";
	public final static String NOTIFICATION_USER_CHANGED = "NOTIFICATION_USER_CHANGED";
	public final static String NOTIFICATION_CURRENCY_CHANGED = "NOTIFICATION_CURRENCY_CHANGED";
}

/*
 * Maps wire codes 1 to 5 onto request statuses; the declaration order puts CustomerPresent fourth,
 * so each code is its ordinal plus one.
 */
package com.mitavex.vhmodel;

public enum VHNotificationRequestStatus {
	
	VHNotificationRequestStatusPending,
	VHNotificationRequestStatusConfirmed,
	VHNotificationRequestStatusDeclined,
	/**
	 * CustomerPresent has no case in VHNotificationRequest's status text switches, so it gets
	 * their default values.
	 */
	VHNotificationRequestStatusCustomerPresent,
	VHNotificationRequestStatusCancelled;
	
	/**
	 * Any code outside 1 to 5, including the 0 that optInt gives for a missing key, returns null.
	 */
	public static VHNotificationRequestStatus fromInt(int x) {
        switch(x) {
        case 1:
            return VHNotificationRequestStatusPending;
        case 2:
            return VHNotificationRequestStatusConfirmed;
        case 3:
            return VHNotificationRequestStatusDeclined;
        case 4:
        	return VHNotificationRequestStatusCustomerPresent;
        case 5:
        	return VHNotificationRequestStatusCancelled;
        }
        return null;
    }
}

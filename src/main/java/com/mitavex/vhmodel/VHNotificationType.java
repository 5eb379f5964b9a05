/*
 * Maps code 1 to a message notification and 2 to a request notification; other codes give null.
 */
package com.mitavex.vhmodel;

public enum VHNotificationType {
	
	VHNotificationTypeMessage,
	VHNotificationTypeRequest;
	
	public static VHNotificationType fromInt(int x) {
        switch(x) {
        case 1:
            return VHNotificationTypeMessage;
        case 2:
            return VHNotificationTypeRequest;
        }
        return null;
    }
}

/*
 * Maps wire codes 1, 2 and 3 to the three message kinds, each code one above its constant's
 * ordinal; any other code, 0 included, gives null.
 */
package com.mitavex.vhmodel;

public enum VHNotificationMessageType {
	
	VHNotificationMessageTypeText,
	VHNotificationMessageTypeVoiceMail,
	VHNotificationMessageTypeMultilingual;

	public static VHNotificationMessageType fromInt(int x) {
        switch(x) {
        case 1:
            return VHNotificationMessageTypeText;
        case 2:
            return VHNotificationMessageTypeVoiceMail;
        case 3:
        	return VHNotificationMessageTypeMultilingual;
        }
        return null;
    }
}

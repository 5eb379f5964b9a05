/*
 * Maps codes 0 to 3, equal to the ordinals, onto room service, restaurant, shop and spa orders.
 * Because codes start at 0, a missing value read with optInt gives room service rather than null.
 */
package com.mitavex.vhmodel;

public enum VHNotificationOrderType {
	
	VHNotificationOrderTypeRoomService,
	VHNotificationOrderTypeRestaurant,
	VHNotificationOrderTypeShop,
	VHNotificationOrderTypeSpa;
	
	public static VHNotificationOrderType fromInt(int x) {
        switch(x) {
        case 0:
            return VHNotificationOrderTypeRoomService;
        case 1:
            return VHNotificationOrderTypeRestaurant;
        case 2:
            return VHNotificationOrderTypeShop;
        case 3:
        	return VHNotificationOrderTypeSpa;
        }
        return null;
    }
}

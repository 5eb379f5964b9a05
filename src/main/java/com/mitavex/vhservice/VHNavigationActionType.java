/*
 * Defines two enum constants that callers use to tell navigation actions apart.
 */
package com.mitavex.vhservice;

public enum VHNavigationActionType {
	VHNavigationDefault, VHNavigationAddToOrder
}

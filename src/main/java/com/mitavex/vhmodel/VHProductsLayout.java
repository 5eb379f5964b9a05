/*
 * Lists four product layout values; unlike the neighbouring enums it defines no mapping from
 * numbers.
 */
package com.mitavex.vhmodel;

public enum VHProductsLayout {
	
	VHProductsLayoutNone,
	VHProductsLayoutThumbnailView,
	VHProductsLayoutPromotionView,
	VHProductsLayoutTextView;
}

/*
 * Lists the image kinds sent by the server, with fromInt mapping the numeric codes 0 to 10 onto
 * the constants in declaration order.
 */
package com.mitavex.vhmodel;

public enum VHImageType {
	VHVHImageTypePoolItem,
	VHImageTypeThumbnail,
	VHImageTypeContentImage,
	VHImageTypeContentVideo,
	VHImageTypeContentImageBanner,
	VHImageTypeContentSwf,
	VHImageTypeContentImageGallery,
	VHImageTypeIcon,
	VHImageTypeMap,
	VHImageTypeAudio,
	VHImageTypeMenu;

	/**
	 * The cases follow declaration order, so each code equals its constant's ordinal(), e.g. 3
	 * gives VHImageTypeContentVideo. Any code outside 0 to 10, such as 11 or -1, returns null, so
	 * callers must handle a null type.
	 */
	public static VHImageType fromInt(int value) {
		VHImageType imageType = null;
		switch(value) {
		case 0: {
			imageType = VHVHImageTypePoolItem;
		}
		break;
		case 1: {
			imageType = VHImageTypeThumbnail;
		}
		break;
		case 2: {
			imageType = VHImageTypeContentImage;
		}
		break;
		case 3: {
			imageType = VHImageTypeContentVideo;
		}
		break;
		case 4: {
			imageType = VHImageTypeContentImageBanner;
		}
		break;
		case 5: {
			imageType = VHImageTypeContentSwf;
		}
		break;
		case 6: {
			imageType = VHImageTypeContentImageGallery;
		}
		break;
		case 7: {
			imageType = VHImageTypeIcon;
		}
		break;
		case 8: {
			imageType = VHImageTypeMap;
		}
		break;
		case 9: {
			imageType = VHImageTypeAudio;
		}
		break;
		case 10: {
			imageType = VHImageTypeMenu;
		}
		break;
		default: {
			imageType = null;
		}
		break;
		}
		return imageType;
	}
}

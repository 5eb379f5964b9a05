/*
 * Holds three theme colors, white by default, and overrides them from a JSON theme. Each color can
 * be turned into a button background with pressed, enabled and disabled looks. Colors are parsed
 * from "r,g,b" strings under the buttons and colors sections, and each getter builds a fresh
 * StateListDrawable on every call.
 */
package com.mitavex.vhmodel;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import org.json.JSONObject;

public class VHTheme {
	public int primaryAccentColor;
	public int forwardButtonColor;
	public int backButtonColor;
	
	/**
	 * Used both to clear bits from the pressed color and as the alpha of the disabled color.
	 */
	private int alpha;	

	private Resources resources;
	
	public VHTheme(Resources resources) {
		super();
		primaryAccentColor = Color.WHITE;
		forwardButtonColor = Color.WHITE;
		backButtonColor = Color.WHITE;
		alpha = 80;
		this.resources = resources;
	}

	public void updateFromJSONObject(JSONObject jsonObject) {
		
		JSONObject jsonButtons = jsonObject.optJSONObject("buttons");
		if ( jsonButtons != null) {
			// When the buttons section exists but lacks one of these keys, that color resets to
			// white instead of keeping its earlier value.
			forwardButtonColor = extractColorFromJson(jsonButtons, "forwardButton");
			
			backButtonColor = extractColorFromJson(jsonButtons, "backButton");
		}
		
		JSONObject jsonColors = jsonObject.optJSONObject("colors");
		if (jsonColors != null) {
			
			primaryAccentColor = extractColorFromJson(jsonColors, "primaryAccent");
		}
		
	}
	
	private StateListDrawable createButtonBackground(int normalColor) {
		// Clears the bits set in 80 (0x50) from the alpha byte: opaque white 0xFFFFFFFF becomes
		// 0xAFFFFFFF, alpha 175, so the pressed look is partly see-through.
		int tappedColor = normalColor & (~(alpha << 24));
		int disabledColor = Color.argb(alpha, 153, 153, 153);

		StateListDrawable drawable = new StateListDrawable();

		// StateListDrawable uses the first matching entry, so pressed is listed before enabled and
		// the wild card comes last to catch the disabled state.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(tappedColor)); // pressed
		drawable.addState(new int[] { android.R.attr.state_enabled },
				new ColorDrawable(normalColor)); // enabled
		drawable.addState(StateSet.WILD_CARD, new ColorDrawable(disabledColor)); // default

		return drawable;
	}
	
	/**
	 * Expects "color" as "r,g,b" (spaces after the commas allowed); a missing entry, any other
	 * number of parts or a part that is not a number gives opaque white.
	 */
	private int extractColorFromJson(JSONObject jsonSection, String key) {
		int color = Color.WHITE;
		
		JSONObject jsonColor = jsonSection.optJSONObject(key);
		
		String rgbString = jsonColor != null ? jsonColor.optString("color") : "";
		
		// "255, 128, 0" splits into three parts and gives argb(255, 255, 128, 0); an empty string
		// splits into one part and keeps white.
		String[] rgbStringArray = rgbString.split(",\\s*");
		
		if (rgbStringArray.length==3) {
			try {
				int red   = Integer.valueOf(rgbStringArray[0]);
				int green = Integer.valueOf(rgbStringArray[1]);
				int blue  = Integer.valueOf(rgbStringArray[2]);
				color = Color.argb(255, red, green, blue);
			} catch (NumberFormatException e) {
			}
		}
		
		return color;
		
	}
	
	public StateListDrawable getPrimaryAccentBackground() {
		
		return createButtonBackground(primaryAccentColor);
	}
	
	public StateListDrawable getForwardButtonBackground() {
		
		return createButtonBackground(forwardButtonColor);
	}
	
	public StateListDrawable getBackButtonBackground() {
		
		return createButtonBackground(backButtonColor);
	}

}

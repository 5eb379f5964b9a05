/*
 * Decodes a drawable resource into a Bitmap and wraps it in a BitmapDrawable that repeats across
 * its bounds instead of stretching. It can tile both ways or horizontally only, and one variant
 * also tints the result with a color in OVERLAY mode. Each call decodes the resource again and
 * returns a new drawable.
 */
package com.mitavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class VHImageHelper {

	public static BitmapDrawable getBitmapDrawableWithRepeatXY(int resource, Context context) {
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resource);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		return bitmapDrawable;
	}
	
	public static BitmapDrawable getBitmapDrawableWithRepeatX(int resource, Context context) {
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resource);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
		// A null tile mode for y means no vertical repeat, so the bitmap repeats only along x.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, null);
		
		return bitmapDrawable;
	}
	
	public static BitmapDrawable getBitmapDrawableWithRepeatX(int resource, Context context, int color) {
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resource);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, null);
		
		// OVERLAY mixes the color with the bitmap's pixels instead of replacing them, so the
		// texture stays visible under the tint.
		bitmapDrawable.setColorFilter(color, PorterDuff.Mode.OVERLAY);
		
		return bitmapDrawable;
	}
}

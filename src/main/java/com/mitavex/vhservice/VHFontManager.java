/*
 * Loads the three Aileron typefaces from the app's font assets into static fields; createTypeFaces
 * must run before any field is read, since they are null until then.
 */
package com.mitavex.vhservice;

import android.content.Context;
import android.graphics.Typeface;

public class VHFontManager {

    public static Typeface aileronBold;
    public static Typeface aileronLight;
    public static Typeface aileronRegular;

    public static void createTypeFaces(final Context context) {

        aileronBold = Typeface.createFromAsset(context.getAssets(), "fonts/Aileron-Bold.otf");
        aileronLight = Typeface.createFromAsset(context.getAssets(), "fonts/Aileron-Light.otf");
        aileronRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Aileron-Regular.otf");
    }
}

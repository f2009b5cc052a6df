/*
 * Loads bundled font files from the app's assets as Typeface objects, one static method per font.
 * Each call builds a fresh Typeface with no caching, so callers that reuse a font should keep the
 * returned object.
 */
package com.daldenix.util;

import android.content.Context;
import android.graphics.Typeface;

public class TextFont {

    /**
     * The file name must match an asset path exactly, including case.
     */
    public static Typeface robotoRegularFont(Context pContext) {
       return Typeface.createFromAsset(pContext.getAssets(), "Roboto-Regular.ttf");
    }

    public static Typeface robotoLightFont(Context pContext) {
        return Typeface.createFromAsset(pContext.getAssets(), "Roboto-Light.ttf");
    }

    public static Typeface robotoMediumFont(Context pContext) {
        return Typeface.createFromAsset(pContext.getAssets(), "Roboto-Medium.ttf");
    }

    public static Typeface firaSansLight(Context pContext) {
        return Typeface.createFromAsset(pContext.getAssets(), "fira_sans_light.ttf");
    }

    public static Typeface firaSansMedium(Context pContext) {
        return Typeface.createFromAsset(pContext.getAssets(), "fira_sans_medium.ttf");
    }

    public static Typeface arial(Context pContext) {
        return Typeface.createFromAsset(pContext.getAssets(), "arial.ttf");
    }

    public static Typeface arialBold(Context pContext) {
        return Typeface.createFromAsset(pContext.getAssets(), "arial_bold.ttf");
    }
}

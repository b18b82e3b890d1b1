/*
 * Loads three bundled font files from assets and applies them to TextViews. Each typeface is
 * created on first request and kept in a static field, so later calls return the same object and
 * ignore the AssetManager they are given. getTypefaceForFontPath routes a path string to the
 * matching getter, and the apply methods build on it, picking a path from the text view's current
 * style.
 */
package com.lanrinix.mail.view.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

public class FontHelper {
    public static final String FONT_PATH_AVENIR_LIGHT = "fonts/avenir_light.ttf";
    public static final String FONT_PATH_AVENIR_BOLD = "fonts/avenir_bold.ttf";
    public static final String FONT_PATH_AVENIR_ITALIC = "fonts/avenir_italic.ttf";

    private static final String TAG = FontHelper.class.getSimpleName();

    private static Typeface typefaceAvenirLight;
    private static Typeface typefaceAvenirBold;
    private static Typeface typefaceAvenirItalic;

    public static Typeface getTypefaceAvenirLight(AssetManager assetManager){
        if(typefaceAvenirLight == null){
            typefaceAvenirLight = Typeface.createFromAsset(assetManager, FONT_PATH_AVENIR_LIGHT);
        }
        return typefaceAvenirLight;
    }

    public static Typeface getTypefaceAvenirBold(AssetManager assetManager){
        if(typefaceAvenirBold == null){
            typefaceAvenirBold = Typeface.createFromAsset(assetManager, FONT_PATH_AVENIR_BOLD);
        }
        return typefaceAvenirBold;
    }

    public static Typeface getTypefaceAvenirItalic(AssetManager assetManager){
        if(typefaceAvenirItalic == null){
            typefaceAvenirItalic = Typeface.createFromAsset(assetManager, FONT_PATH_AVENIR_ITALIC);
        }
        return typefaceAvenirItalic;
    }

    /**
     * Matches by string equality against the three constants only; any other path, including null,
     * returns null without touching assets.
     */
    public static Typeface getTypefaceForFontPath(AssetManager assetManager, String fontPath){
        Typeface typeFace = null;

        if(FONT_PATH_AVENIR_LIGHT.equals(fontPath)){
            typeFace = getTypefaceAvenirLight(assetManager);
        }else if(FONT_PATH_AVENIR_BOLD.equals(fontPath)){
            typeFace = getTypefaceAvenirBold(assetManager);
        }else if(FONT_PATH_AVENIR_ITALIC.equals(fontPath)){
            typeFace = getTypefaceAvenirItalic(assetManager);
        }
        return typeFace;
    }

    /**
     * Reads assets from the given context; when no typeface matches, the text view keeps its
     * current typeface and only a warning is logged.
     */
    public static void applyTypeFaceToTextView(Context context, TextView textView, String fontPath){
        Typeface typeFace = getTypefaceForFontPath(context.getAssets(), fontPath);
        if(typeFace != null){
            textView.setTypeface(typeFace);
        }else{
            Log.w(TAG, "Font at the following path is not accessible: " + fontPath);
        }
    }

    /**
     * Keeps bold text bold: a bold current typeface maps to the bold font, while a non-bold or
     * null typeface falls back to light.
     */
    public static void applyDefaultTypeFaceToTextView(Context context, TextView textView){
        if(textView.getTypeface() != null) {
            if (textView.getTypeface().isBold()) {
                applyTypeFaceToTextView(context, textView, FONT_PATH_AVENIR_BOLD);
            } else {
                applyTypeFaceToTextView(context, textView, FONT_PATH_AVENIR_LIGHT);
            }
        } else {
            applyTypeFaceToTextView(context, textView, FONT_PATH_AVENIR_LIGHT);
        }
    }

    /**
     * Replaces the typeface with italic whether or not the current one is bold.
     */
    public static void applyDefaultItalicTypeFaceToTextView(Context context, TextView textView){
        applyTypeFaceToTextView(context, textView, FONT_PATH_AVENIR_ITALIC);

    }
}

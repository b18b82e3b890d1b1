package com.lanrinix.mail.view.helper;

import android.graphics.Color;

/**
 * Utility class for HSV(HSB) colors manipulation
 */
public class ColorModificationUtil {
    /**
     * Private so the class is never instantiated; it only has static helpers.
     */
    private ColorModificationUtil(){

    }

    /**
     * Returns the color with different value. E.g. makes it brighter or darker
     *
     * @param color              Color to modify
     * @param coeff              Value modification coefficient:
     *                           (0f, 1f) makes it darker
     *                           (1f, inf) makes it brighter
     * @return                   Color with new value
     */
    public static int modifyColorValue(int color, float coeff) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // HSVToColor pins value to [0, 1], so brightening stops at full value: 0.8 * 1.5 = 1.2
        // becomes 1.0.
        hsv[2] *= coeff;
        // The result is always opaque, because HSVToColor sets alpha to 255 and the input alpha is
        // dropped.
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns the color with different saturation
     *
     * @param color              Color to modify
     * @param coeff              Saturation modification coefficient:
     *                           (0f, 1f) makes it less saturated
     *                           (1f, inf) makes it more saturated
     * @return                   Color with new saturation
     */
    public static int modifyColorSaturation(int color, float coeff) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is pinned to [0, 1] the same way, so 0 gives a gray.
        hsv[1] *= coeff;
        return Color.HSVToColor(hsv);
    }
}

/*
 * Maps a fixed set of packed color ints to named COLOR constants through an unmodifiable lookup
 * built once when the class loads. transformInt is the only way to read it, and it returns null
 * for any int that is not one of the eleven keys.
 */
package com.lanrinix.mail.view.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for transform integers to color enum
 */
public class ColorTransformUtil {
    public static enum COLOR {
        GREEN,
        RED,
        BLUE,
        YELLOW,
        CHOKO,
        PINK,
        PURPLE,
        LIME,
        BROWN,
        NAVY,
        ONE_INBOX
    }

    private static final Map<Integer, COLOR> colormap;

    static
    {
        // Keys must match a color exactly; an int differing in any bit, such as a changed alpha,
        // is a miss.
        Map<Integer, COLOR> aMap = new HashMap<Integer, COLOR>();
        aMap.put(-16728418,  COLOR.GREEN);
        aMap.put(-41390,     COLOR.RED);
        aMap.put(-13979155,  COLOR.BLUE);
        aMap.put(-19383,     COLOR.YELLOW);
        aMap.put(-3966333,   COLOR.CHOKO);
        aMap.put(-2590272,   COLOR.PINK);
        aMap.put(-5085453,   COLOR.PURPLE);
        aMap.put(-4205737,   COLOR.LIME);
        aMap.put(-6586266,   COLOR.BROWN);
        aMap.put(-10911839,  COLOR.NAVY);
        aMap.put(-14535615,  COLOR.ONE_INBOX);

        colormap = Collections.unmodifiableMap(aMap);
    }

    private ColorTransformUtil(){

    }

    public static COLOR transformInt(int color){
        return colormap.get(color);
    }
}

/*
 * Radio button that picks its button drawable from the theme color. ThemeRadioButton passes in an
 * int color, ColorTransformUtil maps it to a COLOR constant, and each constant selects one of the
 * left-side filter selector drawables.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanrinix.mail.R;
import com.lanrinix.mail.view.helper.ColorTransformUtil;

public class LeftThemeRadioButton extends ThemeRadioButton {


    public LeftThemeRadioButton(Context context) {
        super(context);
    }

    public LeftThemeRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LeftThemeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps the int to a COLOR value. A color that transformInt cannot map, returning null, falls
     * back to GREEN, so an unknown theme color is shown with the green selector.
     */
    @Override
    protected void applyThemeColor(final int color) {
        ColorTransformUtil.COLOR theme_color = ColorTransformUtil.transformInt(color) == null ?
                ColorTransformUtil.COLOR.GREEN :
                ColorTransformUtil.transformInt(color);
        switch (theme_color) {
            case BLUE:
                setButtonDrawable(R.drawable.filter_left_selector_blue);
                break;
            case GREEN:
                setButtonDrawable(R.drawable.filter_left_selector_green);
                break;
            case RED:
                setButtonDrawable(R.drawable.filter_left_selector_red);
                break;
            case LIME:
                setButtonDrawable(R.drawable.filter_left_selector_lime);
                break;
            case BROWN:
                setButtonDrawable(R.drawable.filter_left_selector_brown);
                break;
            case PINK:
                setButtonDrawable(R.drawable.filter_left_selector_pink);
                break;
            case CHOKO:
                setButtonDrawable(R.drawable.filter_left_selector_choco);
                break;
            case NAVY:
                setButtonDrawable(R.drawable.filter_left_selector_navy);
                break;
            case YELLOW:
                setButtonDrawable(R.drawable.filter_left_selector_yellow);
                break;
            case PURPLE:
                setButtonDrawable(R.drawable.filter_left_selector_purple);
                break;
            // ONE_INBOX uses the gray selector rather than a colored one.
            case ONE_INBOX:
                setButtonDrawable(R.drawable.filter_left_selector_gray);
                break;
            // Any constant not listed above also gets the green selector, matching the null
            // fallback. A new COLOR constant needs a case here and in RightThemeRadioButton to get
            // its own drawable.
            default:
                setButtonDrawable(R.drawable.filter_left_selector_green);
        }
    }
}

/*
 * Radio button variant that swaps its button drawable for the centered filter selector matching a
 * given theme color. The color is first mapped to a named COLOR value, and colors that cannot be
 * mapped are treated as green.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanrinix.mail.R;
import com.lanrinix.mail.view.helper.ColorTransformUtil;

public class CenterThemeRadioButton extends ThemeRadioButton {

	public CenterThemeRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterThemeRadioButton(Context context) {
		super(context);
	}

	public CenterThemeRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void applyThemeColor(int color) {
		ColorTransformUtil.COLOR themeColor;
		// transformInt gives null for a color outside the known set, and such colors get the green
		// selector.
		if (ColorTransformUtil.transformInt(color) == null) {
			themeColor = ColorTransformUtil.COLOR.GREEN;
		} else {
			themeColor = ColorTransformUtil.transformInt(color);
		}
		
		switch (themeColor) {
		case GREEN:
			setButtonDrawable(R.drawable.filter_center_selector_green);
			break;
		case BLUE:
			setButtonDrawable(R.drawable.filter_center_selector_blue);
			break;
		case BROWN:
			setButtonDrawable(R.drawable.filter_center_selector_brown);
			break;
		case CHOKO:
			setButtonDrawable(R.drawable.filter_center_selector_choco);
			break;
		case LIME:
			setButtonDrawable(R.drawable.filter_center_selector_lime);
			break;
		case NAVY:
			setButtonDrawable(R.drawable.filter_center_selector_navy);
			break;
		case PINK:
			setButtonDrawable(R.drawable.filter_center_selector_pink);
			break;
		case PURPLE:
			setButtonDrawable(R.drawable.filter_center_selector_purple);
			break;
		case RED:
			setButtonDrawable(R.drawable.filter_center_selector_red);
			break;
		case YELLOW:
			setButtonDrawable(R.drawable.filter_center_selector_yellow);
			break;
		// ONE_INBOX has no hue of its own and uses the gray selector.
		case ONE_INBOX:
			setButtonDrawable(R.drawable.filter_center_selector_gray);
			break;
		// Catches any COLOR value not listed above, which also gets the green selector.
		default:
			setButtonDrawable(R.drawable.filter_center_selector_green);
			break;
		}
	}

}

/*
 * A Button that applies the app's default typeface from FontHelper in every constructor, after the
 * superclass has read its attributes.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lanrinix.mail.view.helper.FontHelper;

public class ThemeButton extends Button
{

	public ThemeButton(Context context) {
		super(context);
		applyTypeFace();
	}


	public ThemeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeFace();
	}


	public ThemeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeFace();
	}
	
    private void applyTypeFace()
    {
        FontHelper.applyDefaultTypeFaceToTextView(getContext(), this);
    }

}

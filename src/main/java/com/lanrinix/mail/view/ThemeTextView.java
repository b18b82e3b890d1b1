/*
 * Text view whose every constructor, from code or XML, applies the default typeface through
 * FontHelper right after the superclass has built it.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanrinix.mail.view.helper.FontHelper;

public class ThemeTextView extends TextView {

	public ThemeTextView(Context context) {
		super(context);
		applyTypeFace();
	}

	public ThemeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeFace();
	}

	public ThemeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeFace();
	}

	private void applyTypeFace() {
		FontHelper.applyDefaultTypeFaceToTextView(getContext(), this);
	}

}

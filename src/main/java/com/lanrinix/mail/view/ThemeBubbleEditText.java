/*
 * ThemeEditText that applies the search field background in both constructors.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanrinix.mail.R;

public class ThemeBubbleEditText extends ThemeEditText {

	public ThemeBubbleEditText(Context context) {
		super(context);
		applyBackground();
	}

	public ThemeBubbleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyBackground();
	}

	private void applyBackground() {
		// Setting a background resource can replace the view's padding with the drawable's, so the
		// current padding is saved first and restored afterwards.
		int bottom = this.getPaddingBottom();
		int left = this.getPaddingLeft();
		int right = this.getPaddingRight();
		int top = this.getPaddingTop();
		setBackgroundResource(R.drawable.search_field_background);
		setPadding(left, top, right, bottom);
	}

}

/*
 * An EditText that applies the app's default typeface on construction; the two attribute-taking
 * constructors also check the inflated input type for a password field.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanrinix.mail.view.helper.FontHelper;

public class ThemeEditText extends EditText {
    
    
	public ThemeEditText(Context context) {
		super(context);
		applyTypeFace();
	}

	public ThemeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeFace();
		// Only an exact match of the text class plus the password variation qualifies; any extra
		// input-type flag makes the comparison fail.
		if (getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
			configurePasswordField();
	}

	public ThemeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeFace();
		if (getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)
			configurePasswordField();
	}
	
	private void applyTypeFace()
    {
        FontHelper.applyDefaultTypeFaceToTextView(getContext(), this);
    }

	private void configurePasswordField()
	{		
		
	}

}

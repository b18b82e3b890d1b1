/*
 * An abstract radio button that subscribes to the hosting ThemeActivity's appearance observable
 * and leaves the actual recolouring to subclasses. Construction only registers and applies no
 * colour. Colour comes when updateAppearance fires, which passes the current theme integer to the
 * subclass's applyThemeColor.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

public abstract class ThemeRadioButton extends RadioButton implements AppearanceObserver
{

	/**
	 * Null outside a ThemeActivity, in which case the button never registers as an observer.
	 */
	private AppearanceObservable appearance;
	
	public ThemeRadioButton(Context context) {
		super(context);
		if (context instanceof ThemeActivity)
		{
			appearance = ((ThemeActivity)context).getAppearance();
			appearance.addObserver(this);
		}

	}

	public ThemeRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof ThemeActivity)
		{
			appearance = ((ThemeActivity)context).getAppearance();
			appearance.addObserver(this);
		}

	}

	public ThemeRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (context instanceof ThemeActivity)
		{
			appearance = ((ThemeActivity)context).getAppearance();
			appearance.addObserver(this);
		}

	}
	
	@Override
	protected void finalize() throws Throwable
	{
	    if (appearance != null)
	        appearance.removeObserver(this);
		super.finalize();
	}
	
	@Override
	public void updateAppearance()
	{
		applyThemeColor(appearance.getThemeColor());
	}

	/**
	 * Receives the raw theme integer unconverted; each subclass does its own mapping to drawables
	 * or colours.
	 */
	protected abstract void applyThemeColor(int themeColor);
}

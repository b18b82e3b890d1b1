/*
 * Themed toolbar that registers with its hosting AppearanceProvider and, on each appearance
 * update, takes the provider's theme colour as its background, optionally passed through
 * ColorModificationUtil with a configurable factor. XML attributes can opt out of provider colours
 * or of the modification.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanrinix.mail.R;
import com.lanrinix.mail.view.helper.ColorModificationUtil;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceProvider;

public class Toolbar extends RelativeLayout implements AppearanceObserver {

	/**
	 * Determines whether to use colors from this view or from the
	 * AppearanceProvider
	 */
	private boolean useOwnColors = false;

	/**
	 * Defaults match those read in applyAttributes, so a Toolbar built with the context-only
	 * constructor behaves like one with no attributes set.
	 */
	private boolean modifyColors = true;
	private float colorFactor = 0.8f;

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyAttributes(attrs);
		subscribeOnAppearance();
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyAttributes(attrs);
		subscribeOnAppearance();
	}

	public Toolbar(Context context) {
		super(context);

		subscribeOnAppearance();
	}

	private void applyAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.Toolbar);

		useOwnColors = a.getBoolean(R.styleable.Toolbar_useOwnColors, false);

		modifyColors = a.getBoolean(R.styleable.Toolbar_modifyColors, true);
		colorFactor = a.getFloat(R.styleable.Toolbar_colorFactor, 0.8f);

		// The TypedArray must be recycled once read; its values are already copied into fields.
		a.recycle();

	}

	@Override
	public void updateAppearance() {
		// With a context that is not an AppearanceProvider, or with useOwnColors set, the
		// background is left untouched.
		if (getContext() instanceof AppearanceProvider) {
			if (useOwnColors == false) {
				AppearanceProvider activity = (AppearanceProvider) getContext();
				int backgroundColor = activity.getAppearance().getThemeColor();

				if (modifyColors)
					backgroundColor = ColorModificationUtil.modifyColorValue(
							backgroundColor, colorFactor);

				setBackgroundColor(backgroundColor);

			}
		}

	}

	/**
	 * Registers only; the background changes when updateAppearance is later called.
	 */
	private void subscribeOnAppearance() {
		if (getContext() instanceof AppearanceProvider) {
			AppearanceProvider activity = (AppearanceProvider) getContext();
			activity.getAppearance().addObserver(this);
		}
	}

}

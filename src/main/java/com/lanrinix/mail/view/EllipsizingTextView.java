/*
 * TextView that always renders a single line and cuts overflowing text at its end with an
 * ellipsis.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line TextView that ends text too long for it with an ellipsis.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context) {
		super(context);
		init();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this, so views built in code and views inflated from a layout get
	 * the same setup.
	 */
	private void init() {
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
	}

}

/*
 * Search row holding an edit field and a ThemeSelector, with a background that follows the theme.
 * When created from a ThemeActivity it registers as an AppearanceObserver and applies the current
 * theme color at once; later updateAppearance calls repaint the search view.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

public class SearchCell extends RelativeLayout implements AppearanceObserver {

	private final EditText searchField;
	private final ThemeSelector selector;

	private AppearanceObservable appearance;

	public SearchCell(final Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_search, this, true);

		this.searchField = (EditText) findViewById(R.id.search_field);
		this.selector = (ThemeSelector) findViewById(R.id.search_selector);
		// With any other Context the cell never subscribes, appearance stays null and the layout's
		// own background is kept.
		if (context instanceof ThemeActivity) {
			appearance = ((ThemeActivity) context).getAppearance();
			appearance.addObserver(this);
			applyThemeColor(appearance.getThemeColor());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (appearance != null) {
			appearance.removeObserver(this);
		}
		super.finalize();
	}

	@Override
	public void updateAppearance() {
		// Guards the case where the cell never subscribed.
		if (appearance != null) {
			applyThemeColor(appearance.getThemeColor());
		}
	}

	private void applyThemeColor(final int color) {
		// Looks up the search view on every call rather than caching it.
		RelativeLayout view = (RelativeLayout) findViewById(R.id.search_view);
		view.setBackgroundColor(color);
	}

	public EditText getSearchField() {
		return this.searchField;
	}

	public ThemeSelector getSelector() {
		return this.selector;
	}
}

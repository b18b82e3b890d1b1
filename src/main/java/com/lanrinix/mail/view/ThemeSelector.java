/*
 * Collapsible selector that chooses which MessageFilter.ContainsTarget values are active and takes
 * its background colour from the hosting activity's appearance. Construction inflates the layout,
 * wires the radio group and buttons to this instance, then subscribes to appearance updates. Each
 * click on the expand button or on any radio button calls toggle, which runs a
 * SelectorExpandAnimation that widens or narrows the buttons and the whole view while the checked
 * button stays at full width. Checked changes replace the stored target set, and
 * getSelectedTargets reads it back, filling in all three fields when it is empty.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.MessageFilter.ContainsTarget;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.util.HashSet;
import java.util.Set;

public class ThemeSelector extends FrameLayout implements AppearanceObserver,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private ImageButton expandButton;
	/**
	 * Flipped by toggle before the animation starts, so during a run it already describes the
	 * state being animated to.
	 */
	private boolean expanded = false;
	private RadioGroup selectorRadioGroup;

	/**
	 * Starts empty, so getSelectedTargets reports all three targets until a button is checked.
	 */
	private Set<ContainsTarget> selectedTargets = new HashSet<MessageFilter.ContainsTarget>();

	private LinearLayout backgroundView;

	/**
	 * Stays null unless the context is a ThemeActivity; subscribeOnAppearance is the only place
	 * that registers this view as an observer.
	 */
	private AppearanceObservable appearance;

	public ThemeSelector(Context context) {
		super(context);
		// Inflation must come first, because initControls and the lazy getters find children with
		// findViewById and would get null on an empty view.
		inflateSelf(context);
		initControls();

		subscribeOnAppearance(context);
	}

	public ThemeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateSelf(context);
		initControls();

		subscribeOnAppearance(context);
	}

	private void inflateSelf(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this FrameLayout.
		inflater.inflate(R.layout.custom_selector_view, this, true);
	}

	private void initControls() {
		// The checked-change listener only stores targets; expansion is driven by the click
		// listeners.
		getSelectorRadioGroup().setOnCheckedChangeListener(this);
		getExpandButton().setOnClickListener(this);

		RadioButton subjectButton = (RadioButton) findViewById(R.id.subject_button);
		RadioButton toButton = (RadioButton) findViewById(R.id.TO_button);
		RadioButton fromButton = (RadioButton) findViewById(R.id.FROM_button);
		RadioButton allButton = (RadioButton) findViewById(R.id.ALL_button);

		// Radio buttons also call onClick, so picking a field both checks it and expands or
		// collapses the selector.
		subjectButton.setOnClickListener(this);
		toButton.setOnClickListener(this);
		fromButton.setOnClickListener(this);
		allButton.setOnClickListener(this);

	}

	/**
	 * Looked up once and cached in the field; the background getter follows the same pattern.
	 */
	private ImageButton getExpandButton() {
		if (expandButton == null) {
			expandButton = (ImageButton) findViewById(R.id.collapse_expand_button);
		}

		return expandButton;
	}

	private RadioGroup getSelectorRadioGroup() {
		if (selectorRadioGroup == null) {
			selectorRadioGroup = (RadioGroup) findViewById(R.id.selector_radiogroup);
		}

		return selectorRadioGroup;
	}

	private void subscribeOnAppearance(Context context) {
		if (context instanceof ThemeActivity) {
			appearance = ((ThemeActivity) context).getAppearance();
			appearance.addObserver(this);

			// Paints the current colour right away instead of waiting for the first update.
			applyThemeColor(appearance.getThemeColor());
		}
	}

	private void applyThemeColor(int color) {
		getBackgroundView().setBackgroundColor(color);
	}

	/**
	 * Unregisters from the appearance observable when the object is finalized; nothing else in
	 * this class removes the observer.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (appearance != null)
			appearance.removeObserver(this);

		super.finalize();
	}

	private LinearLayout getBackgroundView() {
		if (backgroundView == null) {
			backgroundView = (LinearLayout) findViewById(R.id.background_view);
		}

		return backgroundView;
	}

	/**
	 * appearance is non-null here, because this view is added as an observer only after that field
	 * is assigned.
	 */
	@Override
	public void updateAppearance() {
		applyThemeColor(appearance.getThemeColor());

	}

	@Override
	public void onClick(View button) {
		toggle();
	}

	private void toggle() {
		// The icon is picked from the state before the flip: left_arrow when about to collapse,
		// right_arrow when about to expand.
		if (expanded)
			getExpandButton().setImageResource(R.drawable.left_arrow);
		else
			getExpandButton().setImageResource(R.drawable.right_arrow);

		// getCheckedRadioButtonId returns -1 when nothing is checked; then no button matches in
		// getNewButtonWidth, and the collapsed width holds only the toggle button.
		int selectedButtonId = getSelectorRadioGroup()
				.getCheckedRadioButtonId();

		SelectorExpandAnimation expandAnimation = new SelectorExpandAnimation();
		expandAnimation.setSelectedButtonId(selectedButtonId);
		expandAnimation.setExpanding(!expanded);
		expandAnimation.setDuration(200);
		expanded = !expanded;
		this.startAnimation(expandAnimation);
	}

	@Override
	public void onCheckedChanged(RadioGroup radiogroup, int id) {
		Set<ContainsTarget> targets = new HashSet<MessageFilter.ContainsTarget>();

		// An id not listed leaves the set empty, which getSelectedTargets later widens to all
		// three targets.
		switch (id) {
		case R.id.subject_button:
			targets.add(ContainsTarget.SUBJECT);
			break;

		case R.id.TO_button:
			targets.add(ContainsTarget.TO);
			break;

		case R.id.FROM_button:
			targets.add(ContainsTarget.FROM);
			break;

		case R.id.ALL_button:
			targets.add(ContainsTarget.SUBJECT);
			targets.add(ContainsTarget.TO);
			targets.add(ContainsTarget.FROM);
			break;

		}

		// The field is replaced, not edited, so a set returned earlier by getSelectedTargets keeps
		// its old contents.
		selectedTargets = targets;

	}

	/**
	 * Never returns an empty set: a null or empty field is filled with FROM, TO and SUBJECT in
	 * place, and the field itself is returned.
	 */
	public Set<ContainsTarget> getSelectedTargets() {
		if (selectedTargets == null) {
			selectedTargets = new HashSet<MessageFilter.ContainsTarget>();
		}

		if (selectedTargets.size() == 0) {
			selectedTargets.add(ContainsTarget.FROM);
			selectedTargets.add(ContainsTarget.TO);
			selectedTargets.add(ContainsTarget.SUBJECT);
		}
		return selectedTargets;
	}

	/**
	 * Widths are written into layout params on each frame, so the buttons and the outer
	 * ThemeSelector are resized through layout rather than scaled.
	 */
	public class SelectorExpandAnimation extends Animation {

		private int selectedButtonId;
		private RadioButton subjectButton;
		private RadioButton TObutton;
		private RadioButton FROMbutton;
		private RadioButton ALLbutton;
		private boolean expanding;

		public void setSelectedButtonId(int selectedButtonId) {
			this.selectedButtonId = selectedButtonId;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			int newSubjectButtonWidth;
			int newTObuttonWidth;
			int newFromButtonWidth;
			int newAllButtonWidth;

			int newSelectorWidth;


			// Expanding grows unselected buttons with interpolatedTime; collapsing passes 1 -
			// interpolatedTime so they shrink over the same curve.
			if (expanding) {
				newSubjectButtonWidth = getNewButtonWidth(getSubjectButton().getId(), interpolatedTime);
				newTObuttonWidth = getNewButtonWidth(getTObutton().getId(), interpolatedTime);
				newFromButtonWidth = getNewButtonWidth(getFROMbutton().getId(), interpolatedTime);
				newAllButtonWidth = getNewButtonWidth(getALLbutton().getId(), interpolatedTime);

				// Linear blend from collapsed to expanded width: with 300 px expanded and 120 px
				// collapsed, interpolatedTime 0.25 gives 300*0.25 + 120*0.75 = 165.
				newSelectorWidth = (int) (getExpandedWidth() * interpolatedTime + getCollapsedWidth()
						* (1 -interpolatedTime));
			} else {
				newSubjectButtonWidth = getNewButtonWidth(getSubjectButton().getId(), 1 - interpolatedTime);
				newTObuttonWidth = getNewButtonWidth(getTObutton().getId(), 1 - interpolatedTime);
				newFromButtonWidth = getNewButtonWidth(getFROMbutton().getId(), 1 - interpolatedTime);
				newAllButtonWidth = getNewButtonWidth(getALLbutton().getId(), 1 - interpolatedTime);

				// Mirror of the expanding blend: at interpolatedTime 0.25 the same widths give
				// 300*0.75 + 120*0.25 = 255.
				newSelectorWidth = (int) (getExpandedWidth() * (1 - interpolatedTime) + getCollapsedWidth()
						* interpolatedTime);
			}

			getSubjectButton().getLayoutParams().width = newSubjectButtonWidth;

			getTObutton().getLayoutParams().width = newTObuttonWidth;

			getFROMbutton().getLayoutParams().width = newFromButtonWidth;

			getALLbutton().getLayoutParams().width = newAllButtonWidth;

			ThemeSelector.this.getLayoutParams().width = newSelectorWidth;

			getSubjectButton().requestLayout();
			getTObutton().requestLayout();
			getFROMbutton().requestLayout();
			getALLbutton().requestLayout();

			// The new widths take effect only once a layout pass runs, which these requests
			// schedule.
			ThemeSelector.this.requestLayout();

		}

		/**
		 * The checked button keeps its full default width; others scale, e.g. a 100 px button at
		 * factor 0.25 becomes 25 px after int truncation.
		 */
		private int getNewButtonWidth(int buttonId, float interpolatedTime) {
			return buttonId == selectedButtonId ? getButtonDefaultWidth(buttonId) : (int) (getButtonDefaultWidth(buttonId) * interpolatedTime);
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);

		}

		/**
		 * Tells the framework this animation changes view bounds, since it rewrites widths each
		 * frame.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}

		/**
		 * Resolved through the outer view's findViewById and cached per animation; toggle builds a
		 * new animation each time, so lookups repeat per run.
		 */
		private RadioButton getSubjectButton() {
			if (subjectButton == null) {
				subjectButton = (RadioButton) findViewById(R.id.subject_button);
			}
			return subjectButton;
		}

		private RadioButton getTObutton() {
			if (TObutton == null) {
				TObutton = (RadioButton) findViewById(R.id.TO_button);
			}
			return TObutton;
		}

		private RadioButton getFROMbutton() {
			if (FROMbutton == null) {
				FROMbutton = (RadioButton) findViewById(R.id.FROM_button);
			}
			return FROMbutton;
		}

		private RadioButton getALLbutton() {
			if (ALLbutton == null) {
				ALLbutton = (RadioButton) findViewById(R.id.ALL_button);
			}
			return ALLbutton;
		}

		/**
		 * Maps a button id to its dimension resource; any other id, including -1, gives 0.
		 */
		private int getButtonDefaultWidth(int buttonId) {
			int width = 0;
			switch (buttonId) {
			case R.id.subject_button:
				width = getResources().getDimensionPixelSize(
						R.dimen.custom_selector_view_subject_button_width);
				break;
			case R.id.TO_button:
				width = getResources().getDimensionPixelSize(
						R.dimen.custom_selector_view_to_button_width);
				break;

			case R.id.FROM_button:
				width = getResources().getDimensionPixelSize(
						R.dimen.custom_selector_view_from_button_width);
				break;

			case R.id.ALL_button:
				width = getResources().getDimensionPixelSize(
						R.dimen.custom_selector_view_all_button_width);
				break;
			}

			return width;
		}

		private int getExpandedWidth() {
			return getResources().getDimensionPixelSize(
					R.dimen.custom_selector_view_expanded_width);
		}

		/**
		 * Collapsed width is the checked button plus the toggle button, e.g. 80 px + 40 px = 120
		 * px.
		 */
		private int getCollapsedWidth() {
			return getButtonDefaultWidth(selectedButtonId)
					+ getResources()
							.getDimensionPixelSize(
									R.dimen.custom_selector_view_toggle_button_width);
		}

		public void setExpanding(boolean expanding) {
			this.expanding = expanding;

		}
	}

}

package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * This class represents a menu, where only one item is selectable at the same time.
 */
public class FilterMenu extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup.OnCheckedChangeListener listener;
	private boolean isProgrammaticallyChecked = false;


	public FilterMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilterMenu(Context context) {
		super(context);
	}

	public void check(int id, boolean notifyListeners){
		// The flag covers this call only: one check can call back more than once (each button
		// whose state changes reports it), or not at all when the id is already checked.
		isProgrammaticallyChecked = !notifyListeners;
		super.check(id);
		isProgrammaticallyChecked = false;
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		// The group listens to itself, so every change passes through the filter below before
		// reaching the caller's listener.
		super.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The caller's listener is called only while the flag is false.
		if (!isProgrammaticallyChecked && listener != null){
			listener.onCheckedChanged(group, checkedId);
		}
	}
	
}

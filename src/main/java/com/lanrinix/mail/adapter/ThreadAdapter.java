/*
 * Supplies a list view with one ThreadCell per message in a thread, drawn from the list given to
 * the constructor, and redraws the rows whenever the shared appearance source reports a change.
 * The adapter registers itself as an observer when built and unregisters in finalize. getView
 * reuses a recycled cell when one is offered, applies the current theme color, fills the cell with
 * the message, and flags even rows and the final row so the cell can style them.
 */
package com.lanrinix.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.view.ThreadCell;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.util.List;

public class ThreadAdapter extends BaseAdapter implements AppearanceObserver {

	private final AppearanceObservable appearance;
	/**
	 * Held by reference, not copied, so a caller that changes the list should call
	 * notifyDataSetChanged so getCount and getView see the new size.
	 */
	private final List<MailBoxMessage> threadMessages;

	public ThreadAdapter(List<MailBoxMessage> threadMessages,
			AppearanceObservable appearance) {
		super();
		this.threadMessages = threadMessages;
		this.appearance = appearance;
		this.appearance.addObserver(this);
	}

	@Override
	protected void finalize() throws Throwable {
		this.appearance.removeObserver(this);
		super.finalize();
	}

	@Override
	public int getCount() {
		return threadMessages.size();
	}

	@Override
	public MailBoxMessage getItem(int position) {
		return threadMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row slot rather than the message
		// when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast relies on the list only handing back views this adapter returned, which are
		// always ThreadCell instances.
		ThreadCell threadCell = (ThreadCell) convertView;
		if (threadCell == null) {
			/* we need to init thread cell view */
			threadCell = new ThreadCell(parent.getContext());
		}

		MailBoxMessage messageThread = getItem(position);
		threadCell.setThemeColor(appearance.getThemeColor());
		threadCell.performFill(messageThread);

		// Positions are zero-based, so position 1 (the second row) counts as even and position 0
		// as odd.
		threadCell.setEven((position + 1) % 2 == 0);

		// With 3 messages only position 2 is flagged as last.
		boolean lastElement = (position == threadMessages.size() - 1);
		threadCell.setLast(lastElement);

		return threadCell;
	}

	@Override
	public void updateAppearance() {
		// Rebinding the rows makes getView run again and pick up the new theme color.
		notifyDataSetChanged();
	}
}

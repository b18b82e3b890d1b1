/*
 * Registers itself as the open, opened, close and closed listener of one SlidingMenu and passes
 * each event on to a single delegate, handing itself over as the sender. A delegate serving
 * several menus, like LayoutController, tells them apart by comparing that sender with the
 * listener instances it created.
 */
package com.lanrinix.mail.activity.controller;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Forwarding callbacks from SlidingMenu to a delegate.
 * 
 *
 */
public class SlidingMenuListener implements SlidingMenu.OnOpenedListener, SlidingMenu.OnOpenListener,
		SlidingMenu.OnClosedListener, SlidingMenu.OnCloseListener {
	
	public interface SlidingMenuListenerDelegate {
		void onOpen(SlidingMenuListener sender);
		void onOpened(SlidingMenuListener sender);
		void onClose(SlidingMenuListener sender);
		void onClosed(SlidingMenuListener sender);
	}
	
	/**
	 * Must be set before the menu fires any event, because every callback calls it without a null
	 * check.
	 */
	private SlidingMenuListenerDelegate delegate;
	
	public SlidingMenuListener(SlidingMenu slidingMenu) {
		slidingMenu.setOnOpenedListener(this);
		slidingMenu.setOnOpenListener(this);
		slidingMenu.setOnClosedListener(this);
		slidingMenu.setOnCloseListener(this);
	}

	@Override
	public void onOpen() {
		delegate.onOpen(this);
	}

	@Override
	public void onOpened() {
		delegate.onOpened(this);
	}

	@Override
	public void onClose() {
		delegate.onClose(this);
	}
	
	@Override
	public void onClosed() {
		delegate.onClosed(this);
	}

	public SlidingMenuListenerDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(SlidingMenuListenerDelegate delegate) {
		this.delegate = delegate;
	}

}

package com.lanrinix.mail.activity.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.MainActivity;
import com.lanrinix.mail.service.ApplicationSettings;

/**
 * Controller layer for the swipe layout abstraction.
 *
 */
public class LayoutController implements SlidingMenuListener.SlidingMenuListenerDelegate, View.OnTouchListener {

	private final MainActivity mainActivity;
	private final SlidingMenu   bottomSlidingMenu, topSlidingMenu;
	private final SlidingMenuListener bottomSlidingMenuListener, topSlidingMenuListener;
	private final ApplicationSettings applicaitonSettings;
	
	/**
	 * Wires both sliding menus from the activity layout, which must already be inflated. The order
	 * below matters: delegates are set before anything can fire a menu callback, and the settings
	 * exist before the saved state is replayed.
	 */
	public LayoutController(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	
		bottomSlidingMenu = (SlidingMenu) this.mainActivity.findViewById(R.id.bottom_sliding_menu);
		topSlidingMenu = (SlidingMenu) this.mainActivity.findViewById(R.id.top_sliding_menu);
		bottomSlidingMenuListener = new SlidingMenuListener(bottomSlidingMenu);
		topSlidingMenuListener = new SlidingMenuListener(topSlidingMenu);
		
		// SlidingMenuListener forwards every callback to its delegate without a null check, so
		// both delegates must be set before any menu opens or closes.
		bottomSlidingMenuListener.setDelegate(this);
		topSlidingMenuListener.setDelegate(this);

		setupSlidingMenuOffset();
		
		// Must be assigned before loadSavedState, because the open and close callbacks that
		// restoring can trigger write the layout state here.
		applicaitonSettings = new ApplicationSettings(this.mainActivity.getApplicationContext());
		loadSavedState(applicaitonSettings.getSavedLayoutState());
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupSlidingMenuOffset() {
		/* Determine screen dimensions */
	    WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    int width;
	    
	    // Display.getSize exists from API 13; older versions fall back to the deprecated getWidth.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	display.getSize(size);
	    	width = size.x;
	    } else {
	    	width = display.getWidth();
	    }
		
		/* Set sliding menu offsets */
		topSlidingMenu.setBehindOffset((int)(width * 0.1)); 
		// Both offsets are fractions of screen width. For example, 1080 px gives 108 px for the
		// top menu and 162 px for this bottom menu.
		bottomSlidingMenu.setBehindOffset((int)(width * 0.15));
	}

	/**
	 * Replays a saved layout without animation. Accounts need both toggles in this order: messages
	 * slide away first, then folders. Any other value leaves the initial messages view.
	 */
	private void loadSavedState(ApplicationSettings.LayoutState savedLayoutState) {
		switch (savedLayoutState) {
			case MESSAGES_VISIBLE:
				// Do nothing here, initial state is messages visible.
				break;
			case FOLDERS_VISIBLE:
				this.toggleShowMessages(false);
				break;
			case ACCOUNTS_VISIBLE:
				this.toggleShowMessages(false);
				this.toggleShowFolders(false);
				break;
			default: 
				break;
		}
	}

	
	public void toggleShowMessages(boolean animated) {
		topSlidingMenu.toggle(animated);
	}
	
	public void toggleShowFolders(boolean animated) {
		bottomSlidingMenu.toggle(animated);
	}
	
	/**
	 * Messages are visible exactly when the top menu is closed.
	 */
	public boolean isShowingMessages() {
		return !topSlidingMenu.isMenuShowing();
	}
	
	public boolean isShowingFolders() {
		return topSlidingMenu.isMenuShowing() && !bottomSlidingMenu.isMenuShowing();
	}
	
	public boolean isShowingAccounts() {
		return bottomSlidingMenu.isMenuShowing();
	}
	
	@Override
	public void onOpen(SlidingMenuListener sender) {
		MessagesListController messagesListController = mainActivity.getMessagesListController();
		if (messagesListController != null) {
			messagesListController.closeHelperMenus();
		}
		// The two menus are told apart by listener identity, not by equality.
		if (sender == bottomSlidingMenuListener) {
			// Accounts showing
			topSlidingMenu.setSlidingEnabled(false);
			setMiddleLayerControlsEnabled(false);
			setTopLayerControlsEnabled(false);
			applicaitonSettings.setSavedLayoutState(ApplicationSettings.LayoutState.ACCOUNTS_VISIBLE);
		}
		if (sender == topSlidingMenuListener) {
			// Folders showing
			// Top layer controls disabled, all to the user here will be the slide messages button in the folders list
			setTopLayerControlsEnabled(false);
			applicaitonSettings.setSavedLayoutState(ApplicationSettings.LayoutState.FOLDERS_VISIBLE);
		}
	}
	
	@Override
	public void onOpened(SlidingMenuListener sender) { }


	@Override
	public void onClose(SlidingMenuListener sender) {
		if (sender == bottomSlidingMenuListener) {
			// Folders showing
			topSlidingMenu.setSlidingEnabled(true);
			setMiddleLayerControlsEnabled(true);
			setTopLayerControlsEnabled(false);
			applicaitonSettings.setSavedLayoutState(ApplicationSettings.LayoutState.FOLDERS_VISIBLE);
		}
		if (sender == topSlidingMenuListener) {
			// Messages showing
			// Top layer controls enabled for messages layer
			setTopLayerControlsEnabled(true);
			applicaitonSettings.setSavedLayoutState(ApplicationSettings.LayoutState.MESSAGES_VISIBLE);
		}
	}
	
	@Override
	public void onClosed(SlidingMenuListener sender) { }

	/**
	 * Enable and disable controls from the top level, namely the slide messages button
	 * 
	 * The messages layer is the top most level on
	 */
	private void setTopLayerControlsEnabled(boolean enabled) {
		// Slide messages button
		// The top layer in this case also constitutes the content above it, 
		// i.e. when folders are showing it means the messages list. At this point
		// we want the two to be separate to be able manage them in a more fine grained
		// fashion.
		Button slideMessagesButton = (Button) topSlidingMenu.findViewById(R.id.slide_messages_button);
		slideMessagesButton.setEnabled(enabled);
		
		// While the top layer is disabled, touches on the cover view go to onTouch, so the visible
		// strip of messages can still be dragged back.
		View messagesListCoverView = topSlidingMenu.findViewById(R.id.messages_cover_view);
		if (enabled)  {
			messagesListCoverView.setOnTouchListener(null);
		} else {
			messagesListCoverView.setOnTouchListener(this);
		}
	}
	
	/**
	 * Enable and disable controls from the next level down
	 * 
	 * The folders layer is the top most level on
	 */
	private void setMiddleLayerControlsEnabled(boolean enabled) {
		Button slideFoldersButton = (Button) bottomSlidingMenu.findViewById(R.id.slide_folders_button);
		slideFoldersButton.setEnabled(enabled);
		// Grey out folders list and make disable the controls
		ListView foldersListView = (ListView) bottomSlidingMenu.findViewById(R.id.folders_list);
		foldersListView.setEnabled(enabled);
		// Folders list is clickable by default in ListView. Need to explicitly turn it off
		// when the folders should become inaccessible
		foldersListView.setClickable(enabled);
	}
	
	/**
	 * Forwards touches on the messages cover view to the top sliding menu.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every event so nothing under the cover view receives it.
		topSlidingMenu.onTouchEvent(event);
		return true;
	}
}

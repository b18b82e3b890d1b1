// Stand-in for the SlidingMenu library, used by LayoutController and SlidingMenuListener (folders and accounts panes).
// Child 0 is the behind pane, child 1 the above pane; while the menu shows, the above pane is moved right leaving behindOffset px of it
// beside the behind pane.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final int touchSlop;
	private int behindOffset;
	private boolean showing, slidingEnabled = true, downOnBehind;
	private float downX, downY;
	private long downTime = -1;
	private OnOpenListener openListener;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		requestLayout();
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	/**
	 * The animate argument is ignored in this stub: the panes jump at once and the open and opened
	 * (or close and closed) listeners fire back to back, whereas the library slides the above pane
	 * when animate is true and calls the opened or closed listener only after the slide ends.
	 */
	public void toggle(boolean animate) {
		showing = !showing;
		placePanes();
		if (showing) {
			if (openListener != null) openListener.onOpen();
			if (openedListener != null) openedListener.onOpened();
		} else {
			if (closeListener != null) closeListener.onClose();
			if (closedListener != null) closedListener.onClosed();
		}
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	// The behind pane is as wide as the part the above pane leaves uncovered.
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		if (getChildCount() < 2) return;
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - behindOffset), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placePanes();
	}

	private void placePanes() {
		if (getChildCount() < 2) return;
		getChildAt(0).setVisibility(showing ? VISIBLE : INVISIBLE);
		getChildAt(1).setTranslationX(showing ? Math.max(0, getWidth() - behindOffset) : 0);
	}

	private void down(MotionEvent e) {
		downX = e.getRawX();
		downY = e.getRawY();
		downTime = e.getDownTime();
	}

	// Closed: a drag to the right opens. Showing: a touch on the visible part of the above pane is taken
	// (a tap or a drag to the left closes), and a drag to the left anywhere closes.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (!slidingEnabled || getChildCount() < 2) return false;
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			down(e);
			boolean onAbove = showing && e.getX() >= getChildAt(1).getX();
			downOnBehind = showing && !onAbove;
			// Keeps an enclosing menu from taking the gesture this menu may need.
			if (!downOnBehind && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			return onAbove;
		}
		float dx = e.getRawX() - downX;
		return e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(dx) > touchSlop
				&& Math.abs(dx) > Math.abs(e.getRawY() - downY) && (showing ? dx < 0 : dx > 0);
	}

	// Also receives the events LayoutController forwards from the messages cover view.
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!slidingEnabled) return false;
		// Unlike the library, where the above pane follows the finger during move events, this
		// stub never drags it and decides only on the up event.
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (e.getDownTime() != downTime) downOnBehind = false;
			down(e);
			break;
		case MotionEvent.ACTION_UP:
			float dx = e.getRawX() - downX;
			boolean tap = Math.abs(dx) <= touchSlop && Math.abs(e.getRawY() - downY) <= touchSlop;
			downTime = -1;
			if (showing ? dx < -touchSlop || tap && !downOnBehind : dx > touchSlop) toggle(true);
			break;
		default:
			break;
		}
		return true;
	}
}

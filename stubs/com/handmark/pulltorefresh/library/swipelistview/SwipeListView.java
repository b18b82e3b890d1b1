// Stand-in for the pull-to-refresh library's swipe list, the messages list of MessagesListController.
// The inner ListView has the refresh header as its one header view (position 0). A row's child with id "front"
// slides left by a horizontal drag to show the row under it (id "back"); a click on the front reports its position.
package com.handmark.pulltorefresh.library.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class SwipeListView extends PullToRefreshBase<ListView> {

	/**
	 * The library also has SWIPE_MODE_RIGHT, which this stub lacks, so only left drags open rows.
	 */
	public static final int SWIPE_MODE_NONE = 0, SWIPE_MODE_BOTH = 1, SWIPE_MODE_LEFT = 3;

	private final int frontId;
	private final List<Integer> opened = new ArrayList<Integer>();
	/**
	 * Starts at LEFT, while the library defaults to SWIPE_MODE_BOTH.
	 */
	private int swipeMode = SWIPE_MODE_LEFT;
	private SwipeListViewListener swipeListener;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontId = getResources().getIdentifier("front", "id", context.getPackageName());
		final ListView list = getRefreshableView();
		list.addHeaderView(getHeaderView(), null, false);
		list.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				View front = child.findViewById(frontId);
				if (front != null) front.setOnClickListener(v -> clickFront(list.getPositionForView(v)));
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (view.findViewById(frontId) != null) clickFront(position);
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) closeOpenedItems();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new Rows(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		return list.getChildCount() == 0
				|| list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int count = list.getChildCount();
		return count == 0 || list.getLastVisiblePosition() >= list.getCount() - 1
				&& list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		opened.clear();
		getRefreshableView().setAdapter(adapter);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		swipeListener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void closeOpenedItems() {
		for (Integer position : new ArrayList<Integer>(opened)) {
			closeAnimate(position);
		}
	}

	/**
	 * Jumps closed at once, where the library animates the front view back.
	 */
	public void closeAnimate(int position) {
		if (opened.contains(position)) setOpen(position, false);
	}

	private boolean isSwipeRow(int position) {
		ListAdapter adapter = getRefreshableView().getAdapter();
		return position >= 0 && adapter != null && position < adapter.getCount() && adapter.getItemViewType(position) >= 0;
	}

	private void clickFront(int position) {
		if (swipeListener != null && isSwipeRow(position)) swipeListener.onClickFrontView(position);
	}

	private View front(int position) {
		ListView list = getRefreshableView();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row == null ? null : row.findViewById(frontId);
	}

	private void setOpen(int position, boolean open) {
		View front = front(position);
		// Slides the front view its full width, unlike the library, which stops at a configured
		// offset.
		if (front != null) front.setTranslationX(open ? -front.getWidth() : 0);
		if (open == opened.contains(position)) return;
		if (open) {
			opened.add(position);
			if (swipeListener != null) swipeListener.onOpened(position, false);
		} else {
			opened.remove(Integer.valueOf(position));
			if (swipeListener != null) swipeListener.onClosed(position, false);
		}
	}

	private class Rows extends ListView {
		private float downX, downY;
		private int position = INVALID_POSITION;
		private boolean swiping, wasOpen;

		Rows(Context context) {
			super(context);
		}

		@Override
		protected void layoutChildren() {
			super.layoutChildren();
			for (int i = 0; i < getChildCount(); i++) {
				int p = getFirstVisiblePosition() + i;
				View front = getChildAt(i).findViewById(frontId);
				if (front != null && !(swiping && p == position)) {
					front.setTranslationX(opened.contains(p) ? -front.getWidth() : 0);
				}
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent e) {
			return swipe(e) || super.onInterceptTouchEvent(e);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			return swipe(e) || super.onTouchEvent(e);
		}

		// A left drag opens a closed row, a right drag closes an open one; only rows whose view type is
		// not ignored and that have a front view swipe.
		private boolean swipe(MotionEvent e) {
			float dx = e.getX() - downX;
			View front;
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = e.getX();
				downY = e.getY();
				swiping = false;
				position = pointToPosition((int) downX, (int) downY);
				wasOpen = opened.contains(position);
				if (wasOpen) getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			case MotionEvent.ACTION_MOVE:
				if (!swiping) {
					if (swipeMode == SWIPE_MODE_NONE || Math.abs(dx) <= touchSlop
							|| Math.abs(dx) <= Math.abs(e.getY() - downY) || (wasOpen ? dx < 0 : dx > 0 || !canOpen())) {
						return false;
					}
					swiping = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					MotionEvent cancel = MotionEvent.obtain(e);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (swipeListener != null) {
						if (wasOpen) {
							swipeListener.onStartClose(position, false);
						} else {
							swipeListener.onStartOpen(position, 0, false);
						}
					}
				}
				front = front(position);
				if (front != null) {
					front.setTranslationX(Math.max(-front.getWidth(), Math.min(0, (wasOpen ? -front.getWidth() : 0) + dx)));
				}
				if (swipeListener != null) swipeListener.onMove(position, dx);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!swiping) return false;
				swiping = false;
				front = front(position);
				float quarter = (front == null ? getWidth() : front.getWidth()) / 4f;
				boolean up = e.getActionMasked() == MotionEvent.ACTION_UP;
				// A quarter of the width decides here, while the library needs half the width or a
				// fast enough fling.
				setOpen(position, wasOpen ? !(up && dx > quarter) : up && -dx > quarter);
				return true;
			default:
				return swiping;
			}
		}

		private boolean canOpen() {
			if (!isSwipeRow(position) || front(position) == null) return false;
			int mode = swipeListener == null ? -1 : swipeListener.onChangeSwipeMode(position);
			mode = mode == -1 ? swipeMode : mode;
			return mode == SWIPE_MODE_LEFT || mode == SWIPE_MODE_BOTH;
		}
	}
}

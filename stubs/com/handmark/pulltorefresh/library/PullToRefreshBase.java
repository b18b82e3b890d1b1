// Stand-in for the pull-to-refresh library's base view, used by MessagesListController through SwipeListView.
// Pulling down at the start or up at the end past a threshold and releasing refreshes; states are reported to the listeners.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<V extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final int touchSlop;
	private final int pullThreshold;
	private final V refreshableView;
	private final LinearLayout headerView, footerView;
	private final TextView headerLoadingView, footerLoadingView;
	/**
	 * The default mode is BOTH here, while the library defaults to PULL_FROM_START.
	 */
	private Mode mode = Mode.BOTH, direction = Mode.PULL_FROM_START;
	private State state = State.RESET;
	private OnRefreshListener2<V> refreshListener;
	private OnPullEventListener<V> pullEventListener;
	private float downX, downY;
	private boolean pulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A fixed 64 dp threshold, whereas the library divides the pull by a friction factor and
		// compares it with the header's height.
		pullThreshold = (int) (64 * getResources().getDisplayMetrics().density);
		headerLoadingView = loadingView(context);
		headerView = new LinearLayout(context);
		headerView.addView(headerLoadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footerLoadingView = loadingView(context);
		footerView = new LinearLayout(context);
		footerView.addView(footerLoadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView loadingView(Context context) {
		TextView view = new TextView(context);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setVisibility(GONE);
		return view;
	}

	protected abstract V createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final V getRefreshableView() {
		return refreshableView;
	}

	public View getHeaderView() {
		return headerView;
	}

	public View getFooterView() {
		return footerView;
	}

	public View getHeaderLoadingView() {
		return headerLoadingView;
	}

	public View getFooterLoadingView() {
		return footerLoadingView;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final State getState() {
		return state;
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
	}

	public final void setOnRefreshListener(OnRefreshListener2<V> listener) {
		refreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<V> listener) {
		pullEventListener = listener;
	}

	public final void setRefreshing() {
		if (isRefreshing()) return;
		direction = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
		setState(State.MANUAL_REFRESHING);
		callRefreshListener();
	}

	public final void onRefreshComplete() {
		if (isRefreshing()) setState(State.RESET);
	}

	private boolean permits(Mode direction) {
		return mode == direction || mode == Mode.BOTH;
	}

	private void callRefreshListener() {
		if (refreshListener == null || !permits(direction)) return;
		if (direction == Mode.PULL_FROM_START) {
			refreshListener.onPullDownToRefresh(this);
		} else {
			refreshListener.onPullUpToRefresh(this);
		}
	}

	/**
	 * Only shows or hides a text label and nothing scrolls, unlike the library, which slides an
	 * animated loading layout into view.
	 */
	private void setState(State state) {
		this.state = state;
		TextView shown = direction == Mode.PULL_FROM_START ? headerLoadingView : footerLoadingView;
		headerLoadingView.setVisibility(GONE);
		footerLoadingView.setVisibility(GONE);
		if (state != State.RESET) {
			// Fixed English strings, where the library takes its labels from resources.
			shown.setText(state == State.PULL_TO_REFRESH ? "Pull to refresh"
					: state == State.RELEASE_TO_REFRESH ? "Release to refresh" : "Loading\u2026");
			shown.setVisibility(VISIBLE);
		}
		if (pullEventListener != null) pullEventListener.onPullEvent(this, state, direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return pull(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return pull(e) || e.getActionMasked() == MotionEvent.ACTION_DOWN && mode != Mode.DISABLED;
	}

	private boolean pull(MotionEvent e) {
		if (mode == Mode.DISABLED || isRefreshing()) {
			pulling = false;
			return false;
		}
		float dy = e.getY() - downY;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			pulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!pulling) {
				if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(e.getX() - downX)) return false;
				if (dy > 0 && permits(Mode.PULL_FROM_START) && isReadyForPullStart()) {
					direction = Mode.PULL_FROM_START;
				} else if (dy < 0 && permits(Mode.PULL_FROM_END) && isReadyForPullEnd()) {
					direction = Mode.PULL_FROM_END;
				} else {
					return false;
				}
				pulling = true;
			}
			State pulled = pulledFar(dy) ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			if (pulled != state) setState(pulled);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) return false;
			pulling = false;
			if (e.getActionMasked() == MotionEvent.ACTION_UP && pulledFar(dy)) {
				setState(State.REFRESHING);
				callRefreshListener();
			} else {
				setState(State.RESET);
			}
			return true;
		default:
			return pulling;
		}
	}

	private boolean pulledFar(float dy) {
		return (direction == Mode.PULL_FROM_START ? dy : -dy) >= pullThreshold;
	}
}

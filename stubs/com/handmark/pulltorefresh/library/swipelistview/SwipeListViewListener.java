// Stand-in for the swipe list listener of the pull-to-refresh library, implemented by MessagesListController.
package com.handmark.pulltorefresh.library.swipelistview;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	int onChangeSwipeMode(int position);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceEnded();

	void onChoiceStarted();

	void onFirstListItem();

	void onLastListItem();
}

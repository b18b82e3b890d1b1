/*
 * Drives the main screen's message list. It keeps a MessageFilter (folder, read/starred option,
 * search text and targets) and a MutableFilteredMessagesList that the MessageAdapter shows in a
 * SwipeListView, and it rebuilds that list from the local store whenever the folder, filter option
 * or search changes. Pull-down and pull-up gestures ask the messages service to receive mail for
 * the current folder. The service's callbacks reach this controller on the UI thread through
 * ReceiveMailUIHandler and insert, patch or drop single messages in place. Flag and drop updates
 * can set a pending-refresh flag that the swipe listener consumes when a row closes. After
 * onDestroy, every service callback here returns without touching the list.
 */
package com.lanrinix.mail.activity.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.swipelistview.SwipeListView;
import com.handmark.pulltorefresh.library.swipelistview.SwipeListViewListener;
import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ComposeMailActivity;
import com.lanrinix.mail.activity.MailDetailsActivity;
import com.lanrinix.mail.activity.MailThreadActivity;
import com.lanrinix.mail.activity.MainActivity;
import com.lanrinix.mail.adapter.MessageAdapter;
import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailFolder.Kind;
import com.lanrinix.mail.model.MailThread;
import com.lanrinix.mail.model.MutableFilteredMessagesList;
import com.lanrinix.mail.model.OutgoingMailMessage.SendType;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.MailFoldersService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.MessageFilter.ContainsTarget;
import com.lanrinix.mail.service.ReceiveMailHandler;
import com.lanrinix.mail.service.UpdateMailMessageFlagHandler;
import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;
import com.lanrinix.mail.util.NetworkUtil;
import com.lanrinix.mail.util.NetworkUtil.ConnectivityStatus;
import com.lanrinix.mail.view.FilterMenu;
import com.lanrinix.mail.view.MessageCell;
import com.lanrinix.mail.view.MessageCell.MessageCellListener;
import com.lanrinix.mail.view.SearchCell;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.ThemeDialog.ThemeDialogResult;
import com.lanrinix.mail.view.Toolbar;
import com.lanrinix.mail.view.helper.ColorModificationUtil;
import com.lanrinix.mail.view.helper.ColorTransformUtil;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the service handler interfaces itself: delete and archive calls pass this controller
 * directly, while receive and flag-update calls pass a ReceiveMailUIHandler that relays to the
 * same methods on the UI thread.
 */
public class MessagesListController implements ReceiveMailHandler, UpdateMailMessageFlagHandler, AppearanceObserver, PullToRefreshBase.OnPullEventListener<ListView>, PullToRefreshBase.OnRefreshListener2<ListView>, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	protected static final String TAG = MessagesListController.class.getSimpleName();

	protected static final int MAX_VISIBLE_MESSAGES = 30;

	protected MainActivity mainActivity;

	/**
	 * Shown and hidden by changing its layout height, not its visibility; see
	 * expandBulkEditToolbar and collapseBulkEditToolbar.
	 */
	protected Toolbar bulkEditToolbar;
	private ImageButton selectAllButton;
	private ImageButton deleteSelectedButton;
	private ImageButton markSelectedReadButton;
	private ImageButton archiveSelectedButton;

	private FilterMenu filterMenu;

	protected SwipeListView messagesListView;
	protected MessageAdapter messagesAdapter;

	/**
	 * The live query behind the list. A folder id of -1 means no folder is open. The filter radio
	 * buttons replace this object with a new one instead of editing it.
	 */
	protected MessageFilter messagesFilter;

	/**
	 * Backing list of the adapter. List view positions are offset from indexes in this list; the
	 * swipe listener subtracts 2 to map a position to an index.
	 */
	protected MutableFilteredMessagesList messagesList;
	/**
	 * Searched by getMessageCellWithMessageId to find the on-screen cell for a message id. This
	 * class creates it empty and reads it, but never adds cells to it itself.
	 */
	protected List<MessageCell> existingCells;

	/**
	 * List view position of the row currently swiped open, or -1 when no row is open.
	 */
	protected int openedItemPosition = -1;
	/**
	 * Set when an update has patched a message in place without re-running the filter; onClosed
	 * then runs performPendingRefresh, which also clears it.
	 */
	protected boolean shouldPerformPendingRefresh = false;

	private TextView emptyFolderPlaceholder;

	private Toolbar outboxMessagesToolbar;
	private TextView outboxMessagesTextView;
	private boolean isDestroyed = false;
	private boolean didReceiveMemoryError = false;

	/**
	 * Order matters: mainActivity must be set before any findViewById call, and prepareDataStorage
	 * must create the adapter before the list view is given it and before the search cell is taken
	 * from it.
	 */
	public MessagesListController(MainActivity mainActivity) {
		attachToMainActivity(mainActivity);

		prepareDataStorage();
		configureMessagesListView();
		configureFilterMenu();
		configureBulkEditToolbar(mainActivity);
		configureSearchCell(mainActivity);
		configureSentMessagesToolbar(mainActivity);
	}

	private void configureSentMessagesToolbar(MainActivity mainActivity) {
		outboxMessagesToolbar = (Toolbar) mainActivity.findViewById(R.id.sent_messages_toolbar);
		outboxMessagesTextView = (TextView) mainActivity.findViewById(R.id.sent_messages_textview);
	}

	/**
	 * Leaves the toolbar untouched when the saved account id has no matching account. Example: 3
	 * outbox messages give the text "3" followed directly by the plural resource string, with no
	 * separator added here; exactly 1 selects the singular string. A count of 0 hides the toolbar
	 * entirely.
	 */
	public void updateOutboxMessagesToolbar() {
		long currentAccountId = 
				new ApplicationSettings(mainActivity.getApplicationContext()).getSavedAccountId();

		if (accountExists(currentAccountId)) {
			MailFolder outbox = mainActivity.getMailFoldersService().getFolderByKind(Kind.OUTBOX, currentAccountId);
			long outboxMessagesCount = mainActivity.getMailFoldersService().getNumberOfMessages(outbox);
			if (outboxMessagesCount > 0) {
				outboxMessagesToolbar.setVisibility(View.VISIBLE);
				String s = (outboxMessagesCount == 1) ? 
						mainActivity.getString(R.string.number_message_to_send) : mainActivity.getString(R.string.number_messages_to_send);				
				outboxMessagesTextView.setText(String.valueOf(outboxMessagesCount) + s);
			} 
			else {
				outboxMessagesToolbar.setVisibility(View.GONE);
			} 
			outboxMessagesToolbar.requestLayout();
		}
	}

	private boolean accountExists(long accountId) {
		return mainActivity.getMailAccountsService().find(accountId) != null;
	}

	private void configureSearchCell(MainActivity mainActivity) {
		SearchCell searchCell = messagesAdapter.getSearchCell(mainActivity);
		EditText searchField = searchCell.getSearchField();
		searchField.setOnEditorActionListener(new SearchFieldKeyboardListener());
	}

	private void configureBulkEditToolbar(MainActivity mainActivity) {
		bulkEditToolbar = (Toolbar) mainActivity.findViewById(R.id.bulk_edit_toolbar);
		selectAllButton = (ImageButton) mainActivity.findViewById(R.id.select_all_button);
		deleteSelectedButton = (ImageButton) mainActivity.findViewById(R.id.delete_selected_button);
		markSelectedReadButton = (ImageButton) mainActivity.findViewById(R.id.mark_selected_read_button);
		archiveSelectedButton = (ImageButton) mainActivity.findViewById(R.id.archive_selected_button);

		selectAllButton.setOnClickListener(this);
		deleteSelectedButton.setOnClickListener(this);
		markSelectedReadButton.setOnClickListener(this);
		archiveSelectedButton.setOnClickListener(this);
	}

	/**
	 * Registers for theme changes so that updateAppearance recolours the list; finalize removes
	 * the registration.
	 */
	private void attachToMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		this.mainActivity.getAppearance().addObserver(this);
	}

	/**
	 * Unregisters the appearance observer only when the garbage collector finalizes this object.
	 */
	@Override
	protected void finalize() throws Throwable {
		mainActivity.getAppearance().removeObserver(this);
		super.finalize();
	}

	private void prepareDataStorage() {
		messagesList = new MutableFilteredMessagesList();
		// Starts with no folder (-1), no read or starred constraint, no search text and an empty
		// target set.
		messagesFilter = createMessageFilter(-1, null, null, null, new HashSet<MessageFilter.ContainsTarget>());
		messagesAdapter = new MessageAdapter(messagesList, this, new LocalMessageCellListener());
	}

	private void configureFilterMenu() {
		filterMenu = (FilterMenu) mainActivity.findViewById(R.id.filter_radiogroup);
		filterMenu.setOnCheckedChangeListener(this);
	}

	private void configureMessagesListView() {
		messagesListView = (SwipeListView) mainActivity.findViewById(R.id.messages_list);		
		messagesListView.setAdapter(messagesAdapter);
		messagesListView.setOnRefreshListener(this);
		messagesListView.setOnPullEventListener(this);
		messagesListView.setSwipeListViewListener(new LocalSwipeListViewListener());
		existingCells = new ArrayList<MessageCell>();
		emptyFolderPlaceholder = (TextView) mainActivity.findViewById(R.id.empty_folder_placeholder);
	}

	//OPEN FOLDER
	
	public void openFolder(long folderId, boolean resetSearch) {
		// Closes any swiped row and ends any refresh animation before the list is emptied, so no
		// open row or spinner refers to the old folder.
		messagesListView.closeOpenedItems();
		messagesListView.onRefreshComplete();

		clearList(resetSearch);
		setSearchModeEnabled(false);

		// An unknown folder leaves the list empty and the filter's folder id at -1, as clearList
		// set it.
		if (folderExists(folderId) == false) {
			Log.w(TAG, "Attention! User tried to open folder #" + folderId);
		}		
		else {
			if (messagesFilter.getFolderId() == folderId && messagesList.size() > 0) {
				Log.i(TAG, "Folder #" + folderId + " is already opened");
			}				
			else {
				messagesFilter.setFolderId(folderId);

				// With resetSearch, the search text and targets are dropped and the "all" filter
				// option is checked again.
				if (resetSearch) {
					messagesFilter.setContainsText(null);
					messagesFilter.setContainsTextTargets(new HashSet<MessageFilter.ContainsTarget>());
					filterMenu.check(R.id.filter_option_all, true);
				}

				// Shows cached messages first. When the cache gives nothing, the mode is narrowed
				// to PULL_FROM_START so setRefreshing starts a refresh from the top, then widened
				// back to BOTH so both pull gestures work again.
				loadMessagesFromDB();
				messagesAdapter.deselectAllMessages();

				if (messagesList.size() <= 0) {
					messagesListView.setMode(Mode.PULL_FROM_START);
					messagesListView.setRefreshing();
					messagesListView.setMode(Mode.BOTH);
				}
			}
		}
	}

	public void closeHelperMenus() {
		messagesListView.closeOpenedItems();
	}

	//FORCE BACKGROUND FETCHING FROM SERVER

	public void forceFetchFromServer() {
		// Empties the list but keeps the filter, so the refresh started below fetches the same
		// folder and search again.
		clearMessages();
		messagesAdapter.notifyDataSetChanged();

		messagesListView.setMode(Mode.PULL_FROM_START);
		messagesListView.setRefreshing();
		messagesListView.setMode(Mode.BOTH);
	}

	//LIST CLEARENCE AND MESSAGES LOADING

	public void clearList(boolean resetSearch) {
		// Setting the folder id to -1 detaches the filter from any folder; openFolder sets the
		// real id afterwards.
		messagesFilter.setFolderId(-1);

		if (resetSearch) {
			messagesFilter.setContainsTextTargets(new HashSet<MessageFilter.ContainsTarget>());
			messagesFilter.setContainsText(null);
			// Clearing the visible search field keeps it in step with the filter's cleared text.
			messagesAdapter.getSearchCell(mainActivity).getSearchField().setText("");
		}

		// Selections are dropped and the bulk edit toolbar collapsed because the selected messages
		// are no longer in the list.
		clearMessages();
		messagesAdapter.notifyDataSetChanged();
		messagesAdapter.deselectAllMessages();
		collapseBulkEditToolbar();
	}

	/**
	 * Rebuilds the list from scratch from the store, then notifies the adapter once; gives the
	 * same result as filtrateMessages.
	 */
	public void loadMessagesFromDB() {
		clearMessages();
		addMessages(getFilteredMessages(messagesFilter));
		messagesAdapter.notifyDataSetChanged();
	}

	/**
	 * Skips the reload while a row is swiped open or the list is pulled or refreshing, so rows do
	 * not shift under an open item or a running refresh. It therefore runs only with no open row
	 * and the view in RESET or another state not listed.
	 */
	public void safelyLoadMessagesFromDB() {
		if (openedItemPosition == -1 
				&& messagesListView.getState() != State.MANUAL_REFRESHING 
				&& messagesListView.getState() != State.OVERSCROLLING 
				&& messagesListView.getState() != State.PULL_TO_REFRESH 
				&& messagesListView.getState() != State.REFRESHING 
				&& messagesListView.getState() != State.RELEASE_TO_REFRESH) {
			loadMessagesFromDB();
		}			
	}

	//GET MESSAGES
	
	public void pullMessagesFromServer() {
		// Uses -1 as the last message id, the form used by pull-down and by pull-up on an empty
		// list.
		pullMessagesFromServer(-1);
	}

	/**
	 * Results come back through ReceiveMailUIHandler, which ends the refresh animation in
	 * onMessagesProcessingCompleted or the error callbacks. Each failure path here must end it
	 * directly, otherwise the spinner stays.
	 */
	public void pullMessagesFromServer(long lastMessageId) {
		if (folderExists(messagesFilter.getFolderId())) {
			try {
				mainActivity.getMailMessagesService().receiveMessages(
						messagesFilter.getFolderId(), lastMessageId, new ReceiveMailUIHandler(mainActivity));
			} 
			catch (RemoteException e) {
				mainActivity.showToast(getResources().getString(R.string.exception_on_fetching_messages));
				messagesListView.onRefreshComplete();
				e.printStackTrace();
			}
		}
		else {
			// The open folder no longer exists, so the list and search are reset as well as the
			// spinner stopped.
			Log.w(TAG, "Attention! Attempt to pull nonexistent folder.");
			messagesListView.onRefreshComplete();
			clearList(true);
		}
	}

	//OnPULL & OnPULL EVENT LISTENERS
	
	@Override
	public void onPullEvent(PullToRefreshBase<ListView> refreshView, 
			PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
		// Swiping is turned off only while the user drags or is about to release for refresh,
		// and allowed to the left in every other state. Open rows are closed in every state.
		switch (state) {
		case PULL_TO_REFRESH:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
			break;
		case RESET:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			break;
		case MANUAL_REFRESHING:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			break;
		case OVERSCROLLING:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			break;
		case REFRESHING:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			break;
		case RELEASE_TO_REFRESH:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
			break;
		default:
			messagesListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			break;
		}
		messagesListView.closeOpenedItems();
	}

	/**
	 * Pulls only while connected; when disconnected, the dialog shown by
	 * performConnectivityStatusCheck ends the refresh once dismissed.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (performConnectivityStatusCheck()) {
			pullMessagesFromServer();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (performConnectivityStatusCheck()) {
			// Pull-up anchors the fetch on the last message in the list. Example: with 25
			// messages, the id of the message at index 24 is passed; an empty list has no anchor
			// and uses -1.
			int messagesSize = messagesList.size();
			if (messagesSize == 0) {
				pullMessagesFromServer();
			} 
			else {
				MailBoxMessage lastMessage = messagesList.get(messagesSize - 1);        	  
				pullMessagesFromServer(lastMessage.getId());
			}
		}

	}

	//MESSAGE LISTENERS/COUNTERS

	@Override
	public void onGeneralError(int errorCode) {
		// Any general error ends the refresh animation and closes open rows; no message is shown
		// to the user here.
		if (!isDestroyed) {
			messagesListView.closeOpenedItems();
			messagesListView.onRefreshComplete();
		}			
	}

	@Override
	public void onMessageProcessError(final long uid, final String errDescription, final int errorCode) {
		if (!isDestroyed) {
			messagesListView.closeOpenedItems();
			messagesListView.onRefreshComplete();		

			// Only the storage error sets this flag. The storage dialog is held back until
			// onMessagesProcessingCompleted, so one batch shows it once, not once per failing
			// message.
			if (errorCode == BackgroundMailServiceContract.RSP_ERR_NO_STORAGE_SPACE_AVAILABLE) {
				didReceiveMemoryError = true;
			}
		}			
	}

	private void showMemoryProblemErrorDialog() {
		String message = mainActivity.getString(R.string.not_enough_storage_space_error);
		String dialogTitle = mainActivity.getString(R.string.not_enough_storage_space_error_dialog_caption);
		
		ThemeDialog dialog = new ThemeDialog(mainActivity);
        dialog.setMessage(message);
        dialog.setTitle(dialogTitle);
        dialog.setButtons(ThemeDialog.BUTTON_OK);
        dialog.show();	
	}

	@Override
	public void onMessagesProcessingCompleted() {
		if (!isDestroyed) {
			messagesListView.onRefreshComplete();	
			
			if (didReceiveMemoryError) {
				// The flag is cleared before the dialog is shown so that the next batch starts
				// without a stale error.
				didReceiveMemoryError = false;
				showMemoryProblemErrorDialog();
			}
		}			
	}

	@Override
	public void onMessageCreated(long messageId) {
		if (!isDestroyed) {
			// Folder counters are refreshed even when the new message does not match the current
			// filter and is not shown.
			mainActivity.onFolderCounterUpdate();

			MailBoxMessage createdMessage = mainActivity.getMailMessagesService().find(messageId);
			// A message already in the list is not inserted twice.
			if (getMessageWithId(messageId) != null) {
				Log.w(TAG, "Tried to create already existing message. Aborting...");
			}
			else if (messageFitsCurrentFilter(createdMessage)){
				// Open rows are closed before inserting, since the insert shifts the positions of
				// all rows after it.
				messagesListView.closeOpenedItems();
				// getMessageInsertLocation picks the index that keeps the list's ordering, instead
				// of appending.
				addMessage(messagesList.getMessageInsertLocation(createdMessage), createdMessage);
				messagesAdapter.notifyDataSetChanged();
			}
		}			
	}	

	@Override
	public void onMessageFlagUpdated(long messageId, MailMessageFlag flag, boolean newValue) {
		if (!isDestroyed) {
			// Only SEEN and STARRED change folder counters; other flags skip the counter refresh.
			if (flag == MailMessageFlag.SEEN || flag == MailMessageFlag.STARRED) {
				mainActivity.onFolderCounterUpdate();
			}

			MailBoxMessage updatedMessage = getMessageWithId(messageId);			
			// A message missing from the list is loaded from the store and shown only if it now
			// matches the filter; otherwise nothing more is done.
			if (updatedMessage == null) {
				updatedMessage = mainActivity.getMailMessagesService().find(messageId);
				if (messageFitsCurrentFilter(updatedMessage)) {
					addMessage(updatedMessage);
					messagesAdapter.notifyDataSetChanged();
				} 
				else {
					return;
				}			
			}

			switch(flag) {
			case SEEN:
				updatedMessage.setRead(newValue);
				break;

			case STARRED:
				updatedMessage.setStarred(newValue);
				break;

			default:
				Log.w(TAG, "Unexpected behavior while updating messages flags!");
			}

			// The visible cell, if any, is updated directly because the adapter is not notified
			// for flag changes.
			MessageCell messageCell = getMessageCellWithMessageId(messageId);
			if (messageCell != null) {
				messageCell.setRead(updatedMessage.isRead());
				messageCell.setStarred(updatedMessage.isStarred());
			}

			messagesListView.closeOpenedItems();
			// The filter is not re-run yet. Example: under the "unread" option, a message just
			// marked read keeps its row until the next onClosed runs performPendingRefresh, which
			// then drops it.
			shouldPerformPendingRefresh = true;
		}			
	}	

	@Override
	public void onMessageUpdated(long messageId, boolean isRead, boolean isStarred) {
		if (isDestroyed) {
			return;
		}
		mainActivity.onFolderCounterUpdate();

		MailBoxMessage updatedMessage = getMessageWithId(messageId);			
		if (updatedMessage == null) {
			updatedMessage = mainActivity.getMailMessagesService().find(messageId);
			if (messageFitsCurrentFilter(updatedMessage)) {
				addMessage(updatedMessage);
				messagesAdapter.notifyDataSetChanged();
			} 
			else {
				return;
			}			
		}

		updatedMessage.setRead(isRead);
		updatedMessage.setStarred(isStarred);

		MessageCell messageCell = getMessageCellWithMessageId(messageId);
		if (messageCell != null) {
			messageCell.setRead(isRead);
			messageCell.setStarred(isStarred);
		}

		messagesListView.closeOpenedItems();
		shouldPerformPendingRefresh = true;
	}

	@Override
	public void onMessageDropped(long messageId) {
		if (!isDestroyed) {
			messagesListView.closeOpenedItems();
			// The message leaves the backing list at once; only the adapter notification waits for
			// the row to close when a row is open, as openedItemPosition is above 0.
			removeMessageWithId(messageId);
			mainActivity.onFolderCounterUpdate();

			if (openedItemPosition > 0) {
				shouldPerformPendingRefresh = true;
			} 
			else {
				messagesAdapter.notifyDataSetChanged();
			}
		}			
	}

	//APPEARANCE OBSERVER
	
	@Override
	public void updateAppearance() {
		// Account colours are used only when the theme colour maps to
		// ColorTransformUtil.COLOR.ONE_INBOX. The four loading and header/footer views all get the
		// shade getDarkerColor derives with factor 0.7.
		int themeColor = mainActivity.getAppearance().getThemeColor();

		messagesAdapter.setThemeColor(themeColor);
		messagesAdapter.setUseAccountColor(
				ColorTransformUtil.transformInt(themeColor) == ColorTransformUtil.COLOR.ONE_INBOX);

		messagesListView.getHeaderLoadingView().setBackgroundColor(getDarkerColor(themeColor));
		messagesListView.getFooterLoadingView().setBackgroundColor(getDarkerColor(themeColor));
		messagesListView.getHeaderView().setBackgroundColor(getDarkerColor(themeColor));
		messagesListView.getFooterView().setBackgroundColor(getDarkerColor(themeColor));
	}

	//FILTERS FOR UI LIST
	
	@Override
	public void onCheckedChanged(RadioGroup filterMenu, int checkedId) {
		// Each option rebuilds the filter but keeps the folder id, search text and search targets.
		switch (checkedId) {
		case R.id.filter_option_all:
			showAllMessages();
			break;
		case R.id.filter_option_starred:
			showStarredMessages();
			break;
		case R.id.filter_option_unread:
			showUnreadMessages();
			break;
		default:
			Log.w(TAG, "Unknown filter selected!");
		}
	}

	/**
	 * Both flags null: createMessageFilter sets neither, so read and starred are not constrained.
	 */
	private void showAllMessages() {
		messagesFilter = createMessageFilter(messagesFilter.getFolderId(), null, null, 
				messagesFilter.getContainsText(), messagesFilter.getContainsTextTargets());
		filtrateMessages();
	}

	/**
	 * Second argument true constrains starred; read stays unconstrained.
	 */
	private void showStarredMessages() {
		messagesFilter = createMessageFilter(messagesFilter.getFolderId(), true, null, 
				messagesFilter.getContainsText(), messagesFilter.getContainsTextTargets());
		filtrateMessages();
	}

	private void showUnreadMessages() {
		// Argument order is (starred, read): null leaves starred open and false asks for unread
		// messages only.
		messagesFilter = createMessageFilter(messagesFilter.getFolderId(), null, false, 
				messagesFilter.getContainsText(), messagesFilter.getContainsTextTargets());
		filtrateMessages();
	}

	/**
	 * Clears and refills from the store with the current filter, then notifies the adapter once.
	 */
	protected void filtrateMessages() {
		clearMessages();
		addMessages(getFilteredMessages(messagesFilter));
		messagesAdapter.notifyDataSetChanged();
	}

	/**
	 * A null Boolean means the matching setter is never called, leaving MessageFilter's own
	 * default. Search text and targets are set as given, null included.
	 */
	private MessageFilter createMessageFilter(long folderId, Boolean isStarred, Boolean isRead, 
			String searchString, Set<MessageFilter.ContainsTarget> searchTargets) {
		MessageFilter filter = new MessageFilter();
		filter.setFolderId(folderId);
		if (isRead != null) filter.setRead(isRead);
		if (isStarred != null) filter.setStarred(isStarred);
		filter.setContainsText(searchString);
		filter.setContainsTextTargets(searchTargets);

		return filter;
	}

	private boolean messageFitsCurrentFilter(MailBoxMessage message) {
		return mainActivity.getMailMessagesService().messageFitsFilter(messagesFilter, message);
	}

	/**
	 * An unknown folder yields an empty set, so callers end with an empty list rather than
	 * failing.
	 */
	private Collection<MailBoxMessage> getFilteredMessages(MessageFilter filter) {
		Set<MailBoxMessage> set;

		if (folderExists(filter.getFolderId())) {
			set = mainActivity.getMailMessagesService().findAllByFilter(filter);
		}
		else {
			Log.w(TAG, "Attention! Attempt to open nonexistent folder.");
			set = Collections.emptySet();
		}

		return set;
	}

	/**
	 * filtrateMessages already notifies the adapter; the flag is cleared so onClosed does not
	 * refresh again until a new update sets it.
	 */
	protected void performPendingRefresh() {
		filtrateMessages();
		messagesAdapter.notifyDataSetChanged();
		shouldPerformPendingRefresh = false;
	}

	//MESSAGE OPERATIONS

	private MailBoxMessage getMessageWithId(Long id) {
		return messagesList.getMessageWithId(id);
	}

	/**
	 * Linear scan over the known cells; cells without a message are skipped and ids are compared
	 * as long values. Returns null when no cell shows the message.
	 */
	protected MessageCell getMessageCellWithMessageId(Long messageId) {
		List<MessageCell> cells = getExistingCells();		
		for (MessageCell cell : cells) {
			if (cell.getMessage() != null && cell.getMessage().getId() == messageId.longValue()) {
				return cell;
			}
		}
		return null;
	}

	//BULK EDIT TOOLBAR
	
	protected void expandBulkEditToolbar() {
		// Expanding sets the height to the toolbar_height dimension; collapsing sets it to 0.
		// bulkEditToolbarVisible needs both a non-zero height and VISIBLE.
		bulkEditToolbar.getLayoutParams().height = 
				(int) mainActivity.getResources().getDimension(R.dimen.toolbar_height);
		bulkEditToolbar.requestLayout();
	}

	protected void collapseBulkEditToolbar() {
		bulkEditToolbar.getLayoutParams().height = 0;
		bulkEditToolbar.requestLayout();
	}

	protected boolean bulkEditToolbarVisible() {
		return bulkEditToolbar.getLayoutParams().height > 0 
				&& bulkEditToolbar.getVisibility() == View.VISIBLE;
	}

	//COMMON HELPER FUNCTIONS
	
	private boolean folderExists(long folderId) {
		// Returns false when the activity has no folders service, as well as for an unknown id.
		MailFoldersService mailFoldersService = mainActivity.getMailFoldersService();
		return (mailFoldersService != null) && mainActivity.getMailFoldersService().find(folderId) != null;
	}

	protected Resources getResources() {
		return mainActivity.getResources();
	}		

	private int getDarkerColor(int originalColor) {
		return ColorModificationUtil.modifyColorValue(originalColor, 0.7f);
	}

	//PRIVATE INTERFACE

	private void addMessage(MailBoxMessage message) {
		// Every change to messagesList in this class goes through these helpers; none notifies the
		// adapter, so callers notify it themselves or defer the notification.
		messagesList.add(message);
	}

	private void addMessage(int location, MailBoxMessage message) {
		messagesList.add(location, message);
	}

	private void addMessages(Collection<MailBoxMessage> messages) {
		messagesList.addAll(messages);
	}	

	private void removeMessageWithId(Long messageId) {
		messagesList.removeMessageWithId(messageId);
	}

	private void clearMessages() {
		messagesList.clear();
	}

	//BULK EDIT TOOLBAR BUTTONS
	
	@Override
	public void onClick(View button) {
		// The selection is read once and shared by every branch below, including the delayed
		// delete confirmation.
		final Collection<MailBoxMessage> selectedMessages = messagesAdapter.getSelectedMessages();
		final MailMessagesService messagesService = mainActivity.getMailMessagesService();

		// An empty selection, a null entry or a first message with folder id -1 aborts without
		// leaving bulk edit mode.
		if (selectedMessages.contains(null) || selectedMessages.size() == 0 
				|| selectedMessages.iterator().next().getFolderId() == -1) {
			return;
		}

		// The first selected message's folder id is used for the whole batch.
		long folderId = selectedMessages.iterator().next().getFolderId();

		if (button == deleteSelectedButton) {
			// The dialog callback captures this id and the selection; bulk edit mode is quit right
			// after the dialog is shown, before the user answers.
			final long _folderId = folderId; 

			ThemeDialog dialog = new ThemeDialog(mainActivity);
            dialog.setTitle(getResources().getString(R.string.delete_confirmation_dialog_title));
            dialog.setMessage(getResources().getString(R.string.delete_confirmation_dialog_message));
            dialog.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);
            dialog.setListener(new ThemeDialog.ThemeDialogListener() {					
				@Override
				public void onDialogResult(ThemeDialog dialog,
						ThemeDialogResult result) {
					if (result == ThemeDialogResult.RESULT_OK) {
						messagesService.deleteMessages(_folderId, selectedMessages, MessagesListController.this);
					}					
				}
			});
            dialog.show();		 
		}

		if (button == markSelectedReadButton) {
			// Uses ReceiveMailUIHandler so the flag results return on the UI thread through
			// onMessageFlagUpdated.
			messagesService.updateMessagesFlags(folderId, selectedMessages, MailMessageFlag.SEEN, true, 
					new ReceiveMailUIHandler(mainActivity));
		}

		if (button == archiveSelectedButton) {
			// Archiving needs the current account's ARCHIVING_SUPPORTED attribute to read "true"
			// (case-insensitive); a null or other value gives false and a toast instead.
			if (Boolean.valueOf(mainActivity.getMailAccountsService().getAttribute(mainActivity.getCurrentAccountId(), MailAccountAttributes.ARCHIVING_SUPPORTED))) {
				messagesService.archiveMessages(folderId, selectedMessages, this);
			} else {
				mainActivity.showToast(mainActivity.getString(R.string.supported_only_by_gmail));
			}
		}

		if (button == selectAllButton) {
			// Acts as a toggle: with all messages selected it leaves bulk edit mode; otherwise it
			// ticks every known cell and selects all in the adapter.
			if (messagesAdapter.areAllMessagesSelected()) {
				quitBulkEditMode();
			} else {
				for (MessageCell cell : getExistingCells()) {
					cell.setCheckboxSelected(true);
				}
				messagesAdapter.selectAllMessages();
			}
		} else {
			quitBulkEditMode();
		}  
	}

	private void quitBulkEditMode() {
		for (MessageCell cell : getExistingCells()) {
			cell.setCheckboxSelected(false);
		}
		messagesAdapter.deselectAllMessages();
		collapseBulkEditToolbar();
	}

	//SEARCH CELL OPERATIONS
	
	protected void setSearchModeEnabled(boolean enabled) {
		// While searching, pull gestures are disabled and the empty placeholder says there are no
		// results; turning search off restores both.
		if (enabled) {
			emptyFolderPlaceholder.setText(R.string.no_search_results_placeholder);
			messagesListView.setMode(Mode.DISABLED);
		} 
		else {
			emptyFolderPlaceholder.setText(R.string.folder_is_empty_placeholder);
			messagesListView.setMode(Mode.BOTH);
		}
	}

	/**
	 * Applies the search only on the keyboard's search action; returning false for other actions
	 * leaves them to the default handling.
	 */
	class SearchFieldKeyboardListener implements TextView.OnEditorActionListener {

		private Set<MessageFilter.ContainsTarget> getContainsTextTargets() {
			SearchCell cell = messagesAdapter.getSearchCell(mainActivity);
			return cell.getSelector().getSelectedTargets();
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {			    
				String searchString = v.getText().toString();
				Set<ContainsTarget> searchTargets = getContainsTextTargets();

				// An empty query turns search off: null text and an empty target set, so the
				// filter no longer matches on text.
				if (searchString.length() == 0) {
					searchString = null;
					searchTargets = new HashSet<ContainsTarget>();
					setSearchModeEnabled(false);
				}
				else {
					setSearchModeEnabled(true);
				}

				messagesFilter.setContainsText(searchString);
				messagesFilter.setContainsTextTargets(searchTargets);

				filtrateMessages();
				hideKeyboard();
				return true;
			}

			return false;
		}
	}

	protected void hideKeyboard() {
		View focusedView = mainActivity.getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	//LIST VIEW MESSAGE CELL LISTENER
	
	class LocalMessageCellListener implements MessageCellListener {

		/**
		 * Shows the bulk edit toolbar while the adapter has any selected message and hides it once
		 * none are left.
		 */
		@Override
		public void onMessageCellSelected(MessageCell cell, boolean selected) {
			if (messagesAdapter.hasSelectedMessages()) {
				expandBulkEditToolbar();
			}
			else {
				collapseBulkEditToolbar();
			}
		}

		@Override
		public void onMessageCellReplyClick(MessageCell cell) {
			messagesListView.closeOpenedItems();
			startActivityForSendingMail(SendType.REPLY, cell.getMessage().getId());
		}

		@Override
		public void onMessageCellReplyAllClick(MessageCell cell) {
			messagesListView.closeOpenedItems();
			startActivityForSendingMail(SendType.REPLY_TO_ALL, cell.getMessage().getId());
		}

		@Override
		public void onMessageCellForwardClick(MessageCell cell) {
			messagesListView.closeOpenedItems();
			startActivityForSendingMail(SendType.FORWARD, cell.getMessage().getId());
		}

		/**
		 * A saved account id of -5 is replaced by the default account id. The send type travels as
		 * its ordinal, so reordering SendType changes what ComposeMailActivity receives.
		 */
		private void startActivityForSendingMail(SendType sendType, long originalMessageId) {
			Intent intent = new Intent(mainActivity, ComposeMailActivity.class);

			long accountId = new ApplicationSettings(mainActivity.getApplicationContext()).getSavedAccountId();			
			if (accountId == -5L) {
				accountId = mainActivity.getMailAccountsService().getDefaultAccountId();
			}

			intent.putExtra(ComposeMailActivity.EXTRAS_ACCOUNT_ID, accountId);
			intent.putExtra(ComposeMailActivity.EXTRAS_SEND_TYPE, sendType.ordinal());
			intent.putExtra(ComposeMailActivity.EXTRAS_ORIGINAL_MESSGAE_ID, originalMessageId);

			mainActivity.startActivityForResult(intent, ComposeMailActivity.REQUEST_CODE_SEND_MAIL);
		}

		@Override
		public void onMessageCellStarredClick(MessageCell cell) {
			// Requests the inverse of the current starred value; the cell changes only when
			// onMessageFlagUpdated arrives.
			MailMessagesService messagesService = mainActivity.getMailMessagesService();
			MailBoxMessage message = cell.getMessage();
			messagesService.updateMessagesFlags(message.getFolderId(), Collections.singleton(message), MailMessageFlag.STARRED, 
					!message.isStarred(), new ReceiveMailUIHandler(mainActivity));
		}

		@Override
		public void onMessageCellDeleteClick(final MessageCell cell) {
			ThemeDialog dialog = new ThemeDialog(mainActivity);
            dialog.setTitle(getResources().getString(R.string.delete_confirmation_dialog_title));
            dialog.setMessage(getResources().getString(R.string.delete_confirmation_dialog_message));
            dialog.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);
            dialog.setListener(new ThemeDialog.ThemeDialogListener() {					
				@Override
				public void onDialogResult(ThemeDialog dialog,
						ThemeDialogResult result) {
					if (result == ThemeDialogResult.RESULT_OK) {
						performDelete(cell);	
					}					
				}
			});
            dialog.show();	
		}


		/**
		 * Passes the controller itself as handler, so onMessageDropped runs without the UI thread
		 * relay used elsewhere.
		 */
		protected void performDelete(MessageCell cell) {
			MailMessagesService messagesService = mainActivity.getMailMessagesService();
			MailBoxMessage message = cell.getMessage();
			messagesService.deleteMessages(message.getFolderId(), Collections.singleton(message), MessagesListController.this);
		}
	}

	//SWIPE LIST VIEW OPERATIONS
	
	class LocalSwipeListViewListener implements SwipeListViewListener {

		/**
		 * Position 2 maps to index 0 of messagesList. The open row's checkbox is disabled, and any
		 * previously opened row is closed so at most one stays open.
		 */
		@Override
		public void onOpened(int position, boolean toRight) {
			MailBoxMessage message = messagesList.get(position - 2);			
			MessageCell cell = getMessageCellWithMessageId(message.getId());
			if (cell != null) {
				cell.getCheckbox().setEnabled(false);
			}
			if (openedItemPosition > 0) messagesListView.closeAnimate(openedItemPosition);
			openedItemPosition = position;
		}

		@Override
		public void onClosed(int position, boolean fromRight) {
			// The row may point past the end of a list that shrank while it was open, so the
			// lookup failure is caught and only the checkbox update is skipped.
			MailBoxMessage message = null;
			try {
				message = messagesList.get(position - 2);
			} catch (IndexOutOfBoundsException e) {
				Log.i(TAG, "Ignoring exception");
			}
			if (message != null) {
				MessageCell cell = getMessageCellWithMessageId(message.getId());
				if (cell != null) {
					cell.getCheckbox().setEnabled(true);
				}	
			}		
			if (openedItemPosition == position) {
				openedItemPosition = -1;
			}
			// Updates that arrived while the row was open are applied here by re-running the
			// filter.
			if (shouldPerformPendingRefresh) {
				performPendingRefresh();
			}
		}

		@Override
		public void onListChanged() {
		}

		@Override
		public void onMove(int position, float x) {			
		}

		@Override
		public void onStartOpen(int position, int action, boolean right) {			
		}

		@Override
		public void onStartClose(int position, boolean right) {		
		}

		@Override
		public void onClickFrontView(int position) {
			// Together with the get below, this subtracts 2 in total, as onOpened does. Example:
			// clicked position 3 becomes 2 here and reads index 1.
			position = (position - 1 >= 0 && position - 1 < messagesList.size() + 1) ? position - 1 : -1;

			if (position >= 0) {
				MailFolder currentFolder = mainActivity.getMailFoldersService().find(messagesFilter.getFolderId());
				MailBoxMessage message = messagesList.get(position - 1);

				Intent intent;

				// Drafts open in the composer for editing as SEND_ONLY, with the same -5 account
				// fallback as replies.
				if (currentFolder.getKind() == Kind.DRAFT) {
					intent = new Intent(mainActivity, ComposeMailActivity.class);
					long accountId = new ApplicationSettings(mainActivity.getApplicationContext()).getSavedAccountId();		
					if (accountId == -5L) {
						accountId = mainActivity.getMailAccountsService().getDefaultAccountId();
					}
					intent.putExtra(ComposeMailActivity.EXTRAS_ACCOUNT_ID, accountId);
					intent.putExtra(ComposeMailActivity.EXTRAS_SEND_TYPE, SendType.SEND_ONLY.ordinal());
					intent.putExtra(ComposeMailActivity.EXTRAS_ORIGINAL_MESSGAE_ID, message.getId());
					intent.putExtra(ComposeMailActivity.EXTRAS_IS_EDIT, true);
				} 
				else {
					MailThread currentThread = message.getMailThread();
					int threadMessagesCount = (currentThread != null) ? currentThread.getMessageCount() : 1;

					// A thread of more than one message opens the thread view, except in trash,
					// where the single message is shown.
					if (threadMessagesCount > 1 && currentFolder.getKind() != Kind.TRASH) {
						intent = new Intent(mainActivity, MailThreadActivity.class);
						intent.putExtra(MailThreadActivity.EXTRAS_KEY_THREAD_ID, currentThread.getId());
					} 
					else {
						intent = new Intent(mainActivity, MailDetailsActivity.class);
						intent.putExtra(MailDetailsActivity.EXTRAS_KEY_MESSAGE_ID, message.getId());
					}
				}

				// Marks the message read before launching, with results relayed through
				// ReceiveMailUIHandler.
				setAsRead(message);
				mainActivity.startActivityForResult(intent, MailDetailsActivity.REQUEST_CODE_SHOW_MESSAGE);
			}
		}

		private void setAsRead(MailBoxMessage message) {
			MailMessagesService messagesService = mainActivity.getMailMessagesService();
			messagesService.updateMessagesFlags(
					message.getFolderId(), Collections.singleton(message), MailMessageFlag.SEEN, true, 
					new ReceiveMailUIHandler(mainActivity));
		}

		@Override
		public void onClickBackView(int position) {
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
		}

		@Override
		public int onChangeSwipeMode(int position) { 
			return -1;
		}

		@Override
		public void onChoiceChanged(int position, boolean selected) {
		}

		@Override
		public void onChoiceEnded() {
		}

		@Override
		public void onChoiceStarted() {
		}

		@Override
		public void onFirstListItem() {
		}

		@Override
		public void onLastListItem() {
		}
		
	}

	//COMMON LISTENERS

	class ReceiveMailUIHandler implements ReceiveMailHandler, UpdateMailMessageFlagHandler {

		/**
		 * Every callback reposts the matching controller method through runOnUiThread, so the list
		 * and views are changed only on the UI thread. The isDestroyed checks run when the posted
		 * code runs, not when the service calls in.
		 */
		private final Activity activity;

		public ReceiveMailUIHandler(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onMessageDropped(final long messageId) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessageDropped(messageId);
				}
			});			
		}

		@Override
		public void onMessageProcessError(final long uid, final String errDescription, final int errorCode) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessageProcessError(uid, errDescription, errorCode);
				}
			});			
		}

		@Override
		public void onMessagesProcessingCompleted() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessagesProcessingCompleted();
				}
			});			
		}

		@Override
		public void onGeneralError(final int errorCode) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onGeneralError(errorCode);
				}
			});			
		}

		@Override
		public void onMessageUpdated(final long messageId, final boolean isRead, final boolean isStarred) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessageUpdated(messageId, isRead, isStarred);
				}
			});			
		}

		@Override
		public void onMessageCreated(final long messageId) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessageCreated(messageId);
				}
			});			
		}

		@Override
		public void onMessageDataLoaded(final long messageId) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessageDataLoaded(messageId);
				}
			});			
		}

		@Override
		public void onMessageFlagUpdated(final long messageId, final MailMessageFlag flag, final boolean newValue) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessagesListController.this.onMessageFlagUpdated(messageId, flag, newValue);
				}
			});			
		}
	}

	public interface MessagesListControllerListener {
		/**
		 * The controller calls onFolderCounterUpdate on MainActivity directly after creates, drops
		 * and counter-relevant flag changes.
		 */
		void onFolderCounterUpdate();
	}

	public void onMessagesListSizeChanged(boolean folderIsEmpty) {
		// INVISIBLE hides the placeholder but keeps its layout space.
		int visibility = (folderIsEmpty) ? View.VISIBLE : View.INVISIBLE;
		emptyFolderPlaceholder.setVisibility(visibility);
	}

	private boolean performConnectivityStatusCheck() {
		// Only DISCONNECTED blocks the pull; any other status lets it go ahead. The dialog's
		// listener ends the refresh whatever button closes it.
		boolean shouldPull = true;

		ConnectivityStatus status = NetworkUtil.getConnectivityStatus(mainActivity);
		if (status == ConnectivityStatus.DISCONNECTED) {
			shouldPull = false;
			
			ThemeDialog dialog = new ThemeDialog(mainActivity);
            dialog.setTitle(mainActivity.getString(R.string.network_connection_down_dialog_title));
            dialog.setMessage(mainActivity.getString(R.string.network_connection_down_dialog_message));
            dialog.setButtons(ThemeDialog.BUTTON_OK);
            dialog.setListener(new ThemeDialog.ThemeDialogListener() {
				
				@Override
				public void onDialogResult(ThemeDialog dialog, ThemeDialogResult result) {
					messagesListView.onRefreshComplete();	
				}
			});
            dialog.show();	
		}

		return shouldPull;
	}

	@Override
	public void onMessageDataLoaded(long messageId) {
		if (!isDestroyed) {
			MessageCell cell = getMessageCellWithMessageId(messageId);
			MailBoxMessage existingMessage = getMessageWithId(messageId);
			
			// The in-list message takes what the content load stored, so that a later flag change
			// persists it unchanged. The cell is refreshed only when it is visible.
			if (cell != null || existingMessage != null) {
				MailBoxMessage updatedMessage = mainActivity.getMailMessagesService().find(messageId);
				if (updatedMessage != null) {
					String updatedBody = updatedMessage.getBody();
					if (cell != null) {
						cell.setMessageBody(updatedBody);
						// The attachment icon shows only when the message has at least one
						// non-inline attachment.
						cell.setHasAttachments(updatedMessage.getNotInlineAttachmentsCount() > 0);
					}
					
					if (existingMessage != null) {
						existingMessage.setBody(updatedBody);
						existingMessage.setMimeType(updatedMessage.getMimeType());
						existingMessage.setNotInlineAttachmentsCount(updatedMessage.getNotInlineAttachmentsCount());
					}
				}				
			}
		}			
	}
	
	public SwipeListView getMessagesListView() {
		return messagesListView;
	}

	public void onDestroy() {
		// Only raises the flag; callbacks that arrive later return early.
		isDestroyed = true;
	}

	public List<MessageCell> getExistingCells() {
		// Recreates the list when it is null; the constructor already creates it in
		// configureMessagesListView.
		if (existingCells == null) {
			existingCells = new ArrayList<MessageCell>();
		}
		return existingCells;
	}
	
}

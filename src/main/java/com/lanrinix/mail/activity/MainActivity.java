/*
 * Hosts the main mail screen with account, folder and message panels, each driven by its own
 * controller created in onCreate, while a LayoutController switches which panel is shown. The
 * shared state is the saved account and folder ids in ApplicationSettings. On each resume,
 * refreshContents checks both ids, falls back to the default account and that account's first
 * folder when they no longer exist, then opens them. While the activity is resumed, an inner
 * InterfaceUpdater asks the messages service every four seconds for the last update timestamp and
 * reloads the lists when it grows. Results returning from the settings, message details and
 * compose screens trigger reloads or toasts.
 */
package com.lanrinix.mail.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.AccountsListController;
import com.lanrinix.mail.activity.controller.FoldersListController;
import com.lanrinix.mail.activity.controller.LayoutController;
import com.lanrinix.mail.activity.controller.MessagesListController;
import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.activity.controller.ToastController;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.LastUpdateTimeHandler;
import com.lanrinix.mail.service.ServiceProvider;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ThemeActivity implements ProgressDialogController, ToastController, MessagesListController.MessagesListControllerListener {

	protected final static String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Static flag that other code can set. The next onResume then runs a forced server fetch, and
	 * performFolderRefresh clears the flag so the fetch runs once per request.
	 */
	public static boolean shouldPerformFolderRefresh = false;
	
	protected LayoutController layoutController;
	private MessagesListController messagesListController;
	private FoldersListController foldersListController;
	private AccountsListController accountsListController;
	private ProgressDialog progressDialog;
	private InterfaceUpdater interfaceUpdater;
	protected ApplicationSettings settings;
	
	/**
	 * Together with numberOfLinesInPreview, a snapshot of the settings taken in onCreate and after
	 * each return from settings. onActivityResult compares against it to decide whether message
	 * rows must be rebuilt.
	 */
	private boolean shouldHideAvatar;
	private int numberOfLinesInPreview;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_middle_and_top);
		
		settings = new ApplicationSettings(getApplicationContext());
		
		layoutController = new LayoutController(this);
		messagesListController = new MessagesListController(this);
		foldersListController = new FoldersListController(this);
		accountsListController = new AccountsListController(this);

		shouldHideAvatar = settings.shouldHideAvatar();
		numberOfLinesInPreview = settings.getNumberOfLinesInPreview();
		
		// Background services are bound here and unbound and closed in onDestroy, so their
		// lifetime follows this activity's.
		ServiceProvider.getInstance().bindToBackgroundServices();
		System.out.println("main activity");
	}


	@Override
	protected void onResume() {
		refreshContents();
		
		if (shouldPerformFolderRefresh)
			performFolderRefresh();
		
		// fire restarts the polling timer and onPause stops it, so polling only runs while the
		// activity is in front.
		getInterfaceUpdater().fire();
		
		// remove notifications visible in top bar
		NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, since the user is now looking at the mail
		// lists.
		nManager.cancelAll();
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		getInterfaceUpdater().stop();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The folder list is emptied on stop; refreshContents reopens the saved account on the
		// next resume.
		foldersListController.clear();
	}
	
	/**
	 * Created lazily once; each fire swaps in a fresh Timer inside it.
	 */
	private InterfaceUpdater getInterfaceUpdater() {
		if (interfaceUpdater == null)
			interfaceUpdater = new InterfaceUpdater();
		return interfaceUpdater;
	}
	
	private void refreshContents() {
		accountsListController.loadAccounts();
		// Order matters: the account id is checked first, because the folder check reads the
		// possibly just reset account id. Example: the saved account was deleted, so its id is
		// reset to the default; the old folder id is not among the default account's folders, so
		// it is reset to that account's first folder.
		if (accountExists(settings.getSavedAccountId()) == false)
			resetSavedAccountIdToDefault();
		if (accountContainsFolder(settings.getSavedAccountId(), settings.getSavedFolderId()) == false)
			resetFolderIdToInbox();
		foldersListController.clear();
		messagesListController.clearList(false);
		foldersListController.openAccount(settings.getSavedAccountId());
		messagesListController.openFolder(settings.getSavedFolderId(), false);
		messagesListController.updateOutboxMessagesToolbar();
	}
	
	private boolean accountContainsFolder(long accountId, long folderId) {
		List<MailFolder> folders = getMailFoldersService().getAccountFolders(accountId);
		// A null or empty folder list counts as not containing the folder.
		if (folders == null || folders.size() == 0)
			return false;

		for (MailFolder folder : folders)
			if (folder.getId() == folderId)
				return true;
		
		return false;
	}

	private void resetSavedAccountIdToDefault() {
		long defaultAccountId = getMailAccountsService().getDefaultAccountId();
		settings.setSavedAccountId(defaultAccountId);
	}

	private void resetFolderIdToInbox() {
		long accountId = settings.getSavedAccountId();
		// If even the saved account does not exist, the saved folder id is left unchanged.
		if (accountExists(accountId) == false)
			return;
		// -1 is stored when the account has no folders, the same fallback that onAccountSelected
		// uses.
		long folderId = -1;
		List<MailFolder> folders = getMailFoldersService().getAccountFolders(accountId); 
		if (folders != null && folders.size() > 0)
			folderId = folders.get(0).getId();
		settings.setSavedFolderId(folderId);
	}

	@Override
	protected void onDestroy() {
		// The finally block unbinds and closes the services and calls super.onDestroy even if the
		// controller's onDestroy throws.
		try {
			messagesListController.onDestroy();
		} finally {
			ServiceProvider.getInstance().unbindBackgroundServices();
			ServiceProvider.getInstance().close();
			super.onDestroy();
		}
	}
	
	@Override
	protected boolean overrideTheme() { return false; }
	
	
/***********************************************************************************************************************/
/********************************************** LISTENERS **************************************************************/
	
	public void onFolderSelected(long folderId) {
		settings.setSavedFolderId(folderId);
		messagesListController.openFolder(folderId, true);
		layoutController.toggleShowMessages(true);
	}
	
	/**
	 * Picking the account already shown only switches panels. A different account gets its first
	 * folder, or -1, saved and opened, the outbox toolbar updated and the theme reapplied.
	 */
	public void onAccountSelected(long accountId) {
		if (settings.getSavedAccountId() != accountId) {
			List<MailFolder> folders = getMailFoldersService().getAccountFolders(accountId);
			long folderId = folders == null || folders.isEmpty() ? -1 : folders.get(0).getId();
			settings.setSavedAccountId(accountId);
			settings.setSavedFolderId(folderId);
			foldersListController.openAccount(accountId);
			messagesListController.openFolder(folderId, true);
			messagesListController.updateOutboxMessagesToolbar();
			applyTheme();
		}
		
		layoutController.toggleShowFolders(true);
		layoutController.toggleShowMessages(true);
	}
	
	
/***********************************************************************************************************************/
/************************************** ACTIVITY RESULTS HANDLING ******************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked here. Messages are reloaded only when the preview line
		// count or avatar visibility changed, and then the snapshots are refreshed.
		if (requestCode == ApplicationSettingsActivity.REQUEST_CODE_OPEN_SETTINGS) {
			ApplicationSettings currentSettings = new ApplicationSettings(getApplicationContext());
			if (numberOfLinesInPreview != currentSettings.getNumberOfLinesInPreview() || 
				shouldHideAvatar != currentSettings.shouldHideAvatar()) { // request to reload avatars/previews
				messagesListController.loadMessagesFromDB();
			}
			
			shouldHideAvatar = currentSettings.shouldHideAvatar();
			numberOfLinesInPreview = currentSettings.getNumberOfLinesInPreview();
		}
		
		// Returning from message details always reloads the list from the database, whatever the
		// result code.
		if (requestCode == MailDetailsActivity.REQUEST_CODE_SHOW_MESSAGE) {
			messagesListController.loadMessagesFromDB();
		}
		
		if (requestCode == ComposeMailActivity.REQUEST_CODE_SEND_MAIL) {
			if (resultCode == RESULT_OK) {
				// does nothing
			} else if (resultCode == ComposeMailActivity.RESULT_CODE_SENDING_POSTPONED) {
				showToast(getString(R.string.mail_sending_postponed));
			} else {
				Log.w(TAG, "ComposeMailActivity returned unknown result code");
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
/***********************************************************************************************************************/
/************************************************ MENU LISTENERS *******************************************************/
	
	public void performFolderRefresh() {
		messagesListController.forceFetchFromServer();
		shouldPerformFolderRefresh = false;
	}
	
	public void onComposeMailButtonClick(View sender) {
		// With no accounts at all, compose is not opened and a toast is shown instead.
		if (getMailAccountsService().findAll().size() == 0)
			showToast(getString(R.string.no_accounts_available));
		else {
			Intent intent = new Intent(this, ComposeMailActivity.class);
			ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
			long chosenAccountId = settings.getSavedAccountId();
			// -5 is the combined "one inbox" id rather than a real account, so compose gets the
			// default account instead.
			if (chosenAccountId == -5L)
				chosenAccountId = getMailAccountsService().getDefaultAccountId();
			intent.putExtra(ComposeMailActivity.EXTRAS_ACCOUNT_ID, chosenAccountId);
			// The send type travels as its enum ordinal int.
			intent.putExtra(ComposeMailActivity.EXTRAS_SEND_TYPE, OutgoingMailMessage.SendType.SEND_ONLY.ordinal());
			startActivityForResult(intent, ComposeMailActivity.REQUEST_CODE_SEND_MAIL);
		}
	}
	
	public void onSettingsButtonClick(View sender) {
		Intent intent = new Intent(this, ApplicationSettingsActivity.class);
		startActivityForResult(intent, ApplicationSettingsActivity.REQUEST_CODE_OPEN_SETTINGS);
	}
	
	public void onSlideMessagesButtonClick(View sender) {
		layoutController.toggleShowMessages(true);
	}
	
	public void onSlideFoldersButtonClick(View sender) {
		layoutController.toggleShowFolders(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks up the panels. On the accounts panel it goes to the default handling; on
		// folders it toggles the folders panel; otherwise it toggles messages and the key counts
		// as handled. Every other key goes to the default handling, and the warning is logged for
		// each one.
		boolean shouldntClose = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layoutController.isShowingAccounts())
				shouldntClose = super.onKeyDown(keyCode, event);
			else if (layoutController.isShowingFolders())
				layoutController.toggleShowFolders(true);
			else
				layoutController.toggleShowMessages(true);
		} else {
			Log.w(TAG, "Attention! Closing the app!");
			shouldntClose = super.onKeyDown(keyCode, event);
		}
			
		
		return shouldntClose;
	}
	
	
/***********************************************************************************************************************/
/******************************************* GETTERS AND UI HELPERS ****************************************************/

	public MessagesListController getMessagesListController() {
		return messagesListController;
	}
	
	public FoldersListController getFoldersListController() {
		return foldersListController;
	}
	
	public AccountsListController getAccountsListController() {
		return accountsListController;
	}
	
	@Override
	public void showProgressDialog() {
		showProgressDialog(getString(R.string.default_busybox_message));
	}
	
	@Override
	public void showProgressDialog(String message) {
		getProgressDialog().setMessage(message);
		getProgressDialog().show();
	}

	@Override
	public void hideProgressDialog() {
		getProgressDialog().dismiss();
	}
	
	@Override
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onFolderCounterUpdate() {
		foldersListController.reloadFoldersFromDB(settings.getSavedAccountId());
	}
	
	
/***********************************************************************************************************************/
/******************************************** INTERNAL METHODS *********************************************************/
	
	private boolean accountExists(long accountId) {
		boolean exists = true;
		// -5 stands for the combined "one inbox" account
		if (accountId == -5L) {
			exists = (getMailAccountsService().findAll().size() > 1 && settings.shouldShowOneInbox());
		} else {
			exists = (getMailAccountsService().find(accountId) != null);
		}
		return exists;
	}
	
	public long getCurrentAccountId() {
		return settings.getSavedAccountId();
	}
	
	private ProgressDialog getProgressDialog() {
		// Created lazily and made non-cancelable, so the user cannot dismiss it while work runs;
		// show and hide share this one instance.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		return progressDialog;
	}
	
	// updater helper class
	private class InterfaceUpdater implements LastUpdateTimeHandler {
		/**
		 * Used both as the first delay and as the period of the timer.
		 */
		private static final int UPDATE_INTERVAL_MILLISECONDS = 4000;
		/**
		 * Starts at 0, so the first positive timestamp fetched triggers a full reload.
		 */
		private long lastUpdateTimestamp;
		private Timer timer;
		
		public InterfaceUpdater() {
			this.lastUpdateTimestamp = 0;
			this.timer = new Timer();
		}
		
		protected void updateInterface() {
			try {
				// The answer arrives through onTimestampValueFetched. A RemoteException is only
				// printed, and the next tick tries again.
				getMailMessagesService().fetchLastUpdateTimestamp(this);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTimestampValueFetched(long timestamp) {
			// Only a strictly newer timestamp reloads anything. Example: with 1000 stored, a
			// fetched 1000 is ignored and 1200 triggers a reload.
			if (lastUpdateTimestamp < timestamp) {
				lastUpdateTimestamp = timestamp;
				long currentAccount = settings.getSavedAccountId();
				getAccountsListController().loadAccounts();
				getFoldersListController().reloadFoldersFromDB(currentAccount);
				// Accounts and folders are always reloaded. Messages are reloaded only when the
				// list is not mid-refresh and the messages panel is showing.
				boolean shouldUpdateMessagesList = !getMessagesListController().getMessagesListView().isRefreshing() && layoutController.isShowingMessages();					
				if (shouldUpdateMessagesList) {
					getMessagesListController().safelyLoadMessagesFromDB();
					getMessagesListController().updateOutboxMessagesToolbar();
				}
			}
		}
		
		public void fire() {
			// The old timer is cancelled first, so repeated calls never leave two timers ticking.
			if (timer != null)
				stop();
			timer = new Timer();
			
			timer.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the Timer's own thread; the work is moved to the UI
						// thread because it updates views. Any exception is logged rather than
						// thrown there.
						runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									try {
										updateInterface();
									} catch (Exception e) {
										Log.e(TAG, "Interface updater failure: " + e.getLocalizedMessage());
										e.printStackTrace();
									}
								}
							}
						);
					}
				},
				UPDATE_INTERVAL_MILLISECONDS,
				UPDATE_INTERVAL_MILLISECONDS
			);
		}
		
		public void stop() {
			if (timer != null) {
				// A cancelled Timer cannot be rescheduled, so the reference is dropped and fire
				// builds a new one.
				timer.cancel();
				timer = null;
			}
		}
	}
}

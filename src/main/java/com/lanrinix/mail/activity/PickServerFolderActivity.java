/*
 * Lets the user choose which server folder serves as a given folder kind for an account. onCreate
 * reads the account id, kind and current path from the extras, fills the header with the account
 * avatar, login, domain, theme colour and kind title, then starts a background task that fetches
 * the account's folders from the server. Folders of the requested kind or OTHER are listed.
 * Picking a row returns its storage path with RESULT_OK, and Back returns RESULT_CANCELED with a
 * null path; both results carry the kind back. A non-cancelable progress dialog covers the fetch.
 */
package com.lanrinix.mail.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.adapter.ServerFolderAdapter;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailFolder.Kind;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickServerFolderActivity extends ThemeActivity implements OnItemClickListener {
	
	public final static int REQUEST_CODE_PICK_FOLDER = 301;
	public final static String EXTRAS_KEY_ACCOUNT_ID = "ACCOUNT ID";
	public final static String EXTRAS_KEY_FOLDER_KIND = "FOLDER KIND";
	public final static String EXTRAS_KEY_OLD_FOLDER_PATH = "OLD FOLDER PATH";
	public final static String EXTRAS_KEY_NEW_FOLDER_PATH = "NEW FOLDER PATH";
	
	/**
	 * Assigned only in onPostExecute, from the same filtered list the adapter is built from, so
	 * onItemClick's index lines up with it.
	 */
	protected List<MailFolder> serverFolders;
	protected Kind currentFolderKind;
	protected String oldFolderPath;
	protected MailAccount account;
	
	private PictureFrame accountPictureFrame;
	private ProgressDialog progressDialog;
	private ListView serverFoldersListView;
	private TextView accountNameView;
	private TextView accountMailDomainView;
	private TextView viewTitle;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_server_folder);
		
		assignOutlets();
		
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			long accountId = intentExtras.getLong(EXTRAS_KEY_ACCOUNT_ID);
			account = getMailAccountsService().find(accountId);
			
			// The kind is read with the untyped get and cast, and is echoed back in the result
			// intent.
			currentFolderKind = (Kind) intentExtras.get(EXTRAS_KEY_FOLDER_KIND);
			oldFolderPath = intentExtras.getString(EXTRAS_KEY_OLD_FOLDER_PATH);
			
			fill();
			// fill runs first, so the header is visible while the dialog covers the fetch.
			new FetchServerFoldersTask().execute();
		} else {
			// Without extras, nothing is fetched and the activity stays open with an empty list.
			showToast(getString(R.string.open_account_settings_error_toast));
		}
	}
	
	private void assignOutlets() {
		accountPictureFrame = (PictureFrame) findViewById(R.id.account_picture_frame);
		serverFoldersListView = (ListView) findViewById(R.id.server_folders_listview);
		accountNameView = (TextView) findViewById(R.id.account_name_view);
		accountMailDomainView = (TextView) findViewById(R.id.account_mail_domain_view);
		viewTitle = (TextView) findViewById(R.id.current_folder_name_view);
	}
	
	private void fill() {
		accountPictureFrame.setPicture(ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), true));
		accountPictureFrame.setBadgeHidden(true);

		String accountMail = account.getContact().getEmailAddress();
		accountNameView.setText(StringUtil.getLoginFromEmail(accountMail));
		accountMailDomainView.setText("@" + StringUtil.getHostFromEmail(accountMail));
		
		getAppearance().setThemeColor(account.getColor());
		
		viewTitle.setText(stringFromKind(currentFolderKind));
	}
	
	private String stringFromKind(Kind kind) {
		// The map is rebuilt on every call. Kinds with no entry, such as OTHER, give a null title.
		Map<Kind, String> namesMap = new HashMap<MailFolder.Kind, String>();
		namesMap.put(Kind.INBOX   , "Inbox"     );
		namesMap.put(Kind.SENT    , "Sent Mail" );
		namesMap.put(Kind.DRAFT   , "Drafts"    );
		namesMap.put(Kind.TRASH   , "Trash"     );
		namesMap.put(Kind.ARCHIVE , "Archive"   );
		return namesMap.get(kind);
	}

	protected void fillFolders() {
		ServerFolderAdapter adapter = new ServerFolderAdapter(serverFolders, oldFolderPath);
		serverFoldersListView.setAdapter(adapter);
		serverFoldersListView.setOnItemClickListener(this);
	}
	
	@Override
	protected boolean overrideTheme() { return true; }
	
	@Override
	protected void onDestroy() {
		// A fetch still running finds its dialog already gone.
		dismissProgressDialog();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> listview, View cell, int index, long id) {
		// The folder's storage path is returned, not its display name.
		String selectedStorageFolderPath = serverFolders.get(index).getStorageFolderPath();
		returnWithResult(RESULT_OK, selectedStorageFolderPath);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Back is always consumed here and finishes with RESULT_CANCELED instead of the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnWithResult(RESULT_CANCELED, null);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private void returnWithResult(int resultCode, String newFolderPath) {
		Intent resultIntent = new Intent();
		// The kind is sent back in both outcomes, so the caller knows which kind's picker
		// returned.
		resultIntent.putExtra(EXTRAS_KEY_FOLDER_KIND, currentFolderKind);
		resultIntent.putExtra(EXTRAS_KEY_NEW_FOLDER_PATH, newFolderPath);
		setResult(resultCode, resultIntent);
		finish();
	}
	
	
	/* ASYNC TASK CLASS */
	private class FetchServerFoldersTask extends AsyncTask<Void, Void, Collection<MailFolder>> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Collection<MailFolder> result) {
			// null means the fetch failed, since doInBackground only prints its exceptions. After
			// the toast, an empty list still goes through filtering so the list view gets an
			// adapter.
			if (result == null) {
				showToast(getString(R.string.fetch_folders_error_toast));
				result = new ArrayList<MailFolder>();
			}
			result = filterByKind(result, currentFolderKind);
			dismissProgressDialog();
			serverFolders = new ArrayList<MailFolder>(result);
			fillFolders();
			super.onPostExecute(result);
		}

		@Override
		protected Collection<MailFolder> doInBackground(Void... params) {
			// Either exception leaves result null, which onPostExecute reports as a failure.
			Collection<MailFolder> result = null;
			try {
				result = getMailFoldersService().fetchAccountFolders(account);
			} catch (AuthenticationException e) {
				e.printStackTrace();
			} catch (TransportException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		
		/**
		 * Example: for SENT, the SENT and OTHER folders are kept and the INBOX, DRAFT, TRASH and
		 * ARCHIVE folders are dropped.
		 */
		private Collection<MailFolder> filterByKind(Collection<MailFolder> folders, Kind kind) {
			Collection<MailFolder> result = new ArrayList<MailFolder>();
			for (MailFolder folder : folders)
				if (folder.getKind() == kind || folder.getKind() == Kind.OTHER)
					result.add(folder);
			return result;
		}
		
		
	}
	
	
	/* PROGRESS DIALOG HELPER METHODS */
	protected void showProgressDialog() {
		getProgressDialog().show();
	}
	
	protected void dismissProgressDialog() {
		getProgressDialog().dismiss();
	}
	
	private ProgressDialog getProgressDialog() {
		// The first call, from onPreExecute, creates the dialog with the fetching message; dismiss
		// in onPostExecute and onDestroy reuses the same instance.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.fetching_folders_message));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		return progressDialog;
	}

}

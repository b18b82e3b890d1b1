/*
 * Fills the folders side panel for one mail account: a header with the account picture, the login
 * part of its email address and "@" plus the host, and the list of that account's folders.
 * openAccount looks up the account, clears the panel, then fills the header and reloads the
 * folders through fillDataFromAccount. FolderAdapter wraps the same folders list, so every change
 * updates that list in place and then notifies the adapter. Tapping a folder passes its id to the
 * activity's onFolderSelected, and the edit button opens the account details screen for a result.
 */
package com.lanrinix.mail.activity.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.AccountDetailsActivity;
import com.lanrinix.mail.activity.MainActivity;
import com.lanrinix.mail.adapter.FolderAdapter;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.view.EllipsizingTextView;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.util.ArrayList;
import java.util.List;

public class FoldersListController implements AppearanceObserver, View.OnClickListener {
	
	private static final String TAG = FoldersListController.class.getSimpleName();
	
	protected final MainActivity mainActivity;
    protected final ListView foldersListView;
    protected final PictureFrame accountPictureFrame;
    protected final EllipsizingTextView accountNameView;
    protected final EllipsizingTextView accountEmailView;
    private final Button accountEditButton;
    
    /**
     * Owned by this controller and shared with foldersListAdapter; it must be changed in place,
     * never replaced.
     */
    protected final List<MailFolder> folders;
    protected final FolderAdapter foldersListAdapter;

    /**
     * Id of the last account filled into the header; it starts at 0 and is not reset by clear() or
     * by a failed openAccount.
     */
    private long accountId;
	
    public FoldersListController(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		this.mainActivity.getAppearance().addObserver(this);
        this.foldersListView = (ListView) this.mainActivity.findViewById(R.id.folders_list);
        this.accountPictureFrame = (PictureFrame) this.mainActivity.findViewById(R.id.account_picture_frame);
        this.accountNameView = (EllipsizingTextView) this.mainActivity.findViewById(R.id.account_name_view);
        this.accountEmailView = (EllipsizingTextView) this.mainActivity.findViewById(R.id.account_email_view);
        this.accountEditButton = (Button) this.mainActivity.findViewById(R.id.account_edit_button);
        this.folders = new ArrayList<MailFolder>();
        this.foldersListAdapter = new FolderAdapter(folders);
        this.foldersListView.setAdapter(this.foldersListAdapter);
        this.foldersListView.setOnItemClickListener(new FoldersListClickListener());
        this.accountEditButton.setOnClickListener(this);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	this.mainActivity.getAppearance().removeObserver(this);
    	super.finalize();
    }
    
    public void openAccount(long accountId) {
        final MailAccount account = mainActivity.getMailAccountsService().find(accountId);
        // The panel is cleared before the lookup result is checked, so a missing account leaves an
        // empty panel rather than the previous account's data.
        clear();
        if (account == null) {
            Log.w(TAG, "Cannot find account #" + accountId + " in DB. Performing cleanup to prevent other harmful actions.");
        } else {
            fillDataFromAccount(account);
        }
    }
	
	public void clear() {
		accountNameView.setText("");
		accountEmailView.setText("");
		accountPictureFrame.setVisibility(View.INVISIBLE);
		folders.clear();
        foldersListAdapter.notifyDataSetChanged();
	}
    
    /**
     * A missing account or a null folder list leaves the current folders untouched and only logs a
     * warning.
     */
    public void reloadFoldersFromDB(long accountId) {
    	if (!accountExists(accountId)) {
    		Log.w(TAG, "Cannot load folders for account #" + accountId);
            return;
    	}
        List<MailFolder> folders = mainActivity.getMailFoldersService().getAccountFolders(accountId);
        
        if (folders == null) {
        	
        	Log.w(TAG, "Cannot load folders for account #" + accountId);
            return;
        	
        } else {
        	
        	this.folders.clear();
            this.folders.addAll(folders);
            foldersListAdapter.notifyDataSetChanged();
            
        }
    }
    
    private boolean accountExists(long accountId) {
		return mainActivity.getMailAccountsService().find(accountId) != null;
	}

	/**
	 * All values are computed before clear(), which hides the picture frame; the frame is then
	 * shown again and filled.
	 */
	private void fillDataFromAccount(MailAccount account) {
    	accountId = account.getId();
    	String accountEmail = account.getContact().getEmailAddress();
        String accountName = StringUtil.getLoginFromEmail(accountEmail);
        String accountNickname = "@" + StringUtil.getHostFromEmail(accountEmail);
        
        Bitmap accountPicture = ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), true);

    	int color = getAccountColor(account);
    	long exactAccountId = account.getId();
    	
        clear();
        
        accountPictureFrame.setVisibility(View.VISIBLE);
        // A null login leaves the name view as clear() left it, which is empty.
        if (accountName != null) {
        	accountNameView.setText(accountName);
        }
        accountEmailView.setText(accountNickname);
        reloadFoldersFromDB(exactAccountId);
        accountPictureFrame.setPicture(accountPicture);
		accountPictureFrame.setPictureBackgroundColor(color);
		accountPictureFrame.setBadgeBackgroundColor(color);
		accountPictureFrame.setBadgePicture(R.drawable.pencil_icon);
    }

	private int getAccountColor(MailAccount account) {
		int color = account.getColor();
		// A stored color of 0 is treated as unset and replaced by the OneInboxColor resource.
		if (color == 0) {
    		color = mainActivity.getResources().getColor(R.color.OneInboxColor);
    	}
		return color;
	}
	
	@Override
	public void updateAppearance() {
		// Only the folder rows are redrawn for the new theme; the header views are not changed
		// here.
		foldersListAdapter.notifyDataSetChanged();
	}
    
    @Override
    public void onClick(View v) {
        // No details screen is opened while accountId equals -5.
        if (accountId != -5L) {
            Intent intent = new Intent(mainActivity, AccountDetailsActivity.class);
            intent.putExtra(AccountDetailsActivity.EXTRAS_KEY_ACCOUNT_ID, accountId);
            mainActivity.startActivityForResult(intent, AccountDetailsActivity.REQUEST_CODE_SHOW_ACCOUNT);
        }
    }
	
	private class FoldersListClickListener implements AdapterView.OnItemClickListener {
		
	    @Override
		public void onItemClick(AdapterView<?> listview, View view, int index, long id) {
	    	// The row index is used directly as a position in folders, which matches because the
	    	// adapter was built on that same list.
	    	long folderId = folders.get(index).getId();
	        mainActivity.onFolderSelected(folderId);
	    }
	}
     
}

/*
 * Shows the folders of one account as checkable cells and checks the one whose storage path equals
 * the path given at construction. The folders are copied into the adapter's own list, and items
 * are addressed by position.
 */
package com.lanrinix.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.view.ServerFolderCell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for presenting a list of folders in a particular account.
 * 
 */
public class ServerFolderAdapter extends BaseAdapter {

	private List<MailFolder> folders;
	private final String currentFolderPath;

	public ServerFolderAdapter(Collection<MailFolder> folders, String currentFolderPath) {
		super();
		// Because of the copy, later changes to the caller's collection do not alter the rows.
		this.folders = new ArrayList<MailFolder>(folders);
		this.currentFolderPath = currentFolderPath;
	}

	@Override
	public int getCount() {
		return getFolders().size();
	}

	@Override
	public MailFolder getItem(int index) {
		return getFolders().get(index);
	}
	
	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ServerFolderCell folderCell = (ServerFolderCell) view;
		if (folderCell == null) {
			folderCell = new ServerFolderCell(parent.getContext()); 
		}
		MailFolder folder = getItem(position);
		folderCell.performFill(folder);
		// With a null path setChecked is not called at all; otherwise a row is checked only when
		// its storage path equals the current one.
		if (null != currentFolderPath) {
			folderCell.setChecked(folder.getStorageFolderPath().equals(currentFolderPath));
		}
		return folderCell;
	}

	private List<MailFolder> getFolders() {
		if (folders == null) {
			folders = new ArrayList<MailFolder>();
		}
		return folders;
	}
	


}

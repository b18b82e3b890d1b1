/*
 * Binds each folder of a list to a FolderCell, reusing a cell passed back by the list view and
 * filling it anew for each position.
 */
package com.lanrinix.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.view.FolderCell;

import java.util.List;

/**
 * Adapter for the folders of the current account. It shows the caller's list itself, so changes
 * to it appear after notifyDataSetChanged.
 */
public class FolderAdapter extends BaseAdapter {

	private final List<MailFolder> folders;

	public FolderAdapter(List<MailFolder> folders) {
		super();
		this.folders = folders;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A null view means there is no cell to reuse; any other view must be a FolderCell made by
		// this adapter.
		FolderCell cell = (FolderCell) view;
		if (cell == null) {
			cell = new FolderCell(parent.getContext());
		}
		cell.performFill(getItem(position));
		// The position is set on every bind, because a reused cell may have been shown at another
		// row.
		cell.setEven(position);
		return cell;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public MailFolder getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

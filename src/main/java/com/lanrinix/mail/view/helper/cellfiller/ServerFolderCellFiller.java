/*
 * Fills a server-folder row by putting the folder's storage path into its path text view, leaving
 * the rest of the cell unchanged.
 */
package com.lanrinix.mail.view.helper.cellfiller;

import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.view.MailCell;

public class ServerFolderCellFiller implements MailCellFiller<MailFolder> {

	@Override
	public void fill(MailCell<MailFolder> cell, MailFolder folder) {
		TextView title = (TextView) cell.findViewWithId(R.id.server_folder_path_view);
		title.setText(folder.getStorageFolderPath());
	}
}

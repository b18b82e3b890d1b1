/*
 * List row for a server MailFolder. It inflates its layout, installs a ServerFolderCellFiller for
 * performFill, and offers a checkmark toggle.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.view.helper.cellfiller.ServerFolderCellFiller;

public class ServerFolderCell extends MailCell<MailFolder> {

	public ServerFolderCell(final Context context) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_server_folder, this, true);
		
		this.setCellFiller(new ServerFolderCellFiller());
	}

	public void setChecked(boolean checked) {
		ImageView image = (ImageView) this.findViewWithId(R.id.checkbox);
		// Unchecked uses INVISIBLE, so the checkmark keeps its space and the row layout does not
		// shift.
		image.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
	}
}

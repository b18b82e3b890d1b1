/*
 * Builds a list row for a MailFolder by inflating the folder layout into itself and installing a
 * FolderCellFiller, so performFill hands the folder data to that filler; setEven separately picks
 * an alternating background.
 */
package com.lanrinix.mail.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.view.helper.cellfiller.FolderCellFiller;

/**
 * Cell/Row representing a folder entry.
 * For implementation details see {@link FolderCellFiller}
 */
@SuppressLint("ViewConstructor")
public class FolderCell extends MailCell<MailFolder> {

	public FolderCell(final Context context) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_folder, this, true);
		final FolderCellFiller cellFiller = new FolderCellFiller();
		this.setCellFiller(cellFiller);
	}

	/**
	 * Alternates row backgrounds by parity: position 0 or 4 gets the dark color, position 3 the
	 * light one.
	 */
	public void setEven(int position) {
		if (position % 2 == 0) {
			this.setBackgroundColor(getContext().getResources().getColor(
					R.color.FolderCellBackgroundDark));
		} else {
			this.setBackgroundColor(getContext().getResources().getColor(
					R.color.FolderCellBackgroundLight));

		}
	}
}

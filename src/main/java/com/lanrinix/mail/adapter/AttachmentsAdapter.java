/*
 * Feeds attachment cells to a horizontal list, one per attachment in list order, with the position
 * doubling as the item id. The previews map and the appearance source are shared by every cell the
 * adapter creates.
 */
package com.lanrinix.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.view.AttachmentPaneCell;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;

import java.util.List;
import java.util.Map;

/**
 * Adapter for displaying the horizontal sliding attachments list of attachments for a particular message
 *
 */
public class AttachmentsAdapter extends BaseAdapter {

	private final Map<Long, String> previews;
	private final List<MailAttachment> attachments;
	private final AppearanceObservable appearance;
	
	public AttachmentsAdapter(List<MailAttachment> attachments, Map <Long, String> previews, AppearanceObservable appearance) {
		super();
		this.attachments = attachments;
		this.previews = previews;
		this.appearance = appearance;
	}

	@Override
	public int getCount() {
		return attachments.size();
	}


	@Override
	public MailAttachment getItem(int index) {
		return attachments.get(index);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		AttachmentPaneCell cell = (AttachmentPaneCell) view;
		// Previews and appearance are handed over only when a cell is created; a recycled cell
		// keeps them and only receives the new attachment through performFill.
		if (cell == null) {
			cell = new AttachmentPaneCell(parent.getContext(), previews, appearance); 
		}
		MailAttachment item = getItem(position);
		cell.performFill(item);
		return cell;
	}

	public List<MailAttachment> getAttachments() {
		return attachments;
	}
	
	
}

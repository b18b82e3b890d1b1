/*
 * Fills a message-list row from a MailBoxMessage: subject, trimmed body preview, formatted date,
 * thread badge, avatar, sender or recipient name and attachment marker. fill first applies the
 * avatar-hiding and preview-line settings, then may stop early for a cell already showing the same
 * loaded message. Otherwise it looks up the message's folder to choose what the badge and the name
 * show. Settings are read through one lazily created ApplicationSettings, and the attachment
 * bitmap is shared through the bitmap cache service.
 */
package com.lanrinix.mail.view.helper.cellfiller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.MailCell;
import com.lanrinix.mail.view.MessageCell;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.util.List;

public class MessageCellFiller implements MailCellFiller<MailBoxMessage> {
	/**
	 * Passed as the contact id when there is no sender or no TO recipient.
	 */
	private static final int NO_CONTACT_ID = Integer.MIN_VALUE;
	/**
	 * Created by getSettings on its first call and then reused for every later fill of any cell.
	 */
	private ApplicationSettings settings;

	@Override
	public void fill(MailCell<MailBoxMessage> cell, MailBoxMessage message) {
		updatePictureVisibility(cell);
		updateNumberOfPreviewLines(cell);

		if (cell instanceof MessageCell) {
			// skip body loading if exists
			MailBoxMessage cellMessage = ((MessageCell) cell).getMessage();
			// Returns early when the cell already holds this very message object (a reused row id
			// can name another message) with a non-empty body.
			// Avatar visibility and preview line count were already refreshed above, so setting
			// changes still apply.
			if (cellMessage == message) {
				if (cellMessage.getBody() != null && cellMessage.getBody().length() != 0)
					return;
			}
		}

		String subject = message.getSubject();

		// A null or empty subject is replaced by the localized placeholder, so the title view is
		// never left blank.
		if (subject==null || subject.length()==0)
			subject = cell.getResources().getString(R.string.no_subject_placeholder);

		setSubject(cell, subject);
		setPreviewText(cell, message.getBody().trim());
		
		setMessageDate(cell, StringUtil.stringFromDate(message.getTimestamp(), cell.getResources()));

		MailFolder folder = ServiceProvider.getInstance().getMailFoldersService().find(message.getFolderId());

		// Trash rows pass 0, which hides the badge; elsewhere a message with no thread counts as
		// 1.
		if (folder.getKind() != MailFolder.Kind.TRASH)
			setThreadCounter(cell, message.getMailThread() != null ? message.getMailThread().getMessageCount() : 1);
		else
			setThreadCounter(cell, 0);

		// Outside the Sent folder the row shows the sender, and in Sent it shows the first TO
		// recipient instead. In both cases the name falls back from personal name to email
		// address, and to an empty string when there is nobody.
		if (folder.getKind() != MailFolder.Kind.SENT) {
			setPicture(cell, message.getFrom() != null ? message.getFrom().getId() : NO_CONTACT_ID);
			setFrom(cell, message.getFrom() == null ? "" : message.getFrom().getPersonal() != null ? message.getFrom().getPersonal() : message.getFrom().getEmailAddress());
		} else {
			MailRecipient recipient = getFirstTOrecipient(message.getRecipients());
			setPicture(cell, recipient != null ? recipient.getId() : NO_CONTACT_ID);
			setFrom(cell, recipient == null ? "" : recipient.getPersonal() != null ? recipient.getPersonal() : recipient.getEmailAddress());
		}
		
		// Only attachments that are not inline turn the marker on.
		setHasAttachment(cell, message.getNotInlineAttachmentsCount()>0);
	}

	private void setFrom(MailCell<MailBoxMessage> cell, final String from) {
		TextView fromView = (TextView) cell.findViewWithId(R.id.from_view);
		fromView.setText(from);
	}

	/**
	 * Returns the first recipient in list order whose binding is TO, or null when there is none,
	 * including for an empty list.
	 */
	private MailRecipient getFirstTOrecipient(List<MailRecipient> recipients) {
		MailRecipient result = null;
		for (MailRecipient recipient : recipients) {
			if (recipient.getBindingType() == MessageContactBinding.TO) {
				result = recipient;
				break;
			}
		}
		return result;
	}

	private void updatePictureVisibility(MailCell<MailBoxMessage> cell) {
		PictureFrame pictureFrame = (PictureFrame) cell.findViewWithId(R.id.picture_frame);
		if (getSettings(cell.getContext().getApplicationContext()).shouldHideAvatar())
			pictureFrame.setVisibility(View.GONE);
		else
			pictureFrame.setVisibility(View.VISIBLE);
	}

	private void setPicture(MailCell<MailBoxMessage> cell, long contactId) {
		// Re-applies the avatar-hiding setting before the avatar is loaded; a missing contact
		// arrives here as NO_CONTACT_ID widened to long.
		updatePictureVisibility(cell);
		PictureFrame pictureFrame = (PictureFrame) cell.findViewWithId(R.id.picture_frame);

		Bitmap avatar = ThumbnailImageHelper.getContactAvatar(contactId, true);

		pictureFrame.setPicture(avatar);
	}

	private void setThreadCounter(MailCell<MailBoxMessage> cell, int threadCounter) {
		PictureFrame pictureFrame = (PictureFrame) cell.findViewWithId(R.id.picture_frame);

		// The badge shows only for 2 or more messages, so a thread of 3 shows "3", while 0 or 1
		// hide it.
		if (threadCounter > 1) {
			pictureFrame.setBadgeHidden(false);
			pictureFrame.setBadgeText(String.valueOf(threadCounter));
		} else {
			pictureFrame.setBadgeHidden(true);
		}
	}

	private void setSubject(MailCell<MailBoxMessage> cell, final String title) {
		TextView subjectView = (TextView) cell.findViewWithId(R.id.message_title);
		subjectView.setText(title);
	}

	private void setPreviewText(MailCell<MailBoxMessage> cell, final String subtitle) {
		TextView previewTextView = (TextView) cell.findViewWithId(R.id.message_subtitle);
		previewTextView.setText(subtitle);
		// Re-applies the line limit after the text changes; fill has already applied it once at
		// its start.
		updateNumberOfPreviewLines(cell);
	}

	private void updateNumberOfPreviewLines(MailCell<MailBoxMessage> cell) {
		TextView subtitleView = (TextView) cell.findViewWithId(R.id.message_subtitle);
		// The configured line count is passed straight through, with no lower bound applied here.
		subtitleView.setMaxLines(getSettings(cell.getContext().getApplicationContext()).getNumberOfLinesInPreview());
	}
	
	private void setMessageDate(MailCell<MailBoxMessage> cell, final String date) {
		TextView dateStringView = (TextView) cell.findViewWithId(R.id.message_date);
		dateStringView.setText(date);
	}

	/**
	 * Looks the indicator bitmap up in the shared cache by its drawable id, and decodes and stores
	 * it only on a miss, so later rows reuse one bitmap. With no attachment the view gets null,
	 * which clears a marker left from an earlier fill.
	 */
	public void setHasAttachment(MailCell<MailBoxMessage> cell, boolean hasAttachment) {
		ImageView hasAttachmentImageView = (ImageView) cell.findViewWithId(R.id.message_attachment);
		Bitmap hasAttachmentImage = null;
		if (hasAttachment) {
			hasAttachmentImage = ServiceProvider.getInstance().getBitmapCacheService()
					.getBitmapFromMemCache(R.drawable.attachment_indicator_icon);
			if (hasAttachmentImage == null) {
				hasAttachmentImage = BitmapFactory.decodeResource(cell.getResources(), R.drawable.attachment_indicator_icon);
				ServiceProvider.getInstance().getBitmapCacheService()
						.addBitmapToMemoryCache(R.drawable.attachment_indicator_icon, hasAttachmentImage);
			}
		}
		hasAttachmentImageView.setImageBitmap(hasAttachmentImage);
	}
	
	/**
	 * The context passed on the first call builds the settings; contexts passed on later calls are
	 * ignored.
	 */
	private ApplicationSettings getSettings(Context applicationContext) {
		if (settings == null)
			settings = new ApplicationSettings(applicationContext);
		return settings;
	}
}

/*
 * Fills a single message view inside a conversation: sender name, CC labels, date, avatar, trimmed
 * body and attachment marker. fill gathers every value first and then writes each one to the cell.
 * Date, avatar and attachment marker are written to both the left and right views, so either
 * placement is current. CC names become bubble labels built at runtime, condensed to at most two.
 * Avatars and the attachment bitmap go through the bitmap cache service, and the preview line
 * count comes from a lazily created ApplicationSettings.
 */
package com.lanrinix.mail.view.helper.cellfiller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.MailCell;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.ThemeBubbleTextView;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ThreadCellFiller implements MailCellFiller<MailBoxMessage> {
	/**
	 * Built on the first call to getSettings and reused afterward.
	 */
	private ApplicationSettings settings;

	@Override
	public void fill(MailCell<MailBoxMessage> cell, MailBoxMessage message) {
		String from = getFrom(message.getFrom());
		List<String> CCs = getCCs(message.getRecipients());
		String date = StringUtil.stringFromDate(message.getTimestamp(), cell.getResources());
		String body = message.getBody().trim();
		Bitmap avatar = null;
		// With no sender the avatar stays null, and setPicture passes that null to both frames.
		if (message.getFrom() != null) {
			avatar = getAvatarForContactId(message.getFrom().getId());
		}
		
		setFrom(cell, from);
		setCC(cell, CCs);
		setDate(cell, date);
		setPicture(cell, avatar);
		setBody(cell, body);
		setHasAttachment(cell, message.getNotInlineAttachmentsCount()>0);
	}

	private void setHasAttachment(MailCell<MailBoxMessage> cell, boolean hasAttachment) {
		ImageView attachmentIndicator = (ImageView) cell.findViewWithId(R.id.attachment_indicator);
		ImageView rightAttachmentIndicator = (ImageView) cell.findViewWithId(R.id.right_attachment_indicator);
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
		attachmentIndicator.setImageBitmap(hasAttachmentImage);
		rightAttachmentIndicator.setImageBitmap(hasAttachmentImage);
	}

	private void setFrom(MailCell<MailBoxMessage> cell, final String from) {
		TextView fromField = (TextView) cell.findViewWithId(R.id.from_field);
		fromField.setText(from);
	}

	private void setCC(MailCell<MailBoxMessage> cell, List<String> recipients) {
		ViewGroup ccRow = (ViewGroup) cell.findViewById(R.id.cc_row);
		// Made visible first because an earlier fill with no CC recipients may have hidden the
		// row. Removing the old labels below keeps them from piling up across fills.
		ccRow.setVisibility(View.VISIBLE);
		LinearLayout ccLayout = (LinearLayout) cell.findViewWithId(R.id.cc_field_layout);
		ccLayout.removeAllViews();
		
		// Three or more CCs collapse into the first name plus a label made of the remaining count
		// and the more_string text. For example, 5 CCs give the first name and a label starting
		// with "4 ".
		if (recipients.size()>2) {
			String moreString = String.valueOf(recipients.size()-1) + " " + cell.getResources().getString(R.string.more_string);
			addLabelToLayout(recipients.get(0), ccLayout, true, true);
			addLabelToLayout(moreString, ccLayout, false, false);
		} else if (recipients.size()==2) {
			// Two names share the width equally as weighted, theme-colored labels.
			addLabelToLayout(recipients.get(0), ccLayout, true, true);
			addLabelToLayout(recipients.get(1), ccLayout, true, true);
		} else if (recipients.size()==1) {
			// A single name is theme-colored but sized to its content; with no CCs the whole row
			// is hidden.
			addLabelToLayout(recipients.get(0), ccLayout, true, false);
		}
		else if (recipients.size()==0) {
			ccRow.setVisibility(View.GONE);
		}
	}

	private void addLabelToLayout(String labelTitle, ViewGroup layout, boolean useThemeColor, boolean applyWeight) {
		ThemeBubbleTextView label = new ThemeBubbleTextView(layout.getContext());
		label.setUseThemeColor(useThemeColor);
		
		// Weighted labels get width 0 and weight 1, so they split the leftover row width;
		// unweighted ones wrap their content and take no extra space.
		float labelWeight;
		if (applyWeight)
			labelWeight = 1;
		else
			labelWeight = 0;
		int labelWidth = (applyWeight ? 0:LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Labels are 23dp high with a 2dp right margin, and padding of 7dp left and right, 2dp top
		// and 3dp bottom.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(labelWidth,
				ThumbnailImageHelper.dpToPx(layout.getResources().getDisplayMetrics(), 23), labelWeight);
		params.rightMargin = ThumbnailImageHelper.dpToPx(layout.getResources().getDisplayMetrics(), 2);
		// Long names stay on one line and are cut at the end with an ellipsis.
		label.setSingleLine();
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setTextColor(layout.getResources().getColor(R.color.White));
		label.setLayoutParams(params);
		label.setPadding(ThumbnailImageHelper.dpToPx(layout.getResources().getDisplayMetrics(), 7), ThumbnailImageHelper.dpToPx(
				layout.getResources().getDisplayMetrics(), 2), ThumbnailImageHelper.dpToPx(layout.getResources().getDisplayMetrics(), 7),
				ThumbnailImageHelper.dpToPx(layout.getResources().getDisplayMetrics(), 3));
		label.setText(labelTitle);
		label.setGravity(Gravity.CENTER);
		
		layout.addView(label);
	}

	private void setDate(MailCell<MailBoxMessage> cell, final String date) {
		TextView dateField = (TextView) cell.findViewWithId(R.id.mail_date);
		TextView rightDateField = (TextView) cell.findViewWithId(R.id.right_mail_date);
		dateField.setText(date);
		rightDateField.setText(date);
	}

	private void setBody(MailCell<MailBoxMessage> cell, final String body) {
		TextView bodyField = (TextView) cell.findViewWithId(R.id.message_body);
		bodyField.setText(body);
		// Must run after the text is set. When the setting is 0 or less, it replaces the body with
		// a single space on one line, and setText would undo that if it ran afterward.
		updateNumberOfPreviewLines(cell);
	}

	private void updateNumberOfPreviewLines(MailCell<MailBoxMessage> cell) {
		TextView subtitleView = (TextView) cell.findViewWithId(R.id.message_body);
		int numberOfLinesInPreview = getSettings(cell.getContext().getApplicationContext()).getNumberOfLinesInPreview();
		if (numberOfLinesInPreview>0)
			subtitleView.setMaxLines(numberOfLinesInPreview);
		else {
			subtitleView.setMaxLines(1);
			subtitleView.setText(" ");
		}
	}

	private void setPicture(MailCell<MailBoxMessage> cell, Bitmap picture) {
		PictureFrame pictureFrame = (PictureFrame) cell.findViewWithId(R.id.picture_frame);
		PictureFrame rightPictureFrame = (PictureFrame) cell.findViewWithId(R.id.right_picture_frame);
		pictureFrame.setPicture(picture);
		rightPictureFrame.setPicture(picture);
	}

	/**
	 * Prefers the personal name and falls back to the email address; returns an empty string when
	 * there is no sender.
	 */
	private String getFrom(MailContact fromContact) {
		if (fromContact == null) {
			return "";
		}
		String result = fromContact.getPersonal();
		if (result == null) {
			result = fromContact.getEmailAddress();
		}
		return result;
	}

	/**
	 * Keeps only CC recipients, in list order, each named by personal name or else email address;
	 * the result may be empty.
	 */
	private List<String> getCCs(List<MailRecipient> recipients) {
		List<String> ccRecipients = new ArrayList<String>();
		for (MailRecipient recipient : recipients) {
			if (recipient.getBindingType() == MessageContactBinding.CC) {
				ccRecipients.add(getRecipientName(recipient));
			}
		}
		return ccRecipients;
	}

	private String getRecipientName(MailRecipient recipient) {
		return recipient.getPersonal() == null ? recipient.getEmailAddress() : recipient.getPersonal();
	}

	/**
	 * Checks the contact bitmap cache first, then the contacts service's stored bytes, decoding
	 * and caching them on success. With no stored bytes it returns the default photo without
	 * caching it under the contact id, so the service is asked again on the next call.
	 */
	private Bitmap getAvatarForContactId(long contactId) {
		Bitmap avatar = ServiceProvider.getInstance().getBitmapCacheService().getContactBitmapFromMemCache(contactId);
		if (avatar == null) {
			byte[] avatarBytes = ServiceProvider.getInstance().getMailContactsService().getAvatar(contactId);
			if (avatarBytes == null) {
				avatar = ServiceProvider.getInstance().getBitmapCacheService().getDefaultPhoto();
			} else {
				avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
				ServiceProvider.getInstance().getBitmapCacheService().addContactBitmapToMemoryCache(contactId, avatar);
			}
		}
		return avatar;
	}
	
	/**
	 * The context passed on the first call decides the settings object; later contexts are
	 * ignored.
	 */
	private ApplicationSettings getSettings(Context applicationContext) {
		if (settings == null)
			settings = new ApplicationSettings(applicationContext);
		return settings;
	}
}

/*
 * Backs the message list with a search cell fixed at position 0 and one MessageCell per message
 * after it, so every message index is shifted by one. Selection state is kept here by message id
 * and updated from cell callbacks, while the other cell callbacks go straight to the supplied
 * listener. New cells are registered with the MessagesListController, which is also told on every
 * data change whether the list is empty.
 */
package com.lanrinix.mail.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lanrinix.mail.activity.controller.MessagesListController;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.MessageCell;
import com.lanrinix.mail.view.SearchCell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter for presenting a list of message items.
 * 
 * The first item in the list is designated to be the search cell. 
 */
@SuppressWarnings("deprecation")
public class MessageAdapter extends BaseAdapter implements MessageCell.MessageCellListener {

	private static final int SEARCH_CELL_POSITION = 0;
	private SearchCell searchCell;
	private final List<MailBoxMessage> messages;
	/**
	 * Maps a message id to its checkbox state; deselecting a cell stores false instead of removing
	 * the entry, and deselectAllMessages clears the map.
	 */
	private final Map<Long, Boolean> selectedMessages;
	private int themeColor = Color.TRANSPARENT;
	private final MessagesListController messagesListController;

	private boolean useAccountColor = false;

	private final MessageCell.MessageCellListener cellListener;

	public MessageAdapter(List<MailBoxMessage> messages, final MessagesListController messagesListController, final MessageCell.MessageCellListener cellListener) {
		super();
		this.messages = messages;

		this.messagesListController = messagesListController;

		selectedMessages = new HashMap<Long, Boolean>();
		this.cellListener = cellListener;
	}

	public void setThemeColor(int color) {
		this.themeColor = color;
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike setThemeColor this does not refresh the list, so the new choice shows on the next
	 * bind.
	 */
	public void setUseAccountColor(boolean useAccountColor) {
		this.useAccountColor = useAccountColor;
	}

	@Override
	public int getCount() {
		// One extra row for the search cell, so three messages give a count of four.
		return messages.size() + 1;
	}

	@Override
	public MailBoxMessage getItem(int index) {
		if (index == SEARCH_CELL_POSITION) {
			return null;
		}
		// Position 3 maps to messages.get(2).
		return messages.get(index-1);
	}

	public boolean areAllMessagesSelected() {
		// With no messages this returns true, since no entry can fail the check.
		for (MailBoxMessage message : messages) {

			if (selectedMessages.get(message.getId()) == null || !selectedMessages.get(message.getId())) {
				return false;
			}
		}

		return true;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView;

		if (position == SEARCH_CELL_POSITION) {
			rowView = getSearchCell(parent.getContext());
		} else {
			MessageCell messageCell;
			// A SearchCell arriving as the view is not reused for a message row; a new MessageCell
			// is built instead and registered with the controller.
			if (view == null || (view instanceof SearchCell)) {
				messageCell = new MessageCell(parent.getContext(), this);
				rowView = messageCell;

				if (null != messagesListController) {
					messagesListController.getExistingCells().add(messageCell);
				}

			} else {
				messageCell = (MessageCell) view;
				rowView = messageCell;
			}
			MailBoxMessage currentMessage = getItem(position);
			
			// With account colours on, each row takes its message's account colour from the
			// messages service instead of the shared theme colour.
			if (useAccountColor) {
				messageCell.setThemeColor(ServiceProvider.getInstance().getMailMessagesService().getAccountColor(currentMessage));
			} else {
				messageCell.setThemeColor(themeColor);
			}
			
			messageCell.performFill(currentMessage);
			messageCell.setRead(currentMessage.isRead());
			messageCell.setStarred(currentMessage.isStarred());
			messageCell.setTextColor(currentMessage);

			// The selection is looked up by id, so a recycled cell shows the state of the message
			// it now holds; the value is null for a message never selected.
			messageCell.setCheckboxSelected(selectedMessages.get(currentMessage.getId()));
		}

		return rowView;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == SEARCH_CELL_POSITION) {
			// Marking the search row as ignored keeps the list from passing it to getView as a
			// view to convert for other rows.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE; 
		} else {
			return super.getItemViewType(position);
		}
	}

	public SearchCell getSearchCell(Context context) {
		// Created on the first request and returned unchanged afterwards, so the adapter keeps a
		// single search cell.
		if (searchCell == null) {
			searchCell = createSearchCell(context);
		} 
		return searchCell;
	}

	private SearchCell createSearchCell(Context context) {
		return new SearchCell(context);
	}

	public void deselectAllMessages() {
		selectedMessages.clear();
	}

	public void selectAllMessages() {
		for (MailBoxMessage message : messages) {
			selectedMessages.put(message.getId(), true);
		}
	}


	public boolean hasSelectedMessages() {
		boolean result = false;
		// Entries may hold false, so the values are ORed together instead of testing whether the
		// map is empty.
		for (boolean selected : selectedMessages.values()) { 
			result = result || selected;
		}
		return result;
	}

	/**
	 * Get the selected messages.
	 * @return the selected messages
	 */
	public Collection<MailBoxMessage> getSelectedMessages() {
		Collection<MailBoxMessage> selected = new ArrayList<MailBoxMessage>();
		Iterator<Long> selectedMessagesKeyIterator = selectedMessages.keySet().iterator();
		while (selectedMessagesKeyIterator.hasNext()) {
			Long messageId = selectedMessagesKeyIterator.next();
			// Only ids marked true are collected, and each is reloaded from the messages service,
			// so the result holds whatever that service returns for the id.
			if (selectedMessages.get(messageId)) {
				selected.add(ServiceProvider.getInstance().getMailMessagesService().find(messageId));
			}
		}
		return selected;
	}

	@Override
	public void onMessageCellSelected(MessageCell messageCell, boolean selected) {
		MailBoxMessage selectedMessage = messageCell.getMessage();
		// Recorded before forwarding, so the listener sees the updated selection if it queries the
		// adapter.
		selectedMessages.put(selectedMessage.getId(), selected);
		cellListener.onMessageCellSelected(messageCell, selected);
	}

	@Override
	public void onMessageCellReplyClick(MessageCell messageCell) {
		cellListener.onMessageCellReplyClick(messageCell);
	}

	@Override
	public void onMessageCellReplyAllClick(MessageCell messageCell) {
		cellListener.onMessageCellReplyAllClick(messageCell);
	}

	@Override
	public void onMessageCellForwardClick(MessageCell messageCell) {
		cellListener.onMessageCellForwardClick(messageCell);
	}

	@Override
	public void onMessageCellStarredClick(MessageCell messageCell) {
		cellListener.onMessageCellStarredClick(messageCell);
	}

	@Override
	public void onMessageCellDeleteClick(MessageCell messageCell) {
		cellListener.onMessageCellDeleteClick(messageCell);
	}

	@Override
	public void notifyDataSetChanged() {


		if (null != messagesListController) {
			// The controller learns whether the folder is empty before the list redraws.
			messagesListController.onMessagesListSizeChanged(messages.size() == 0);
		}
		super.notifyDataSetChanged();
	}

	public interface EmptyFolderInterface {
		public void onMessagesListChanged(boolean isEmptyFolder);

	}

}

/*
 * Keeps up to capacity message cells keyed by message id, with a separate id list that fixes their
 * order. Cells are added at either end and read back in that order through iterable() or looked up
 * by id; a cell without a message is ignored.
 */
package com.lanrinix.mail.activity.controller;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.view.MessageCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class VisibleMessageCellStorage {
	
	/**
	 * When an id is overwritten in cellsSequence, its cell is removed from this map.
	 */
	final Map<Long, MessageCell> cells;
	final List<Long> cellsSequence;
	private final int capacity;
	
	public VisibleMessageCellStorage(int capacity) {
		cells = new HashMap<>();
		this.capacity = capacity;
		cellsSequence = new ArrayList<>(this.capacity);
	}
	
	public void addToTail(MessageCell cell) {
		MailBoxMessage message = cell.getMessage();
		if (message != null) {
			long messageId = message.getId();
			// Below capacity the id is appended; once full, the last slot is overwritten instead,
			// so with capacity 3 and ids [1,2,3], adding 4 gives [1,2,4] and cell 3 leaves the
			// map.
			if (cellsSequence.size()+1 <= capacity) {
				cellsSequence.add(messageId);
			} else {
				Long poppedMessageId = cellsSequence.set(capacity-1, messageId);
				cells.remove(poppedMessageId);
			}
			cells.put(messageId, cell);
		}
	}
	
	public void addToHead(MessageCell cell) {
		MailBoxMessage message = cell.getMessage();
		if (message != null) {
			long messageId = cell.getMessage().getId();
			if (cellsSequence.size()+1 <= capacity) {
				// Mirrors addToTail at index 0: a full [1,2,3] plus 5 becomes [5,2,3].
				cellsSequence.add(0, messageId);
			} else {
				Long poppedMessageId = cellsSequence.set(0, messageId);
				cells.remove(poppedMessageId);
			}
			cells.put(messageId, cell);
		}
	}
	
	public Iterable<MessageCell> iterable() {
		return new Iterable<MessageCell>() {
			@Override
			public Iterator<MessageCell> iterator() {
				return new Iterator<MessageCell>() {
					private final Iterator<Long> it = cellsSequence.iterator();
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public MessageCell next() {
						return cells.get(it.next());
					}

					@Override
					public void remove() {
						// Removal is refused so the sequence and the map cannot drift apart
						// through the iterator.
						throw new UnsupportedOperationException();						
					}
				};
			}
		};
	}
	
	public MessageCell getCellByMessageId(long messageId) {
		return cells.get(messageId);
	}
}

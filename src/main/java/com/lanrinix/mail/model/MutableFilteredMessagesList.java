package com.lanrinix.mail.model;

import com.lanrinix.mail.service.ServiceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Mutable list with unique entities. Each thread may occur only once, each message may occur once. If
 * user tries to add message which belongs to existing thread it replaces previous one if it's more
 * recent.
 * 
 */
public class MutableFilteredMessagesList implements List<MailBoxMessage> {

	/**
	 * Backing list. The two maps record each message id and thread id against an index here;
	 * reindex rebuilds them after every change of the list.
	 */
	private final List<MailBoxMessage> messagesList = new ArrayList<MailBoxMessage>();
	private final Map<Long, Integer> messageIdsMap = new HashMap<Long, Integer>();
	private final Map<Long, Integer> messageThreadIdsMap = new HashMap<Long, Integer>();

	@Override
	public boolean add(MailBoxMessage message) {
		// Messages without a thread are always appended.
		if (message.getMailThread() == null) {
			messagesList.add(message);
		} else {
			Integer threadLocation = messageThreadIdsMap.get(message.getMailThread().getId());
			// First message of its thread: it is appended and becomes the thread's entry.
			if (threadLocation == null) {
				messagesList.add(message);
			} else if (threadLocation < messagesList.size()) {
				final MailBoxMessage oldMessage = messagesList.get(threadLocation);
				if (oldMessage.isOlderThanMessage(message)) {
					// The newer message takes the older one's place as the thread's entry; no next
					// thread message is pulled in, as remove(Object) would do.
					messagesList.remove(oldMessage);
					messagesList.add(message);
				}
			}
		}
		reindex();
		return true;
	}

	private void reindex() {
		messageIdsMap.clear();
		messageThreadIdsMap.clear();
		for (int i = 0; i < messagesList.size(); i++) {
			MailBoxMessage message = messagesList.get(i);
			messageIdsMap.put(message.getId(), i);
			if (message.getMailThread() != null) {
				messageThreadIdsMap.put(message.getMailThread().getId(), i);
			}
		}
	}

	@Override
	public void add(int location, MailBoxMessage message) {
		if (message.getMailThread() == null) {
			messagesList.add(location, message);
		} else {
			Integer threadLocation = messageThreadIdsMap.get(message.getMailThread().getId());
			if (threadLocation == null) {
				messagesList.add(location, message);
			} else {
				final MailBoxMessage oldMessage = messagesList.get(threadLocation);
				if (oldMessage.isOlderThanMessage(message)) {
					messagesList.remove(oldMessage);
					messagesList.add(location, message);
				}
			}
		}
		reindex();
	}

	/**
	 * Every element goes through add, so thread filtering applies and the result is always true.
	 */
	@Override
	public boolean addAll(Collection<? extends MailBoxMessage> messages) {
		for (MailBoxMessage mailBoxMessage : messages) {
			add(mailBoxMessage);
		}
		return true;
	}

	@Override
	public boolean addAll(int location, Collection<? extends MailBoxMessage> messages) {
		throw new UnsupportedOperationException("Operation not implemented");
	}

	@Override
	public void clear() {
		messageThreadIdsMap.clear();
		messageIdsMap.clear();
		messagesList.clear();
	}

	@Override
	public boolean contains(Object object) {
		return messagesList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> objects) {
		return messagesList.containsAll(objects);
	}

	@Override
	public MailBoxMessage get(int location) {
		return messagesList.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return messagesList.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return messagesList.isEmpty();
	}

	@Override
	public Iterator<MailBoxMessage> iterator() {
		// Removal through this iterator bypasses the id and thread maps.
		return messagesList.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return messagesList.lastIndexOf(object);
	}

	@Override
	public ListIterator<MailBoxMessage> listIterator() {
		return messagesList.listIterator();
	}

	@Override
	public ListIterator<MailBoxMessage> listIterator(int location) {
		return messagesList.listIterator(location);
	}

	/**
	 * An index outside the list returns a new empty MailBoxMessage instead of throwing.
	 */
	@Override
	public MailBoxMessage remove(int location) {
		MailBoxMessage removedObject = new MailBoxMessage();
		if (location < messagesList.size()) {
			removedObject = messagesList.remove(location);
			if (removedObject != null) {
				final MailThread removedMessageThread = removedObject.getMailThread();
				// For a thread with more messages, the next message from the service takes the
				// removed one's place, positioned by timestamp. If there is none, reindex drops the
				// thread entry.
				if (removedMessageThread != null && removedMessageThread.getMessageCount() > 1) {
					MailBoxMessage nextMessage = getNextThreadMessage(removedObject);
					if (nextMessage != null) {
						messagesList.add(getMessageInsertLocation(nextMessage), nextMessage);
					}
				}
			}
			reindex();
		}
		return removedObject;
	}

	/**
	 * Loads the whole thread from the messages service, newest first, and returns the message
	 * after this one, or the newest one when this one is no longer stored. Returns null when it is
	 * last.
	 */
	private MailBoxMessage getNextThreadMessage(final MailBoxMessage message) {
		long threadId = message.getMailThread().getId();
		List<MailBoxMessage> threadMessages = ServiceProvider.getInstance().getMailMessagesService()
				.findThreadMessages(threadId, ThreadMessagesOrderType.NEWEST_ON_TOP);
		int location = threadMessages.indexOf(message);
		return location + 1 < threadMessages.size() ? threadMessages
				.get(location + 1) : null;
	}

	/**
	 * Scans from the end for the last message timestamped at or after the given one and returns
	 * the slot after it. Example: timestamps [10, 8, 5] with 7 gives 2; with no match (a newest
	 * message) the result is 0.
	 */
	public int getMessageInsertLocation(MailBoxMessage message) {
		if (messagesList == null || messagesList.size() == 0) {
			return 0;
		}
		int location = 0;
		for (int i = messagesList.size() - 1; i >= 0; i--) {
			if (messagesList.get(i).getTimestamp().compareTo(message.getTimestamp()) >= 0) {
				return i + 1;
			}
		}
		return location;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = true;
		// Arguments that are not MailBoxMessage throw instead of returning false; null throws
		// NullPointerException.
		if (object instanceof MailBoxMessage) {
			MailBoxMessage message = (MailBoxMessage) object;
			// Matching uses MailBoxMessage.equals through the backing list.
			if (messagesList.remove(message)) {
				final MailThread removedMessageThread = message.getMailThread();
				if (removedMessageThread != null && removedMessageThread.getMessageCount() > 1) {
					MailBoxMessage nextMessage = getNextThreadMessage(message);
					if (nextMessage != null) {
						messagesList.add(getMessageInsertLocation(nextMessage), nextMessage);
					}
				}
				reindex();
			} else {
				result = false;
			}
		} else {
			throw new UnsupportedOperationException("Operation not implemented for "
					+ object.getClass().getSimpleName() + " objects");
		}
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> objects) {
		throw new UnsupportedOperationException("Operation is not implemented");
	}

	@Override
	public boolean retainAll(Collection<?> objects) {
		throw new UnsupportedOperationException("Operation is not implemented");
	}

	@Override
	public MailBoxMessage set(int location, MailBoxMessage object) {
		throw new UnsupportedOperationException("Operation is not implemented");
	}

	@Override
	public int size() {
		return messagesList.size();
	}

	@Override
	public List<MailBoxMessage> subList(int start, int end) {
		// Returns a view of the backing list. Changes made through it bypass the id and thread
		// maps.
		return messagesList.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return messagesList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return messagesList.toArray(array);
	}

	/**
	 * An unknown id returns false. The id entry is removed before remove(int) runs.
	 */
	public boolean removeMessageWithId(Long messageId) {
		Integer location = messageIdsMap.remove(messageId);
		if (location != null) {
			remove(location.intValue());
			return true;
		}
		return false;
	}

	/**
	 * Returns null for an unknown id or a recorded index past the current size.
	 */
	public MailBoxMessage getMessageWithId(Long messageId) {
		Integer location = messageIdsMap.get(messageId);
		return location != null && location < messagesList.size() ? messagesList.get(location)
				: null;
	}

}

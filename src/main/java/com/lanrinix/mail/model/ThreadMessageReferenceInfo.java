/*
 * Collects the reference ids of one message and the thread it was matched to; the thread id stays
 * -1 until one is set.
 */
package com.lanrinix.mail.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Message ids that tie a message to its thread, in the order added without duplicates; the
 * first is the message's own Message-Id.
 */
public class ThreadMessageReferenceInfo {

	private final Set<String> references = new LinkedHashSet<>();
	private long threadId = -1;

	public void addReference(String reference) {
		// Adding an id a second time leaves it at its first position.
		references.add(reference);
	}

	public Iterable<String> getReferences() {
		return references;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

}

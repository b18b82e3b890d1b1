/*
 * Orders messages newest first, because compareTo is called on the second argument's timestamp, so
 * a later timestamp sorts earlier.
 */
package com.lanrinix.mail.model;

import java.util.Comparator;

/**
 * Compares two MailBoxMessages by their timestamp.
 * 
 */
public class MailBoxMessageTimestampComparator implements Comparator<MailBoxMessage> {

	@Override
	public int compare(MailBoxMessage message1, MailBoxMessage message2) {
		return message2.getTimestamp().compareTo(message1.getTimestamp());
	}

}

package com.lanrinix.mail.model;

import java.util.Comparator;

/**
 * Compares two MailBoxMessages by their timestamp.
 * 
 */
public class MailBoxMessageTimestampComparator implements Comparator<MailBoxMessage> {

	@Override
	public int compare(MailBoxMessage obj1, MailBoxMessage obj2) {
		// Arguments are swapped so sorting puts the newest message first.
		return obj2.getTimestamp().compareTo(obj1.getTimestamp());
	}

}

/*
 * Message built from the raw bytes of a FETCH response's BODY item, reporting the server's
 * INTERNALDATE as its received date.
 */
package com.lanrinix.mail.transport.receiver;

import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;

import java.util.Date;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;

class FullBodyMessage extends UIDMessage {
	
	private final Date receivedDate;

	public FullBodyMessage(Session session, FetchResponse fetch, Date receivedDate, long uid, Flags fetchFlags) throws MessagingException {
		super(session, uid, fetchFlags, fetch.getItem(BODY.class).getByteArrayInputStream());
		this.receivedDate = receivedDate;
	}

	/**
	 * Returns the date the caller took from the fetch, not one parsed from the message headers.
	 */
	@Override
    public Date getReceivedDate() throws MessagingException {
    	return receivedDate;
    }
}

/*
 * A MIME message that also carries a numeric UID and replaces the inherited flags with the given
 * set, built empty or parsed from a body stream.
 */
package com.lanrinix.mail.transport.receiver;

import java.io.InputStream;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class UIDMessage extends MimeMessage {
	private final long uid;

	public UIDMessage(Session session, long uid, Flags flags) {
		super(session);
		this.uid = uid;
		this.flags = flags;
	}

	public UIDMessage(Session session, long uid, Flags flags, InputStream bodyStream) throws MessagingException {
		super(session, bodyStream);
		this.uid = uid;
		this.flags = flags;
	}

	public long getUID() {
		return uid;
	}
}

/*
 * Fetches several messages by UID in one UID FETCH command and builds a FullBodyMessage from each
 * response, using its internal date, UID and flags.
 */
package com.lanrinix.mail.transport.receiver;

import com.sun.mail.imap.protocol.FLAGS;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.INTERNALDATE;
import com.sun.mail.imap.protocol.UID;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.Session;

public class ImapBulkFetchCommand extends AbstractImapMessagesFetchCommand {

	private final Collection<Long> uidsToFetch;
	
	public ImapBulkFetchCommand(Collection<Long> uidsToFetch,
								MailMessagesContentExtractor.MailContentExtractHandler contentExtractor,
								Session session) {
		super(session, contentExtractor);
		this.uidsToFetch = uidsToFetch;
	}
	
	@Override
	protected String prepareCommand() {
		StringBuilder sb = new StringBuilder("UID FETCH "); //$NON-NLS-1$
		Iterator<Long> iter = uidsToFetch.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				sb.append(',');
			} else {
				sb.append(" ");
			}
		}
		// BODY.PEEK[] fetches the whole message without setting the \Seen flag on the server.
		sb.append("(INTERNALDATE RFC822.SIZE UID FLAGS BODY.PEEK[])");
		return sb.toString();
	}
	
	@Override
	protected UIDMessage createMessageByFetch(FetchResponse fr) throws MessagingException {
		Date receivedDate = fr.getItem(INTERNALDATE.class).getDate();
		UID uid = fr.getItem(UID.class);
		return new FullBodyMessage(session, fr, receivedDate, uid.uid, fr.getItem(FLAGS.class));
	}
}

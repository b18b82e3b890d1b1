/*
 * Sends one IMAP command whose text a subclass supplies, turns each untagged FETCH response into a
 * UIDMessage that the subclass builds, and passes it with its UID to the content extract handler.
 * The instance is given to IMAPFolder as a ProtocolCommand. After extraction, every response still
 * reaches the protocol's response handlers, and the tagged result is then checked.
 */
package com.lanrinix.mail.transport.receiver;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * Class for retrieving messages from IMAP server
 * 
 */
public abstract class AbstractImapMessagesFetchCommand implements IMAPFolder.ProtocolCommand {
    
	protected final Session session;
	
	private final MailMessagesContentExtractor.MailContentExtractHandler contentExtractor;
	
	public AbstractImapMessagesFetchCommand(Session session, MailMessagesContentExtractor.MailContentExtractHandler contentExtractor) {
		this.session = session;
		this.contentExtractor = contentExtractor;
	}
	
	public final Object doCommand(IMAPProtocol p) throws ProtocolException {
		String cmd = prepareCommand();
		Response[] r = p.command(cmd, null);
		// The last response is the tagged completion; all responses before it are untagged data.
		Response response = r[r.length - 1];
		
		// Grab response
		if (response.isOK()) { // command succesful
			// Walks the untagged responses from last to first, so messages reach the extractor in
			// reverse server order.
			for (int i = r.length - 2; i >= 0; i--) {
				if (r[i] instanceof FetchResponse) {
					try {
						FetchResponse fr = (FetchResponse) r[i];
						UIDMessage message = createMessageByFetch(fr);
						contentExtractor.extractContent(message, message.getUID());
					} catch (MessagingException e) {
						// A failure here aborts the loop, so later messages, the response dispatch
						// and the result check are all skipped.
						throw new RuntimeException(e);
					}
				}
			}
		}
	
		// dispatch any unhandled responses
		p.notifyResponseHandlers(r);
	
		// Handle result of our command
		p.handleResult(response);
	
		// Counts every untagged response, not only FETCH ones: three fetches plus one EXISTS and
		// the tagged OK give "4".
		return "" + (r.length - 1); // return # fetch instructions
	}

	protected abstract String prepareCommand();
	
	protected abstract UIDMessage createMessageByFetch(FetchResponse fr) throws MessagingException;

}

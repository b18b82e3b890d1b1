/*
 * MailProcessingCallback that discards all four notifications, for callers that need no report of
 * processing errors, success or completion.
 */
package com.lanrinix.mail.transport.receiver;

public class IgnoreMailProcessingCallback implements MailProcessingCallback {

	@Override
	public void messageProcessError(Exception e, long uid) {
		// Do nothing
	}
	
	@Override
	public void messagesProcessingFinished() {
		// Do nothing
	}
	
	@Override
	public void messagesProcessingSucceded() {
		// Do nothing
	}
	
	@Override
	public void messagesProcessingFailed(Throwable e) {
		// Do nothing
	}
}

/*
 * Sets one fixed flag to one fixed value, such as Seen to true, on each message passed to
 * performUpdate. A null message stands for one not found on the server; it is logged with its UID
 * and skipped.
 */
package com.lanrinix.mail.transport.receiver;

import android.util.Log;

import java.text.MessageFormat;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

class ImapFlagUpdateOperation {

	private static final String TAG = ImapFlagUpdateOperation.class.getSimpleName();
	private final Flags.Flag flagToApply;
	private final boolean flagValue;
	
	ImapFlagUpdateOperation(Flags.Flag flagToApply, boolean flagValue) {
		this.flagToApply = flagToApply;
		this.flagValue = flagValue;
	}
	
	public void performUpdate(Message message, long messageUid) throws MessagingException {
		if (message == null) {
			Log.w(TAG, MessageFormat.format("Mail Message with serverId = {0} is not found on server", messageUid));
		} else {
			message.setFlag(flagToApply, flagValue);
		}
	}
}

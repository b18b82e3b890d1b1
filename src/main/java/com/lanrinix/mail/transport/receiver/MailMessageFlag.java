/*
 * Maps the three flag choices onto JavaMail flags; STARRED becomes the IMAP FLAGGED flag.
 */
package com.lanrinix.mail.transport.receiver;

import javax.mail.Flags;

public enum MailMessageFlag {
    SEEN(Flags.Flag.SEEN), STARRED(Flags.Flag.FLAGGED), DELETED(Flags.Flag.DELETED);

    private final Flags.Flag messageFlag;

    private MailMessageFlag(Flags.Flag messageFlag) {
        this.messageFlag = messageFlag;
    }

    Flags.Flag getMessageFlag() {
        return messageFlag;
    }
}

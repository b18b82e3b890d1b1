/*
 * A read-only view over an Options map that looks up the IMAP login, password, port, host and
 * encryption under MailAccountAttributes keys.
 */
package com.lanrinix.mail.service.receiver;

import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.transport.Encryption;

import java.util.Locale;

public class ImapMailReceiveOptions {

    private final Options receiveOptions;

    public ImapMailReceiveOptions(Options receiveOptions) {
        this.receiveOptions = receiveOptions;
    }

    public String getLogin() {
        return receiveOptions.get(MailAccountAttributes.IMAP_LOGIN);
    }

    public String getPassword() {
        return receiveOptions.get(MailAccountAttributes.IMAP_PASSWORD);
    }

    public Encryption getEncryption() {
        // A missing setting defaults to "NONE". The value is upper-cased in the US locale, so
        // "ssl" maps to Encryption.SSL on any device locale, and a name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return Encryption.valueOf(receiveOptions.getString(MailAccountAttributes.IMAP_ENCRYPTION, "NONE").toUpperCase(Locale.US));
    }

    public String getPort() {
        return receiveOptions.get(MailAccountAttributes.IMAP_PORT);
    }

    public String getHost() {
        return receiveOptions.get(MailAccountAttributes.IMAP_HOST);
    }
}

package com.lanrinix.mail.service.receiver;

import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.transport.Encryption;

import java.util.Locale;

public class ImapMailReceiveOptions {

    private final Options receiveOptions;

    public ImapMailReceiveOptions(Options receiveOptions) {
        this.receiveOptions = receiveOptions;
    }

    public String getLogin() {
        return receiveOptions.get("pixil.mail.imap.login");
    }

    public String getPassword() {
        return receiveOptions.get("pixil.mail.imap.password");
    }

    /**
     * Defaults to NONE when unset. Upper-casing with Locale.US makes "tls" map to TLS whatever the
     * device locale is. An unknown name throws IllegalArgumentException.
     */
    public Encryption getEncryption() {
        return Encryption.valueOf(receiveOptions.getString("pixil.mail.imap.encryption", "NONE").toUpperCase(Locale.US));
    }

    public String getPort() {
        return receiveOptions.get("pixil.mail.imap.port");
    }

    public String getHost() {
        return receiveOptions.get("pixil.mail.imap.host");
    }
}

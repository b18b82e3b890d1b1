/*
 * A read-only view over an Options map that gives the SMTP login, password, host, port and
 * encryption, and decides whether authentication is needed.
 */
package com.lanrinix.mail.service.sender;

import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.transport.Encryption;

import java.util.Locale;

public class SendMailOptions {

    private final Options sendOptions;

    public SendMailOptions(Options sendOptions) {
        this.sendOptions = sendOptions;
    }

    public String getLogin() {
        return sendOptions.get(MailAccountAttributes.SMTP_SENDER_LOGIN);
    }

    public String getPassword() {
        return sendOptions.get(MailAccountAttributes.SMTP_SENDER_PASSWD);
    }

    public boolean isNeedAuth() {
        Encryption enc = getEncryption();

        // Authentication counts as needed whenever encryption is SSL or TLS, whatever
        // SMTP_NEED_AUTH holds. Otherwise that flag decides, and a missing value or any value
        // other than "true" (case ignored by Boolean.valueOf) means no authentication.
        return enc == Encryption.SSL
                || enc == Encryption.TLS
                || Boolean.valueOf(sendOptions.get(MailAccountAttributes.SMTP_NEED_AUTH));
    }

    public Encryption getEncryption() {
        // Defaults to NONE when unset and upper-cases in the US locale so the result does not
        // depend on the device locale. An unknown name throws IllegalArgumentException.
        return Encryption.valueOf(sendOptions.getString(MailAccountAttributes.SMTP_ENCRYPTION, "NONE").toUpperCase(Locale.US));
    }

    public String getPort() {
        return sendOptions.get(MailAccountAttributes.SMTP_PORT);
    }

    public String getHost() {
        return sendOptions.get(MailAccountAttributes.SMTP_HOST);
    }
}

/*
 * Outcome notices for a whole run, plus an error report for each message keyed by its UID.
 */
package com.lanrinix.mail.transport.receiver;

public interface MailProcessingCallback {

    void messagesProcessingSucceded();

    void messagesProcessingFinished();

    void messagesProcessingFailed(Throwable ex);

    void messageProcessError(Exception ex, long uid);

}

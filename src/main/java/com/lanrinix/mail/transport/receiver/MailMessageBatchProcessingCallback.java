/*
 * Adds to MailProcessingCallback a per-message notice that carries the message's UID.
 */
package com.lanrinix.mail.transport.receiver;

public interface MailMessageBatchProcessingCallback extends MailProcessingCallback {

    void messageProcessed(long messageUid);
}

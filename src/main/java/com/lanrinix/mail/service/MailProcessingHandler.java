/*
 * Callbacks for a background mail operation: completion, a per-message error, or a general error
 * code.
 */
package com.lanrinix.mail.service;

public interface MailProcessingHandler {

    void onMessagesProcessingCompleted();

    void onMessageProcessError(long msgUid, String errorDescription, int errorCode);

    void onGeneralError(int errorCode);
}

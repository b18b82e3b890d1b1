/*
 * Processing callbacks plus one notice for each message found on the server.
 */
package com.lanrinix.mail.service;

public interface SearchMailHandler extends MailProcessingHandler {

    void onMessageFound(long serverMessageUid);
}

/*
 * Callback for a message whose content has finished loading, given by id.
 */
package com.lanrinix.mail.service;

public interface LoadMailMessageContentHandler extends MailProcessingHandler {

    void onMessageDataLoaded(long uid);
}

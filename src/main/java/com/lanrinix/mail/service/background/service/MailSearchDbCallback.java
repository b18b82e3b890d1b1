/*
 * Search storage callback. New messages found on the server are saved as on receive and then
 * registered as search results by their local id. Flag updates for messages already stored are
 * ignored.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.service.MailMessagesService;

public class MailSearchDbCallback extends MailReceiveDbCallback {

    public MailSearchDbCallback(MailMessagesService messagesService, long folderId) {
        super(messagesService, folderId);
    }

    @Override
    public void updateMessage(long uid, boolean isRead, boolean isStarred) {
        //only new search results
    }

    @Override
    public MailBoxMessage createMessage(MailBoxMessage message, Headers messageHeaders, ThreadMessageReferenceInfo refInfo) {
        final MailBoxMessage foundNewMessage = super.createMessage(message, messageHeaders, refInfo);
        // Registration needs the id assigned on save, so it must come after super.createMessage.
        messagesService.registerSearchResult(foundNewMessage.getId());

        return foundNewMessage;
    }
}

/*
 * Each method builds one outgoing android.os.Message for a sync event, tags it with a what code
 * from BackgroundMailServiceContract, fills its data Bundle with ids and flags, and hands it to
 * the inherited sendMessage.
 */
package com.lanrinix.mail.service.background.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.lanrinix.mail.model.MailBoxMessage;

/**
 * Forwards sync events to the client Messenger. Each event has its own what code, and the Bundle
 * carries the ids the client needs.
 */
public class MailSyncClientCallback extends MailProcessingClientCallback {
    public MailSyncClientCallback(Messenger replyMessenger) {
        super(replyMessenger);
    }

    public void onMessageUpdated(long messageId, boolean read, boolean starred) {
        // Message.obtain reuses a pooled Message when one is free. getData creates an empty Bundle
        // when the message has none, so the puts below fill the Bundle that travels with the
        // message.
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_MESSAGE_UPDATED);
        Bundle data = message.getData();
        data.putLong(BackgroundMailServiceContract.ARG_MSG_ID, messageId);
        data.putBoolean(BackgroundMailServiceContract.ARG_READ, read);
        data.putBoolean(BackgroundMailServiceContract.ARG_STARRED, starred);
        sendMessage(message);
    }

    /**
     * Reads both the folder id and the local id from the message, so it must be non-null. The
     * adapter passes the message returned by the database callback's createMessage.
     */
    public void onMessageCreated(MailBoxMessage mailBoxMessage) {
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_MESSAGE_CREATED);
        Bundle data = message.getData();
        data.putLong(BackgroundMailServiceContract.ARG_FOLDER_ID, mailBoxMessage.getFolderId());
        data.putLong(BackgroundMailServiceContract.ARG_MSG_ID, mailBoxMessage.getId());
        sendMessage(message);
    }

    /**
     * Only the local id is sent, with no folder id, unlike the created event.
     */
    public void onMessageDropped(long messageId) {
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_MESSAGE_DROPPED);
        Bundle data = message.getData();
        data.putLong(BackgroundMailServiceContract.ARG_MSG_ID, messageId);
        sendMessage(message);
    }

    public void onMessageDataReady(long messageId) {
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_MESSAGE_DATA_READY);
        Bundle data = message.getData();
        data.putLong(BackgroundMailServiceContract.ARG_MSG_ID, messageId);
        sendMessage(message);
    }
}

package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

/**
 * Processing adapter that also forwards dropped-message notifications.
 */
class DropMailProtocolAdapter<H extends DropMailMessageHandler> extends MailProcessingServiceProtocolAdapter<H> {

    public DropMailProtocolAdapter(H processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        // The base adapter handles every message first; a dropped-message notice is then forwarded
        // with its message id.
        super.handleMessage(msg);
        if (msg.what == BackgroundMailServiceContract.MSG_OUT_MESSAGE_DROPPED) {
            Bundle msgData = msg.getData();
            getHandler().onMessageDropped(msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID));
        }
    }
}

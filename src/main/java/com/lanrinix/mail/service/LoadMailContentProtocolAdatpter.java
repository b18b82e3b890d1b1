/*
 * Relays background service replies to a LoadMailMessageContentHandler, adding a data-ready notice
 * on top of the processing events the base adapter delivers.
 */
package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

public class LoadMailContentProtocolAdatpter extends MailProcessingServiceProtocolAdapter<LoadMailMessageContentHandler> {

    public LoadMailContentProtocolAdatpter(LoadMailMessageContentHandler processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        // The base adapter handles every message first; MSG_OUT_MESSAGE_DATA_READY then forwards the
        // id read from ARG_MSG_ID.
        super.handleMessage(msg);
        if (msg.what == BackgroundMailServiceContract.MSG_OUT_MESSAGE_DATA_READY) {
            Bundle msgData = msg.getData();
            // Bundle.getLong gives 0 when ARG_MSG_ID is missing, so such a reply reports message
            // id 0.
            getHandler().onMessageDataLoaded(msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID));
        }
    }
}

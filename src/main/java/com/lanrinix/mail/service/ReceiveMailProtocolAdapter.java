/*
 * Decodes receive-operation replies from the background service. Each message first goes through
 * the parent drop adapter, then updated, created and data-ready codes are forwarded to the
 * matching ReceiveMailHandler callback.
 */
package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

class ReceiveMailProtocolAdapter extends DropMailProtocolAdapter<ReceiveMailHandler> {
    
    public ReceiveMailProtocolAdapter(ReceiveMailHandler processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        // The parent handles its own codes first. Codes outside both switches are ignored.
        super.handleMessage(msg);
        Bundle msgData = msg.getData();
        // An update carries a message id plus read and starred flags, while created and data-ready
        // notices carry only the message id.
        switch(msg.what) {
            case BackgroundMailServiceContract.MSG_OUT_MESSAGE_UPDATED:
                // A missing key reads as 0 for the id and false for the flags, following Bundle
                // defaults.
                getHandler().onMessageUpdated(
                    msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID), 
                    msgData.getBoolean(BackgroundMailServiceContract.ARG_READ), 
                    msgData.getBoolean(BackgroundMailServiceContract.ARG_STARRED));
                break;
            case BackgroundMailServiceContract.MSG_OUT_MESSAGE_CREATED:
                getHandler().onMessageCreated(
                    msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID));
                break;
            case BackgroundMailServiceContract.MSG_OUT_MESSAGE_DATA_READY:
                getHandler().onMessageDataLoaded(
                    msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID));
                break;
        }
    }
}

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
        // The parent adapter handles its codes first, and the codes below are then dispatched as
        // well.
        super.handleMessage(msg);
        Bundle msgData = msg.getData();
        // Code 101 carries a message id plus read and starred flags, while 100 and 106 carry only
        // the message id.
        switch(msg.what) {
            case 101:
                getHandler().onMessageUpdated(
                    msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID), 
                    msgData.getBoolean(BackgroundMailServiceContract.ARG_READ), 
                    msgData.getBoolean(BackgroundMailServiceContract.ARG_STARRED));
                break;
            case 100:
                getHandler().onMessageCreated(
                    msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID));
                break;
            case 106:
                getHandler().onMessageDataLoaded(
                    msgData.getLong(BackgroundMailServiceContract.ARG_MSG_ID));
                break;
        }
    }
}

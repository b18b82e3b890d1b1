package com.lanrinix.mail.service;

import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

class SearchMailProtocolAdapter extends MailProcessingServiceProtocolAdapter<SearchMailHandler> {
    
    public SearchMailProtocolAdapter(SearchMailHandler processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what) {
        // Each notice reports one found message, and the value read from ARG_MSG_ID is passed as
        // serverMessageUid.
        case BackgroundMailServiceContract.MSG_OUT_MESSAGE_FOUND:
            getHandler().onMessageFound(
                msg.getData().getLong(BackgroundMailServiceContract.ARG_MSG_ID));
            break;
        }
    }
}

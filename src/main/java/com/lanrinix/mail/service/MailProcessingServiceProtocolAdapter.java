package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

/**
 * Turns the Message codes shared by all processing tasks into handler callbacks. Subclasses call
 * super first and then handle their own codes.
 */
abstract class MailProcessingServiceProtocolAdapter<H extends MailProcessingHandler> 
    extends MailServiceProtocolAdatper<H> {
    
    public MailProcessingServiceProtocolAdapter(H processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle msgData = msg.getData();
        // Codes -5 to -1 reach onGeneralError with the code itself. Other codes fall through
        // silently so subclasses can claim them.
        switch(msg.what) {
            // negative codes are general errors
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                getHandler().onGeneralError(msg.what);
                break;
            case 2:
                getHandler().onMessagesProcessingCompleted();
                break;
            // Error details come from the message Bundle, and a missing key yields Bundle's
            // default of 0 or null.
            case 103:
                getHandler().onMessageProcessError(
                    msgData.getLong(BackgroundMailServiceContract.ARG_SERVER_MSG_UID),
                    msgData.getString(BackgroundMailServiceContract.ARG_PROC_ERR_DESC),
                    msgData.getInt(BackgroundMailServiceContract.ARG_PROC_ERR_CODE)
                );
                break;
        }
    }
}

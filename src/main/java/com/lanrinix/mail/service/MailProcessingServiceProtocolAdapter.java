/*
 * Translates replies from the background mail service into MailProcessingHandler callbacks, keyed
 * on Message.what. The listed error codes, success and per-message errors each map to one
 * callback. Any other code is ignored here, so subclasses call this first and then switch on their
 * own codes.
 */
package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

abstract class MailProcessingServiceProtocolAdapter<H extends MailProcessingHandler> 
    extends MailServiceProtocolAdatper<H> {
    
    public MailProcessingServiceProtocolAdapter(H processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        // The bundle is read once up front but used only by the per-message error case.
        Bundle msgData = msg.getData();
        switch(msg.what) {
            // negative codes are general errors
            case BackgroundMailServiceContract.RSP_ERR_NETWORK_NOT_AVAILABLE:
            case BackgroundMailServiceContract.RSP_ERR_AUTH_FAILURE:
            case BackgroundMailServiceContract.RSP_ERR_MAIL_SERVER_TRANSPORT:
            case BackgroundMailServiceContract.RSP_ERR_FOLDER_NOT_FOUND:
            case BackgroundMailServiceContract.RSP_ERR_UNEXPECTED:
                // The raw code is passed on so the handler can tell which of the five errors
                // occurred.
                getHandler().onGeneralError(msg.what);
                break;
            case BackgroundMailServiceContract.RSP_OK:
                getHandler().onMessagesProcessingCompleted();
                break;
            case BackgroundMailServiceContract.MSG_OUT_MESSAGE_PROCESS_ERR:
                // The message uid, error description and error code travel as bundle extras under
                // the contract's keys.
                getHandler().onMessageProcessError(
                    msgData.getLong(BackgroundMailServiceContract.ARG_SERVER_MSG_UID),
                    msgData.getString(BackgroundMailServiceContract.ARG_PROC_ERR_DESC),
                    msgData.getInt(BackgroundMailServiceContract.ARG_PROC_ERR_CODE)
                );
                break;
        }
    }
}

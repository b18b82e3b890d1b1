/*
 * Callback base that holds the message service and local folder id that subclasses use to write
 * results into storage. By default it only logs each processing event under its own tag, and
 * lookups pair each server UID with folderId.
 */
package com.lanrinix.mail.service.background.service;

import android.util.Log;

import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

/**
 * Base class for receive\send callbacks
 */
public class MailProcessingDbCallback implements MailProcessingCallback {

    private static final String TAG = MailProcessingDbCallback.class.getSimpleName();

    protected final MailMessagesService messagesService;
    protected final long folderId;

    public MailProcessingDbCallback(MailMessagesService messagesService, long folderId) {
        this.messagesService = messagesService;
        this.folderId = folderId;
    }

    /**
     * Maps a server UID in this folder to its local message id through the message service.
     */
    protected final long getMailMessageId(long uid) {
        return messagesService.getMessageId(folderId, uid);
    }

    public void messageProcessError(Exception ex, long uid) {
        Log.e(TAG, "Error during message processing. UID =  " + uid, ex);
    }

    public void messagesProcessingFailed(Throwable cause) {
        Log.e(TAG, "Error during messages batch processing. ", cause);
    }

    public void messagesProcessingFinished() {
        Log.i(TAG, "Finished processing messages.");
    }

    public void messagesProcessingSucceded() {
        Log.i(TAG, "All messages processed successfully!");
    }

}

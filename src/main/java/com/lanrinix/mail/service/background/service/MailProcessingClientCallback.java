/*
 * Client-side callback that turns mail-processing events into Android Messages sent to the
 * requester's Messenger. Per-message errors go out as MSG_OUT_MESSAGE_PROCESS_ERR with the uid, a
 * description and a code. A whole batch ends with one reply whose what is RSP_OK or a negative
 * RSP_ERR_* code. Every send goes through sendMessage, so a client that has gone away only
 * produces a log warning, and subclasses add their own notifications through the same path.
 */
package com.lanrinix.mail.service.background.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.ConnectivityException;
import com.lanrinix.mail.service.exception.MailEntityNotFoundException;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

import java.text.MessageFormat;

/**
 * Base class for receive / client callbacks
 */
public class MailProcessingClientCallback implements MailProcessingCallback {

    protected final Messenger replyMessenger;

    public MailProcessingClientCallback(Messenger replyMessenger) {
        this.replyMessenger = replyMessenger;
    }

    /**
     * Catches the RemoteException the Messenger raises when the receiving side is gone, so a
     * callback never throws back into the task that is reporting to it.
     */
    protected void sendMessage(Message message) {
        try {
            replyMessenger.send(message);
        } catch (RemoteException e) {
            Log.w(MailReceiveIncomingMessagesHandler.TAG, MessageFormat.format("Unable to respond to requester. Response code {0}.", message.what), e);
        }
    }

    @Override
    public void messageProcessError(Exception ex, long uid) {

        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_MESSAGE_PROCESS_ERR);
        Bundle messageData = message.getData();
        messageData.putLong(BackgroundMailServiceContract.ARG_SERVER_MSG_UID, uid);
        messageData.putString(BackgroundMailServiceContract.ARG_PROC_ERR_DESC, ex.toString());
        messageData.putInt(BackgroundMailServiceContract.ARG_PROC_ERR_CODE, getErrorCodeForException(ex));
        sendMessage(message);

    }

    /**
     * Only NotEnoughStorageSpaceException gets a specific code (-6); for any other exception the
     * value stays RSP_OK.
     */
    private int getErrorCodeForException(Exception ex) {
        int errorCode = BackgroundMailServiceContract.RSP_OK;

        if (ex instanceof NotEnoughStorageSpaceException) {
            errorCode = BackgroundMailServiceContract.RSP_ERR_NO_STORAGE_SPACE_AVAILABLE;
        }
        return errorCode;

    }


    @Override
    public void messagesProcessingFailed(Throwable cause) {

        // Falls back to RSP_ERR_UNEXPECTED (-1) when no listed type matches. For example, a
        // ConnectivityException replies with -5, and both MailEntityNotFoundException and
        // TransportException reply with -3.
        int replyMessageCode = BackgroundMailServiceContract.RSP_ERR_UNEXPECTED;
        if (cause instanceof MailEntityNotFoundException) {
            replyMessageCode = BackgroundMailServiceContract.RSP_ERR_MAIL_SERVER_TRANSPORT;
        } else if (cause instanceof TransportException) {
            replyMessageCode = BackgroundMailServiceContract.RSP_ERR_MAIL_SERVER_TRANSPORT;
        } else if (cause instanceof AuthenticationException) {
            replyMessageCode = BackgroundMailServiceContract.RSP_ERR_AUTH_FAILURE;
        } else if (cause instanceof ConnectivityException) {
            replyMessageCode = BackgroundMailServiceContract.RSP_ERR_NETWORK_NOT_AVAILABLE;
        }

        Log.e(MailReceiveIncomingMessagesHandler.TAG, cause.getMessage(), cause);
        // The reply carries only the code in what; the cause is logged here, not sent.
        sendMessage(Message.obtain(null, replyMessageCode));

    }


    @Override
    public void messagesProcessingSucceded() {
        sendMessage(Message.obtain(null, BackgroundMailServiceContract.RSP_OK));
    }

    /**
     * Empty here; the search handler overrides it to clear its cancellation entry.
     */
    @Override
    public void messagesProcessingFinished() {
    }

    public Messenger getReplyMessenger() {
        return replyMessenger;
    }
}

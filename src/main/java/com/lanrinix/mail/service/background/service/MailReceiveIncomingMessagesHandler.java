/*
 * Android Handler that receives requests from service clients, dispatches on Message.what, reads
 * arguments from the Message's Bundle and starts the work on the BackgroundMailService. Each
 * request that expects a reply wraps msg.replyTo in a client callback. A Throwable thrown while
 * starting the work is passed to that callback's messagesProcessingFailed. Searches are the only
 * cancellable requests: their Futures are kept in cancellableTasksIndex, keyed by the
 * client-supplied request id, until a cancel request or the search's own finish removes them.
 */
package com.lanrinix.mail.service.background.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanrinix.mail.service.MessageFilter;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

class MailReceiveIncomingMessagesHandler extends Handler {

    static final String TAG = MailReceiveIncomingMessagesHandler.class.getSimpleName();

    private final BackgroundMailService service;

    MailReceiveIncomingMessagesHandler(BackgroundMailService service) {
        this.service = service;
    }

    final Map<String, Future<?>> cancellableTasksIndex = new HashMap<>();

    @Override
    public void handleMessage(Message msg) {

        // Runs on the Looper thread this Handler is bound to, one request at a time.
        switch (msg.what) {
            case BackgroundMailServiceContract.MSG_IN_CHECK_MAIL:
                handleReceiveMailMessage(msg);
                break;
            case BackgroundMailServiceContract.MSG_IN_SEARCH_ON_SERVER:
                handleSearchOnServer(msg);
                break;
            case BackgroundMailServiceContract.MSG_IN_CANCEL_TASK:
                handleCancelTask(msg);
                break;
            case BackgroundMailServiceContract.MSG_IN_SYNC_WITH_SERVER:
                handleSynchWithMailServer();
                break;
            case BackgroundMailServiceContract.MSG_IN_SEND_MESSAGE:
                handleSendMailMessage(msg);
                break;
            case BackgroundMailServiceContract.MSG_IN_FETCH_LAST_UPDATE_TIME:
                handleFetchTimestamp(msg);
                break;
            case BackgroundMailServiceContract.MSG_IN_LOAD_CONTENT:
                handleLoadContent(msg);
                break;
            default:
                // Codes outside the contract go to Handler's default implementation, which does
                // nothing with them.
                super.handleMessage(msg);
        }
    }

    private void handleReceiveMailMessage(Message msg) {

        Messenger replyMessenger = msg.replyTo;
        Bundle requestParameters = msg.getData();
        long folderId = requestParameters.getLong(BackgroundMailServiceContract.ARG_FOLDER_ID);
        // Bundle.getLong returns 0 for an absent key, so a request without ARG_FROM_ID passes 0 as
        // beforeUid.
        long beforeUid = requestParameters.getLong(BackgroundMailServiceContract.ARG_FROM_ID);

        MailSyncClientCallback callback = new MailSyncClientCallback(replyMessenger);
        try {
            service.receiveMails(folderId, beforeUid, callback);
        } catch (Throwable e) {
            callback.messagesProcessingFailed(e);
        }
    }

    private void handleSearchOnServer(Message msg) {

        Messenger replyMessenger = msg.replyTo;
        Bundle requestParameters = msg.getData();
        MessageFilter filter = createMessageFilter(requestParameters);
        final String searchRequestId = requestParameters.getString(BackgroundMailServiceContract.ARG_REQUEST_ID);

        // The index entry is removed once the search finishes, so a later cancel for this id finds
        // nothing. The removal is posted to this handler, so the index is only used on its thread
        // and the entry is stored before it is removed.
        MailSearchClientCallback callback = new MailSearchClientCallback(replyMessenger) {
            @Override
            public void messagesProcessingFinished() {
                super.messagesProcessingFinished();
                post(new Runnable() {
                    @Override
                    public void run() {
                        cancellableTasksIndex.remove(searchRequestId);
                    }
                });
            }
        };

        try {
            Future<?> searchTaskFuture = service.search(filter, callback);
            // The Future is stored only after search returns. If search throws, nothing is indexed
            // and the failure reply goes to the client, so a later cancel for this id does
            // nothing.
            cancellableTasksIndex.put(searchRequestId, searchTaskFuture);
        } catch (Throwable e) {
            callback.messagesProcessingFailed(e);
        }
    }


    private MessageFilter createMessageFilter(Bundle requestParameters) {
        long folderId = requestParameters.getLong(BackgroundMailServiceContract.ARG_FOLDER_ID);
        // Read and starred stay null unless their key is present, which keeps an absent flag apart
        // from an explicit false.
        Boolean isRead = null;

        if (requestParameters.containsKey(BackgroundMailServiceContract.ARG_READ)) {
            isRead = requestParameters.getBoolean(BackgroundMailServiceContract.ARG_READ);
        }

        Boolean isStarred = null;
        if (requestParameters.containsKey(BackgroundMailServiceContract.ARG_STARRED)) {
            isStarred = requestParameters.getBoolean(BackgroundMailServiceContract.ARG_STARRED);
        }

        String searchText = requestParameters.getString(BackgroundMailServiceContract.ARG_SEARCH_TEXT);
        int[] searchTargets = requestParameters.getIntArray(BackgroundMailServiceContract.ARG_SEARCH_TEXT_TARGETS);

        MessageFilter filter = new MessageFilter();
        // A missing or non-positive folder id becomes -1: an absent ARG_FOLDER_ID reads as 0 and
        // is stored as -1.
        filter.setFolderId(folderId > 0 ? folderId : -1);
        filter.setRead(isRead);
        filter.setStarred(isStarred);
        filter.setContainsText(searchText);

        MessageFilter.ContainsTarget[] targets = null;
        // Each int is an ordinal of MessageFilter.ContainsTarget and must lie within values(). For
        // example, [0, 2] adds the first and third constants. Without the array, no targets are
        // added.
        if (searchTargets != null) {
            targets = MessageFilter.ContainsTarget.values();
            for (int searchTargetOrdinal : searchTargets) {
                filter.getContainsTextTargets().add(targets[searchTargetOrdinal]);
            }
        }

        return filter;
    }

    //attempts cancellation of specified task
    private void handleCancelTask(Message msg) {
        Bundle requestParameters = msg.getData();
        final String taskId = requestParameters.getString(BackgroundMailServiceContract.ARG_REQUEST_ID);

        Future<?> taskFuture = cancellableTasksIndex.get(taskId);
        if (taskFuture != null) {
            // cancel(false) does not interrupt a search that is already running; it stops one that
            // has not started and marks the Future cancelled.
            taskFuture.cancel(false);
        }

        // Removes the entry whether or not one was found, so a repeated cancel for the same id is
        // a no-op.
        cancellableTasksIndex.remove(taskId);
    }

    private void handleSynchWithMailServer() {
        // Takes no arguments and sends no reply; the service runs its scheduled tasks.
        service.processScheduledTasks();
    }

    private void handleSendMailMessage(Message msg) {
        Messenger replyMessenger = msg.replyTo;
        Bundle requestParameters = msg.getData();
        long outboxFolderId = requestParameters.getLong(BackgroundMailServiceContract.ARG_FOLDER_ID);
        long outgoingMessageId = requestParameters.getLong(BackgroundMailServiceContract.ARG_MSG_ID);

        MailSendClientCallback callback = new MailSendClientCallback(replyMessenger);
        try {
            // The argument order differs from the request: message id first, then outbox folder
            // id.
            service.sendMailMessage(outgoingMessageId, outboxFolderId, callback);
        } catch (Throwable e) {
            callback.messagesProcessingFailed(e);
        }
    }


    private void handleFetchTimestamp(Message msg) {
        Messenger replyMessenger = msg.replyTo;
        // Answers directly on replyTo rather than through a callback, so this request has no
        // failure reply; a RemoteException is only logged.
        long lastUpdateTimestamp = service.getLastUpdateTimestamp();
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_LAST_UPDATE_TIME_FETCHED);
        Bundle messageData = message.getData();
        messageData.putLong(BackgroundMailServiceContract.ARG_LAST_UPDATE_TIME_VALUE, lastUpdateTimestamp);

        try {
            replyMessenger.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, MessageFormat.format("Unable to respond to requester. Response code {0}.", message.what), e);
        }

    }

    private void handleLoadContent(Message msg) {

        Messenger replyMessenger = msg.replyTo;
        Bundle requestParameters = msg.getData();
        long messageId = requestParameters.getLong(BackgroundMailServiceContract.ARG_MSG_ID);

        MailSyncClientCallback callback = new MailSyncClientCallback(replyMessenger);
        try {
            // Replies go through a MailSyncClientCallback, the same type used for receiving mail.
            service.loadContent(messageId, callback);
        } catch (Throwable e) {
            callback.messagesProcessingFailed(e);
        }

    }
}

/*
 * Cancels a background mail task by posting MSG_IN_CANCEL_TASK with this controller's request id
 * to the mail receiver binding. getRequestId returns the same id.
 */
package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.lanrinix.mail.service.background.BackgroundServicesManager;
import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

import java.util.UUID;

class DefaultRemoteTaskController implements RemoteTaskController {

    private final BackgroundServicesManager backgroundServicesManager;
    private final String requestId;

    public DefaultRemoteTaskController(BackgroundServicesManager mailServiceManager) {
        this.backgroundServicesManager = mailServiceManager;
        // A random UUID is made once per controller, so every cancel from this instance carries
        // the same id.
        requestId = UUID.randomUUID().toString();
    }

    @Override
    public void cancelTask() throws RemoteException {
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_CANCEL_TASK);
        // Capacity 1 matches the single entry put into the bundle.
        Bundle messageParams = new Bundle(1);
        messageParams.putString(BackgroundMailServiceContract.ARG_REQUEST_ID, requestId);
        message.setData(messageParams);
        backgroundServicesManager.getMailReceiverBinding().postMessage(message);
    }

    String getRequestId() {
        return requestId;
    }
}

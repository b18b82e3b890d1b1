/*
 * Base for tasks that talk to a mail server through a MailReceiver for the folder's account. The
 * receiver is fetched from ServiceProvider each time the task runs and kept in a field so cancel
 * can stop it. Subclasses implement the performTask that takes the receiver.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.receiver.MailReceiver;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

/**
 * Base class for tasks which are related to receiving messages from mail server.
 */
public abstract class MailReceiverTask extends MailServerPrioritisedTask {

    protected final MailFolder folder;
    private MailReceiver mailReceiver;


    public MailReceiverTask(int priority, MailProcessingCallback callback, MailFolder folder) {
        super(priority, callback);
        this.folder = folder;
    }

    @Override
    protected final void performTask() throws Throwable {
        mailReceiver = ServiceProvider.getInstance().getMailReceiver(folder.getAccountId());
        performTask(mailReceiver);
    }

    protected abstract void performTask(MailReceiver mailReceiver) throws Throwable;

    @Override
    public void cancel() {
        super.cancel();

        // Null until performTask has fetched a receiver, so a cancel before then reaches only the
        // base cancel.
        if (mailReceiver != null) {
            mailReceiver.cancel();
        }
    }
}

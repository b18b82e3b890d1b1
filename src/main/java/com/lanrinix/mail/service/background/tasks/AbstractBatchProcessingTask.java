/*
 * Base for receiver tasks that work through a batch of message UIDs. It keeps the typed task
 * parameters for performTask and narrows the inherited callback to the batch callback type.
 */
package com.lanrinix.mail.service.background.tasks;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.task.params.BackgroundTaskParameters;
import com.lanrinix.mail.service.background.service.MailReceiverTask;
import com.lanrinix.mail.transport.receiver.MailMessageBatchProcessingCallback;

abstract class AbstractBatchProcessingTask<P extends BackgroundTaskParameters> extends MailReceiverTask {
    protected final P parameters;

    public AbstractBatchProcessingTask(int priority, MailMessageBatchProcessingCallback callback, MailFolder folder, P parameters) {
        super(priority, callback, folder);
        this.parameters = parameters;
    }

    @Override
    protected MailMessageBatchProcessingCallback getCallback() {
        // The cast holds as long as super.getCallback returns the constructor's callback, which is
        // typed MailMessageBatchProcessingCallback.
        return (MailMessageBatchProcessingCallback) super.getCallback();
    }
}

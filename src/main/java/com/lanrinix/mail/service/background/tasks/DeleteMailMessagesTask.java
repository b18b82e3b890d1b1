/*
 * Runs one delete pass on the server. performTask passes the folder, the UIDs and archive flag
 * from its parameters, and the batch callback to MailReceiver.deleteMessages.
 */
package com.lanrinix.mail.service.background.tasks;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.task.params.DeleteMessageTaskParameters;
import com.lanrinix.mail.service.receiver.MailReceiver;
import com.lanrinix.mail.transport.receiver.MailMessageBatchProcessingCallback;

class DeleteMailMessagesTask extends AbstractBatchProcessingTask<DeleteMessageTaskParameters> {
    private final MailFolder trashFolder;
    private final boolean isCopyToTrash;

    public DeleteMailMessagesTask(int priority, MailMessageBatchProcessingCallback callback,
                                  MailFolder folder, MailFolder trashFolder, boolean isCopyToTrash,
                                  DeleteMessageTaskParameters backgroundTaskParameters) {
        super(priority, callback, folder, backgroundTaskParameters);
        this.trashFolder = trashFolder;
        this.isCopyToTrash = isCopyToTrash;
    }

    @Override
    protected void performTask(MailReceiver receiver) throws Throwable {
        // The trash folder is passed as destination only when isCopyToTrash is true, and null
        // otherwise; trashFolder itself may also be null.
        receiver.deleteMessages(folder, isCopyToTrash ? trashFolder : null, parameters.getMessageUids(), parameters.isToArchive(), getCallback());
    }
}

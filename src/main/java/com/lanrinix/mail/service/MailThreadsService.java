/*
 * Manages mail thread records and keeps each thread's message count in step when messages are
 * dropped. Threads are validated through the inherited checkFields hook. On a message drop, the
 * stored thread is reloaded, and the folders service supplies the message's folder so its kind can
 * decide whether the count changes. A thread whose count reaches zero or below is deleted;
 * otherwise it is saved again.
 */
package com.lanrinix.mail.service;

import android.util.Log;

import com.lanrinix.mail.db.dao.AbstractEntityDAO;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailThread;

import java.text.MessageFormat;

public class MailThreadsService extends AbstractEntityService<MailThread> {
    
    private static final String TAG = "threadsService";
    
    private static final String ERR_MISSING_FIELD_VALUE = 
            "Mesage Thread cannot be persisted. \"{0}\" field value is mandatory " + 
            "and is null in given object.";

    /**
     * Used to resolve a message's folder id into a folder, so its kind can be read.
     */
    private final MailFoldersService foldersService;
    
    public MailThreadsService(AbstractEntityDAO<MailThread> dao, MailFoldersService foldersService) {
        super(dao);
        this.foldersService = foldersService;
    }
    
    @Override
    protected void checkFields(MailThread entity) throws IllegalArgumentException {
        // Only the first failing field is named, in the order topic, messageCount, accountId.
        // Counts and ids fail only when negative, so zero passes.
        String missingAttributeName = null;
        if (entity.getTopic() == null) {
            missingAttributeName = "topic";
        } else if (entity.getMessageCount() < 0) {
            missingAttributeName = "messageCount";
        } else if (entity.getAccountId() < 0) {
            missingAttributeName = "accountId";
        }
        if (missingAttributeName != null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    ERR_MISSING_FIELD_VALUE, missingAttributeName));
        }
    }
    
    /**
     * Processes message delete operation by decreasing the associated thread message count,
     * dropping the thread when no messages remain.
     *
     * @param messageContainer {@link MailBoxMessage} instance to be dropped.
     */
    void processMessageDrop(MailBoxMessage messageContainer) {
        // A message with no thread needs no count update.
        if (messageContainer.getMailThread() != null) {
            // The thread is reloaded by id so the update starts from the stored count rather than
            // the copy attached to the message.
            MailThread messageContainerThread = find(messageContainer.getMailThread().getId());
            if (messageContainerThread == null) {
                Log.w(TAG, MessageFormat.format("Unable to update thread on message drop. " + 
                        "Mail thread not found for message with subject \"{0}\".", messageContainer.getSubject()));
            } else {
                // The folder must be found by id, because updateThreadCount reads its kind.
                updateThreadCount(messageContainerThread, foldersService
                        .find(messageContainer.getFolderId()), -1);
            }
        }
    }

    /**
     * Updates given thread message count by given delta.
     */
    public void updateThreadCount(MailThread thread, MailFolder messageFolder, int messageMod) {
        // messageFolder must not be null, and a null kind makes the enum switch throw
        // NullPointerException.
        MailFolder.Kind folderKind = messageFolder.getKind();
        switch (folderKind) {
            case INBOX:
            case SENT:
                // Only INBOX and SENT messages change the count. For example, a thread with 1
                // message losing an inbox message drops to 0 and is deleted. A thread with 3
                // messages losing one from another folder kind keeps 3 and is persisted again.
                thread.setMessageCount(thread.getMessageCount() + messageMod);
                break;
        }

        // This check runs even when the count was not changed, so a thread already at zero or
        // below is dropped here too.
        if (thread.getMessageCount() <= 0) {
            Log.d(TAG, MessageFormat.format(
                    "Dropping mail thread \"{0}\" as last message in thread is deleting.", thread.getTopic()));
            drop(thread.getId());
        } else {
            persist(thread);
        }
    }
}

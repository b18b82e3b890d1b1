/*
 * Loads the bodies of listed messages from an IMAP folder. extractContents splits the list into
 * batches: small messages are fetched together by an ImapBulkFetchCommand run on the folder, and a
 * large message closes the batch and is fetched alone, then validated and restored if needed.
 * MailContentExtractHandler parses each message and hands the result to the receive callback, or
 * reports the error for that UID. The Cancelable is checked between steps, so a cancel stops
 * further batches.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailMessageContentData;
import com.lanrinix.mail.service.ContentLoader;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.mail.FetchProfile;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MailMessagesContentExtractor {

    private static final String TAG = MailMessagesContentExtractor.class.getSimpleName();

    /**
     * One bulk fetch takes at most 100 UIDs.
     */
    private static final int BATCH_MESSAGES_COUNT_LIMIT = 100;

    /**
     * 819200 bytes (400 * 1024 * 2) per batch. A message over half of this, 409600 bytes, is never
     * batched and is loaded on its own.
     */
    private static final int BATCH_MESSAGES_SIZE_LIMIT = 400 * 1024 * 2;

    private final MailClientFilesManager filesManager;

    private final Cancelable cancelable;

    private final MailContentExtractHandler extractionHandler;

    public MailMessagesContentExtractor(Cancelable cancelable,
            MailClientFilesManager filesManager,
            MailMessagesReceiveCallback callback) {
        super();
        this.cancelable = cancelable;
        this.filesManager = filesManager;
        this.extractionHandler = new MailContentExtractHandler(callback, this.filesManager);
    }

    /**
     * Does nothing if already cancelled. It works on a copy, so the caller's collection is not
     * changed.
     */
    public void extractContents(final IMAPFolder folder, final Collection<MailBoxMessage> messagesToLoad, Session mailSession)
            throws MessagingException {
        if (!cancelable.isCancelled()) {

            final Collection<MailBoxMessage> preloadedMessages = new ArrayList<MailBoxMessage>(
                    messagesToLoad);

            final Collection<Long> uidsToFetch = new LinkedList<Long>();
            MailMessageValidityChecker validityChecker = new MailMessageValidityChecker(filesManager, mailSession);
            // Each pass collects one batch of small UIDs and at most one oversized message, then
            // loads them.
            for (Iterator<MailBoxMessage> it = preloadedMessages.iterator(); it.hasNext()
                    && !cancelable.isCancelled();) {
                int totalSize = 0;
                uidsToFetch.clear();
                MailBoxMessage singleBatchMessage = null;
                // Takes messages until a cancel, the end of the list, an oversized message, 100
                // UIDs or a total of at least 819200 bytes. For example, sizes 300000, 300000 and
                // 500000 give a batch of two UIDs (600000 bytes), and the third becomes
                // singleBatchMessage.
                do {
                    MailBoxMessage currentMessage = it.next();
                    long messageUid = currentMessage.getUid();
                    if (currentMessage.getSize() > BATCH_MESSAGES_SIZE_LIMIT / 2) {
                        singleBatchMessage = currentMessage;
                    } else {
                        totalSize += currentMessage.getSize();
                        uidsToFetch.add(messageUid);
                    }
                } while (!cancelable.isCancelled() && it.hasNext() && singleBatchMessage == null
                        && uidsToFetch.size() < BATCH_MESSAGES_COUNT_LIMIT
                        && totalSize < BATCH_MESSAGES_SIZE_LIMIT);

                // The bulk fetch runs first, so batched messages are delivered before the
                // oversized one that closed the batch.
                if (uidsToFetch.size() > 0 && !cancelable.isCancelled()) {
                    folder.doCommand(new ImapBulkFetchCommand(uidsToFetch, extractionHandler,
                            mailSession));
                }

                if (singleBatchMessage != null && !cancelable.isCancelled()) {
                    extractSingleMessageContent(folder, singleBatchMessage, validityChecker);
                }

                it.remove();
            }
        }
    }

    /**
     * Fetches one message by UID, checks its content type and passes either the original or the
     * restored message to the handler.
     */
    private void extractSingleMessageContent(final IMAPFolder folder,
            final MailBoxMessage singleBatchMessage, MailMessageValidityChecker validityChecker) throws MessagingException {
        MimeMessage validMessage = null;
        try {
            IMAPMessage imapMessage = (IMAPMessage) folder.getMessageByUID(singleBatchMessage.getUid());
            if (imapMessage == null) {
                // Removed from the server since it was listed: only this message is reported.
                extractionHandler.callback.messageProcessError(new MessageRemovedException(
                        "No message with uid " + singleBatchMessage.getUid() + " on the server"), singleBatchMessage.getUid());
                return;
            }

            // The envelope, content info and the X-Mailer header are fetched in one request before
            // the content is read.
            FetchProfile fetchProfile = new FetchProfile();
            fetchProfile.add(FetchProfile.Item.ENVELOPE);
            fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
            fetchProfile.add("X-Mailer");
            folder.fetch(new Message[]{
                    imapMessage
            }, fetchProfile);

            // Peek mode stops the body read from setting the SEEN flag on the server.
            imapMessage.setPeek(true);
            MailMessageValidityChecker.MailMessageValidationResult validationResult = validityChecker
                    .validateContentType(imapMessage);
            if (validationResult.isOk()) {
                validMessage = imapMessage;
            } else {
                validMessage = validityChecker.tryToRestore(imapMessage, validationResult);
            }
            extractionHandler.extractContent(validMessage, singleBatchMessage.getUid());
        } finally {
            // Runs even when extraction throws, so a restored message's streams and temp file are
            // released. validMessage is still null if the lookup or validation ended early.
            validityChecker.messageProcessed(validMessage);
        }
    }

    /**
     * Turns one message into MailMessageContentData for the callback, with a new
     * DefaultContentLoader and MailContentParser for each message.
     */
    static class MailContentExtractHandler {

        private final MailMessagesReceiveCallback callback;

        private final MailClientFilesManager filesManager;

        public MailContentExtractHandler(MailMessagesReceiveCallback callback,
                MailClientFilesManager filesManager) {
            super();
            this.callback = callback;
            this.filesManager = filesManager;
        }

        /**
         * A FolderClosedException is rethrown to end the whole run. Any other exception is
         * reported for this UID only, so the caller can go on with other messages.
         */
        public void extractContent(Message message, long uid) throws FolderClosedException {
            try {
                ContentLoader contentLoader = new DefaultContentLoader(filesManager);
                MailContentParser contentParser = new MailContentParser(contentLoader);

                MailContentParser.MessageData messageData = contentParser.parse(message);
                callback.setMessageData(uid, new MailMessageContentData(
                        messageData.getBodyText(), messageData.getIncutText(),
                        messageData.getMimeType(), messageData.getInlineAttachmentCount(),
                        messageData.getMailAttachmentCount(),
                        messageData.getAttachments()));
            } catch (FolderClosedException ex) {
                throw ex;
            } catch (Exception ex) {
                callback.messageProcessError(ex, uid);
            }
        }
    }

}

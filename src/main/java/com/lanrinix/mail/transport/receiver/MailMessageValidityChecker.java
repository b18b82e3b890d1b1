/*
 * Checks whether a fetched message can be read and, when it cannot, rebuilds it from its raw
 * bytes. validateMessageAttributes or validateContentType returns a MailMessageValidationResult.
 * When that result is not ok, tryToRestore copies the message into memory or a temp file and
 * parses it into a RestoredMimeMessage that keeps the flags and received date read earlier. Each
 * restored message stays in tempMessages until messageProcessed closes its streams and deletes its
 * file.
 */
package com.lanrinix.mail.transport.receiver;

import android.util.Log;

import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.util.ApacheByteArrayOutputStream;
import com.lanrinix.mail.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedByteArrayInputStream;
import javax.mail.util.SharedFileInputStream;

public class MailMessageValidityChecker {

    /**
     * Equals 131070 bytes (128 * 1024 - 2). tryToRestore sends messages of this size or more
     * through a temp file and buffers smaller ones in memory.
     */
    private static final int MAX_IN_MEMORY_MAIL_MESSAGE_LENGTH = 128 * 1024 - 2;

    private static final String TAG = MailMessageValidityChecker.class.getSimpleName();

    private static final String MSG_LOG_MESSAGE_IS_BROKEN =
            "Unable to get message \"{0}\". Message is broken. Will try to restore it.";

    /**
     * Buffer size, 8192 bytes, for writing a message to its temp file.
     */
    private static final int READ_BUFFER_SIZE = 8 * 1024;

    private final MailClientFilesManager filesManager;

    private final Session mailSession;

    /**
     * Maps each restored message to its temp file, or to null when it was buffered in memory;
     * messageProcessed removes the entry.
     */
    private final Map<Message, File> tempMessages = new HashMap<Message, File>();

    /**
     * Holds what validation read from the message; tryToRestore takes size, flags and receivedDate
     * from it.
     */
    public static class MailMessageValidationResult {

        int size;

        boolean isMessageBroken;

        Flags flags;

        Date receivedDate;

        public MailMessageValidationResult(boolean isMessageBroken, int size, Flags flags, Date receivedDate) {
            super();
            this.size = size;
            this.isMessageBroken = isMessageBroken;
            this.flags = flags;
            this.receivedDate = receivedDate;
        }

        public boolean isOk() {
            return !isMessageBroken;
        }

    }

    public MailMessageValidityChecker(MailClientFilesManager filesManager, Session mailSession) {
        super();
        this.filesManager = filesManager;
        this.mailSession = mailSession;
    }

    /**
     * Reads size, flags, received date and sender one at a time, so a failing accessor marks the
     * message broken without skipping the rest. A failed read keeps its default: size
     * Integer.MAX_VALUE, flags null, received date now. A MAX_VALUE size sends a later restore
     * down the temp-file path.
     */
    public MailMessageValidationResult validateMessageAttributes(Message origMessage) {
        int size = Integer.MAX_VALUE;
        boolean isMessageBroken = false;
        Flags flags = null;
        Date receivedDate = new Date();

        try {
            size = origMessage.getSize();
        } catch (MessagingException e) {
            Log.w(TAG, MessageFormat.format(MSG_LOG_MESSAGE_IS_BROKEN, "size"));
            isMessageBroken = true;
        }

        try {
            flags = origMessage.getFlags();
        } catch (MessagingException e) {
            Log.w(TAG, MessageFormat.format(MSG_LOG_MESSAGE_IS_BROKEN, "flags"));
            isMessageBroken = true;
        }
        try {
            receivedDate = origMessage.getReceivedDate();
        } catch (MessagingException e) {
            Log.w(TAG, MessageFormat.format(MSG_LOG_MESSAGE_IS_BROKEN, "receivedDate"));
            isMessageBroken = true;
        }
        try {
            origMessage.getFrom();
        } catch (MessagingException e) {
            Log.w(TAG, MessageFormat.format(MSG_LOG_MESSAGE_IS_BROKEN, "from"));
            isMessageBroken = true;
        }

        return new MailMessageValidationResult(isMessageBroken, size, flags, receivedDate);

    }

    /**
     * Unlike validateMessageAttributes, a failure reading size, flags or received date propagates
     * as MessagingException. Only a failing content type marks the message broken.
     */
    public MailMessageValidationResult validateContentType(Message origMessage) throws MessagingException {
        int size = origMessage.getSize();
        boolean isMessageBroken = false;
        Flags flags = origMessage.getFlags();
        Date receivedDate = origMessage.getReceivedDate();

        // check the normal content type
        try {
            origMessage.getContentType();
        } catch (MessagingException e) {
            Log.w(TAG, MessageFormat.format(MSG_LOG_MESSAGE_IS_BROKEN, "contentType"));
            isMessageBroken = true;
        }

        return new MailMessageValidationResult(isMessageBroken, size, flags, receivedDate);
    }

    /**
     * Returns a RestoredMimeMessage parsed from the original's raw bytes. An IOException while
     * copying gives null, while a MessagingException propagates. For example, size 200000 goes
     * through a temp file, and size 50000 goes through a byte array with that initial capacity.
     */
    public MimeMessage tryToRestore(Message origMessage, MailMessageValidationResult validationResult)
            throws MessagingException {
        try {
            InputStream bodyStream;
            File tmpFile = null;
            if (validationResult.size >= MAX_IN_MEMORY_MAIL_MESSAGE_LENGTH) {
                tmpFile = flushBodyToCache(origMessage);
                bodyStream = new SharedFileInputStream(tmpFile);
            } else {
                ApacheByteArrayOutputStream byteStream = new ApacheByteArrayOutputStream(
                        validationResult.size);
                origMessage.writeTo(byteStream);
                byteStream.close();
                bodyStream = new SharedByteArrayInputStream(byteStream.toByteArray());
            }

            // The rebuilt message reports the flags and received date captured during validation
            // instead of reading them from the parsed bytes.
            RestoredMimeMessage message = new RestoredMimeMessage(mailSession, bodyStream,
                    validationResult.flags, validationResult.receivedDate);
            tempMessages.put(message, tmpFile);
            Log.i(TAG, MessageFormat.format("Message \"{0}\" was successfully restored",
                    message.getSubject()));
            return message;
        } catch (IOException e) {
            Log.e(TAG, "Unable To restore message due to IO error", e);
            return null;
        }

    }

    /**
     * Writes the complete raw message through an 8 KB buffer into a new temp file from the files
     * manager and returns that file.
     */
    private File flushBodyToCache(final Message message) throws IOException, MessagingException {
        final File tempFile = filesManager.createTempFile();
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(tempFile), READ_BUFFER_SIZE);
            message.writeTo(os);
            os.flush();
        } finally {
            IOUtils.closeQuietly(os);
        }
        return tempFile;
    }

    /**
     * Only RestoredMimeMessage instances are handled; any other message, including null from a
     * failed lookup or restore, is ignored. Streams are closed and the file is deleted only when a
     * temp file was recorded, and a failed delete is only logged.
     */
    public void messageProcessed(Message message) {
        if (message instanceof RestoredMimeMessage) {
            File tempFile = tempMessages.get(message);
            if (tempFile != null) {
                RestoredMimeMessage restoredMsg = (RestoredMimeMessage) message;
                // The streams are closed before the delete, so the file is no longer held open
                // when it is removed.
                restoredMsg.closeStream();
                if (!tempFile.delete()) {
                    Log.w(TAG,
                            MessageFormat.format("Restored mail temp file {0} was not deleted",
                                    tempFile.getAbsolutePath()));
                }
            }
            try {
                Log.i(TAG, MessageFormat.format("Message \"{0}\" refernce released.",
                        message.getSubject()));
            } catch (MessagingException ex) {
                Log.w(TAG, "Problem while trying to release message resources", ex);
            }
            tempMessages.remove(message);
        }

    }

    /**
     * Parses the message from the given stream through MimeMessage's stream constructor and
     * answers getFlags and getReceivedDate from the saved values, which may be null if validation
     * could not read them.
     */
    static class RestoredMimeMessage extends MimeMessage {

        private final Flags flags;

        private final Date receivedDate;

        private final InputStream bodyStream;

        RestoredMimeMessage(Session session, InputStream is, Flags flags, Date receivedDate)
                throws MessagingException {
            super(session, is);
            this.bodyStream = is;
            this.flags = flags;
            this.receivedDate = receivedDate;
        }

        @Override
        public synchronized Flags getFlags() throws MessagingException {
            return flags;
        }

        @Override
        public Date getReceivedDate() throws MessagingException {
            return receivedDate;
        }

        /**
         * Releases the content stream that the parsed message keeps open, and the stream it was
         * parsed from.
         */
        public void closeStream() {
            IOUtils.closeQuietly(contentStream);
            IOUtils.closeQuietly(bodyStream);
        }
    }
}

package com.lanrinix.mail.service;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanrinix.mail.contentprovider.AttachmentFileProvider;
import com.lanrinix.mail.db.dao.AbstractEntityDAO;
import com.lanrinix.mail.db.dao.MailAttachmentDAO;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Service for attachment records; file access goes through MailClientFilesManager.
 */
public class MailAttachmentService extends AbstractEntityService<MailAttachment> {

    private static final String ERR_MISSING_FIELD_VALUE = "Mail Attachment cannot be persisted. \"{0}\" field value is mandatory and is null in given object.";
    private final MailClientFilesManager filesManager;

    public MailAttachmentService(AbstractEntityDAO<MailAttachment> abstractEntityDAO,
                                 MailClientFilesManager filesManager) {
        super(abstractEntityDAO);
        this.filesManager = filesManager;
    }

    @Override
    protected void checkFields(MailAttachment mailAttachment) throws IllegalArgumentException {
        String missingAttribute = null;

        // The name is the only mandatory field.
        if (mailAttachment.getName() == null) {
            missingAttribute = "name";
        }

        if (missingAttribute != null) {
            throw new IllegalArgumentException(MessageFormat.format(ERR_MISSING_FIELD_VALUE,
                    missingAttribute));
        }
    }

    /**
     * Persists the given attachments collection to the storage.
     *
     * @param attachments
     *            The attachments collection for be persisted
     */
    public void persistCollection(Collection<MailAttachment> attachments) {
        // Null or empty input opens no transaction. Otherwise all attachments share one
        // transaction, and an exception on any of them skips setTransactionSuccessful.
        if (attachments != null && !attachments.isEmpty()) {
            SQLiteDatabase db = startTransaction();
            try {

                for (MailAttachment att : attachments) {
                    persist(att);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns a collection of attachments available for given message. In fact this method only
     * returns all attachments registered for given message ID. However not necessary all attachment
     * files are fetched from server.<br>
     * The collection of attachments may be <b>empty</b>, if mail client have no necessary data
     * available about attachments for this message.
     *
     * @param mailMessage
     *            The message for get attachment collection for
     * @return a collection of attachments associated with given message.<br>
     *         The returning collection may be <b>empty</b>
     */
    public Collection<MailAttachment> getAttachmentsForMessage(MailBoxMessage mailMessage) {
        return getDao().findByMessageId(mailMessage.getId());
    }

    public void loadAndCacheAttachmentsForMessage(MailFolder messageFolder, long messageId,
                                                  Object messageMetamodel) {
    }

    public InputStream openInputStreamForAttachment(MailAttachment attachment)
            throws FileNotFoundException {
        // Returns null when the attachment or its URI is null.
        InputStream result = null;
        if (attachment != null && attachment.getUri() != null) {
            result = filesManager.openInputStreamForUri(attachment.getUri());
        }

        return result;
    }

    /**
     * Returns a public URI for given attachment, built from the attachment provider content URI
     * and the attachment file name.
     *
     * @return the public URI of given attachment
     */
    public Uri getPublicUriForAttachment(MailAttachment attachment) {
        // Only the file name of the stored URI is appended to the provider URI; its directories
        // are dropped. A null URI becomes the name "null" through the string concatenation.
        return Uri.parse(AttachmentFileProvider.CONTENT_URI
                + new File("" + attachment.getUri()).getName());
    }

    public boolean isAttachmentLoaded(MailAttachment attachment) {
        // A null URI yields false without touching the file system.
        return (attachment.getUri() != null && filesManager.isFileExists(attachment
                .getUri()));
    }

    private MailAttachmentDAO getDao() {
        return (MailAttachmentDAO) dao;
    }

    /**
     * Returns a set of obsolete attachment files. Such files are files exists in the storage even
     * if related attachment data associated with them no longer exists in database.
     *
     * @return obsolete attachment files from storage. If no files found, the set may be <b>empty</b>
     */
    public Set<File> getObsoleteAttachmentFiles() {
        // Only files with the attachment prefix are considered, so previews and temp files are
        // never reported. Matching uses absolute paths, so the database must hold absolute paths
        // for a file to count as used.
        File[] files = filesManager.getAttachmentsFiles();
        Set<File> result = new HashSet<File>();

        Set<String> dbAttachments = getDao().getAllAttachmentPaths();
        for (File attachment : files) {
            String absolutePath = attachment.getAbsolutePath();
            if (!dbAttachments.contains(absolutePath)) {
                result.add(attachment);
            }
        }

        return result;
    }
}

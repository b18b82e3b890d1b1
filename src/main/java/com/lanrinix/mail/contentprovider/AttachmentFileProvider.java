/*
 * Serves attachment files from the client's storage root to other apps through content URIs.
 * openFile maps the last path segment to a file in that root and opens it read-only. getType first
 * looks for a stored attachment whose URI ends in the same segment and otherwise guesses from the
 * file extension. query returns no cursor and every write operation throws, so the provider can
 * only be read through openFile and getType.
 */
package com.lanrinix.mail.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.ServiceProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Gives other apps read-only access to stored attachment files by name:
 * {@value #CONTENT_URI}&lt;file name in the storage root&gt;.
 */
public class AttachmentFileProvider extends ContentProvider {
    public static final String CONTENT_URI = "content://com.lanrinix.mail.attachments/";

    private static final String TAG = AttachmentFileProvider.class.getSimpleName();
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    @Override
    public boolean onCreate() {
        // Nothing to set up here; the storage root is resolved again on every openFile call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = new MailClientFilesManager(getContext()).getStorageRoot();
        String name = uri.getLastPathSegment();
        // A URI with no path segment gives no name and ends in the FileNotFoundException below.
        File file = name == null ? null : new File(root, name);
        // Only plain files directly in the storage root can be opened.
        if (file == null || !root.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // The descriptor is read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The stored content type of the attachment with this file, else one guessed from the name.
     */
    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return null;
        }
        // Without a ServiceProvider the stored content types can't be read, so only the guess from
        // the name is used.
        ServiceProvider serviceProvider = ServiceProvider.getInstance();
        if (serviceProvider != null) {
            try {
                // Scans all attachments in turn and returns the first one whose stored URI has the
                // same last segment, even when its stored content type is null.
                for (MailAttachment attachment : serviceProvider.getMailAttachmentService().findAll()) {
                    if (attachment.getUri() != null && name.equals(attachment.getUri().getLastPathSegment())) {
                        return attachment.getContentType();
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Cannot read attachments", e);
            }
        }
        String type = null;
        // The extension is everything after the last dot, lowercased: "Report.PDF" gives "pdf",
        // and a name ending in a dot gives an empty extension.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        // URLConnection's table is the second guess, used when MimeTypeMap knows no type or the
        // name has no dot.
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        // Falls back to the generic binary type, so a URI with a name never gets null from here.
        return type != null ? type : DEFAULT_CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No queries are supported; callers get a null cursor rather than an exception.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

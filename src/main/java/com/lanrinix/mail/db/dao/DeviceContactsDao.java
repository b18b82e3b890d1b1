/*
 * Reads e-mail contacts from the Android contacts provider rather than from the app database. A
 * caller gets a cursor over e-mail data rows from getDeviceContactsCursor. For each row it builds
 * a MailContact from name and address and, when wanted, loads the avatar bytes. Avatar loading
 * first tries the contact's photo stream and falls back to the Data row named by the photo id.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

public class DeviceContactsDao {

    private static final String TAG = DeviceContactsDao.class.getSimpleName();
    /**
     * Column projection for the query; the extract methods look columns up by name, so every
     * column they read must stay listed here.
     */
    private static final String[] DEVICE_CONTACTS_COLUMNS = {
            ContactsContract.CommonDataKinds.Email._ID, // _id
            ContactsContract.CommonDataKinds.Email.CONTACT_ID, // contact_id
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY, // display_name
            ContactsContract.CommonDataKinds.Email.PHOTO_ID, // photo_id
            ContactsContract.CommonDataKinds.Email.DATA // data1
    };

    private static final String DEVICE_CONTACTS_FILTER = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
    private final Context context;

    public DeviceContactsDao(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Cursor getDeviceContactsCursor() {
        final ContentResolver cr = context.getContentResolver();

        // exclude records with empty emails
        return cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, DEVICE_CONTACTS_COLUMNS,
                DEVICE_CONTACTS_FILTER, null, null);
    }

    /**
     * Expects a cursor positioned on a row from getDeviceContactsCursor; the display name is
     * passed first and the e-mail address second to the MailContact constructor.
     */
    public MailContact extractContactFromCursor(Cursor cursor) {
        return new MailContact(
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY)),
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
    }

    /**
     * Returns null when the row has no photo id, when no photo data is found, or when reading the
     * photo stream fails; that failure is only logged.
     */
    public byte[] extractAvatarFromCursor(Cursor cursor) {
        final int PHOTO_ID_COL = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_ID);
        byte[] bytes = null;

        if (!cursor.isNull(PHOTO_ID_COL)) {
            final long photoId = cursor.getLong(PHOTO_ID_COL);
            try {
                bytes = loadContactAvatar(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)), photoId);
            } catch (IOException e) {
                Log.w(TAG, MessageFormat.format("Was not able to load avatar by URI = {0}.", photoId));
            }
        }

        return bytes;
    }

    /**
     * The contact URI is built from the contact id, not the photo id; if the provider gives no
     * photo stream for it, the photo id is used to read the Data row directly.
     */
    private byte[] loadContactAvatar(long contactId, long photoId) throws IOException {
        InputStream stream = null;
        Uri uri;

        try {
            uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

            return stream == null ? loadByPhotoId(photoId) : IOUtils.toByteArray(stream);

        } finally {
            // Runs whether reading the stream succeeded or threw, so an opened stream is always
            // closed.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Queries only the Photo.PHOTO blob of the Data row with this id and returns the first row's
     * blob, or null when that row is missing.
     */
    private byte[] loadByPhotoId(long photoId) {
        byte[] bytesPhoto = null;

        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

        Cursor cursorImageFetch = context.getContentResolver().query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        try {
            if (cursorImageFetch.moveToFirst()) {
                bytesPhoto = cursorImageFetch.getBlob(0); // retrieve image
            }
        } finally {
            cursorImageFetch.close();
        }

        return bytesPhoto;
    }

}

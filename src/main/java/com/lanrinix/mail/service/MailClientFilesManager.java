package com.lanrinix.mail.service;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Manages the contents (files) of this mail client internal storage such as:
 * <ul>
 * <li>Preview files</li>
 * <li>Attachment files</li>
 * <li>Temporary files</li>
 * </ul>
 */
public class MailClientFilesManager {
    /**
     * Strips as many characters as the preview prefix has, without checking that the name starts
     * with it. For example, "preview-42" gives 42. A name no longer than the prefix gives -1, and
     * a non-numeric remainder throws NumberFormatException.
     */
    public Long getAttachmentIdFromFilename(String filename) {
        int nameLen = ATTACHMENT_PREVIEW_PREFIX.length();

        String idAsString;
        if (filename.length() > nameLen) {
            idAsString = filename.substring(nameLen);
        } else {
            idAsString = null;
        }

        return (idAsString != null ? Long.valueOf(idAsString) : -1L);
    }

    private static final String TAG = MailClientFilesManager.class.getSimpleName();

    private static final int BUFFER_SIZE = 1024;

    private static final String TEMP_PREFIX = "tmp-";
    private static final String ATTACHMENT_PREVIEW_PREFIX = "preview-";
    private static final String ATTACHMENT_PREFIX = "attach-";

    private static final String FOLDER_STORAGE_NAME = "EmailClient/storage/";

    /** Minimum size of the storage that required to copy the file content */
    private static final int MIN_FREE_AVAILABLE_MEMORY = 10 * 1024 * 1024; // 10Mb

    /**
     * One shared generator for all temp file names.
     */
    private static final Random tempFileRandom = new Random();

    private final Context context;

    public MailClientFilesManager(Context context) {

        this.context = context;
    }

    /**
     * Creates a temporary file in the application cache directory, named with the
     * {@value #TEMP_PREFIX} prefix, a random number and the <code>.tmp</code> extension.
     *
     * @throws IOException
     *             if the creation fails.
     */
    public File createTempFile() throws IOException {

        return createTempFile(TEMP_PREFIX);
    }

    /**
     * Creates a temporary file in the application cache directory, named with given prefix, a
     * random number and the <code>.tmp</code> extension.
     *
     * @throws IOException
     *             if the creation fails.
     */
    public File createTempFile(String prefix) throws IOException {

        return createTempFile(prefix, null);
    }

    /**
     * Creates a temporary file in the application cache directory, named with given prefix, a
     * random number and given extension. A new random name is tried until a file that did not
     * exist yet is created.
     *
     * @param prefix
     *            prefix to use for generating temporary files name
     * @param ext
     *            suffix to use for generating temporary files extension; <code>.tmp</code> if
     *            <code>null</code>
     * @throws IOException
     *             if the creation fails.
     */
    public File createTempFile(String prefix, String ext) throws IOException {
        File result;
        if (ext == null) {
            ext = ".tmp";
        }

        // These files go to the cache directory itself, not getStorageRoot, so getTempFiles does
        // not list them.
        File tmpDirFile = context.getCacheDir();

        // Retries with a new random name until createNewFile creates a file that did not exist.
        // nextInt may be negative, giving names such as "tmp--17.tmp".
        do {
            result = new File(tmpDirFile, prefix + tempFileRandom.nextInt() + ext);
        } while (!result.createNewFile());

        return result;
    }

    /**
     * Returns a file representing a root (folder) of the internal mail client storage, located in
     * the application cache directory. The folder is created if it does not exist yet.
     * 
     * @return the root directory (folder) of mail client storage.
     */
    public File getStorageRoot() {
        File internalStorageRoot = context.getCacheDir();
        File storageRoot = new File(internalStorageRoot, FOLDER_STORAGE_NAME);
        // The mkdirs result is ignored; a missing directory shows up later as a null from
        // listFiles.
        storageRoot.mkdirs();

        return storageRoot;
    }

    /**
     * Returns an array of preview files stored in internal mail client storage. If no files found
     * returns an empty array.
     * 
     * @return the array of preview files or empty array
     */
    public File[] getPreviewFiles() {
        File[] previewFiles = getStorageRoot().listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {

                String lastSegment = Uri.fromFile(file).getLastPathSegment();
                return lastSegment.startsWith(ATTACHMENT_PREVIEW_PREFIX);
            }
        });

        // listFiles returns null when the directory cannot be read, so callers always get an
        // array.
        if (previewFiles == null) {
            previewFiles = new File[0];
        }

        return previewFiles;
    }

    public String storePreview(String resourceAbsolutePath, InputStream inputStream)
            throws NotEnoughStorageSpaceException {
        // Previews use the exact prefixed name, so an existing file with that name is truncated
        // and rewritten.
        return storeFileFromInputStream(ATTACHMENT_PREVIEW_PREFIX, resourceAbsolutePath,
                inputStream, true);
    }

    public String storeAttachment(String resourceName, InputStream inputStream)
            throws NotEnoughStorageSpaceException {

        // Attachments get a unique name with the resource name as suffix, keeping its extension.
        return storeFile(ATTACHMENT_PREFIX, resourceName, inputStream);
    }

    public String storeFile(String prefix, String resourceName, InputStream inputStream)
            throws NotEnoughStorageSpaceException {

        return storeFileFromInputStream(prefix, resourceName, inputStream, false);
    }

    private String storeFileFromInputStream(String prefix, String resourceName,
            InputStream inputStream, boolean useExactFileName)
            throws NotEnoughStorageSpaceException {
        File attachmentFile = null;
        String result = null;
        FileOutputStream outputStream = null;

        // Fails when less than 10 MiB is free, regardless of the stream's size. The input stream
        // is closed on this path too.
        if (getAvailableMemorySize() < MIN_FREE_AVAILABLE_MEMORY) {
            IOUtils.closeQuietly(inputStream);
            throw new NotEnoughStorageSpaceException(
                    "Not enough memory available to store the file " + resourceName);
        }

        try {
            if (!useExactFileName) {
                // File.createTempFile rejects prefixes shorter than three characters with
                // IllegalArgumentException.
                attachmentFile = File.createTempFile(prefix, resourceName, getStorageRoot());
            } else {
                attachmentFile = createNewFile(prefix + resourceName, getStorageRoot());
            }
            outputStream = new FileOutputStream(attachmentFile);

            byte[] bytes = new byte[BUFFER_SIZE];
            int l;
            while ((l = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, l);
            }
            outputStream.flush();

            // Stays null when an IOException occurs, and the partly written file is then deleted.
            result = attachmentFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + resourceName, e);
        } catch (IOException e) {
            Log.e(TAG, "File cannot be stored: " + resourceName, e);
            if (attachmentFile != null) {
                attachmentFile.delete();
            }
        } finally {
            // The caller's stream is always closed here once past the space check.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error occurs while closing a stream", e);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error occurs while closing a stream", e);
                }
            }
        }

        return result;
    }

    /**
     * Only builds the path; the file is created by the FileOutputStream that opens it. A null
     * directory falls back to java.io.tmpdir.
     */
    private File createNewFile(String name, File directory) {
        File tmpDirFile;

        if (directory == null) {
            String tmpDirectory = System.getProperty("java.io.tmpdir", ".");
            tmpDirFile = new File(tmpDirectory);
        } else {
            tmpDirFile = directory;
        }

        return new File(tmpDirFile, name);
    }

    public InputStream openInputStreamForFilePath(String absoluteFilePath) {
        InputStream result = null;

        File file = new File(absoluteFilePath);
        // Returns null when the file is missing or cannot be opened.
        if (file.exists()) {
            try {
                result = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "File does not exist: " + absoluteFilePath, ex);
            }
        }

        return result;
    }

    /**
     * Deletes a file from the storage.
     * 
     * @param absoluteFilePath
     *            The absolute path to file to be removed. If the file does not exist or is not
     *            inside the storage root, nothing happens.
     */
    public void deleteFileAtPath(String absoluteFilePath) {
        File file = new File(absoluteFilePath);
        // Only files below the storage root are deleted; the delete result is ignored.
        if (file.exists() && isInternalStorageFile(file)) {
            file.delete();
        }
    }

    private boolean isInternalStorageFile(File f) {
        boolean result = false;

        File storageRoot = getStorageRoot();

        // Walks every ancestor, so files at any depth below the root match, not only direct
        // children.
        for (File parent; !result && (parent = f.getParentFile()) != null; f = parent) {
            result = parent.equals(storageRoot);
        }

        return result;
    }

    public String getMimeTypeForUri(Uri iconUri) {
        return context.getContentResolver().getType(iconUri);
    }

    public InputStream openInputStreamForUri(Uri resourceUri) throws FileNotFoundException {

        return context.getContentResolver().openInputStream(resourceUri);
    }

    public boolean isFileExists(Uri resourceUri) {
        // Treats the URI path as a local file path.
        File file = new File(resourceUri.getPath());

        return file.exists();
    }

    public File[] getAttachmentsFiles() {
        File[] attachments = getStorageRoot().listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String lastSegment = Uri.fromFile(f).getLastPathSegment();
                return lastSegment.startsWith(ATTACHMENT_PREFIX);
            }
        });
        if (attachments == null) {
            attachments = new File[0];
        }
        return attachments;
    }

    public File[] getTempFiles() {
        File[] files = getStorageRoot().listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String lastSegment = Uri.fromFile(f).getLastPathSegment();
                return lastSegment.startsWith(TEMP_PREFIX);
            }
        });

        if (files == null) {
            files = new File[0];
        }

        return files;
    }

    /**
     * Returns number of internal storage free available bytes.
     * 
     * @return the number of bytes available
     */
    public long getAvailableMemorySize() {
        File path = getStorageRoot();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Both factors are long, so the product cannot overflow int. For example, 2560 blocks of
        // 4096 bytes give 10485760, exactly the minimum that storeFileFromInputStream requires.
        return availableBlocks * blockSize;
    }
}

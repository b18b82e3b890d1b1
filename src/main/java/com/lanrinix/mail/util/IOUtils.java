/*
 * Stream helpers: closing without exceptions, copying a stream to its end, and reading a stream
 * fully into a byte array.
 */
package com.lanrinix.mail.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Closes the given object, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies all bytes; returns the number copied.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // Neither stream is closed or flushed here, so the caller owns both. The count is a long,
        // so copies of more than 2 GB are still counted correctly.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        // Reads the input to its end but does not close it. The array is sized by the bytes
        // actually read.
        ApacheByteArrayOutputStream output = new ApacheByteArrayOutputStream();
        copyLarge(input, output);
        return output.toByteArray();
    }
}

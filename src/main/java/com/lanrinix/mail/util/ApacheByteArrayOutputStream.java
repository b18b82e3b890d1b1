/*
 * Growable in-memory byte sink. Writes append to an array that grows on demand, and toByteArray
 * returns a trimmed copy of what was written.
 */
package com.lanrinix.mail.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * In-memory output stream. Any initial size, even -1 or 0, is accepted; close() does nothing, so
 * toByteArray() works after it.
 */
public class ApacheByteArrayOutputStream extends OutputStream {

    private static final int DEFAULT_SIZE = 1024;

    private byte[] buffer;
    private int count;

    public ApacheByteArrayOutputStream() {
        this(DEFAULT_SIZE);
    }

    public ApacheByteArrayOutputStream(int size) {
        buffer = new byte[size > 0 ? size : DEFAULT_SIZE];
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > buffer.length) {
            // Grows to twice the old length, or to exactly the needed size if that is larger. For
            // example, a full 1024-byte buffer plus a 3000-byte write grows straight to 4024.
            buffer = Arrays.copyOf(buffer, Math.max(minCapacity, buffer.length * 2));
        }
    }

    @Override
    public synchronized void write(int b) {
        ensureCapacity(count + 1);
        buffer[count++] = (byte) b;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(count + len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    public synchronized byte[] toByteArray() {
        // Copies only the first count bytes, so unused capacity never appears in the result.
        return Arrays.copyOf(buffer, count);
    }

    @Override
    public void close() {
    }
}

/*
 * A checked exception for running short of storage space. Each of its three constructors forwards
 * a detail message, a cause, or both to Exception.
 */
package com.lanrinix.mail.service.exception;

public class NotEnoughStorageSpaceException extends Exception {
    public NotEnoughStorageSpaceException(String detailMessage) {
        super(detailMessage);
    }

    public NotEnoughStorageSpaceException(Throwable throwable) {
        super(throwable);
    }

    public NotEnoughStorageSpaceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

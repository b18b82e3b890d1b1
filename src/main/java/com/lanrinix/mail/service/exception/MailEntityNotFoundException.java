/*
 * Unchecked exception for an operation whose stored entity could not be found; it keeps the
 * message and the id that was looked up.
 */
package com.lanrinix.mail.service.exception;

/**
 * Thrown when a stored entity that an operation relies on is not found.
 */
public class MailEntityNotFoundException extends RuntimeException {

    private final long entityId;

    public MailEntityNotFoundException(String message, long entityId) {
        super(message);
        this.entityId = entityId;
    }
}

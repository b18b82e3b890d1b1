package com.lanrinix.mail.service.exception;

/**
 * Exception for internal use in the application.
 * Thrown if a mail operation fails because of transport issues.
 *
 */
public class TransportException extends Exception{

    /**
     * Checked exception for transport failures. Its constructors mirror Exception's message and
     * cause forms.
     */
    public TransportException() {
    }

    public TransportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TransportException(String detailMessage) {
        super(detailMessage);
    }

    public TransportException(Throwable throwable) {
        super(throwable);
    }
}

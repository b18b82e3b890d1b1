package com.lanrinix.mail.service.exception;

/**
 * Exception that is thrown if connectivity is not available while mail operation.
 * This is something that may happen as from hardware or environment side - so
 * check that you'll be able to send or read mail.
 *
 */
public class ConnectivityException extends Exception {

    private static final String ERR_NETWORK_IS_NOT_AVAILABLE
            = "Network is not available";

    /**
     * Always carries the fixed "Network is not available" message, and no cause is attached.
     */
    public ConnectivityException() {
        super(ERR_NETWORK_IS_NOT_AVAILABLE);
    }
}

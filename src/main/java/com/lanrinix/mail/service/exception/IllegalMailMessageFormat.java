package com.lanrinix.mail.service.exception;

/**
 * Exception thrown if a mail message misses required data; see the CODE_ constants.
 *
 */
public class IllegalMailMessageFormat extends Exception {

    public static int CODE_FROM_FIELD_IS_EMPTY = 0;
    public static int CODE_TO_FIELD_IS_EMPTY = 1;
    public static int CODE_NO_SOURCE_MESSAGE = 2;

    private final int code;

    /**
     * No message or cause is set, so the code is the only detail this exception carries.
     */
    public IllegalMailMessageFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

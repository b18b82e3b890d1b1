/*
 * Wraps an exception that the transport raised during authentication, and keeps the login and host
 * string it was raised for so that callers can report them.
 */
package com.lanrinix.mail.service.exception;

/**
 * Encapsulates transport level exceptions thrown by transport during authentication.
 *
 */
public class AuthenticationException extends Exception {

    private final String login;
    private final String hostStr;

    public AuthenticationException(String login, String hostStr, Exception cause) {
        super(cause);

        this.login = login;
        this.hostStr = hostStr;
    }

    public String getLogin() {
        return login;
    }

    public String getHostStr() {
        return hostStr;
    }
}

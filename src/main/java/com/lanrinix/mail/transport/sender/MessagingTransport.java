/*
 * Lifecycle every mail transport offers: ping tries a connection and drops it, open connects for
 * use, close releases the connection.
 */
package com.lanrinix.mail.transport.sender;

import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;

public interface MessagingTransport {
	void ping() throws AuthenticationException, TransportException;

	void open() throws AuthenticationException, TransportException;

	void close() throws TransportException;
}

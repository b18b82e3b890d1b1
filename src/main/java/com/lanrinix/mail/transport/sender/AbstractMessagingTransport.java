/*
 * Base for mail transports that open one JavaMail service, either a Transport or a Store, through
 * four subclass hooks: options are read once at construction, then each open builds a fresh
 * session with a timeout, asks the subclass for the service and connects it. The mailSession and
 * service fields hold the live connection that subclasses use between open and close, and close
 * always resets both to null. ping opens with the short timeout and closes at once, while open
 * uses the long timeout and retries. Authentication failures surface as AuthenticationException,
 * others as TransportException.
 */
package com.lanrinix.mail.transport.sender;

import android.util.Log;

import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;

import java.text.MessageFormat;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Service;
import javax.mail.Session;

/**
 * @param <S> service {@code Service} type. Possible values are {@code Transport} or {@code Store}.
 * See {@link com.lanrinix.mail.transport.receiver.ReceiverTransport Receiver} and
 * {@link com.lanrinix.mail.transport.sender.SenderTransport Sender} transports.
 */
public abstract class AbstractMessagingTransport<S extends Service> implements MessagingTransport {

	private static final String TAG = AbstractMessagingTransport.class.getSimpleName();

	/**
	 * Timeouts in milliseconds: 60 seconds for normal opens, 3 seconds for ping.
	 */
	private static final long DEFAULT_CONNECT_TIMEOUT_MS = 60000;
	private static final long PING_CONNECT_TIMEOUT_MS = 3000;

	private static final int COOLDOWN_DELAY_MS = 100;

	/**
	 * Number of attempts openFailSafe makes, pausing COOLDOWN_DELAY_MS between them.
	 */
	private static final byte NUM_ATTEMPTS_OPEN_MAIL_STORE = 3;

	private final String name;
	private final long pingTimeout; // in milliseconds
	private final long defaultTimeout; // in milliseconds

	protected Session mailSession;
	protected S service;

	protected final MailClientFilesManager filesManager;

	protected AbstractMessagingTransport(String name, Options options, MailClientFilesManager filesManager) {
		this(name, options, filesManager, PING_CONNECT_TIMEOUT_MS, DEFAULT_CONNECT_TIMEOUT_MS);
	}

	protected AbstractMessagingTransport(
			String name, Options options, MailClientFilesManager filesManager, long pingTimeout, long defaultTimeout) {
		this.name = name;
		this.filesManager = filesManager;
		this.pingTimeout = pingTimeout;
		this.defaultTimeout = defaultTimeout;

		// Runs from the superclass constructor, before the subclass's own field initializers, so
		// fields set in initOptions must not have initializers that would overwrite them.
		initOptions(options);
	}

	@Override
	public void ping() throws AuthenticationException, TransportException {
		try {
			openService(pingTimeout);
		} finally {
			// close logs and swallows any failure, so it never hides an exception thrown by
			// openService.
			close();
		}
	}

	@Override
	public void open() throws AuthenticationException, TransportException {
		openFailSafe();
	}

	@Override
	public void close() throws TransportException {
		try {
			if (service != null) {
				Log.d(TAG, MessageFormat.format("Closing {0} service...", name));
				service.close();
			} else {
				Log.w(TAG, "Attemp of closing already closed or not yet opened service");
			}
		} catch (Throwable e) {
			Log.w(MessageFormat.format("Problem while attempting to close {0} transport", name), e);
		} finally {
			// Cleared in finally so a failed close still leaves the transport ready for a fresh
			// open.
			service = null;
			mailSession = null;
		}
	}

	protected void openStore() throws TransportException, AuthenticationException {
		openService(defaultTimeout);
	}

	private void openService(long timeoutMs) throws TransportException, AuthenticationException {
		if (service != null) {
			Log.w(TAG, MessageFormat.format("Attempt of reopening of {0} store. Closing previously opened session", name));
			try {
				close();
			} catch (TransportException e) {
				Log.w(TAG, "Failed to close opened store properly. This may cause memory leak.", e);
			}
		}
		mailSession = createSession(timeoutMs);
		try {
			Log.d(TAG, MessageFormat.format("Opening {0} store...", name));
			service = getServiceFromSession(mailSession);

			// Actually open store connection by invoking connect on store service
			try {
				if (service != null) {
					service.connect();
				}
			} catch (AuthenticationFailedException e) {
				if (service != null) {
					// connect forces service to check connection during opening and store credentials
					service.connect();
				}
				throw createAuthenticationError(e);
			} catch (MessagingException e) {
				if (service != null) {
					service.connect();
				}
			}

		} catch (NoSuchProviderException e) {
			throw new TransportException(MessageFormat.format("{0} service provider is not set up for application", name), e);
		} catch (AuthenticationFailedException e) {
			throw createAuthenticationError(e);
		} catch (MessagingException e) {
			throw new TransportException(MessageFormat.format("Unexpected problem while trying to initialise {0} mail session", name), e);
		}
	}

	protected void openFailSafe() throws TransportException, AuthenticationException {
		byte numAttempts = NUM_ATTEMPTS_OPEN_MAIL_STORE;
		while (numAttempts > 0) {
			try {
				openStore();
				break;
			} catch(TransportException e) {
				Throwable cause = e.getCause();
				if (cause instanceof MessagingException) {
					// Only failures whose cause is a MessagingException use up an attempt; with
					// three attempts the third such failure is rethrown. AuthenticationException
					// is not caught here and ends the loop at once.
					numAttempts--;
				}
				if (numAttempts <= 0) {
					throw e;
				}
				Log.i(TAG, MessageFormat.format("Failed to initialise {1} store. Will try more {0} times", numAttempts, name), e);
				try {
					// An interrupt only cuts the pause short; the next attempt still runs.
					Thread.sleep(COOLDOWN_DELAY_MS);
				} catch (InterruptedException ie) {
					Log.d(TAG, "Cool down awaiting interrupted", ie);
				}
			}
		}
	}
	
	protected S getService() {
		return service;
	}

	protected abstract void initOptions(Options options);
	protected abstract S getServiceFromSession(Session session) throws NoSuchProviderException;
	protected abstract AuthenticationException createAuthenticationError(AuthenticationFailedException e);
	protected abstract Session createSession(long timeoutMs);
}

/*
 * Holds a provider's receive and send settings templates and turns them into Options arrays for
 * one account. The parser fills the two lists through the package-private getters while it reads
 * the XML. Later, getReceiveOptions and getSendOptions build one Options per template, in list
 * order, and pass each through updateOptions, which subclasses extend. The lists must be filled
 * before any options are requested, or the arrays come back empty.
 */
package com.lanrinix.mail.service.detector;

import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;

import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>
 * Abstract class for mail server settings providers.
 * </p>
 * 
 */
abstract class AbstractSettingsProvider implements MailServerSettingsProvider {

	// ===========================================================
	// Constants
	// ===========================================================

	// ===========================================================
	// Fields
	// ===========================================================

	protected final Collection<Options> receiveSettings;
	protected final Collection<Options> sendSettings;

	// ===========================================================
	// Constructors
	// ===========================================================

	public AbstractSettingsProvider() {
		// Insertion order is kept, and the checker tries candidates in this order, so the first
		// entry read from the XML is the preferred one.
		receiveSettings = new LinkedList<Options>();
		sendSettings = new LinkedList<Options>();
	}

	// ===========================================================
	// Getters / Setters
	// ===========================================================

	@Override
	public final Options[] getReceiveOptions(final String emailAddress, final String password) {
		return getOptions(emailAddress, password, true);
	}

	@Override
	public final Options[] getSendOptions(final String emailAddress, final String password) {
		return getOptions(emailAddress, password, false);
	}

	private Options[] getOptions(final String emailAddress, final String password, final boolean forReceive) {
		final Collection<Options> settings;
		if (forReceive) {
			settings = receiveSettings;
		} else {
			settings = sendSettings;
		}

		// The array length equals the list size, so an empty list yields an empty array.
		final Options[] allOptions = new Options[settings.size()];
		int i = 0;
		for (final Options options : settings) {
			// Each template is wrapped in a new Options before updateOptions puts login and
			// password on it.
			allOptions[i] = updateOptions(new Options(options), emailAddress, password, forReceive);
			++i;
		}
		return allOptions;
	}

	/**
	 * Returns the live list rather than a copy, and the parser adds to it directly.
	 */
	Collection<Options> getReceiveSettings() {
		return receiveSettings;
	}

	Collection<Options> getSendSettings() {
		return sendSettings;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	// ===========================================================
	// Methods
	// ===========================================================

	protected Options updateOptions(final Options options, final String emailAddress, final String password, final boolean forReceive) {
		// Incoming templates get the IMAP login and password, and outgoing ones the SMTP sender
		// login and password; the full email address is used as the login.
		if (forReceive) {
			options.put(MailAccountAttributes.IMAP_LOGIN, emailAddress);
			options.put(MailAccountAttributes.IMAP_PASSWORD, password);
		} else {
			options.put(MailAccountAttributes.SMTP_SENDER_LOGIN, emailAddress);
			options.put(MailAccountAttributes.SMTP_SENDER_PASSWD, password);
		}
		return options;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

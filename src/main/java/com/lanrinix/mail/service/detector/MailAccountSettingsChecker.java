/*
 * Finds working incoming or outgoing mail server settings for an email address and password. At
 * construction it loads an ordered list of providers from the mail_servers_settings XML resource.
 * Detection takes the first provider that recognizes the address, asks it for candidate Options,
 * and pings each candidate through the TransportProvider until one connects and authenticates.
 * Only that first recognizing provider is tried: if none of its candidates works, an
 * UnableToDetectSettingsExcetion carrying its first candidate is thrown instead of moving on to
 * the next provider.
 */
package com.lanrinix.mail.service.detector;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.service.exception.UnableToDetectSettingsExcetion;
import com.lanrinix.mail.transport.TransportProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * Class responsible for finding out mail servers setup for given account and for his identification.
 * </p>
 * 
 */
public class MailAccountSettingsChecker {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String ERR_INITIALIZATION = "Problem while initializing Mail Accounts checker";

	private static final String TAG = MailAccountSettingsChecker.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private final TransportProvider transportProvider;

	/**
	 * Collection of all standard account settings providers.
	 */
	private final Collection<MailServerSettingsProvider> settingsProviders;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MailAccountSettingsChecker(final TransportProvider transportProvider, Context context) {
		this.transportProvider = transportProvider;
		// Checked parse errors are rethrown unchecked, so a malformed settings resource makes
		// construction fail instead of leaving a partial provider list.
		try {
			this.settingsProviders = readSettings(context);
		} catch (final XmlPullParserException ex) {
			throw new RuntimeException(ERR_INITIALIZATION, ex);
		} catch (final IOException ex) {
			throw new RuntimeException(ERR_INITIALIZATION, ex);
		}
	}

	// ===========================================================
	// Getters / Setters
	// ===========================================================

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	// ===========================================================
	// Methods
	// ===========================================================

	private Collection<MailServerSettingsProvider> readSettings(Context context) throws XmlPullParserException, IOException {

		final XmlResourceParser xmlResources = context.getResources().getXml(R.xml.mail_servers_settings);
		try {
			final MailAccountSettingsParser parser = new MailAccountSettingsParser();
			parser.parseSettings(xmlResources);
			return parser.getSettingsProviders();
		} finally {
			// The resource parser is closed in finally, whether parsing succeeds or throws.
			xmlResources.close();
		}
	}

	/**
	 * <p>
	 * This method will try to detect appropriate settings for incoming mail server, will perform a test if settings are valid and return them.
	 * </p>
	 * 
	 * @param emailAddress
	 *            email address
	 * @param password
	 *            password
	 * @return fully operational set of mail options; <code>null</code> if none settings matched to given e-mail address
	 * @throws UnableToDetectSettingsExcetion
	 *             exception thrown if unable to detect valid settings for given account
	 */
	public Options detectMailReceiveSettings(final String emailAddress, final String password) throws UnableToDetectSettingsExcetion {
		// Both public entry points share detectSettings and differ only in the settings type they
		// pass.
		return detectSettings(emailAddress, password, MailServerSettingsType.INCOMING);
	}

	/**
	 * <p>
	 * This method will try to detect appropriate settings for outgoing mail server, will perform a test if settings are valid and return them.
	 * </p>
	 * 
	 * @param emailAddress
	 *            email address
	 * @param password
	 *            password
	 * @return fully operational set of mail options; <code>null</code> if none settings matched to given e-mail address
	 * @throws UnableToDetectSettingsExcetion
	 *             exception thrown if unable to detect valid settings for given account
	 */
	public Options detectMailSendSettings(final String emailAddress, final String password) throws UnableToDetectSettingsExcetion {
		return detectSettings(emailAddress, password, MailServerSettingsType.OUTGOING);
	}

	private Options detectSettings(final String emailAddress, final String password, final MailServerSettingsType settingsType) throws UnableToDetectSettingsExcetion {
		Options options = null;
		final Iterator<MailServerSettingsProvider> iterator = settingsProviders.iterator();
		// The loop stops as soon as options is non-null, and a recognized provider either yields
		// options or throws, so at most one recognizing provider is used.
		while (iterator.hasNext() && options == null) {
			final MailServerSettingsProvider settingsProvider = iterator.next();
			if (settingsProvider.isAddressRecognized(emailAddress)) {
				final Options[] allOptions;
				if (MailServerSettingsType.INCOMING == settingsType) {
					allOptions = settingsProvider.getReceiveOptions(emailAddress, password);
				} else {
					allOptions = settingsProvider.getSendOptions(emailAddress, password);
				}
				options = selectValidSettings(allOptions, settingsType);
				if (options == null) {
					// Element 0, the preferred candidate, is carried in the exception even though
					// it failed verification.
					final Options proposedSettings = allOptions[0];
					throw new UnableToDetectSettingsExcetion(proposedSettings);
				}
			}
		}
		// This is null only when no provider recognized the address.
		return options;
	}

	private Options selectValidSettings(final Options[] allOptions, final MailServerSettingsType settingsType) {
		Options options = null;
		// Candidates are tried in array order and the first that pings cleanly wins: with three
		// candidates where only the second works, the first is logged and discarded, the second is
		// returned and the third is never pinged.
		for (int i = 0; i < allOptions.length && options == null; ++i) {
			options = allOptions[i];
			try {
				verifySettings(options, settingsType);
			} catch (final AuthenticationException ex) {
				// Authentication and transport failures only move the loop on to the next
				// candidate; any other exception from the ping propagates out of detection.
				options = null;
				Log.i(TAG, MessageFormat.format("Failed to authenticate using login {0} on host {1}", ex.getLogin(), ex.getHostStr()), ex);
			} catch (final TransportException ex) {
				options = null;
				Log.i(TAG, "Failed to connect to mail server. Will try another settings.", ex);
			}
		}
		return options;
	}

	public void verifySettings(final Options options, final MailServerSettingsType settingsType) throws AuthenticationException, TransportException {
		// Chooses the receiver or sender transport by type and pings it, so a failure surfaces as
		// one of the declared exceptions.
		if (MailServerSettingsType.INCOMING == settingsType) {
			transportProvider.getReceiverTransport(options).ping();
		} else {
			transportProvider.getSenderTransport(options).ping();
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

/*
 * Fallback provider that accepts every address and builds host names by appending the address's
 * domain to the host value stored in each template. It reuses the base class credential filling
 * and then rewrites the IMAP or SMTP host. Because it recognizes everything, any provider listed
 * after it in the XML is never consulted.
 */
package com.lanrinix.mail.service.detector;

import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;

/**
 * <p>
 * Generic IMAP provider. It appends the domain to the given IMAP / SMTP host pattern.
 * </p>
 * 
 */
public class GenericImapSettingsProvider extends AbstractSettingsProvider {

	// ===========================================================
	// Constants
	// ===========================================================

	// ===========================================================
	// Fields
	// ===========================================================

	// ===========================================================
	// Constructors
	// ===========================================================

	// ===========================================================
	// Getters / Setters
	// ===========================================================

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public boolean isAddressRecognized(final String emailAddress) {
		// this is fallback class, always returns true
		return true;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	protected Options updateOptions(final Options options, final String emailAddress, final String password, final boolean forReceive) {
		// Credentials are filled first, and the host rewrite then works on the same returned
		// object.
		final Options updatedOptions = super.updateOptions(options, emailAddress, password, forReceive);
		final String hostNameSuffix = emailAddress.substring(emailAddress.indexOf('@') + 1);
		if (forReceive) {
			// The stored host acts as a prefix, so a template value "imap." plus "example.org"
			// yields "imap.example.org".
			final String host = updatedOptions.get(MailAccountAttributes.IMAP_HOST);
			updatedOptions.put(MailAccountAttributes.IMAP_HOST, host + hostNameSuffix);
		} else {
			final String host = updatedOptions.get(MailAccountAttributes.SMTP_HOST);
			updatedOptions.put(MailAccountAttributes.SMTP_HOST, host + hostNameSuffix);
		}
		return updatedOptions;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

/*
 * Recognizes addresses whose domain is exactly GMAIL_DOMAIN; its candidate settings come only from
 * the XML entries the parser adds to the base class lists.
 */
package com.lanrinix.mail.service.detector;

import java.util.Locale;

/**
 * <p>
 * Settings for Gmail mail server
 * </p>
 * 
 */
public class GmailServerSettingsProvider extends AbstractSettingsProvider {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String GMAIL_DOMAIN = "gmail.com";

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
		final String address = emailAddress.toLowerCase(Locale.US);
		return address.endsWith("@" + GMAIL_DOMAIN);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

/*
 * Recognizes addresses in any of three domains, OUTLOOK_DOMAIN, HOTMAIL_DOMAIN and LIVE_DOMAIN;
 * its candidate settings come only from the XML entries the parser adds to the base class lists.
 */
package com.lanrinix.mail.service.detector;

import java.util.Locale;

/**
 * <p>
 * Settings for Outlook mail server
 * </p>
 * 
 */
public class OutlookServerSettingsProvider extends AbstractSettingsProvider {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String OUTLOOK_DOMAIN = "outlook.com";
	private static final String HOTMAIL_DOMAIN = "hotmail.com";
	private static final String LIVE_DOMAIN = "live.com";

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
		return address.endsWith("@" + OUTLOOK_DOMAIN) || address.endsWith("@" + HOTMAIL_DOMAIN) || address.endsWith("@" + LIVE_DOMAIN);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

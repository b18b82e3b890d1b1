/*
 * Recognizes addresses whose domain is exactly YAHOO_DOMAIN; its candidate settings come only from
 * the XML entries the parser adds to the base class lists.
 */
package com.lanrinix.mail.service.detector;

import java.util.Locale;

/**
 * <p>
 * Settings for Yahoo mail server
 * </p>
 * 
 */
public class YahooServerSettingsProvider extends AbstractSettingsProvider {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String YAHOO_DOMAIN = "yahoo.com";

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
		return address.endsWith("@" + YAHOO_DOMAIN);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

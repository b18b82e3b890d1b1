package com.lanrinix.mail.service.detector;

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
		return emailAddress.endsWith(OUTLOOK_DOMAIN) || emailAddress.endsWith(HOTMAIL_DOMAIN) || emailAddress.endsWith(LIVE_DOMAIN);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

/*
 * Contract that MailAccountSettingsChecker walks in list order: isAddressRecognized decides
 * whether a provider handles an address, and the option methods return ordered candidates to
 * verify.
 */
package com.lanrinix.mail.service.detector;

import com.lanrinix.mail.model.Options;

/**
 * <p>
 * Interface for mail servers settings providers.
 * </p>
 * 
 */
interface MailServerSettingsProvider {

	// ===========================================================
	// Constants
	// ===========================================================

	// ===========================================================
	// Fields
	// ===========================================================

	// ===========================================================
	// Methods
	// ===========================================================

	public boolean isAddressRecognized(String emailAddress);

	/**
	 * Candidates are tried first to last, and element 0 is reported when none verifies.
	 */
	public Options[] getReceiveOptions(String emailAddress, String password);

	/**
	 * This is the outgoing counterpart, and the checker tries its candidates in array order too.
	 */
	public Options[] getSendOptions(String emailAddress, String password);

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

}

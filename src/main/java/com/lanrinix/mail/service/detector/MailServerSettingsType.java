package com.lanrinix.mail.service.detector;

/**
 * <p>
 * Type of settings that mail services can provide.
 * </p>
 * 
 */
public enum MailServerSettingsType {

	/**
	 * Settings for incoming mail server (IMAP / IMAPS).
	 */
	INCOMING,

	/**
	 * Settings for outgoing mail server (SMTP / SMTPS).
	 */
	OUTGOING;

}

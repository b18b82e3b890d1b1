/*
 * Compile-time debug flags, all off, for other code to read; the private constructor blocks
 * instantiation.
 */
package com.lanrinix.mail.service.background.service;

/**
 * Specifies debug configuration
 */
public class DebugConfiguration {
	public static final boolean DEBUG_BACKGROUND_SERVICE = false;
	public static final boolean IMAP_DEBUG = false;
	public static final boolean SMTP_DEBUG = false;
	public static final boolean MAIL_RECEIVER_DEBUG_LOG = false;

	private DebugConfiguration() {
	}

}

package com.lanrinix.mail.transport;

/**
 * Available methods for data encryption during message, receiving messages
 * 
 */
public enum Encryption {
	
	/** Secure Sockets Layer */
	SSL, 
	
	/** Transport Layer Security */
	TLS,
	
	/** Encryption is not used */
	NONE;
}

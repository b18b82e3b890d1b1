/*
 * The role a contact plays in a message: To, Cc, Bcc or From.
 */
package com.lanrinix.mail.model;

public enum MessageContactBinding {
	TO, CC, BCC, FROM;
}

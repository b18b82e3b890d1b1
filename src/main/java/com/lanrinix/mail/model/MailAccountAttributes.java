/*
 * Holds the string keys for mail account settings: IMAP and SMTP hosts, ports, encryption and
 * credentials, plus flags for archiving, sending and copying to trash or sent. The private
 * constructor means the class only groups these constants and is never instantiated.
 */
package com.lanrinix.mail.model;

public class MailAccountAttributes {

	/**
	 * All keys share one dotted prefix, followed by the protocol or feature and then the setting.
	 */
	public static final String IMAP_HOST = "pixil.mail.imap.host";
	public static final String IMAP_ENCRYPTION = "pixil.mail.imap.encryption";
	public static final String IMAP_PASSWORD = "pixil.mail.imap.password";
	public static final String IMAP_LOGIN = "pixil.mail.imap.login";
	public static final String IMAP_PORT = "pixil.mail.imap.port";
	public static final String ARCHIVING_SUPPORTED = "pixil.mail.archiving.supported";
	public static final String COPY_TO_TRASH_ON_DELETE = "pixil.mail.copy.to.trash.on.delete";
	public static final String COPY_TO_SENT_ON_SEND = "pixil.mail.copy.to.sent.on.send";
	public static final String SMTP_HOST = "pixil.mail.smtp.host";
	public static final String SMTP_ENCRYPTION = "pixil.mail.smtp.encryption";
	public static final String SMTP_PORT = "pixil.mail.smtp.port";
	public static final String SMTP_NEED_AUTH = "pixil.mail.smtp.need.auth";
	public static final String SMTP_SENDER_LOGIN = "pixil.mail.smtp.sender.login";
	public static final String SMTP_SENDER_PASSWD = "pixil.mail.smtp.sender.passwd";
	public static final String SEND_AND_ARCHIVE = "pixil.mail.send.and.archive";

	private MailAccountAttributes() {
	}
}

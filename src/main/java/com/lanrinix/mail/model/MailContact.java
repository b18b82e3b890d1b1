/*
 * A mail address with an optional display name (personal). The constructors let callers set the
 * address, the name or an already known id at creation.
 */
package com.lanrinix.mail.model;

public class MailContact extends MailClientEntity {

	protected String emailAddress;
	private String personal;

	public MailContact() {
	}

	public MailContact(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public MailContact(String personal, String emailAddress) {
		this.personal = personal;
		this.emailAddress = emailAddress;
	}

	/**
	 * Sets the id directly, for a contact whose stored id is already known.
	 */
	public MailContact(long id, String personal, String emailAddress) {
		this.id = id;
		this.personal = personal;
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPersonal() {
		return personal;
	}

	public void setPersonal(String personal) {
		this.personal = personal;
	}

}

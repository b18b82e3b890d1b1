/*
 * Extends MailContact with a binding type that records whether the address is a To, Cc, Bcc or
 * From contact.
 */
package com.lanrinix.mail.model;

public class MailRecipient extends MailContact {

	private MessageContactBinding bindingType;

	public MailRecipient() {
	}

	public MailRecipient(String emailAddress, MessageContactBinding bindingType) {
		// When only an address is known, the id is -1 and the personal name is null.
		this(-1, null, emailAddress, bindingType);
	}

	public MailRecipient(long id, String personal, String emailAddress,
			MessageContactBinding type) {
		super(id, personal, emailAddress);
		bindingType = type;
	}

	public MessageContactBinding getBindingType() {
		return bindingType;
	}

	/**
	 * Despite its name, this sets the same field that getBindingType reads.
	 */
	public void setType(MessageContactBinding type) {
		this.bindingType = type;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The text shows the address, binding type and id, but not the personal name.
		builder.append("MailRecepient [emailAddress=").append(emailAddress)
				.append(", type=").append(bindingType).append(", id=")
				.append(id).append("]");
		return builder.toString();
	}

}

/*
 * Holds one mail account's settings: its color, whether it is the default account, its signature
 * and the contact tied to it. These sit on top of the id and equality rules of MailClientEntity.
 */
package com.lanrinix.mail.model;

public class MailAccount extends MailClientEntity {

	private int color;
	private boolean isDefault;
	private String signature;
	private MailContact contact;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public MailContact getContact() {
		return contact;
	}

	public void setContact(MailContact contact) {
		this.contact = contact;
	}

}

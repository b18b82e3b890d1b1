/*
 * Reads the sender and the TO, CC and BCC recipients of a mail message into contact models. parse
 * must run before the getters, which return null until then. Each call replaces the results of the
 * previous one, so one instance can be reused across messages.
 */
package com.lanrinix.mail.transport.receiver;

import android.util.Log;

import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

class MailAddressParser implements MailMessageParser {
	
	private static final String TAG = MailAddressParser.class.getSimpleName();
	private MailContact from;
	private List<MailRecipient> recipients;
	
	public MailAddressParser() {
	}
	
	@Override
	public void parse(Message message) throws MessagingException {
		Address[] fromAddresses = message.getFrom();
		if (fromAddresses != null && fromAddresses.length > 0) {
			// Only the first From address is kept; extra ones are logged, and the first is used.
			InternetAddress address = (InternetAddress) fromAddresses[0];
			from = new MailContact(address.getAddress());
			fillMailContact(from, address);
			
			if (fromAddresses.length > 1) {
				Log.w(TAG, MessageFormat.format("There was returned more than one adderss in 'From' message field (subject={0}, timestamp={1, date}). Using first one.", message.getSubject(), message.getReceivedDate()));
				Log.w(TAG, MessageFormat.format("From addresses: {0}", Arrays.deepToString(fromAddresses)));
			}
		} else {
			// A message without a From header still gets a fixed placeholder contact, so getFrom
			// is never null after parse.
			from = new MailContact("fromnowhere@unknowndomain.com");
		}
		
		// A fresh list on every parse keeps recipients of earlier messages out. The list is filled
		// in order TO, then CC, then BCC.
		recipients = new ArrayList<MailRecipient>();
		parseAddresses(message.getRecipients(Message.RecipientType.TO), MessageContactBinding.TO);
		parseAddresses(message.getRecipients(Message.RecipientType.CC), MessageContactBinding.CC);
		parseAddresses(message.getRecipients(Message.RecipientType.BCC), MessageContactBinding.BCC);

	}

	/**
	 * A null array, as for an absent header, adds nothing. Groups are flattened recursively under
	 * the same binding: a CC group holding two members yields two CC recipients and no entry for
	 * the group itself.
	 */
	private void parseAddresses(Address[] addresses, MessageContactBinding bindingType) throws AddressException {
		if (addresses != null) {
			for (Address rawAddress : addresses) {
				InternetAddress address = (InternetAddress) rawAddress;
				if (address.isGroup()) {
					Address[] group = address.getGroup(false);
					parseAddresses(group, bindingType);
				} else {
					MailRecipient recepient = new MailRecipient(address.getAddress(), bindingType);
					fillMailContact(recepient, address);
					recipients.add(recepient);
				}
			}
		}
	}
	
	/**
	 * The personal name is copied only when present, so a bare address keeps whatever the
	 * contact's constructor set.
	 */
	private void fillMailContact(MailContact contact, InternetAddress address) {
		String personalInfo = address.getPersonal();
		if (personalInfo != null) {
			contact.setPersonal(personalInfo);
		}
	}

	public MailContact getFrom() {
		return from;
	}

	public List<MailRecipient> getRecipients() {
		return recipients;
	}

}

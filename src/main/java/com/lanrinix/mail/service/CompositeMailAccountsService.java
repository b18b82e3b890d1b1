/*
 * Adds a virtual "One Inbox" account under the reserved ID -5 on top of the regular account
 * service. That account is built on first use from all stored accounts and then reused by this
 * instance. find and findByEmail check for it first and otherwise defer to the parent.
 */
package com.lanrinix.mail.service;

import android.content.res.Resources;

import com.lanrinix.mail.R;
import com.lanrinix.mail.db.dao.MailAccountAttributesDAO;
import com.lanrinix.mail.db.dao.MailAccountsDAO;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.helper.MailAccountBuilder;
import com.lanrinix.mail.service.detector.MailAccountSettingsChecker;

public class CompositeMailAccountsService extends MailAccountsService {
	
	private MailAccount compositeAccount;

	public CompositeMailAccountsService(MailAccountsDAO accountsDao, MailAccountAttributesDAO attributesDao, MailFoldersService foldersService, MailContactsService contactsService, Resources resources, MailAccountSettingsChecker settingsChecker) {
		
		super(resources, accountsDao, attributesDao, foldersService, contactsService, settingsChecker);
	}
	
	private MailAccount getCompositeAccount() {
		if(compositeAccount==null){
			// super.findAll() is read only on this first access; every later call returns the same
			// cached object.
			compositeAccount = new MailAccountBuilder(getResources(), super.findAll())
				.setColor(getResources().getColor(R.color.OneInboxColor))
				.setEmail("One Inbox@one.inbox")
				.setId(-5L)
				.setName("One Inbox")
				.setSignature("")
				.create();
		}		
		return compositeAccount;
	}
	
	@Override
	public MailAccount find(long entityId) {
		// -5 is the ID of the composite "One Inbox" account
		return entityId!=-5L
				? super.find(entityId)
				: getCompositeAccount();
	}
	
	@Override
	public MailAccount findByEmail(String email) {
		// Matching the composite contact's email returns the composite account without a parent
		// lookup. A null email throws NullPointerException from equals.
		return (email.equals(getCompositeAccount().getContact().getEmailAddress()))
				? getCompositeAccount()
				: super.findByEmail(email);
	}	
	
	
}

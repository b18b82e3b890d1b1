/*
 * Lists contacts as recipient rows and narrows them through an Android Filter. The constructor
 * copies the given contacts into the shown list, while filtering searches a full list fetched once
 * from the contacts service and swaps the shown list for each non-empty result.
 */
package com.lanrinix.mail.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.RecipientCell;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ContactsAdapter extends BaseAdapter implements Filterable {

	protected List<MailContact> contacts = new ArrayList<MailContact>();
	/**
	 * The full set the filter searches; it stays null until the first filtering pass loads it and
	 * is reused after that.
	 */
	protected List<MailContact> contactsAll;
	
	public ContactsAdapter(List<MailContact> _contacts) {
		contacts.addAll(_contacts);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RecipientCell cell = (RecipientCell) view;
		if (cell == null) {
			cell = new RecipientCell(parent.getContext());
		}
		
		MailContact contact = contacts.get(position);
		
		cell.setTitle(contact.getPersonal());
		cell.setSubitle(contact.getEmailAddress());
		
		cell.setBitmap(ThumbnailImageHelper.getContactAvatar(contact.getId(), true));
		
		return cell;
	}
	
	public Filter getFilter() {
	    return new Filter() {
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // An empty or missing result leaves the current list in place, but the data set
	            // change is still announced.
	            if (results != null && results.count > 0) {
	            	contacts = (List<MailContact>) results.values;
	            }
	            notifyDataSetChanged();
	        }

	        @SuppressLint("DefaultLocale")
			@Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults();
	            List<MailContact> filteredList = new ArrayList<MailContact>();

	            if (contactsAll == null) {
	            	contactsAll = new ArrayList<MailContact>();
	            	contactsAll.addAll(ServiceProvider.getInstance().getMailContactsService().findAll());
	            }
	            // A null or empty constraint returns the whole list, so clearing the search
	            // restores every contact.
	            if (constraint == null || constraint.length() == 0) {
	                results.count = contactsAll.size();
	                results.values = contactsAll;
	            } else {
	                // Matching is a case-insensitive substring test on address or name, with a
	                // missing field treated as empty: the constraint "Ann" becomes "ann" and
	                // matches the name "Joanna" as well as any address containing "ann".
	                String clearedConstraint = constraint.toString().toLowerCase();
	                for (int i = 0; i < contactsAll.size(); i++) {
	                	MailContact mailContact = contactsAll.get(i);
	                	String mailContactAddress = mailContact.getEmailAddress()==null ? "" : mailContact.getEmailAddress().toLowerCase();
	                	String mailContactName = mailContact.getPersonal()==null ? "" : mailContact.getPersonal().toLowerCase();
	                    if (mailContactAddress.contains(clearedConstraint) || mailContactName.contains(clearedConstraint)) {
	                        filteredList.add(mailContact);
	                    }
	                }
	                results.count = filteredList.size();
	                results.values = filteredList;
	            }
	            return results;
	            
	        }
	    };
	}
}

/*
 * Supplies account rows to a list: one row per account followed by a final row for adding an
 * account. Both kinds use the same AccountCell class, with a different filler set on each bind.
 */
package com.lanrinix.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.view.AccountCell;
import com.lanrinix.mail.view.MailCell;
import com.lanrinix.mail.view.helper.cellfiller.AccountCellFiller;
import com.lanrinix.mail.view.helper.cellfiller.AddAccountCellFiller;

import java.util.List;

/**
 * Adapter to present a side list of accounts
 *
 */

public class AccountAdapter extends BaseAdapter {

	private List<MailAccount> accounts;
	
	public AccountAdapter(List<MailAccount> accounts) {
		super();
		this.accounts = accounts;
	} 

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		AccountCell cell = (AccountCell) view;
		if (cell == null) {
			cell = new AccountCell(parent.getContext()); 
		}
		// The add row is always the last position, so with two accounts positions 0 and 1 show
		// accounts and position 2 shows the add row, filled with null.
		if (position == addAccountItemPosition()) {
			((MailCell) cell).setCellFiller(new AddAccountCellFiller());
			cell.performFill(null);
		} else {
			// A fresh filler is set on every bind because a recycled cell may last have shown the
			// add row.
			cell.setCellFiller(new AccountCellFiller());
			MailAccount item = getItem(position);
			cell.performFill(item);
		}
		return cell;
	}


	@Override
	public int getCount() {
		return accounts.size() + 1;
	}


	@Override
	public MailAccount getItem(int position) {
		return accounts.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	private int addAccountItemPosition() {
		return getCount()-1;
	}

	public List<MailAccount> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<MailAccount> accounts) {
		this.accounts = accounts;
	}
	
	
}

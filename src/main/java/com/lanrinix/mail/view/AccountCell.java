/*
 * Account cell that inflates cell_account into itself and installs an AccountCellFiller as its
 * filler.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.view.LayoutInflater;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.view.helper.cellfiller.AccountCellFiller;

public class AccountCell extends MailCell<MailAccount>{

    public AccountCell(Context context) {
        super(context);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_account, this, true);
        // The layout was inflated with attachToRoot true, so its views are already children of
        // this cell when the filler is installed.
        setCellFiller(new AccountCellFiller());
    }

}

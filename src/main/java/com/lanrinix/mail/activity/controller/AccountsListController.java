/*
 * Fills MainActivity's two-column account grid from the mail accounts service and routes taps. A
 * tapped account passes its id to MainActivity.onAccountSelected, the cell just past the last
 * account starts account creation, and the separate one-inbox button selects the combined account.
 * The accounts list is shared by reference with the adapter, so each change is followed by
 * notifyDataSetChanged. The constructor looks up views in the activity, so it must run after the
 * activity has set its layout, or findViewById returns null.
 */
package com.lanrinix.mail.activity.controller;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.AccountCreateActivity;
import com.lanrinix.mail.activity.MainActivity;
import com.lanrinix.mail.adapter.AccountAdapter;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.service.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for handling the data for the account list.
 */
public class AccountsListController implements View.OnClickListener {

    private static final String TAG = AccountsListController.class.getSimpleName();

    /**
     * Handed to AccountAdapter once and only cleared and refilled, never reassigned, so the
     * adapter always shows this list.
     */
    protected final List<MailAccount> accounts;
    protected final AccountAdapter accountsGridAdapter;
    protected final GridView accountsGridView;

    protected final MainActivity mainActivity;

    private final View oneInboxButton;

    public AccountsListController(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        accounts = new ArrayList<MailAccount>();
        accountsGridAdapter = new AccountAdapter(accounts);

        accountsGridView = (GridView) this.mainActivity.findViewById(R.id.accounts_grid);
        accountsGridView.setAdapter(accountsGridAdapter);
        accountsGridView.setAdapter(accountsGridAdapter);
        accountsGridView.setOnItemClickListener(new AccountsGridClickListener());
        accountsGridView.setNumColumns(2);

        oneInboxButton = this.mainActivity.findViewById(R.id.one_inbox_button);
        oneInboxButton.setOnClickListener(this);
    }

    public void loadAccounts() {
        // This local shadows the field; the field is reached as this.accounts below.
        List<MailAccount> accounts = mainActivity.getMailAccountsService().findAll();

        // Clearing comes before the null check, so a null result leaves the grid empty.
        clear();

        // On null the one-inbox button keeps whatever visibility it already had.
        if (accounts == null) {
            Log.w(TAG, "Accounts list is empty!");
        } else {
            this.accounts.addAll(accounts);
            accountsGridAdapter.notifyDataSetChanged();
            accountsGridView.requestLayout();

            // For example, two accounts with the setting on show the button, while a single
            // account hides it whatever the setting says.
            if (this.accounts.size() > 1 &&
                    new ApplicationSettings(mainActivity.getApplicationContext()).shouldShowOneInbox()) {
                setOneInboxVisible(true);
            } else {
                setOneInboxVisible(false);
            }
        }
    }

    public void clear() {
        accounts.clear();
        accountsGridAdapter.notifyDataSetChanged();
    }

    private void setOneInboxVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        oneInboxButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        // -5 selects the combined "one inbox" account
        mainActivity.onAccountSelected(-5L);
    }

    private class AccountsGridClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> gridview, View view, int index, long id) {
            // the cell after the last account is the "add account" cell
            if (index == accounts.size()) {
                createNewAccount();
            } else {
                MailAccount account = accounts.get(index);
                // MainActivity is given the account's id, not its grid position.
                mainActivity.onAccountSelected(account.getId());
            }
        }

        private void createNewAccount() {
            Intent intent = new Intent(mainActivity, AccountCreateActivity.class);
            // The result arrives in MainActivity.onActivityResult.
            mainActivity.startActivityForResult(intent, AccountCreateActivity.REQUEST_CODE_NEW_ACCOUNT);
        }
    }
}

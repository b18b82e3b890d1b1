/*
 * Acts as the entry screen: it starts crash reporting, creates and opens the shared
 * ServiceProvider, then reads all stored mail accounts and starts MainActivity if any exist, or
 * AccountCreateActivity otherwise. ServiceProvider must be initialized and opened before the
 * account lookup, because getMailAccountsService reads its service from it.
 */
package com.lanrinix.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends Activity {

    private static final String TAG = LauncherActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        ServiceProvider.initInstance(getApplicationContext());
        ServiceProvider.getInstance().open();

        checkAccountsExist();
    }

    private void checkAccountsExist() {
        // Starts as an empty list so that any failure during lookup, whether a SQLiteException or
        // another exception, is only logged and leads to the account-creation path instead of a
        // crash.
        List<MailAccount> accounts = new ArrayList<>();
        try {
            accounts = getMailAccountsService().findAll();
        } catch (SQLiteException exception) {
            Log.w(TAG, "Cannot retrieve any account from DB: " + exception.getLocalizedMessage());
        } catch (Exception exception) {
            Log.e(TAG, "Unknown exception: " + exception.getLocalizedMessage());
        }
        if (accounts.size() > 0) {
            launchMainActivity();
        } else {
            launchAccountCreateActivity();
        }
    }

    private void launchMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    private void launchAccountCreateActivity() {
        Intent i = new Intent(this, AccountCreateActivity.class);
        // Marks the creation screen as reached on first launch, since no stored account was found.
        i.putExtra(AccountCreateActivity.EXTRAS_KEY_IS_FIRST_LAUNCH, true);
        startActivity(i);
    }

    private MailAccountsService getMailAccountsService() {
        MailAccountsService service = ServiceProvider.getInstance().getMailAccountsService();
        // A null service becomes a NullPointerException with a message; checkAccountsExist catches
        // it in its generic Exception branch and falls back to account creation.
        if (service == null) {
            throw new NullPointerException("MailAccountsService not initialized!");
        }
        return service;
    }
}

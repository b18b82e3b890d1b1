/*
 * Settings row for one mail account: it shows the account's colored avatar and its email split
 * into a login and an "@host" part, and a tap opens the account details screen, whose result is
 * delivered back to the settings activity.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.AccountDetailsActivity;
import com.lanrinix.mail.activity.ApplicationSettingsActivity;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

/**
 * Class representing account cell in Application Settings
 */
public class AccountDetailedCell extends RelativeLayout implements View.OnClickListener {

    /**
     * Not final: setAccount can swap it, and onClick reads whichever account is current.
     */
    private MailAccount account;
    private PictureFrame accountPictureFrame;
    private TextView accountNameView;
    private TextView accountDomainView;
    private final ApplicationSettingsActivity applicationSettingsActivity;

    public AccountDetailedCell(ApplicationSettingsActivity applicationSettingsActivity, MailAccount account) {
        super(applicationSettingsActivity);
        this.account = account;
        this.applicationSettingsActivity = applicationSettingsActivity;
        ((LayoutInflater) applicationSettingsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_account_detailed, this, true);
        setOnClickListener(this);
        // assignOutlets must run after the inflation above, since it looks up the child views, and
        // before fill, which writes into them.
        assignOutlets();
        fill();
    }

    /**
     * Assign views to the created cell
     */
    private void assignOutlets() {
        accountPictureFrame = (PictureFrame) findViewById(R.id.account_picture_frame);
        accountNameView = (TextView) findViewById(R.id.account_name_view);
        accountDomainView = (TextView) findViewById(R.id.account_mail_domain_view);
    }

    /**
     * Fill cell with data
     */
    public void fill() {
        accountPictureFrame.setBadgeHidden(true);
        accountPictureFrame.setPictureBackgroundColor(account.getColor());
        // The avatar is looked up by the account contact's id and drawn over the account color.
        accountPictureFrame.setPicture(ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), true));
        String accountEmailAddress = account.getContact().getEmailAddress();
        // The address is shown in two views: the part StringUtil treats as the login, and the host
        // with "@" prefixed.
        accountNameView.setText(StringUtil.getLoginFromEmail(accountEmailAddress));
        accountDomainView.setText("@" + StringUtil.getHostFromEmail(accountEmailAddress));
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), AccountDetailsActivity.class);
        intent.putExtra(AccountDetailsActivity.EXTRAS_KEY_ACCOUNT_ID, account.getId());
        // Started through the settings activity rather than the view's context, so the result for
        // REQUEST_CODE_SHOW_ACCOUNT comes back to that activity.
        applicationSettingsActivity.startActivityForResult(intent, AccountDetailsActivity.REQUEST_CODE_SHOW_ACCOUNT);
    }

    public MailAccount getAccount() {
        return account;
    }

    /**
     * Replacing the account refreshes every view at once, since fill rewrites all of them.
     */
    public void setAccount(MailAccount account) {
        this.account = account;
        fill();
    }

    public PictureFrame getAccountPictureFrame() {
        return accountPictureFrame;
    }
}

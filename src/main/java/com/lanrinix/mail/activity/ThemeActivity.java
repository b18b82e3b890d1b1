/*
 * Base activity that owns a per-screen appearance observable and colors it on each resume with the
 * saved current account's color, unless the subclass takes over the theme. It checks network
 * connectivity again when the screen returns from the background. It also gives subclasses the
 * mail services, choosing the composite account and message services when the saved account id is
 * the combined-inbox id, and it throws when the provider has no service set. The flags work
 * together: onPause sets wasBackgrounded and onActivityResult clears it. Returning from a child
 * started for a result therefore skips the check, while any other return shows a dialog if the
 * network is down.
 */
package com.lanrinix.mail.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.MailFoldersService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.util.NetworkUtil;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceProvider;

public abstract class ThemeActivity extends FragmentActivity implements AppearanceProvider {

    /**
     * Cleared again by onResume after the check and by onActivityResult.
     */
    private boolean wasBackgrounded = false;
    private final AppearanceObservable appearance = new AppearanceObservable();

    @Override
    protected void onResume() {
        // Subclasses returning true set the color themselves, so applying the account color here
        // would overwrite it.
        if (!overrideTheme()) {
            applyTheme();
        }

        if (wasBackgrounded) {
            performConnectivityStatusCheck();
            wasBackgrounded = false;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        wasBackgrounded = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android calls onActivityResult before onResume, so clearing the flag here suppresses the
        // check for that resume.
        wasBackgrounded = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the network connectivity and shows an alert dialog if no
     * connectivity is present.
     *
     * @return TRUE if the network has connectivity or FALSE otherwise
     */
    protected boolean performConnectivityStatusCheck() {
        boolean result = true;

        // Only DISCONNECTED shows the dialog; every other status counts as connected.
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.ConnectivityStatus.DISCONNECTED) {
            ThemeDialog dialog = new ThemeDialog(this);
            dialog.setTitle(getString(R.string.network_connection_down_dialog_title));
            dialog.setMessage(getString(R.string.network_connection_down_dialog_message));
            dialog.setButtons(ThemeDialog.BUTTON_OK);
            dialog.show();

            result = false;
        }

        return result;
    }

    protected abstract boolean overrideTheme();

    protected void applyTheme() {
        appearance.setThemeColor(getCurrentAccountColor());
    }

    @Override
    public AppearanceObservable getAppearance() {
        return appearance;
    }

    /**
     * getMailAccountsService and find run with the saved id on every call, so a changed selection
     * shows at the next resume.
     */
    private int getCurrentAccountColor() {
        long currentAccountId =
                new ApplicationSettings(getApplicationContext()).getSavedAccountId();

        MailAccount currentAccount =
                getMailAccountsService().find(currentAccountId);

        // If no account matches the saved id, find returns null and the OneInboxColor resource is
        // used instead.
        return (currentAccount != null)
                ? currentAccount.getColor()
                : getResources().getColor(R.color.OneInboxColor);
    }

    /**
     * Shows a toast message to the user.
     *
     * @param message - the message to be displayed
     */
    public void showToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gets the application's mailAccountService.
     *
     * @return - the current {@code MailAccountsService}
     */
    public MailAccountsService getMailAccountsService() {
        MailAccountsService service = null;

        // A fresh ApplicationSettings is read on every call, so switching the saved account
        // changes which service the next call returns.
        ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
        // -5 is the id of the combined "one inbox" account
        if (settings.getSavedAccountId() == -5L) {
            service = ServiceProvider.getInstance().getCompositeMailAccountsService();
        } else {
            service = ServiceProvider.getInstance().getMailAccountsService();
        }

        // Throws with a named message, so a missing service fails here rather than at the caller's
        // first use of it.
        if (service == null) {
            throw new NullPointerException("MailAccountsService not initialized!");
        }

        return service;
    }

    /**
     * Gets the application's mailFoldersService.
     *
     * @return - the current {@code MailFoldersService}
     */
    public MailFoldersService getMailFoldersService() {
        // Unlike the other two getters, the folders service is always the composite one, whatever
        // the saved account.
        MailFoldersService service = ServiceProvider.getInstance().getCompositeMailFoldersService();

        if (service == null) {
            throw new NullPointerException("MailFoldersService not initialized!");
        }

        return service;
    }

    /**
     * Gets the application's mailMessageService.
     *
     * @return - the current {@code MailMessagesService}
     */
    public MailMessagesService getMailMessagesService() {
        MailMessagesService service = null;

        ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
        // Same combined-inbox check as getMailAccountsService, so account and message services
        // always come from the same kind of provider.
        if (settings.getSavedAccountId() == -5L) {
            service = ServiceProvider.getInstance().getCompositeMailMessagesService();
        } else {
            service = ServiceProvider.getInstance().getMailMessagesService();
        }

        if (service == null) {
            throw new NullPointerException("MailMessagesService not initialized!");
        }

        return service;
    }

}

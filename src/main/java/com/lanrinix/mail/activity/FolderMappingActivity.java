/*
 * Shows which server folder backs each of five folder kinds (inbox, sent, drafts, trash, starred)
 * for one account and lets the user replace it. onResume loads the account from the intent extras
 * and fill renders its avatar, address parts and folder paths. A folder button click leads through
 * startFolderSettingsActivity to PickServerFolderActivity, and onActivityResult passes the picked
 * path to updateFolder, which creates or updates the folder record before fill redraws. A folder
 * id of -1 marks a kind that has no folder yet, and getFolderIdByKind, startFolderSettingsActivity
 * and updateFolder all depend on it.
 */
package com.lanrinix.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.ReceiveMailHandler;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.util.Collection;
import java.util.List;

public class FolderMappingActivity extends ThemeActivity {

    private static final String TAG = FolderMappingActivity.class.getSimpleName();

    /**
     * Request code for starting this screen for a result.
     */
    public static final int REQUEST_CODE_FOLDER_MAPPING = 300;

    /**
     * Extras key under which the caller passes the account id as a long.
     */
    public static final String EXTRAS_KEY_ACCOUNT_ID = "ACCOUNT ID";

    private PictureFrame accountPictureFrame;

    private TextView inboxAddressView;
    private TextView sentmailAddressView;
    private TextView draftsAddressView;
    private TextView trashAddressView;
    private TextView starredAddressView;
    private TextView accountNameView;
    private TextView accountMailDomainView;

    /**
     * Loaded in onResume from the extras; every folder lookup uses its id.
     */
    private MailAccount account;

    private void assignOutlets() {
        accountPictureFrame = (PictureFrame) findViewById(R.id.account_picture_frame);
        inboxAddressView = (TextView) findViewById(R.id.inbox_address_view);
        sentmailAddressView = (TextView) findViewById(R.id.sent_mail_address_view);
        draftsAddressView = (TextView) findViewById(R.id.drafts_address_view);
        trashAddressView = (TextView) findViewById(R.id.trash_address_view);
        starredAddressView = (TextView) findViewById(R.id.starred_address_view);
        accountNameView = (TextView) findViewById(R.id.account_name_view);
        accountMailDomainView = (TextView) findViewById(R.id.account_mail_domain_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_folder_mapping);

        assignOutlets();

    }

    @Override
    protected boolean overrideTheme() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reading the extras in onResume reloads the account and redraws the view each time the
        // screen comes back to the front.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 when the key is absent but other extras exist.
            long accountId = extras.getLong(EXTRAS_KEY_ACCOUNT_ID);
            account = getMailAccountsService().find(accountId);
            fill();
        } else {
            showToast(getString(R.string.open_account_settings_error_toast));
        }
    }

    public void onFolderButtonClick(View view) {

        // Returns without opening the picker when the connectivity check returns false.
        if (!performConnectivityStatusCheck()) {
            return;
        }

        // Each button maps to one folder kind; the id is -1 when the account has no folder of that
        // kind.
        switch (view.getId()) {
            case R.id.inbox_button:
                startFolderSettingsActivity(getFolderIdByKind(MailFolder.Kind.INBOX), MailFolder.Kind.INBOX);
                break;
            case R.id.sent_mail_button:
                startFolderSettingsActivity(getFolderIdByKind(MailFolder.Kind.SENT), MailFolder.Kind.SENT);
                break;
            case R.id.drafts_button:
                startFolderSettingsActivity(getFolderIdByKind(MailFolder.Kind.DRAFT), MailFolder.Kind.DRAFT);
                break;
            case R.id.trash_button:
                startFolderSettingsActivity(getFolderIdByKind(MailFolder.Kind.TRASH), MailFolder.Kind.TRASH);
                break;
            case R.id.starred_folder_button:
                startFolderSettingsActivity(getFolderIdByKind(MailFolder.Kind.STARRED), MailFolder.Kind.STARRED);
                break;
            default:
                Log.w(TAG, "Unknown event!");
        }
    }

    private void fill() {
        accountPictureFrame.setPicture(
                ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), true)
        );
        // The badge is hidden because the frame only shows the account's avatar here.
        accountPictureFrame.setBadgeHidden(true);

        String emailAddress = account.getContact().getEmailAddress();

        accountNameView.setText(StringUtil.getLoginFromEmail(emailAddress));
        // The domain view gets a leading "@" so the name and domain views read as one address.
        accountMailDomainView.setText("@" + StringUtil.getHostFromEmail(emailAddress));

        inboxAddressView.setText(getFolderPathNameByKind(MailFolder.Kind.INBOX));
        sentmailAddressView.setText(getFolderPathNameByKind(MailFolder.Kind.SENT));
        draftsAddressView.setText(getFolderPathNameByKind(MailFolder.Kind.DRAFT));
        trashAddressView.setText(getFolderPathNameByKind(MailFolder.Kind.TRASH));
        starredAddressView.setText(getFolderPathNameByKind(MailFolder.Kind.STARRED));
        // The screen takes on the account's colour.
        getAppearance().setThemeColor(account.getColor());
    }

    public void startFolderSettingsActivity(long updatedFolderId, MailFolder.Kind kind) {
        // Stays null when the kind has no folder, so the picker gets no old path.
        String oldFolderPath = null;
        if (updatedFolderId != -1) {
            oldFolderPath = getMailFoldersService().find(updatedFolderId).getStorageFolderPath();
        }

        Intent intent = new Intent(this, PickServerFolderActivity.class);
        intent.putExtra(PickServerFolderActivity.EXTRAS_KEY_ACCOUNT_ID, account.getId());
        intent.putExtra(PickServerFolderActivity.EXTRAS_KEY_OLD_FOLDER_PATH, oldFolderPath);
        intent.putExtra(PickServerFolderActivity.EXTRAS_KEY_FOLDER_KIND, kind);
        startActivityForResult(intent, PickServerFolderActivity.REQUEST_CODE_PICK_FOLDER);
    }

    /**
     * Returns the path of the first folder of the given kind, or a placeholder string when the
     * account has none.
     */
    private String getFolderPathNameByKind(MailFolder.Kind folderKind) {
        List<MailFolder> folders = getAccountFolders();
        for (MailFolder folder : folders) {
            if (folder.getKind() == folderKind) {
                return folder.getStorageFolderPath();
            }
        }
        return getString(R.string.folder_path_not_defined_placeholder);
    }

    /**
     * Returns the id of the first folder of the given kind, or -1 when none exists.
     */
    private long getFolderIdByKind(MailFolder.Kind folderKind) {
        List<MailFolder> folders = getAccountFolders();
        for (MailFolder folder : folders) {
            if (folder.getKind() == folderKind) {
                return folder.getId();
            }
        }
        return -1;
    }

    /**
     * Queried from the service on each call, so every lookup sees the latest persisted folders.
     */
    public List<MailFolder> getAccountFolders() {
        return getMailFoldersService().getAccountFolders(account.getId());
    }

    @Override
    public void showToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK carries the kind and new path; any other result leaves the folders
        // unchanged.
        if (resultCode == RESULT_OK) {
            MailFolder.Kind updatedFolderKind =
                    (MailFolder.Kind) data.getExtras().get(PickServerFolderActivity.EXTRAS_KEY_FOLDER_KIND);
            String updatedFolderPath =
                    data.getExtras().getString(PickServerFolderActivity.EXTRAS_KEY_NEW_FOLDER_PATH);
            updateFolder(updatedFolderKind, updatedFolderPath);
            fill();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For a kind with no folder, builds a new record with id -1 named by the kind's string form,
     * appends it to the account's folders and persists the whole collection; otherwise only the
     * path of the existing folder changes.
     */
    private void updateFolder(MailFolder.Kind kind, String folderPath) {
        long folderId = getFolderIdByKind(kind);
        if (folderId == -1) {
            Collection<MailFolder> folders = getMailFoldersService()
                    .getAccountFolders(account.getId());

            MailFolder folderForm = new MailFolder();
            folderForm.setId(-1);
            folderForm.setAccountId(account.getId());
            folderForm.setKind(kind);
            folderForm.setName(String.valueOf(kind));
            folderForm.setStorageFolderPath(folderPath);

            folders.add(folderForm);
            getMailFoldersService().persistFolders(account.getId(), folders);
        } else {
            MailFolder folder = getMailFoldersService().find(folderId);
            folder.setStorageFolderPath(folderPath);
            getMailFoldersService().persist(folder);

            ApplicationSettings settings = new ApplicationSettings(getApplicationContext());

            // When the changed folder is the saved one, MainActivity is flagged to refresh it; any
            // other folder is fetched right away.
            if (folderId == settings.getSavedFolderId()) {
                MainActivity.shouldPerformFolderRefresh = true;
            } else {
                try {
                    // The handler ignores every callback, so this fetch reports nothing back to
                    // the screen.
                    getMailMessagesService().receiveMessages(folderId, new NullReceiveMailHandler());
                } catch (RemoteException e) {
                    // The new path is already persisted at this point; only the fetch failed.
                    Log.w(TAG, "Error during folder #" + folderId + " fetch");
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always reports RESULT_OK, because each folder change is saved as soon as the
            // picker returns.
            returnWithResult(RESULT_OK);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void returnWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Receive handler whose callbacks all do nothing, letting a fetch run without feedback.
     */
    private class NullReceiveMailHandler implements ReceiveMailHandler {
        @Override
        public void onGeneralError(int errorCode) {

        }

        @Override
        public void onMessageCreated(long messageId) {

        }

        @Override
        public void onMessageDataLoaded(long messageId) {

        }

        @Override
        public void onMessageDropped(long messageId) {

        }

        @Override
        public void onMessageProcessError(long messageId, String errorDescription, int errorCode) {

        }

        @Override
        public void onMessagesProcessingCompleted() {

        }

        @Override
        public void onMessageUpdated(long messageId, boolean isSeen, boolean isStarred) {

        }
    }
}

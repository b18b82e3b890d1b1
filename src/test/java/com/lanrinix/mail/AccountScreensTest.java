/*
 * Robolectric tests that drive the account set-up, account details and application settings
 * screens through their views. MailTestBase supplies the app, the account store, the mail server
 * and the waiting helpers. Activities are built with setup() and fields are filled through type();
 * the Intents a screen starts are taken with next() and opened by hand, and returnResult carries a
 * child's result back. DeviceContacts answers contact queries from static rows that the tests fill
 * in. Assertions check both what the screens show and what ends up stored.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrinix.mail.activity.*;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.background.service.BackgroundMailService;
import com.lanrinix.mail.tutorial.AppSetting;
import com.lanrinix.mail.util.CustomConfirmDialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Account set-up, account management and settings screens (jobs 2-4, 31-43), driven through their views. */
public class AccountScreensTest extends MailTestBase {

    /** The device's contacts provider: e-mail rows, and photos under contacts/<id>/photo. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * These are static so a test can fill them before the screen under test queries the
         * provider. emails is cleared before each test; photo and photoContactId are set only by
         * the tests that need them.
         */
        static final List<Object[]> emails = new ArrayList<>();
        static byte[] photo;
        static long photoContactId;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows are added against the caller's projection, so each emails row must have exactly
            // as many values as the columns the app asks for, or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                for (Object[] row : emails) cursor.addRow(row);
            } else if (uri.getPath().equals("/contacts/" + photoContactId + "/photo")) {
                cursor.addRow(new Object[] {photo});
            }
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        /**
         * Writes return null or 0 and store nothing, so only queries reach the test data.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void device() {
        // Clearing AppSetting's _AppSetting field drops any instance left from an earlier test, so
        // stored flags such as the tutorial choice are read afresh.
        ReflectionHelpers.setStaticField(AppSetting.class, "_AppSetting", null);
        DeviceContacts.emails.clear();
        // Registers DeviceContacts under ContactsContract.AUTHORITY so the app's contact queries
        // reach it.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        // Each test starts with no logged-in social account; the login test sets one itself.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().setAccount(null);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views exist when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private AccountDetailsActivity details(long accountId) {
        return open(AccountDetailsActivity.class, new Intent(app, AccountDetailsActivity.class).putExtra("ACCOUNT ID", accountId));
    }

    private AccountCreateActivity firstLaunch() {
        return open(AccountCreateActivity.class, new Intent(app, AccountCreateActivity.class).putExtra("IS FIRST LAUNCH", true));
    }

    private static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        // Focus is given to the view and recorded on the shadow activity before the text changes.
        // Code that reads the focused field then sees this one, as after a real tap.
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** The next screen the app starts, waiting for its background tasks. */
    private Intent next(Activity activity) {
        // peek waits without consuming the intent, and get then removes it, so the next call sees
        // the following start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private void returnResult(Activity caller, Intent request, Activity child) {
        assertTrue(child.isFinishing());
        // Fails first if the child has not finished, then delivers the child's result code and
        // data to the caller as an activity result.
        shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitFor(() -> true);
    }

    private String themeDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.dialog_message);
        // Null means no message dialog is up: the latest dialog either has no dialog_message view
        // or is no longer showing.
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    private void pick(Activity activity, int buttonId, int item) {
        activity.findViewById(buttonId).performClick();
        // The button must open a list AlertDialog; item is the zero-based row clicked in it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        waitFor(() -> true);
    }

    private static boolean checkedAsDefault(Activity details) {
        Drawable drawable = ((ImageView) details.findViewById(R.id.default_account_button)).getDrawable();
        // The default toggle counts as checked only when its image is a BitmapDrawable holding a
        // bitmap.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour gives a valid PNG of an exact size, which the avatar size checks need.
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Job 2
    @Test
    public void tutorialShowsOnFirstLaunchUntilFinished() {
        AccountCreateActivity screen = firstLaunch();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view).getVisibility());
        // The tutorial has five pages, so index 4 is the last.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        waitFor(() -> true);
        View finish = null;
        // The pager keeps neighbouring pages attached, so the finish button is taken from
        // whichever child shows it, not by position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_finish_tutorial);
            if (button.getVisibility() == View.VISIBLE) finish = button;
        }
        finish.performClick();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view).getVisibility());

        // Dropping the held AppSetting and relaunching shows that the finished tutorial was
        // stored, not only kept in memory.
        ReflectionHelpers.setStaticField(AppSetting.class, "_AppSetting", null);
        screen = firstLaunch();
        assertEquals(View.GONE, screen.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view).getVisibility());
    }

    // Job 3: the form's checks, each shown as a ThemeDialog; accept starts the detection
    @Test
    public void createAccountFormRejectsBadInputAndStartsDetection() throws Exception {
        // The existing account makes EMAIL a duplicate for the third case, and the tutorial flag
        // "no" opens the form directly.
        createAccount();
        AppSetting.getInstance(app).setString(AppSetting.TUTORIAL, "no");
        AccountCreateActivity screen = firstLaunch();
        type(screen, R.id.account_name_field, "Ann");
        // Each row is an email, a password and the expected message, and each breaks one rule: bad
        // address form, empty password, address already registered.
        Object[][] cases = {{"ann@", "x", R.string.wrong_email_format_message}, {"ann@nowhere.test", "", R.string.empty_password},
                {EMAIL, "x", R.string.account_already_exists}};
        for (Object[] c : cases) {
            type(screen, R.id.account_email_field, (String) c[0]);
            type(screen, R.id.account_password_field, (String) c[1]);
            screen.findViewById(R.id.accept_button).performClick();
            assertEquals(app.getString((Integer) c[2]), themeDialogMessage());
        }
        type(screen, R.id.account_email_field, "ann@nowhere.test");
        type(screen, R.id.account_password_field, PASSWORD);
        screen.findViewById(R.id.accept_button).performClick();
        // A valid form disables Accept, and the advanced set-up screen is started next.
        assertFalse(screen.findViewById(R.id.accept_button).isEnabled());
        Intent advanced = next(screen);
        assertEquals(AccountCreateAdvancedActivity.class.getName(), advanced.getComponent().getClassName());
    }

    // Job 4
    @Test
    public void manualSetUpAfterFailedDetectionSavesAccount() throws Exception {
        AppSetting.getInstance(app).setString(AppSetting.TUTORIAL, "no");
        AccountCreateActivity first = firstLaunch();
        type(first, R.id.account_name_field, "Ann");
        type(first, R.id.account_email_field, "Ann@Nowhere.test");
        type(first, R.id.account_password_field, PASSWORD);
        first.findViewById(R.id.accept_button).performClick();
        // The address keeps its mixed case, and the suggested host is "imap." followed by the
        // domain as typed.
        AccountCreateAdvancedActivity screen = open(AccountCreateAdvancedActivity.class, next(first));
        assertEquals("Ann@Nowhere.test", text(screen, R.id.email_field));
        assertEquals("imap.Nowhere.test", text(screen, R.id.host_field));
        type(screen, R.id.host_field, "127.0.0.1");
        type(screen, R.id.port_field, "" + IMAP_PORT);
        type(screen, R.id.smtp_host_field, "127.0.0.1");
        type(screen, R.id.smtp_port_field, "" + SMTP_PORT);
        type(screen, R.id.host_login_field, EMAIL);
        type(screen, R.id.smtp_login_field, EMAIL);
        // Item 2 of each encryption list selects NONE, as the next assert shows for the receiving
        // side.
        pick(screen, R.id.receiving_server_encryption_button, 2);
        pick(screen, R.id.sending_server_encryption_button, 2);
        assertEquals("NONE", text(screen, R.id.receiving_server_encryption_button));
        type(screen, R.id.smtp_password_field, PASSWORD);
        // Only the IMAP password is wrong, so the credential check must fail and no next screen
        // may start.
        type(screen, R.id.host_password_field, "wrong");
        screen.findViewById(R.id.accept_button).performClick();
        waitFor(() -> app.getString(R.string.wrong_credentials_message).equals(themeDialogMessage()));
        assertNull(shadowOf(screen).peekNextStartedActivity());

        type(screen, R.id.host_password_field, PASSWORD);
        screen.findViewById(R.id.accept_button).performClick();
        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
        // The account is found under the address as typed, with the chosen IMAP host attribute and
        // an INBOX folder.
        MailAccount account = accounts().findByEmail("Ann@Nowhere.test");
        assertEquals("127.0.0.1", accounts().getAttribute(account.getId(), "pixil.mail.imap.host"));
        assertNotNull(folder(account, MailFolder.Kind.INBOX));
    }

    // Job 31
    @Test
    public void accountDetailsShowAccount() throws Exception {
        AccountDetailsActivity screen = details(createAccount().getId());
        // The name and domain views split the test address at "@", and the "@" stays with the
        // domain.
        assertEquals("ann", text(screen, R.id.account_name_view));
        assertEquals("@example.test", text(screen, R.id.account_mail_domain_view));
        assertTrue(checkedAsDefault(screen));
        // The send-and-archive option stays hidden unless archiving is marked supported, as
        // sendAndArchiveToggle does.
        assertEquals(View.GONE, screen.findViewById(R.id.send_and_archive_option).getVisibility());
        back(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    // Job 32
    @Test
    public void avatarFromGallery() throws Exception {
        MailAccount account = createAccount();
        AccountDetailsActivity screen = details(account.getId());
        screen.findViewById(R.id.account_avatar_button).performClick();
        Intent pick = next(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The image is 200x150, so a stored 115x115 avatar shows that it was both scaled and
            // cropped to a square.
            out.write(png(200, 150));
        }
        // The picked image comes back as a file uri, delivered as the result of the pick request.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        long contactId = account.getContact().getId();
        // The avatar is stored in the background, so the test waits until the contacts service
        // returns bytes.
        waitFor(() -> ServiceProvider.getInstance().getMailContactsService().getAvatar(contactId) != null);
        byte[] avatar = ServiceProvider.getInstance().getMailContactsService().getAvatar(contactId);
        Bitmap stored = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        assertEquals(115, stored.getWidth());
        assertEquals(115, stored.getHeight());
    }

    // Job 33
    @Test
    public void pickThemeColor() throws Exception {
        MailAccount account = createAccount();
        AccountDetailsActivity screen = details(account.getId());
        ((View) screen.findViewById(R.id.account_color_view).getParent()).performClick();
        Intent request = next(screen);
        PickThemeColorActivity picker = open(PickThemeColorActivity.class, request);
        AdapterView<?> grid = picker.findViewById(R.id.colors_grid);
        // The chosen index must name a colour different from the current one for the final assert
        // to show a change; index 2 is used when the account already has #FF5E52.
        int index = account.getColor() == Color.parseColor("#FF5E52") ? 2 : 1;
        grid.performItemClick(grid.getChildAt(index), index, index);
        returnResult(screen, request, picker);
        // The expected colour is read from the same colors array, so the test follows changes to
        // that list.
        int expected = Color.parseColor(app.getResources().getStringArray(R.array.colors)[index]);
        assertEquals(expected, accounts().find(account.getId()).getColor());
    }

    // Job 34
    @Test
    public void editSignature() throws Exception {
        MailAccount account = createAccount();
        AccountDetailsActivity screen = details(account.getId());
        click(screen, "Signature");
        Intent request = next(screen);
        SignatureEditActivity editor = open(SignatureEditActivity.class, request);
        type(editor, R.id.signature_field, "Cheers, Ann");
        click(editor, "Save");
        returnResult(screen, request, editor);
        // The signature is checked in the store after the editor's result has been handed back to
        // the details screen.
        assertEquals("Cheers, Ann", accounts().find(account.getId()).getSignature());
    }

    // Job 35
    @Test
    public void mapSentFolderFromServerList() throws Exception {
        // The Sent folder must exist on the server before the account is created and the picker
        // lists folders.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Sent");
        MailAccount account = createAccount();
        AccountDetailsActivity screen = details(account.getId());
        click(screen, "Folder mapping");
        FolderMappingActivity mapping = open(FolderMappingActivity.class, next(screen));
        assertEquals(app.getString(R.string.folder_path_not_defined_placeholder), text(mapping, R.id.sent_mail_address_view));
        mapping.findViewById(R.id.sent_mail_button).performClick();
        Intent request = next(mapping);
        PickServerFolderActivity picker = open(PickServerFolderActivity.class, request);
        AdapterView<?> list = picker.findViewById(R.id.server_folders_listview);
        waitFor(() -> list.getAdapter() != null);
        int sent = -1;
        // Every listed folder must differ from INBOX; the loop also records the position of Sent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String path = ((MailFolder) list.getAdapter().getItem(i)).getStorageFolderPath();
            assertFalse(path, path.equals("INBOX"));
            if (path.equals("Sent")) sent = i;
        }
        // With a null view, the click works only if the list listener uses just the position.
        list.performItemClick(null, sent, sent);
        returnResult(mapping, request, picker);
        // Closed while fetching (a rotation): its dialog goes with it
        Robolectric.buildActivity(PickServerFolderActivity.class, request).create().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sent", text(mapping, R.id.sent_mail_address_view));
        // Both the mapping screen's label and the stored SENT folder now name Sent.
        assertEquals("Sent", folder(account, MailFolder.Kind.SENT).getStorageFolderPath());
    }

    // Job 36
    @Test
    public void setDefaultAccount() throws Exception {
        MailAccount ann = createAccount();
        // Bob is added second, so Ann from createAccount stays default until the click.
        accounts().createAccount("Bob", "bob@example.test", serverOptions(PASSWORD));
        long bob = accounts().findByEmail("bob@example.test").getId();
        AccountDetailsActivity screen = details(bob);
        assertFalse(checkedAsDefault(screen));
        screen.findViewById(R.id.default_account_button).performClick();
        assertTrue(checkedAsDefault(screen));
        assertEquals(bob, accounts().getDefaultAccountId());
        assertFalse(accounts().find(ann.getId()).isDefault());
        // A newly opened details screen for Ann must also show her as not default.
        assertFalse(checkedAsDefault(details(ann.getId())));
    }

    // Job 37
    @Test
    public void sendAndArchiveToggle() throws Exception {
        long id = createAccount().getId();
        // Marking archiving as supported is what makes the toggle shown.
        accounts().setAttribute(id, "pixil.mail.archiving.supported", "true");
        AccountDetailsActivity screen = details(id);
        View toggle = screen.findViewById(R.id.send_and_archive_checkbox);
        assertTrue(toggle.isShown());
        toggle.performClick();
        assertEquals("true", accounts().getAttribute(id, "pixil.mail.send.and.archive"));
        // A new details screen reads the stored value back as checked.
        assertTrue(((android.widget.CompoundButton) details(id).findViewById(R.id.send_and_archive_checkbox)).isChecked());
    }

    /** The Generic provider's plain ports on imap/smtp.example.test (127.0.0.1); waits while another run holds them. */
    private GreenMail genericServer(String password) throws InterruptedException {
        // Up to 61 attempts are made, one second apart. A server that fails to start is stopped
        // before the next try, and the last failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            GreenMail server = new GreenMail(new ServerSetup[] {new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                    new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
            try {
                server.start();
                // The user is created with the given password, so only a client using that
                // password can log in.
                server.setUser(EMAIL, EMAIL, password);
                return server;
            } catch (RuntimeException busy) {
                server.stop();
                if (attempt == 60) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    // Job 38 (fault 13: the default account stays default)
    @Test
    public void changePasswordKeepsDefault() throws Exception {
        long id = createAccount().getId();
        AccountDetailsActivity screen = details(id);
        // The server accepts only new-secret, so the change succeeds only if the app logs in with
        // the typed value.
        GreenMail generic = genericServer("new-secret");
        try {
            click(screen, "Change password");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("new-secret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> "new-secret".equals(accounts().getAttribute(id, "pixil.mail.imap.password")));
        } finally {
            generic.stop();
        }
        assertEquals(app.getString(R.string.new_password_accepted_toast), ShadowToast.getTextOfLatestToast());
        // Changing the password must leave the account's default flag set.
        assertTrue(accounts().find(id).isDefault());
    }

    // Job 39
    @Test
    public void deleteAccount() throws Exception {
        long id = createAccount().getId();
        AccountDetailsActivity screen = details(id);
        click(screen, "Delete account");
        assertEquals(app.getString(R.string.delete_account_dialog_message), themeDialogMessage());
        // Confirms with the message dialog's OK button; the deletion then ends the screen with
        // RESULT_OK.
        dialog(R.id.dialog_ok_button);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(accounts().find(id));
    }

    private ApplicationSettingsActivity settingsScreen() {
        return open(ApplicationSettingsActivity.class, new Intent(app, ApplicationSettingsActivity.class));
    }

    // Job 40 (fault 11: the screen opens with Prefs initialised)
    @Test
    public void settingsSavedOnAcceptDiscardedOnBack() throws Exception {
        createAccount();
        ApplicationSettingsActivity screen = settingsScreen();
        assertEquals("25", text(screen, R.id.number_of_messages_to_show_button));
        // Item 3 of the size list gives 100 messages and item 3 of the preview list gives 3 lines.
        // Item 0 of the period list shows Manual and is stored as 0.
        pick(screen, R.id.number_of_messages_to_show_button, 3);
        pick(screen, R.id.preview_button, 3);
        pick(screen, R.id.receive_mail_period, 0);
        assertEquals("Manual", text(screen, R.id.receive_mail_period));
        screen.findViewById(R.id.hide_avatar_checkbox).performClick();
        screen.findViewById(R.id.silent_mode_checkbox).performClick();
        click(screen, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A new ApplicationSettings reads back what Save stored.
        ApplicationSettings settings = new ApplicationSettings(app);
        assertEquals(100, settings.getNumberOfMessagesToShow());
        assertEquals(3, settings.getNumberOfLinesInPreview());
        assertEquals(0, settings.getMailPeriod());
        assertTrue(settings.shouldHideAvatar() && settings.shouldBeSilentMode() && !settings.shouldShowOneInbox());
        // Saving manual checking stops BackgroundMailService.
        assertEquals(BackgroundMailService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        screen = settingsScreen();
        assertEquals("Manual", text(screen, R.id.receive_mail_period));
        pick(screen, R.id.receive_mail_period, 2);
        screen.findViewById(R.id.show_one_inbox_checkbox).performClick();
        // Leaving with back after these changes must keep the stored period and the one-inbox flag
        // as saved above.
        back(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, settings.getMailPeriod());
        assertFalse(settings.shouldShowOneInbox());
    }

    // Job 41 (fault 12: the device photo is read under the contact's id)
    @Test
    public void refreshContactsFromDevice() throws Exception {
        createAccount();
        // The photo id equals the second value of the e-mail row, so a photo is returned only when
        // the app asks under that id.
        DeviceContacts.emails.add(new Object[] {3L, 7L, "Carl", 9L, "carl@example.test"});
        DeviceContacts.photoContactId = 7;
        DeviceContacts.photo = png(300, 300);
        ApplicationSettingsActivity screen = settingsScreen();
        click(screen, "Refresh contacts");
        Intent refresh = next(screen);
        // RefreshActivity must already be finishing after setup; the new contact and its avatar
        // are then checked in the store.
        assertTrue(open(RefreshActivity.class, refresh).isFinishing());
        MailContact carl = ServiceProvider.getInstance().getMailContactsService().findByEmail("carl@example.test");
        assertEquals("Carl", carl.getPersonal());
        assertNotNull(ServiceProvider.getInstance().getMailContactsService().getAvatar(carl.getId()));
    }

    // Job 42
    @Test
    public void facebookLoginSyncAndLogout() throws Exception {
        createAccount();
        ApplicationSettingsActivity screen = settingsScreen();
        TextView caption = screen.findViewById(R.id.facebook_login_button_caption);
        // An account is set on the LoginManager before the tap, so the login finishes with this
        // token and name.
        LoginManager.getInstance().setAccount(new AccessToken("token", "42", "Ann Fb"));
        caption.performClick();
        waitFor(() -> caption.getText().toString().equals("Logged in as Ann Fb"));

        click(screen, "Sync Facebook photo");
        assertEquals(RefreshActivity.class.getName(), next(screen).getComponent().getClassName());

        caption.performClick();
        // While logged in, tapping the caption again opens the logout confirmation as a fragment
        // tagged logout_facebook.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("logout_facebook") != null);
        DialogFragment logout = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("logout_facebook");
        ((AlertDialog) logout.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(app.getString(R.string.login_to_facebook), caption.getText().toString());

        // Once logged out, syncing the photo shows a toast suggesting a login.
        click(screen, "Sync Facebook photo");
        assertEquals(app.getString(R.string.login_to_your_facebook_account_suggestion), ShadowToast.getTextOfLatestToast());

        // A CustomConfirmDialog shown without a listener must still close when its positive button
        // is pressed.
        CustomConfirmDialog noListener = new CustomConfirmDialog();
        noListener.setYesValue("OK");
        noListener.show(screen.getSupportFragmentManager(), "no_listener");
        waitFor(() -> noListener.getDialog() != null);
        ((AlertDialog) noListener.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("no_listener") == null);
    }

    // Job 42: a picture synced while no account exists has no avatar to go to
    @Test
    public void facebookPictureWithoutAccountIsDropped() {
        ApplicationSettingsActivity screen = settingsScreen();
        // No account exists in this test, so the picture must not start the refresh screen.
        screen.startUpdateImage(png(115, 115));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // Job 43
    @Test
    public void faqAndAboutOpenBrowser() {
        ApplicationSettingsActivity screen = settingsScreen();
        for (String button : new String[] {"FAQ", "About"}) {
            click(screen, button);
            // getNextStartedActivity consumes each intent, so the second pass reads the About
            // intent.
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getData().toString().startsWith("http"));
        }
    }
}

/*
 * Runs the mail app under Robolectric against a local GreenMail IMAP and SMTP server, and gives
 * subclasses helpers to seed server mail, create accounts, drive views and wait for background
 * work. startHost must finish before any helper runs, because every helper goes through the
 * ServiceProvider singleton it opens or through the server it starts. A test then connects with
 * bindApp, or with bind and a later deliverStarts. Since the service's workers report back through
 * the main looper, tests call waitFor or waitServiceIdle before asserting on results. stopHost
 * tears down the service and the server after each test.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.helper.TransportOptionsBuilder;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.ReceiveMailHandler;
import com.lanrinix.mail.service.SearchMailHandler;
import com.lanrinix.mail.service.SendMailHandler;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.background.service.BackgroundMailService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app under Robolectric: a GreenMail IMAP/SMTP server on 127.0.0.1,
 * the real BackgroundMailService created before the app's ServiceProvider and handed to the app's
 * bindService, and the app's recorded service starts delivered to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MailTestBase {

    protected static final String EMAIL = "ann@example.test";
    protected static final String PASSWORD = "secret";
    protected static final String BOB = "bob@example.test";
    /**
     * Both ports can be moved with the imapPort and smtpPort system properties; when a property is
     * absent or not a number, Integer.getInteger falls back to the default shown.
     */
    protected static final int IMAP_PORT = Integer.getInteger("imapPort", 3143);
    protected static final int SMTP_PORT = Integer.getInteger("smtpPort", 3025);

    protected Application app;
    protected GreenMail greenMail;
    protected GreenMailUser user;
    /**
     * One service instance per test: its binder is what the app gets on bind, and deliverStarts
     * feeds every recorded start to this same instance.
     */
    protected ServiceController<BackgroundMailService> service;
    /**
     * Counts delivered start commands within the test, so each gets a fresh increasing start id
     * beginning at 1.
     */
    private int startId;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // One GreenMail instance serves both protocols, listening on loopback only.
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(IMAP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        greenMail.start();
        // The login is the address itself, which is why serverOptions logs in with EMAIL on both
        // servers.
        user = greenMail.setUser(EMAIL, EMAIL, PASSWORD);
        // ShadowMediaPlayer only prepares data sources it has media info for, keyed by the exact
        // android.resource URI built from package name and raw id; MediaInfo(200, 0) gives a 200
        // ms duration and no preparation delay.
        for (int resId : new int[] {R.raw.mail_sent_ring, R.raw.new_mail_ring}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        Intent intent = new Intent(app, BackgroundMailService.class);
        // create() runs onCreate only; no onStartCommand happens until deliverStarts hands over
        // the app's recorded starts.
        service = Robolectric.buildService(BackgroundMailService.class, intent).create();
        // Registered before the ServiceProvider exists, so a bindService for this component is
        // answered with this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundMailService.class), service.get().onBind(intent));
        // initInstance must come before getInstance, which every helper below uses.
        ServiceProvider.initInstance(app);
        ServiceProvider.getInstance().open();
        // The app stores attachments under its cache dir only while StatFs reports 10 MB free there.
        ShadowStatFs.registerStats(app.getCacheDir(), 50000, 50000, 50000);
    }

    @After
    public void stopHost() {
        service.destroy();
        greenMail.stop();
    }

    /** Connects the app's ServiceProvider to the service, as MainActivity does. */
    protected void bindApp() {
        // Order matters: deliverStarts only sees starts already recorded, so it runs after bind
        // has made them.
        bind();
        deliverStarts();
    }

    /** Binds as bindApp does, but leaves the start undelivered, so the service's own sync pass doesn't take the mail. */
    protected void bind() {
        ServiceProvider.getInstance().bindToBackgroundServices();
    }

    /** Delivers the startService calls the app made, as Android would. */
    protected void deliverStarts() {
        Intent started;
        // Drains the shadow's queue of started intents in the order the app made them; with
        // nothing pending the loop ends at once.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /**
     * Builds plain-text settings for both servers on loopback; the password is a parameter so a
     * test can pass a wrong one, while the login is always EMAIL.
     */
    protected Options serverOptions(String password) {
        return new TransportOptionsBuilder()
                .setReceivingServerAddress("127.0.0.1").setReceivingServerPort("" + IMAP_PORT)
                .setReceivingServerEncryption("NONE").setReceivingServerLogin(EMAIL)
                .setReceivingServerPassword(password)
                .setSendingServerAddress("127.0.0.1").setSendingServerPort("" + SMTP_PORT)
                .setSendingServerEncryption("NONE").setSendingServerLogin(EMAIL)
                .setSendingServerPassword(password).create();
    }

    /** Creates the server mailboxes, the manual account, and maps the given kinds as FolderMappingActivity does. */
    protected MailAccount createAccount(MailFolder.Kind... mappedKinds) throws Exception {
        // Each kind becomes a server mailbox named by its enum name, e.g. Kind.TRASH gives a
        // mailbox "TRASH".
        for (MailFolder.Kind kind : mappedKinds) {
            greenMail.getManagers().getImapHostManager().createMailbox(user, kind.name());
        }
        accounts().createAccount("Ann", EMAIL, serverOptions(PASSWORD));
        MailAccount account = accounts().findByEmail(EMAIL);
        // Copied into a new list so the mapped folders can be appended and persisted together with
        // the existing ones without changing the returned collection.
        List<MailFolder> folders = new ArrayList<>(ServiceProvider.getInstance().getMailFoldersService().getAccountFolders(account.getId()));
        for (MailFolder.Kind kind : mappedKinds) {
            MailFolder folder = new MailFolder();
            folder.setAccountId(account.getId());
            folder.setKind(kind);
            // Name and storage path both use the kind's name, matching the mailbox created above
            // so the app finds it on the server.
            folder.setName(kind.name());
            folder.setStorageFolderPath(kind.name());
            folders.add(folder);
        }
        ServiceProvider.getInstance().getMailFoldersService().persistFolders(account.getId(), folders);
        return account;
    }

    protected MailFolder folder(MailAccount account, MailFolder.Kind kind) {
        return ServiceProvider.getInstance().getMailFoldersService().getFolderByKind(kind, account.getId());
    }

    protected MailAccountsService accounts() {
        return ServiceProvider.getInstance().getMailAccountsService();
    }

    protected MailMessagesService messages() {
        return ServiceProvider.getInstance().getMailMessagesService();
    }

    protected List<MailAttachment> attachments(long messageId) {
        // Resolves the message by id first, then asks the attachment service for that message's
        // attachments, returned as a new list.
        return new ArrayList<>(ServiceProvider.getInstance().getMailAttachmentService().getAttachmentsForMessage(messages().find(messageId)));
    }

    /** The server folder of the account's user. */
    protected com.icegreen.greenmail.store.MailFolder box(String name) {
        return box(user, name);
    }

    protected com.icegreen.greenmail.store.MailFolder box(GreenMailUser owner, String name) {
        return greenMail.getManagers().getImapHostManager().getFolder(owner, name);
    }

    /** Receives the folder's mail through the service (fromId -1: the newest) and checks no error came back. */
    protected Recorder receive(long folderId, long fromId) throws Exception {
        // The recorder's completed flag is set either by the end of processing or by a general
        // error; the assertion then fails with the collected error texts, e.g. "general 3".
        Recorder recorder = new Recorder();
        messages().receiveMessages(folderId, fromId, recorder);
        waitFor(() -> recorder.completed);
        assertTrue(recorder.errors.toString(), recorder.errors.isEmpty());
        return recorder;
    }

    protected void deliver(String from, String subject, String body) {
        // Sent through the server's SMTP port to EMAIL, so it lands in the user's INBOX.
        GreenMailUtil.sendTextEmail(EMAIL, from, subject, body, greenMail.getSmtp().getServerSetup());
    }

    /**
     * Waits until the service's worker has completed at least the given number of tasks (a
     * screen's first fetch, the start-up sync) and stays idle, so that a test's later mail or flag
     * changes reach the app through the path it drives.
     */
    protected void waitServiceIdle(int completedTasks) {
        // Read by reflection from the service's tasksExecutorService field, so the test fails if
        // that field is renamed or has another type.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(service.get(), "tasksExecutorService");
        // A one-element array lets the lambda keep state between polls; Long.MAX_VALUE means the
        // pool is not yet quiet.
        long[] quietSince = {Long.MAX_VALUE};
        waitFor(() -> {
            // Too few completed tasks, a running task or a queued task all reset the quiet period.
            if (pool.getCompletedTaskCount() < completedTasks || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                quietSince[0] = Long.MAX_VALUE;
            } else if (quietSince[0] == Long.MAX_VALUE) {
                quietSince[0] = System.currentTimeMillis();
            }
            // While quietSince is Long.MAX_VALUE the difference is negative, so this is false;
            // once quiet began at, say, 1000 ms, it turns true only after 1300 ms with no new
            // work.
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    /** Runs the main looper, which the service's workers feed, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // A 30 second wall-clock deadline, independent of the looper's own clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Checked before idling, so a stuck condition fails with "timed out" rather than
            // looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks the workers posted to the main looper, then sleeps 20 ms of real
            // time so the worker threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so tasks posted by the same work that made the condition true have run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a second of its clock. */
    protected void settle() {
        // idleFor advances the looper clock and runs delayed tasks that fall due within it;
        // subclasses may shorten this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the first shown view whose text contains the given text. */
    protected void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by case-insensitive containment, so "inbox" also finds a view
        // showing "INBOX (2)".
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // With no match, get(0) throws IndexOutOfBoundsException; a view without a click listener
        // makes performClick return false and the assertion reports the text.
        assertTrue(text, found.get(0).performClick());
        settle();
    }

    /** Taps the button of the latest dialog. */
    protected void dialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        settle();
    }

    /** Presses and releases the Back key. */
    protected void back(Activity activity) {
        // Both halves are sent, so handlers acting on either key down or key up see the press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Records what the service reports back to the app. */
    protected static class Recorder implements ReceiveMailHandler, SearchMailHandler, SendMailHandler {
        /**
         * Plain lists, filled by the callbacks and read by tests only after completed is set.
         */
        final List<Long> created = new ArrayList<>();
        final List<Long> updated = new ArrayList<>();
        final List<Long> dropped = new ArrayList<>();
        final List<Long> loaded = new ArrayList<>();
        final List<Long> found = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        /**
         * Volatile so the waitFor polling loop sees the write whichever thread the callback runs
         * on.
         */
        volatile boolean completed;

        public void onMessageCreated(long messageId) { created.add(messageId); }
        public void onMessageUpdated(long id, boolean read, boolean starred) { updated.add(id); }
        public void onMessageDropped(long uid) { dropped.add(uid); }
        public void onMessageDataLoaded(long uid) { loaded.add(uid); }
        public void onMessageFound(long uid) { found.add(uid); }
        public void onMessagesProcessingCompleted() { completed = true; }
        public void onMessageProcessError(long uid, String description, int code) { errors.add(description); }
        /**
         * A general error also ends the wait, so receive returns quickly and then fails on the
         * non-empty error list.
         */
        public void onGeneralError(int code) { errors.add("general " + code); completed = true; }
    }
}

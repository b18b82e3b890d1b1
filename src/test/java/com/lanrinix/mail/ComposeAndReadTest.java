/*
 * Drives the mail app's compose, message details and thread screens under Robolectric against a
 * GreenMail server, checking both what the screens show and what reaches the server. Each test
 * builds MIME messages with mail, part and setParts, puts them into a server folder and pulls them
 * into the app's database through receive. It then opens a screen with compose, details or a
 * thread intent. Sends are confirmed by awaitMail, which polls Bob's server inbox and the sender's
 * outbox. setUpAccount must run first: it saves the account id that composeIntent reads and
 * creates Bob's server user, whom every send targets.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.webkit.WebView;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lanrinix.mail.activity.ComposeMailActivity;
import com.lanrinix.mail.activity.MailDetailsActivity;
import com.lanrinix.mail.activity.MailThreadActivity;
import com.lanrinix.mail.contentprovider.AttachmentFileProvider;
import com.lanrinix.mail.db.MailClientDbHelper;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.ExpandingMenu;
import com.lanrinix.mail.view.ThemeBubbleTextView;
import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ComposeAndReadTest extends MailTestBase {

    /**
     * Values passed as the sendType extra; REPLY is also the value the Reply menu must put into
     * the intent it starts.
     */
    private static final int REPLY = 1, SEND_ONLY = 3;
    private MailAccount account;
    /**
     * Bob's server account, which receives every mail sent here, while his address is the sender
     * of the received ones.
     */
    private GreenMailUser bob;

    /** The device's media store, which scans the camera's target file before a capture, as Android does. */
    public static class MediaFiles extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers any call with a Bundle whose EXTRA_STREAM is a file Uri built from the path
         * argument, so the caller gets back the same file it named; the other operations do
         * nothing and return null or zero.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUpAccount() throws Exception {
        // The account gets draft, sent and trash folders, so drafts and deletes have server
        // folders to land in; the saved id is what composeIntent reads back, so it must be stored
        // before any compose screen is built.
        account = createAccount(MailFolder.Kind.DRAFT, MailFolder.Kind.SENT, MailFolder.Kind.TRASH);
        new ApplicationSettings(app).setSavedAccountId(account.getId());
        // Bob's server user exists before any test sends to him or searches his inbox.
        bob = greenMail.setUser(BOB, BOB, PASSWORD);
        bindApp();
        waitServiceIdle(1);
    }

    /** Lets the service take the app's last requests before the base class destroys it. */
    @After
    public void drainRequests() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a plain-text mail from Bob to the app's address, dated minutesAgo in the past: 60
     * gives a sent date 3,600,000 ms before now, which is how the thread test makes its first mail
     * older than the answer.
     */
    private MimeMessage mail(String subject, int minutesAgo) throws Exception {
        MimeMessage m = new MimeMessage((Session) null);
        m.setFrom(new InternetAddress(BOB, "Bob Stone"));
        m.setRecipients(Message.RecipientType.TO, EMAIL);
        m.setSubject(subject);
        m.setSentDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        m.setText("Shall we meet at noon?");
        return m;
    }

    private static MimeBodyPart part(byte[] data, String type, String name, String cid) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        p.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        p.setFileName(name);
        // Without a cid the part is a plain attachment; with one it becomes inline and its
        // Content-ID gets angle brackets, so "logo" becomes "<logo>", the part the HTML references
        // as cid:logo.
        p.setDisposition(cid == null ? Part.ATTACHMENT : Part.INLINE);
        if (cid != null) {
            p.setContentID("<" + cid + ">");
        }
        return p;
    }

    /**
     * The HTML text always comes first, at index 0, and the given parts follow in order; fileNames
     * depends on this by starting at index 1.
     */
    private static void setParts(MimeMessage m, String html, MimeBodyPart... parts) throws Exception {
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(html, "text/html; charset=utf-8");
        mp.addBodyPart(text);
        for (MimeBodyPart p : parts) {
            mp.addBodyPart(p);
        }
        m.setContent(mp);
    }

    /** Stores the mails on the server, receives them through the app; returns the first one's id. */
    private long receive(MailFolder.Kind kind, MimeMessage... mails) throws Exception {
        for (MimeMessage m : mails) {
            // saveChanges fills in headers such as Message-ID before the append, and the reply
            // test later compares that value with In-Reply-To.
            m.saveChanges();
            // Each mail goes into the server folder named after the kind, with its own sent date
            // as the internal date.
            box(kind.name()).appendMessage(m, new Flags(), m.getSentDate());
        }
        long folderId = folder(account, kind).getId();
        receive(folderId, -1);
        // The first mail is found by subject among what the app stored, so with duplicate subjects
        // the first stored match wins; no match means the receive failed and the test stops here.
        for (MailBoxMessage stored : messages().findAllInFolder(folderId)) {
            if (mails[0].getSubject().equals(stored.getSubject())) {
                return stored.getId();
            }
        }
        throw new AssertionError("not received");
    }

    /**
     * Decoded once and reused as the image content of picked photos, the camera's capture and
     * inline parts.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Big enough for the app to leave its attachments on the server when receiving. */
    private static byte[] big() {
        // 450 * 1024 gives 460,800 bytes of the letter x, which the pane test compares byte for
        // byte after the download through the provider.
        return "x".repeat(450 * 1024).getBytes();
    }

    private Uri file(String name, byte[] data) throws Exception {
        // Written under the app's external files directory, overwriting any earlier file of the
        // same name, and returned as a file Uri such as a picker hands back.
        File f = new File(app.getExternalFilesDir(null), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    /** Drops the stored body, as when its download never finished. */
    private void forgetBody(long messageId) {
        SQLiteDatabase db = new MailClientDbHelper(app).getWritableDatabase();
        // Clearing fullBody while the row remains forces the screens to fetch the body from the
        // server again; only this one message's row changes.
        db.execSQL("UPDATE messageBody SET fullBody = NULL WHERE messageId = " + messageId);
        db.close();
    }

    private static List<String> fileNames(MimeMessage m) throws Exception {
        List<String> names = new ArrayList<>();
        MimeMultipart mp = (MimeMultipart) m.getContent();
        // Index 0 is the text part, so counting starts at 1; a mail that is not multipart fails
        // here with a ClassCastException.
        for (int i = 1; i < mp.getCount(); i++) {
            names.add(mp.getBodyPart(i).getFileName());
        }
        return names;
    }

    private static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        // Focus comes first so the field reacts as it does to a user typing; the text is inserted
        // at the cursor, so repeated calls append.
        e.requestFocus();
        e.getText().insert(e.getSelectionEnd(), text);
    }

    /** As MainActivity and MessagesListController build it. */
    private Intent composeIntent(int sendType, long originalId) {
        Intent i = new Intent(app, ComposeMailActivity.class);
        i.putExtra("account", new ApplicationSettings(app).getSavedAccountId());
        i.putExtra("sendType", sendType);
        // Only a positive id names an original message; new mails pass -1 and get no such extra.
        if (originalId > 0) {
            i.putExtra("originalMessageId", originalId);
        }
        return i;
    }

    /** Another app's intent, resolved to the compose screen. */
    private Intent share(String action) {
        // Setting the class makes Robolectric build the compose screen directly while the foreign
        // action stays on the intent.
        return new Intent(action).setClass(app, ComposeMailActivity.class);
    }

    private ComposeMailActivity compose(Intent intent) {
        // setup runs the create, start and resume steps; window focus is given next, and
        // deliverStarts and settle run before the screen is handed back.
        ComposeMailActivity a = Robolectric.buildActivity(ComposeMailActivity.class, intent).setup().windowFocusChanged(true).get();
        deliverStarts();
        settle();
        return a;
    }

    private MailDetailsActivity details(long messageId) {
        Intent i = new Intent(app, MailDetailsActivity.class).putExtra("MESSAGE_ID", messageId);
        MailDetailsActivity a = Robolectric.buildActivity(MailDetailsActivity.class, i).setup().get();
        settle();
        return a;
    }

    /** Waits until Bob's inbox holds the sent message and the sender's outbox is empty. */
    private MimeMessage awaitMail(MailAccount from) throws Exception {
        // Both conditions matter: a message in Bob's inbox proves delivery, and an empty outbox
        // shows the app is done with it; the first inbox message is returned, so each test sends
        // Bob at most one mail.
        waitFor(() -> box(bob, "INBOX").getMessageCount() > 0);
        waitFor(() -> messages().findAllInFolder(folder(from, MailFolder.Kind.OUTBOX).getId()).isEmpty());
        return box(bob, "INBOX").getMessages().get(0).getMimeMessage();
    }

    /** Taps Send and checks the subject and text of the mail that Bob receives. */
    private void sendAndCheck(ComposeMailActivity a, String subject, String text) throws Exception {
        click(a, "Send");
        MimeMessage sent = awaitMail(account);
        assertEquals(subject, sent.getSubject());
        assertTrue(GreenMailUtil.getBody(sent).contains(text));
    }

    /** Types into a recipient field and taps the first suggestion. */
    private String pick(ComposeMailActivity a, int id, String typed) {
        // An AutoCompleteTextView skips its dropdown while its window counts as gone, so the
        // window is marked visible before typing.
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        type(a, id, typed);
        MultiAutoCompleteTextView field = a.findViewById(id);
        waitFor(field::isPopupShowing);
        // The latest popup's content is the suggestion list; clicking row 0 picks the first
        // suggestion, and the returned text then holds the picked address followed by a comma.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        return field.getText().toString();
    }

    @Test
    public void autocompletesKnownContactsAndShowsBccOnCcFocus() throws Exception {
        // Receiving Bob's mail makes his address known; typing "sto", part of the sender name Bob
        // Stone, must then suggest it.
        receive(MailFolder.Kind.INBOX, mail("Lunch", 5));
        ComposeMailActivity a = compose(composeIntent(SEND_ONLY, -1));
        assertTrue(pick(a, R.id.email_address_edit_text_to, "sto").contains(BOB + ","));
        View bccRow = a.findViewById(R.id.cell_bcc);
        // The BCC row stays hidden until the CC field takes focus.
        assertEquals(View.GONE, bccRow.getVisibility());
        a.findViewById(R.id.email_address_edit_text_cc).requestFocus();
        assertEquals(View.VISIBLE, bccRow.getVisibility());
        assertEquals(a.getString(R.string.recipient_cell_cc_title), text(a, R.id.recipient_type_text_cc));
        assertTrue(pick(a, R.id.email_address_edit_text_bcc, "bob").contains(BOB + ","));
    }

    @Test
    public void sendsNewMessageThroughSendButton() throws Exception {
        ComposeMailActivity a = compose(composeIntent(SEND_ONLY, -1));
        // The address is typed with capitals, yet the mail must still reach Bob.
        type(a, R.id.email_address_edit_text_to, "Bob@Example.test");
        type(a, R.id.email_address_edit_text_subject, "Plans");
        type(a, R.id.compose_mail_message_edit, "See you at noon");
        sendAndCheck(a, "Plans", "See you at noon");
        // A screen opened through composeIntent finishes with RESULT_CODE_SENDING_POSTPONED, while
        // a screen opened from a share finishes with RESULT_OK.
        assertEquals(ComposeMailActivity.RESULT_CODE_SENDING_POSTPONED, shadowOf(a).getResultCode());
    }

    @Test
    public void repliesFromMessageMenuWithThreadingHeaders() throws Exception {
        MimeMessage original = mail("Lunch", 5);
        MailDetailsActivity d = details(receive(MailFolder.Kind.INBOX, original));
        click(d, "Reply");
        // Reply starts the compose screen itself; the test takes that intent from the shadow and
        // builds it with compose.
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals(REPLY, intent.getIntExtra("sendType", -1));
        ComposeMailActivity a = compose(intent);
        assertEquals("Re: Lunch", text(a, R.id.email_address_edit_text_subject));
        assertEquals(BOB, text(a, R.id.email_address_edit_text_to));
        click(a, "Send");
        // In-Reply-To must carry the original's Message-ID, the value that saveChanges set in
        // receive.
        assertEquals(original.getMessageID(), awaitMail(account).getHeader("In-Reply-To", null));
    }

    @Test
    public void forwardDownloadsAndCarriesNotYetLoadedAttachment() throws Exception {
        MimeMessage m = mail("Report", 5);
        setParts(m, "<p>See attached</p>", part(big(), "application/pdf", "report.pdf", null));
        long id = receive(MailFolder.Kind.INBOX, m);
        // The large PDF was left on the server, so it has no local Uri yet.
        assertEquals(null, attachments(id).get(0).getUri());
        MailDetailsActivity d = details(id);
        click(d, "Forward");
        ComposeMailActivity a = compose(shadowOf(d).getNextStartedActivity());
        assertEquals("Fwd: Report", text(a, R.id.email_address_edit_text_subject));
        // Forwarding must download the PDF; only once its Uri is set does the attachments row show
        // it.
        waitFor(() -> attachments(id).get(0).getUri() != null);
        settle();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.attachments_layout)).getChildCount());
        type(a, R.id.email_address_edit_text_to, BOB);
        click(a, "Send");
        assertEquals(List.of("report.pdf"), fileNames(awaitMail(account)));
        // After the forward the original's attachment counts as loaded, so the downloaded file is
        // still available to the original message.
        assertTrue(ServiceProvider.getInstance().getMailAttachmentService().isAttachmentLoaded(attachments(id).get(0)));
    }

    @Test
    public void editsDraftFromDraftsFolderLoadingItsBody() throws Exception {
        MimeMessage draft = mail("Agenda", 5);
        // The draft is from the app's own address to Bob, as if it had been written here earlier.
        draft.setFrom(new InternetAddress(EMAIL));
        draft.setRecipients(Message.RecipientType.TO, BOB);
        draft.setText("First point");
        long id = receive(MailFolder.Kind.DRAFT, draft);
        // Without its stored body, the edit screen has to load "First point" from the server.
        forgetBody(id);
        // isEdit, together with the draft's id, reopens that draft for editing.
        Intent intent = composeIntent(SEND_ONLY, id).putExtra("isEdit", true);
        ComposeMailActivity a = compose(intent);
        waitFor(() -> text(a, R.id.compose_mail_message_edit).contains("First point"));
        assertEquals(BOB, text(a, R.id.email_address_edit_text_to));
        ((EditText) a.findViewById(R.id.email_address_edit_text_subject)).setText("Agenda v2");
        sendAndCheck(a, "Agenda v2", "First point");
    }

    @Test
    public void attachesPickedFilesAndRemovesOne() throws Exception {
        ComposeMailActivity a = compose(composeIntent(SEND_ONLY, -1));
        // Gallery must start an ACTION_PICK for a result; the picked file's Uri comes back as the
        // result's data.
        click(a, "Gallery");
        var pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("photo.png", PNG)));
        click(a, "File");
        pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("notes.txt", "Agenda".getBytes())));
        settle();
        ViewGroup row = a.findViewById(R.id.attachments_layout);
        assertEquals(2, row.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.attachments_view).getVisibility());
        // Tapping the first row, the photo, asks for confirmation; OK removes it and leaves
        // notes.txt.
        row.getChildAt(0).performClick();
        dialog(R.id.dialog_ok_button);
        assertEquals(1, row.getChildCount());
        // A camera app that answers with an empty intent has written the photo to the given file
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        // Registering a camera gives the capture intent an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // MediaFiles answers for the media store authority while the capture is prepared.
        Robolectric.buildContentProvider(MediaFiles.class).create(MediaStore.AUTHORITY);
        click(a, "Camera");
        pick = shadowOf(a).getNextStartedActivityForResult();
        // The started intent wraps the capture intent in EXTRA_INTENT, and the file the camera
        // must write is that inner intent's EXTRA_OUTPUT.
        Uri photo = ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(photo.getPath()).toPath(), PNG);
        // The empty result carries no data, so the attachment can only come from the file written
        // above.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, row.getChildCount());
        type(a, R.id.email_address_edit_text_to, BOB);
        click(a, "Send");
        // The removed photo.png is gone; the camera's file follows notes.txt under its own file
        // name.
        assertEquals(List.of("notes.txt", photo.getLastPathSegment()), fileNames(awaitMail(account)));
    }

    @Test
    public void sendsFromAccountChosenInToolbar() throws Exception {
        String cat = "cat@example.test";
        greenMail.setUser(cat, cat, PASSWORD);
        Options options = serverOptions(PASSWORD);
        // A copy of the server options in which every value equal to the app's address becomes
        // Cat's, so Cat's account logs in and sends as Cat.
        options.replaceAll((k, v) -> EMAIL.equals(v) ? cat : v);
        accounts().createAccount("Cat", cat, options);
        ComposeMailActivity a = compose(composeIntent(SEND_ONLY, -1));
        a.findViewById(R.id.mail_compose_toolbar).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The dialog's account order is not fixed, so the row showing Cat's address is chosen: 0
        // if it comes first, otherwise 1.
        int index = cat.equals(list.getAdapter().getItem(0).toString()) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        settle();
        assertEquals(cat, text(a, R.id.compose_mail_account_text_view));
        type(a, R.id.email_address_edit_text_to, BOB);
        click(a, "Send");
        // The outbox checked is Cat's, since the mail leaves from that account.
        MimeMessage sent = awaitMail(accounts().findByEmail(cat));
        assertEquals(cat, ((InternetAddress) sent.getFrom()[0]).getAddress());
    }

    @Test
    public void backSavesDraftOnServerOrDiscards() throws Exception {
        ComposeMailActivity a = compose(composeIntent(SEND_ONLY, -1));
        type(a, R.id.email_address_edit_text_to, BOB);
        type(a, R.id.email_address_edit_text_subject, "Later");
        back(a);
        // Back first shows a dialog, so the screen keeps running until the dialog is answered.
        assertFalse(a.isFinishing());
        dialog(R.id.dialog_ok_button);
        assertTrue(a.isFinishing());
        long drafts = folder(account, MailFolder.Kind.DRAFT).getId();
        waitFor(() -> box("DRAFT").getMessageCount() == 1);
        // A positive UID on the stored draft shows it has been tied to the server copy, and the
        // next line checks that the two UIDs are equal.
        waitFor(() -> messages().findAllInFolder(drafts).iterator().next().getUid() > 0);
        assertEquals(box("DRAFT").getMessages().get(0).getUid(), messages().findAllInFolder(drafts).iterator().next().getUid());
        ComposeMailActivity b = compose(composeIntent(SEND_ONLY, -1));
        type(b, R.id.email_address_edit_text_subject, "Never mind");
        back(b);
        // A subject-only mail discarded with Cancel adds no draft: the folder still holds one.
        dialog(R.id.dialog_cancel_button);
        assertTrue(b.isFinishing());
        assertEquals(1, messages().findAllInFolder(drafts).size());
        ComposeMailActivity c = compose(composeIntent(SEND_ONLY, -1));
        // An address with an unclosed angle bracket cannot be saved: OK leaves the screen open and
        // shows the verify-fields toast.
        type(c, R.id.email_address_edit_text_to, "Bob <" + BOB);
        back(c);
        dialog(R.id.dialog_ok_button);
        assertFalse(c.isFinishing());
        assertEquals(c.getString(R.string.verify_fields_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedContentAndMailtoPrefillTheForm() throws Exception {
        Uri notes = file("notes.txt", "Agenda".getBytes());
        ComposeMailActivity a = compose(share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look at this")
                .putExtra(Intent.EXTRA_SUBJECT, "Shared").putExtra(Intent.EXTRA_STREAM, notes));
        assertEquals("Shared", text(a, R.id.email_address_edit_text_subject));
        assertEquals("Look at this", text(a, R.id.compose_mail_message_edit));
        // One file Uri and one under the app's own attachment provider; only the file becomes a
        // row.
        ArrayList<Uri> streams = new ArrayList<>(List.of(notes, Uri.parse(AttachmentFileProvider.CONTENT_URI + "x")));
        ComposeMailActivity multiple = compose(share(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals(1, ((ViewGroup) multiple.findViewById(R.id.attachments_layout)).getChildCount());
        // SENDTO and VIEW both read the recipient from a mailto Uri.
        for (String action : new String[] {Intent.ACTION_SENDTO, Intent.ACTION_VIEW}) {
            assertEquals(BOB, text(compose(share(action).setData(Uri.parse("mailto:" + BOB + "?subject=Hi"))), R.id.email_address_edit_text_to));
        }
        type(a, R.id.email_address_edit_text_to, BOB);
        click(a, "Send");
        // Send on a shared screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        MimeMessage sent = awaitMail(account);
        assertEquals(List.of("notes.txt"), fileNames(sent));
        assertTrue(GreenMailUtil.getBody(sent).contains("Look at this"));
    }

    @Test
    public void mailtoLinkFillsRecipientsSubjectAndBody() throws Exception {
        ComposeMailActivity view = compose(share(Intent.ACTION_VIEW).setData(Uri.parse("mailto:" + BOB + "?cc=eve@example.test&subject=Maps")));
        // The cc and subject query parameters fill their fields, while the address before the
        // query becomes the recipient.
        assertEquals("eve@example.test", text(view, R.id.email_address_edit_text_cc));
        assertEquals("Maps", text(view, R.id.email_address_edit_text_subject));
        // body=At%208 is decoded into the text "At 8".
        ComposeMailActivity a = compose(share(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:" + BOB + "?subject=Dinner&body=At%208")));
        sendAndCheck(a, "Dinner", "At 8");
    }

    @Test
    public void textFileAttachmentStaysAnAttachment() throws Exception {
        MimeMessage m = mail("Camping", 5);
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the list attached.");
        mp.addBodyPart(text);
        // A text/plain part with a file name must not be merged into the shown text.
        mp.addBodyPart(part("tent / stove".getBytes(), "text/plain", "list.txt", null));
        m.setContent(mp);
        MailDetailsActivity d = details(receive(MailFolder.Kind.INBOX, m));
        assertEquals("See the list attached.", text(d, R.id.mail_full_plaintext).trim());
        // The pane caption counts one attachment, and opening it yields a readable Uri with the
        // part's exact text.
        assertEquals("1 " + d.getString(R.string.attachments_pane_caption), text(d, R.id.toggle_attachments_pane_button));
        Uri uri = openAttachment(d, 0).getData();
        assertEquals("tent / stove", new String(app.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    @Test
    public void calendarInvitationIsListedAsAttachment() throws Exception {
        MimeMessage m = mail("Meeting", 5);
        MimeBodyPart invite = new MimeBodyPart();
        // The invitation has no file name or disposition, yet it is stored as an attachment, with
        // its type recorded without the method parameter.
        invite.setContent("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", "text/calendar; method=REQUEST");
        setParts(m, "<p>Join us</p>", invite);
        long id = receive(MailFolder.Kind.INBOX, m);
        assertEquals("text/calendar", attachments(id).get(0).getContentType());
    }

    @Test
    public void bodyAndAttachmentOfMessageGoneFromServerFailForThatMessage() throws Exception {
        MimeMessage m = mail("Archive", 5);
        setParts(m, "<p>Old</p>", part(big(), "application/pdf", "old.pdf", null));
        long id = receive(MailFolder.Kind.INBOX, m);
        // With the body gone locally and the message deleted on the server, both the content load
        // and the attachment load must fail.
        forgetBody(id);
        box("INBOX").deleteAllMessages();
        Recorder r = new Recorder();
        messages().loadContent(id, r);
        waitFor(() -> r.completed);
        assertEquals(1, r.errors.size());
        // The error text, also used as the assertion message, must name MessageRemovedException.
        assertTrue(r.errors.get(0), r.errors.get(0).contains("MessageRemovedException"));
        assertEquals(null, messages().loadAttachment(attachments(id).get(0)));
    }

    @Test
    public void failedAttachmentDownloadLeavesNoFile() throws Exception {
        MimeMessage m = mail("Scans", 5);
        // A part whose Content-Transfer-Encoding, x-scan, cannot be decoded, with the same file
        // name as the small scan.pdf part before it.
        MimeBodyPart unreadable = new MimeBodyPart(new InternetHeaders(new ByteArrayInputStream(("Content-Type: application/pdf\r\n"
                + "Content-Disposition: attachment; filename=scan.pdf\r\nContent-Transfer-Encoding: x-scan\r\n\r\n").getBytes())), "scan".getBytes());
        // The big part, per big(), makes the app leave attachments on the server at receive, so
        // scan.pdf is only fetched on request.
        setParts(m, "<p>Scans</p>", part("scan".getBytes(), "application/pdf", "scan.pdf", null), unreadable, part(big(), "application/pdf", "big.pdf", null));
        long id = receive(MailFolder.Kind.INBOX, m);
        assertEquals(null, messages().loadAttachment(attachments(id).stream().filter(a -> a.getName().equals("scan.pdf")).findFirst().get()));
        // No file ending in scan.pdf may remain in the storage root after the failed download.
        assertEquals(0, ServiceProvider.getInstance().getFilesManager().getStorageRoot().list((dir, name) -> name.endsWith("scan.pdf")).length);
    }

    /** Taps the attachment pane's row at the position and returns the activity it starts. */
    private Intent openAttachment(MailDetailsActivity d, int position) {
        ListView list = d.findViewById(R.id.attachments_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Opening may first have to download, so the test waits for the started activity.
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void threadShowsMessagesInOrderOfReversedSetting() throws Exception {
        MimeMessage answer = mail("Re: Lunch", 30);
        answer.setText("Noon it is.");
        // The original is 60 minutes old and the answer 30, so the answer is the newer one; the
        // returned id is the original's.
        long first = receive(MailFolder.Kind.INBOX, mail("Lunch", 60), answer);
        Intent intent = new Intent(app, MailThreadActivity.class).putExtra("THREAD ID", messages().find(first).getMailThread().getId());
        for (boolean reversed : new boolean[] {false, true}) {
            new ApplicationSettings(app).setShouldShowReversedThread(reversed);
            MailThreadActivity t = Robolectric.buildActivity(MailThreadActivity.class, intent).setup().get();
            assertEquals("Lunch", text(t, R.id.thread_subject_view));
            ListView list = t.findViewById(R.id.thread_listview);
            assertEquals(2, list.getAdapter().getCount());
            View top = list.getAdapter().getView(0, null, list);
            // Unreversed, the newest message heads the list, so row 0 shows the answer; reversed,
            // row 0 shows the original.
            assertEquals(reversed ? "Shall we meet at noon?" : "Noon it is.", ((TextView) top.findViewById(R.id.message_body)).getText().toString());
            list.performItemClick(top, 0, 0);
            long opened = shadowOf(t).getNextStartedActivity().getLongExtra("MESSAGE_ID", -1);
            assertEquals(((MailBoxMessage) list.getAdapter().getItem(0)).getId(), opened);
            // Opening a message from the thread marks it read locally.
            assertTrue(messages().find(opened).isRead());
        }
        new ThemeBubbleTextView(app).setUseThemeColor(false); // a label outside a themed screen
        // Each pass opened a different row 0, so both messages must end up SEEN on the server.
        waitFor(() -> box("INBOX").getMessages().stream().allMatch(m -> m.isSet(Flags.Flag.SEEN)));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void detailsShowHeaderBubblesAndHtmlBodyLoadedFromServer() throws Exception {
        MimeMessage m = mail("Menu", 5);
        // Two To recipients, the app's address and Dan, give two bubbles; Dan's is the second.
        m.setRecipients(Message.RecipientType.TO, EMAIL + ", dan@example.test");
        m.setRecipients(Message.RecipientType.CC, "eve@example.test");
        // The inline part's cid:logo reference must be rewritten to a file: URL once the body is
        // reloaded.
        setParts(m, "<p>Today</p><img src=\"cid:logo\">", part(PNG, "image/png", "logo.png", "logo"));
        long id = receive(MailFolder.Kind.INBOX, m);
        forgetBody(id);
        MailDetailsActivity d = details(id);
        WebView web = d.findViewById(R.id.mail_full_text);
        // The body is fetched from the server after forgetBody, so the WebView load is waited for.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Today") && !html.contains("cid:logo") && html.contains("file:"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.mail_full_plaintext).getVisibility());
        assertEquals("Menu", text(d, R.id.mail_subject));
        assertEquals("Bob Stone", text(d, R.id.field_from));
        ViewGroup to = d.findViewById(R.id.to_field_layout), cc = d.findViewById(R.id.cc_field_layout);
        assertEquals(2, to.getChildCount());
        assertEquals("dan@example.test", ((TextView) to.getChildAt(1)).getText().toString());
        assertEquals("eve@example.test", ((TextView) cc.getChildAt(0)).getText().toString());
        click(d, d.getString(R.string.detail_button_name_detail));
        // The CC row becomes visible only after the detail button is tapped.
        assertEquals(View.VISIBLE, d.findViewById(R.id.cc_field_row).getVisibility());
        // On a dense screen the bubbles stay 23 dp tall, as their dp-sized padding and text
        assertEquals(23, Math.round(cc.getChildAt(0).getHeight() / d.getResources().getDisplayMetrics().density));
    }

    @Test
    public void starsUnstarsAndDeletesFromMessageMenu() throws Exception {
        long id = receive(MailFolder.Kind.INBOX, mail("Lunch", 5));
        MailDetailsActivity d = details(id);
        assertEquals("Shall we meet at noon?", text(d, R.id.mail_full_plaintext).trim());
        new ExpandingMenu(d); // built in code, then themed
        d.getAppearance().notifyObservers();
        // Each Star tap toggles the flag: the first tap stars the message and sets FLAGGED on the
        // server, the second clears both.
        click(d, "Star");
        assertEquals(d.getString(R.string.message_marked_starred_notification_message), ShadowToast.getTextOfLatestToast());
        waitFor(() -> box("INBOX").getMessages().get(0).isSet(Flags.Flag.FLAGGED));
        click(d, "Star");
        assertEquals(d.getString(R.string.message_marked_not_starred_notification_message), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !box("INBOX").getMessages().get(0).isSet(Flags.Flag.FLAGGED));
        click(d, "Delete");
        dialog(R.id.dialog_ok_button);
        assertTrue(d.isFinishing());
        // The deleted message is gone locally, and a details screen for its id finishes at once.
        assertEquals(null, messages().find(id));
        assertTrue(details(id).isFinishing());
        waitFor(() -> box("INBOX").getMessageCount() == 0);
    }

    @Test
    public void attachmentsPaneDownloadsAndOpensThroughProvider() throws Exception {
        MimeMessage m = mail("Photos", 5);
        setParts(m, "<p>Look</p><img src=\"cid:logo\">", part(PNG, "image/png", "logo.png", "logo"),
                part(big(), "application/pdf", "report.pdf", null));
        MailDetailsActivity d = details(receive(MailFolder.Kind.INBOX, m));
        // The caption counts both parts, the inline logo and the PDF.
        assertEquals("2 " + d.getString(R.string.attachments_pane_caption), text(d, R.id.toggle_attachments_pane_button));
        View all = d.findViewById(R.id.download_all_attachments_button);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        // The download-all button hides itself once everything is loaded.
        waitFor(() -> all.getVisibility() == View.GONE);
        assertFalse(shadowOf((WebView) d.findViewById(R.id.mail_full_text)).getLastLoadDataWithBaseURL().data.contains("cid:logo"));
        ListView list = d.findViewById(R.id.attachments_listview);
        // Row order is not fixed, so pdf is the PDF's row index and 1 - pdf the logo's: 0 and 1
        // when the PDF comes first.
        int pdf = ((MailAttachment) list.getAdapter().getItem(0)).getName().equals("report.pdf") ? 0 : 1;
        View row = list.getAdapter().getView(1 - pdf, null, list);
        ImageView preview = row.findViewById(R.id.attachment_preview_imageview);
        // Rebinding the same row is polled until the logo's thumbnail is set.
        waitFor(() -> list.getAdapter().getView(1 - pdf, row, list) != null && preview.getDrawable() != null);
        // Binding the PDF into that row must clear the old thumbnail.
        list.getAdapter().getView(pdf, row, list);
        assertNull("a reused row drops the thumbnail", preview.getDrawable());
        Intent view = openAttachment(d, pdf);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content Uri of the attachment provider, typed application/pdf, which
        // serves all 460,800 bytes.
        assertTrue(view.getDataString().startsWith(AttachmentFileProvider.CONTENT_URI));
        assertArrayEquals(big(), app.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }
}


/*
 * Tests receiving, loading older mail, syncing flags, deleting, threading and saving drafts
 * against messages put straight into GreenMail mailboxes. The put helper appends raw MIME text
 * with a set INTERNALDATE, so the order of messages is fixed. It returns the server uid, which
 * getMessageId then maps to a local id. Most tests bind, receive the inbox once, then change
 * either the server store or the local store and wait for the other side to show the change.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.UpdateMailMessageFlagHandler;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;
import jakarta.mail.Flags;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** Jobs 10, 11, 25, 28, 47 and 48: receive, load, flag, delete, thread and draft against GreenMail. */
public class MailSyncJobsTest extends MailTestBase {

    /**
     * Base time in milliseconds for put; step 12, for example, lands 720000 ms after it.
     */
    private static final long T0 = 1700000000000L;

    /**
     * Adds the flag-update callback to Recorder with an empty body, so that flag and delete calls
     * can take it; their results are checked on the server instead.
     */
    private static class Handler extends Recorder implements UpdateMailMessageFlagHandler {
        public void onMessageFlagUpdated(long id, MailMessageFlag flag, boolean value) { }
    }

    /** Puts a message on the server with an INTERNALDATE a minute per step apart. */
    private long put(String name, int minute, String headers, String body) {
        // A blank CRLF line separates the headers from the body, and 60000L keeps the minute
        // offset a long; appendMessage's return value is used as the server uid.
        return box(name).appendMessage(GreenMailUtil.newMimeMessage("From: bob@example.test\r\nTo: " + EMAIL + "\r\n"
                + headers + "\r\n\r\n" + body), new Flags(), new Date(T0 + minute * 60000L));
    }

    /** Binds without the start's sync pass and receives the inbox; returns its folder id. */
    private long bindAndReceiveInbox(MailAccount account) throws Exception {
        bind();
        long inbox = folder(account, MailFolder.Kind.INBOX).getId();
        receive(inbox, -1);
        return inbox;
    }

    @Test
    public void pullUpLoadsOlderMail() throws Exception {
        MailAccount account = createAccount();
        // With the limit at 10 and 12 messages, the first receive creates Mail 3 to Mail 12; the
        // second, anchored at the eldest stored message, must bring exactly Mail 1 and Mail 2.
        new ApplicationSettings(app).setNumberOfMessagesToShow(10);
        for (int i = 1; i <= 12; i++) {
            put("INBOX", i, "Subject: Mail " + i, "Text " + i);
        }
        bind();
        long inbox = folder(account, MailFolder.Kind.INBOX).getId();
        assertEquals(10, receive(inbox, -1).created.size());
        Recorder older = receive(inbox, messages().getEldestMessageId(inbox));
        Set<String> subjects = new HashSet<>();
        for (long id : older.created) {
            subjects.add(messages().find(id).getSubject());
        }
        assertEquals(new HashSet<>(Arrays.asList("Mail 1", "Mail 2")), subjects);
    }

    @Test
    public void pullDownAppliesServerFlagsAndDeletions() throws Exception {
        MailAccount account = createAccount();
        long kept = put("INBOX", 1, "Subject: Kept", "a");
        long gone = put("INBOX", 2, "Subject: Gone", "b");
        long inbox = bindAndReceiveInbox(account);
        long keptId = messages().getMessageId(inbox, kept);
        long goneId = messages().getMessageId(inbox, gone);
        assertFalse(messages().find(keptId).isRead());
        // Flags are changed directly in GreenMail's store, and expunge removes the deleted
        // message, so the next receive must report kept as updated and gone as dropped.
        box("INBOX").getMessage(kept).setFlag(Flags.Flag.SEEN, true);
        box("INBOX").getMessage(kept).setFlag(Flags.Flag.FLAGGED, true);
        box("INBOX").getMessage(gone).setFlag(Flags.Flag.DELETED, true);
        box("INBOX").expunge();
        Recorder h = receive(inbox, -1);
        assertTrue(h.updated.contains(keptId));
        assertEquals(Collections.singletonList(goneId), h.dropped);
        assertTrue(messages().find(keptId).isRead() && messages().find(keptId).isStarred());
        assertNull(messages().find(goneId));
    }

    @Test
    public void loadsBodyAndLargeAttachmentOfMessageFoundOnServer() throws Exception {
        MailAccount account = createAccount();
        // The 400000 bytes cycle through the values 0 to 250, so a truncated or reordered download
        // fails the byte comparison at the end.
        byte[] data = new byte[400000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        put("INBOX", 1, "Subject: Report\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"",
                "--b1\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nFirst line.\r\nThe second paragraph is here.\r\n"
                + "--b1\r\nContent-Type: application/octet-stream; name=\"data.bin\"\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"data.bin\"\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(data) + "\r\n--b1--\r\n");
        bind();
        MessageFilter filter = new MessageFilter();
        filter.setFolderId(folder(account, MailFolder.Kind.INBOX).getId());
        filter.setContainsText("Report");
        // The target is added to the filter's own set in place, instead of a new set being given.
        filter.getContainsTextTargets().add(MessageFilter.ContainsTarget.SUBJECT);
        Handler search = new Handler();
        // The message is found by server search rather than by receive, so its content starts out
        // unloaded, as the next assertion checks.
        messages().searchOnServer(filter, search);
        waitFor(() -> search.completed);
        long id = search.found.get(0);
        assertFalse(messages().isContentLoaded(id));

        Handler load = new Handler();
        messages().loadContent(id, load);
        waitFor(() -> load.completed);
        assertTrue(load.errors.toString(), load.errors.isEmpty());
        // Loading must report just this id, and the full body must hold the second paragraph, not
        // only the first line.
        assertEquals(Collections.singletonList(id), load.loaded);
        assertTrue(messages().getFullBody(id), messages().getFullBody(id).contains("The second paragraph is here."));

        MailAttachment attachment = attachments(id).get(0);
        // Attachment data is not fetched with the body; the uri stays null until loadAttachment,
        // whose file is compared byte for byte with the original.
        assertNull(attachment.getUri());
        MailAttachment loaded = messages().loadAttachment(attachment);
        assertArrayEquals(data, Files.readAllBytes(new File(loaded.getUri().getPath()).toPath()));
    }

    @Test
    public void readAndStarReachServerForThatMessageOnly() throws Exception {
        MailAccount account = createAccount();
        long uid = put("INBOX", 1, "Subject: Flags", "x");
        long other = put("INBOX", 2, "Subject: Other", "y");
        long inbox = bindAndReceiveInbox(account);
        MailBoxMessage message = messages().find(messages().getMessageId(inbox, uid));
        StoredMessage stored = box("INBOX").getMessage(uid);
        // The message starts unseen on the server; setting SEEN locally must reach this uid and
        // leave the other message unseen.
        assertFalse(stored.isSet(Flags.Flag.SEEN));
        Handler h = new Handler();
        messages().updateMessagesFlags(inbox, Collections.singleton(message), MailMessageFlag.SEEN, true, h);
        waitFor(() -> stored.isSet(Flags.Flag.SEEN));
        messages().updateMessagesFlags(inbox, Collections.singleton(message), MailMessageFlag.STARRED, true, h);
        // The wait also requires an empty background task list, so no queued flag task runs on
        // into the next test.
        waitFor(() -> stored.isSet(Flags.Flag.FLAGGED)
                && ServiceProvider.getInstance().getBackgroundTasksService().findAll().isEmpty());
        assertTrue(messages().find(message.getId()).isStarred());
        assertFalse(box("INBOX").getMessage(other).isSet(Flags.Flag.SEEN));
    }

    @Test
    public void deleteCopiesToTrashAndExpungesAndThreadlessDeleteWorks() throws Exception {
        MailAccount account = createAccount(MailFolder.Kind.TRASH);
        // With copy-to-trash on, a delete must append a copy to the server's TRASH box and expunge
        // the one in INBOX.
        accounts().setAttribute(account.getId(), "pixil.mail.copy.to.trash.on.delete", "true");
        long uid = put("INBOX", 1, "Subject: Old news", "x");
        long inbox = bindAndReceiveInbox(account);
        long trash = folder(account, MailFolder.Kind.TRASH).getId();
        // The service's last update time is noted, so the wait also requires a later refresh and
        // not just the change on the server.
        long t0 = service.get().getLastUpdateTimestamp();
        Handler h = new Handler();
        messages().deleteMessages(inbox, Collections.singleton(messages().find(messages().getMessageId(inbox, uid))), h);
        waitFor(() -> box("INBOX").getMessageCount() == 0 && box("TRASH").getMessageCount() == 1
                && messages().findAllInFolder(trash).size() == 1 && service.get().getLastUpdateTimestamp() > t0);
        assertEquals("Old news", box("TRASH").getMessages().get(0).getMimeMessage().getSubject());

        Set<MailBoxMessage> inTrash = messages().findAllInFolder(trash);
        // The copy in Trash has no thread, and the second delete checks that such a message can
        // still be deleted.
        assertNull(inTrash.iterator().next().getMailThread());
        long t1 = service.get().getLastUpdateTimestamp();
        messages().deleteMessages(trash, inTrash, h);
        // The delete ends with a refresh of Trash; waiting for it keeps it out of the next test.
        waitFor(() -> box("TRASH").getMessageCount() == 0 && service.get().getLastUpdateTimestamp() > t1);
        assertTrue(messages().findAllInFolder(trash).isEmpty());
    }

    @Test
    public void repliesJoinTheirThreadAlsoInLaterPasses() throws Exception {
        MailAccount account = createAccount();
        long a = put("INBOX", 1, "Subject: Plans for the future\r\nMessage-ID: <a@t>", "x");
        // r names a in both In-Reply-To and References, so the first pass puts both in one thread
        // whose topic comes from a's subject.
        long r = put("INBOX", 2, "Subject: Moved on\r\nMessage-ID: <r@t>\r\nIn-Reply-To: <a@t>\r\nReferences: <a@t>", "x");
        long inbox = bindAndReceiveInbox(account);
        long thread = messages().find(messages().getMessageId(inbox, a)).getMailThread().getId();
        assertEquals(thread, messages().find(messages().getMessageId(inbox, r)).getMailThread().getId());
        assertEquals("Plans for the future", messages().find(messages().getMessageId(inbox, a)).getMailThread().getTopic());

        // Second pass: both replies hang under the missing <p@t>; only the later-listed child
        // references the stored thread.
        long c = put("INBOX", 3, "Subject: Re: Alpha\r\nMessage-ID: <c@t>\r\nReferences: <p@t> <a@t>", "x");
        // b shares only the missing parent <p@t> with c, so it can reach the stored thread only
        // through c's link to <a@t>.
        long b = put("INBOX", 4, "Subject: Re: Alpha\r\nMessage-ID: <b@t>\r\nReferences: <p@t>", "x");
        receive(inbox, -1);
        assertEquals(thread, messages().find(messages().getMessageId(inbox, c)).getMailThread().getId());
        assertEquals(thread, messages().find(messages().getMessageId(inbox, b)).getMailThread().getId());
    }

    @Test
    public void replyKeepsEveryReferencesLineOfItsSource() throws Exception {
        MailAccount account = createAccount();
        // The source has two separate References header lines, and the reply's References must
        // keep the ids from both lines.
        long uid = put("INBOX", 1, "Subject: Relay\r\nReferences: <a@t>\r\nReferences: <b@t>", "x");
        long id = messages().getMessageId(bindAndReceiveInbox(account), uid);
        String refs = messages().createNewOutgoingMessage(account, id, OutgoingMailMessage.SendType.REPLY).getHeaders().getHeader("References");
        assertTrue(refs, refs.contains("<a@t>") && refs.contains("<b@t>"));
    }

    @Test
    public void saveAsDraftAppendsToDraftsAndWritesUidBack() throws Exception {
        MailAccount account = createAccount(MailFolder.Kind.DRAFT);
        bind();
        OutgoingMailMessage draft = messages().createNewOutgoingMessage(account, -1, OutgoingMailMessage.SendType.SEND_ONLY);
        draft.getRecipients().add(new MailRecipient("bob@example.test", MessageContactBinding.TO));
        draft.setSubject("Unfinished");
        draft.setBody("Half a thought");
        messages().saveAsDraft(account, draft);
        // Saving runs in the background: the wait ends once the local row gets a positive uid
        // written back from the server append, and that uid is then looked up in the DRAFT box.
        waitFor(() -> messages().find(draft.getId()).getUid() > 0);
        long uid = messages().find(draft.getId()).getUid();
        assertEquals(folder(account, MailFolder.Kind.DRAFT).getId(), messages().find(draft.getId()).getFolderId());
        assertEquals("Unfinished", box("DRAFT").getMessage(uid).getMimeMessage().getSubject());
    }
}

/*
 * Tests sending, replying, forwarding, server search, account detection and verification, IMAP SSL
 * port use, notifications and service start, all against GreenMail servers and Robolectric
 * shadows. Every send goes through one helper: it posts the message with a recorder, waits for
 * both the callback and delivery to Bob's domain, then requires no errors and an empty outbox.
 * Reply and forward tests first receive a source message into the inbox, then build the outgoing
 * message from its local id. Other tests cover posts made before or while the service binding
 * connects, the address lists of a send failure, and the broadcast and settings paths that start
 * the background service.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.background.service.BackgroundMailService;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.SendMailException;
import com.lanrinix.mail.service.exception.TransportException;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.EnumSet;
import javax.mail.Address;
import javax.mail.SendFailedException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.SSLException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

public class MailSendJobsTest extends MailTestBase {

    /**
     * Returns the local id of the message with server uid 1, so it relies on the delivered source
     * being the first message in the server inbox.
     */
    private long receiveOne(MailAccount account) throws Exception {
        long inbox = folder(account, MailFolder.Kind.INBOX).getId();
        receive(inbox, -1);
        return messages().getMessageId(inbox, 1);
    }

    /** Sends as ComposeMailActivity does and returns what Bob's mailbox got; the outbox is empty again. */
    private MimeMessage send(MailAccount account, OutgoingMailMessage message) throws Exception {
        // Completion and server delivery are awaited together because the callback and the
        // GreenMail store are observed separately; then no errors and an empty outbox confirm that
        // the message passed through the outbox and left it.
        Recorder recorder = new Recorder();
        messages().sendMessage(message, recorder, account.getId());
        waitFor(() -> recorder.completed && greenMail.getReceivedMessagesForDomain(BOB).length > 0);
        assertTrue(recorder.errors.toString(), recorder.errors.isEmpty());
        assertTrue(messages().findAllInFolder(folder(account, MailFolder.Kind.OUTBOX).getId()).isEmpty());
        return greenMail.getReceivedMessagesForDomain(BOB)[0];
    }

    @Test
    public void sendsNewMessageThroughOutboxToRecipient() throws Exception {
        MailAccount account = createAccount();
        // Bob gets a GreenMail user so that the SMTP delivery has a mailbox to store the message
        // in.
        greenMail.setUser(BOB, BOB, "pw");
        bindApp();
        // A source id of -1 gives a fresh message with no source; the test text is put in front of
        // whatever body the new message already holds.
        OutgoingMailMessage message = messages().createNewOutgoingMessage(account, -1, OutgoingMailMessage.SendType.SEND_ONLY);
        // The recipient is copied into an ArrayList, so the message gets a modifiable list instead
        // of the immutable singleton.
        message.setRecipients(new ArrayList<>(Collections.singletonList(new MailRecipient(BOB, MessageContactBinding.TO))));
        message.setSubject("Hello");
        message.setBody("Hi Bob" + message.getBody());
        MimeMessage received = send(account, message);
        assertEquals("Hello", received.getSubject());
        assertTrue(GreenMailUtil.getBody(received).contains("Hi Bob"));
    }

    @Test
    public void replyCarriesQuotedSourceAndThreadingHeaders() throws Exception {
        MailAccount account = createAccount();
        greenMail.setUser(BOB, BOB, "pw");
        deliver(BOB, "Lunch", "Shall we meet at noon?");
        bindApp();
        long sourceId = receiveOne(account);
        // The Message-ID is taken from the server's copy of the source, and the reply's
        // In-Reply-To and References headers must carry exactly that value.
        String sourceMessageId = greenMail.getReceivedMessages()[0].getMessageID();
        OutgoingMailMessage reply = messages().createNewOutgoingMessage(account, sourceId, OutgoingMailMessage.SendType.REPLY);
        // The reply body already holds the quoted source, so the new text goes in front of it, and
        // the check looks for the source line with a "> " prefix.
        reply.setBody("Yes." + reply.getBody());
        MimeMessage received = send(account, reply);
        String body = GreenMailUtil.getBody(received);
        assertTrue(body, body.contains("Yes.") && body.contains("> Shall we meet at noon?"));
        assertEquals(sourceMessageId, received.getHeader("In-Reply-To", null));
        assertTrue(received.getHeader("References", null).contains(sourceMessageId));
    }

    @Test
    public void forwardCarriesAttachmentAndSourceKeepsIt() throws Exception {
        MailAccount account = createAccount();
        greenMail.setUser(BOB, BOB, "pw");
        // The source mail is sent straight through GreenMail's SMTP with one binary part named
        // report.bin, so the received message has exactly one attachment.
        GreenMailUtil.sendAttachmentEmail(EMAIL, BOB, "Report", "See attached", "quarterly figures".getBytes(),
                "application/octet-stream", "report.bin", "report", greenMail.getSmtp().getServerSetup());
        bindApp();
        MailBoxMessage source = messages().find(receiveOne(account));
        List<MailAttachment> attachments = attachments(source.getId());
        assertEquals(1, attachments.size());
        // The attachment is fetched only when receiving left its uri unset, so the forward has
        // local content to attach either way.
        if (attachments.get(0).getUri() == null) {
            messages().loadAttachment(attachments.get(0));
        }
        OutgoingMailMessage forward = messages().createNewOutgoingMessage(account, source.getId(), OutgoingMailMessage.SendType.FORWARD);
        forward.setRecipients(new ArrayList<>(Collections.singletonList(new MailRecipient(BOB, MessageContactBinding.TO))));
        // The whole raw message is searched, so both the attachment's filename parameter and its
        // decoded text must be present.
        String whole = GreenMailUtil.getWholeMessage(send(account, forward));
        assertTrue(whole, whole.contains("filename=report.bin") && whole.contains("quarterly figures"));
        // The source is read again after sending, to check that forwarding neither duplicated nor
        // dropped its attachment row and that the local file still exists.
        attachments = attachments(source.getId());
        assertEquals(1, attachments.size());
        assertTrue(new File(attachments.get(0).getUri().getPath()).exists());
    }

    @Test
    public void serverSearchReportsOnlyMatchesAndCancelKeepsServiceWorking() throws Exception {
        MailAccount account = createAccount();
        deliver(BOB, "Invoice March", "a");
        deliver(BOB, "Lunch", "Invoice attached? no");
        deliver(BOB, "Invoice April", "b");
        bindApp();
        MessageFilter filter = new MessageFilter();
        filter.setFolderId(folder(account, MailFolder.Kind.INBOX).getId());
        filter.setContainsText("Invoice");
        filter.setContainsTextTargets(EnumSet.of(MessageFilter.ContainsTarget.SUBJECT));
        // The first search is cancelled at once; the second search with the same filter must still
        // complete, showing that the cancel does not stall the service.
        messages().searchOnServer(filter, new Recorder()).cancelTask();
        Recorder recorder = new Recorder();
        messages().searchOnServer(filter, recorder);
        waitFor(() -> recorder.completed);
        assertTrue(recorder.errors.toString(), recorder.errors.isEmpty());
        // Two of the three subjects start with Invoice, while the third message has the word only
        // in its body, so limiting the targets to SUBJECT must leave it out.
        assertEquals(2, recorder.found.size());
        for (long id : recorder.found) {
            assertTrue(messages().find(id).getSubject().startsWith("Invoice"));
        }
    }

    @Test
    public void postsBeforeTheServiceConnectsAreSentOrFailWithoutCrash() throws Exception {
        MailAccount account = createAccount();
        // Uncaught exceptions from any thread are collected instead of ending the run, and the
        // previous default handler is put back once the wait is over.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Not bound: the search reply and the cancel (which has no reply target) give up after 5 s.
        Recorder unreached = new Recorder();
        messages().searchOnServer(new MessageFilter(), unreached).cancelTask();
        // The wait also requires that no BackgroundServiceBinding thread is still alive, so a
        // crash on those threads is recorded before the handler is restored.
        waitFor(() -> unreached.completed && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("BackgroundServiceBinding")));
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // Exactly one error is expected, coming from the unbound search; the cancel adds none.
        assertEquals(Collections.singletonList("general -1"), unreached.errors);
        assertTrue(crashes.toString(), crashes.isEmpty());
        // The service connects after the post but before its delayed thread takes the lock.
        Recorder recorder = new Recorder();
        // Holding this binding's monitor keeps the delayed posting thread waiting while the
        // receive is posted, the service binds and the main looper runs.
        synchronized (ServiceProvider.getInstance().getBackgroundServicesManager().getMailReceiverBinding()) {
            messages().receiveMessages(folder(account, MailFolder.Kind.INBOX).getId(), -1, recorder);
            bind();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the monitor is released, the receive posted before the connection must still
        // complete.
        waitFor(() -> recorder.completed);
    }

    @Test
    public void sendFailureWithoutValidRecipientsListsOnlyTheInvalidOnes() throws Exception {
        // The exception has only invalid addresses and null valid-sent and valid-unsent lists, so
        // the wrapper must report an empty valid list and exactly one invalid address.
        SendMailException failure = new SendMailException(new SendFailedException("Invalid Addresses", null, null, null,
                new Address[] {new InternetAddress("nobody@example.test")}));
        assertTrue(failure.getValidSentAddresses().isEmpty());
        assertEquals("[nobody@example.test]", failure.getInvalidAddresses().toString());
    }

    @Test
    public void detectsSettingsOfTestDomainAndCreatesAccount() throws Exception {
        // A second GreenMail listens on loopback on the default IMAP and SMTP ports 143 and 25,
        // which are the ports that detection is expected to report.
        GreenMail standardPorts = new GreenMail(new ServerSetup[] {
                new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        standardPorts.start();
        try {
            standardPorts.setUser(EMAIL, EMAIL, PASSWORD);
            Options detected = accounts().detectAccountSettings(EMAIL, PASSWORD);
            assertEquals("imap.example.test:143", detected.get("pixil.mail.imap.host") + ":" + detected.get("pixil.mail.imap.port"));
            assertEquals("smtp.example.test:25", detected.get("pixil.mail.smtp.host") + ":" + detected.get("pixil.mail.smtp.port"));
            accounts().createAccount("Ann", EMAIL, detected);
            assertNotNull(folder(accounts().findByEmail(EMAIL), MailFolder.Kind.INBOX));
        } finally {
            standardPorts.stop();
        }
    }

    @Test
    public void manualVerificationAcceptsGoodSettingsAndRejectsWrongPassword() throws Exception {
        // Correct settings must verify without throwing; a wrong password must throw
        // AuthenticationException in particular, since any other exception escapes and fails the
        // test.
        accounts().verifyAccountAttributes(serverOptions(PASSWORD));
        try {
            accounts().verifyAccountAttributes(serverOptions("wrong"));
            fail("wrong password accepted");
        } catch (AuthenticationException expected) {
        }
    }

    /**
     * Conscrypt is turned off, so the JDK's own TLS provider handles the handshake with
     * GreenMail's IMAPS server.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void imapSslGoesToTheAccountsPort() throws Exception {
        // Binding a ServerSocket to port 0 asks the system for a free port; the socket is closed
        // again before GreenMail binds that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail imaps = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        imaps.start();
        Options options = serverOptions(PASSWORD);
        options.put("pixil.mail.imap.port", "" + port);
        // Verification may succeed, or it may fail with a TransportException; the failure is still
        // accepted if its cause chain holds an SSLException, which proves a TLS handshake was
        // tried on this port.
        options.put("pixil.mail.imap.encryption", "SSL");
        try {
            accounts().verifyAccountAttributes(options);
        } catch (TransportException e) {
            Throwable cause = e;
            // Walks getCause until it finds an SSLException or the chain ends; null means no TLS
            // error was found.
            while (cause != null && !(cause instanceof SSLException)) {
                cause = cause.getCause();
            }
            assertNotNull("no TLS handshake on port " + port + ": " + e.getCause(), cause);
        } finally {
            imaps.stop();
        }
    }

    @Test
    public void periodicSyncPostsNewMailNotification() throws Exception {
        createAccount();
        deliver(BOB, "News", "Fresh mail");
        bindApp();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No receive is called here, so the notification must come from the service's own sync
        // after binding; the wait ends when any notification exists.
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.unread_mail_notification), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void connectivityChangeStartsService() {
        // The broadcast is queued, so the main looper is idled to run the receiver before the next
        // started service is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(new ComponentName(app, BackgroundMailService.class), started.getComponent());
    }

    @Test
    public void manualReceivePeriodStartsServiceWithoutSchedule() {
        // The running service is destroyed before the period is set to 0, then a fresh one is
        // created and started; the test passes if neither step throws.
        service.destroy();
        new ApplicationSettings(app).setMailPeriod(0);
        service = Robolectric.buildService(BackgroundMailService.class).create().startCommand(0, 1);
    }
}

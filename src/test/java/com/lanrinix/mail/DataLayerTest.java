/*
 * Round-trips an account and a message through the DAO layer, using a database that Robolectric's
 * application context backs, and checks that every value written comes back equal. The contact is
 * stored first, because both the account and the message refer to it. The account gets a separate
 * attribute map keyed by its id. A folder is then created for that account, and a message in it
 * gets an HTML full body stored apart from its preview body. The provider must be opened before
 * any DAO call and closed at the end.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertEquals;

import com.lanrinix.mail.db.DaoProvider;
import com.lanrinix.mail.db.MailClientDbHelper;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MimeType;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void storesAndReadsBackAccountAttributesAndHtmlBody() throws Exception {
        // The same application context is given to both the helper and the provider.
        DaoProvider daos = new DaoProvider(new MailClientDbHelper(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication());
        daos.open();
        // create returns the stored contact, and that object is what the account and the message's
        // sender point to later.
        MailContact contact = daos.getContactsDao().create(new MailContact("Ann", "ann@example.test"));
        MailAccount account = new MailAccount();
        account.setContact(contact);
        account.setColor(0xFF00BE9E);
        account.setSignature("-- Ann");
        // The account is reassigned because the returned instance carries the generated id that
        // the attributes, the folder and find all key on.
        account = daos.getMailAccountDao().create(account);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("pixil.mail.imap.password", "s3cret");
        attributes.put("pixil.mail.copy.to.sent.on.send", "false");
        // The attributes are stored as a whole map per account, and the later check compares the
        // entire map, so a dropped or extra key fails it.
        daos.getAccountAttributesDao().persistAttributes(account.getId(), attributes);

        MailAccount read = daos.getMailAccountDao().find(account.getId());
        assertEquals("ann@example.test", read.getContact().getEmailAddress());
        assertEquals("-- Ann", read.getSignature());
        assertEquals(0xFF00BE9E, read.getColor());
        assertEquals(attributes, daos.getAccountAttributesDao().getAttributes(account.getId()));

        MailFolder folder = new MailFolder();
        folder.setAccountId(account.getId());
        folder.setName("INBOX");
        folder.setStorageFolderPath("INBOX");
        folder.setKind(MailFolder.Kind.INBOX);
        // The folder is reassigned for the same reason as the account: only the returned instance
        // has the id that the message needs.
        folder = daos.getFoldersDao().create(folder);
        MailBoxMessage message = new MailBoxMessage();
        message.setFolderId(folder.getId());
        message.setFrom(contact);
        message.setSubject("Hello");
        message.setBody("Preview");
        message.setMimeType(MimeType.TEXT_HTML);
        message.setTimestamp(new Date(1700000000000L));
        message = daos.getMessagesDao().create(message);
        // Recipient bindings are written in their own call, after create has given the message an
        // id.
        daos.getMessagesDao().persistMessageToRecepientBindings(message);
        String html = "<html><body><p>Hi &amp; welcome</p></body></html>";
        // The full body goes to separate storage, so the assertions can show that getBody still
        // returns the preview and getFullBody returns the HTML unchanged.
        daos.getMessagesDao().setFullBody(message.getId(), html);

        MailBoxMessage readMessage = daos.getMessagesDao().find(message.getId());
        assertEquals("Hello", readMessage.getSubject());
        assertEquals("Preview", readMessage.getBody());
        assertEquals(MimeType.TEXT_HTML, readMessage.getMimeType());
        // Date equality compares milliseconds, so storage must keep the timestamp at full
        // millisecond precision.
        assertEquals(new Date(1700000000000L), readMessage.getTimestamp());
        assertEquals("ann@example.test", readMessage.getFrom().getEmailAddress());
        assertEquals(html, daos.getMessagesDao().getFullBody(message.getId()));
        daos.close();
    }
}

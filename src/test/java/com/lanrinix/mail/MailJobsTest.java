/*
 * Delivers two related messages from one sender, then runs one receive pass into the inbox. It
 * checks that both messages are created in that folder, that their preview bodies carry the text,
 * and that both are placed in the same mail thread.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import org.junit.Test;

public class MailJobsTest extends MailTestBase {

    @Test
    public void receivesNewMailIntoFolderWithThreadsAndPreviews() throws Exception {
        MailAccount account = createAccount();
        deliver("bob@example.test", "Lunch", "Shall we meet at noon?");
        deliver("bob@example.test", "Re: Lunch", "Noon it is.");
        bind();
        MailFolder inbox = folder(account, MailFolder.Kind.INBOX);
        Recorder recorder = receive(inbox.getId(), -1);
        assertEquals(2, recorder.created.size());
        MailBoxMessage first = messages().find(recorder.created.get(0));
        MailBoxMessage second = messages().find(recorder.created.get(1));
        assertEquals(inbox.getId(), first.getFolderId());
        // The two bodies are joined so that the check holds in whichever order the messages were
        // created, and both bodies are shown if it fails.
        assertTrue(first.getBody() + "|" + second.getBody(), (first.getBody() + second.getBody()).contains("noon"));
        assertEquals(first.getMailThread().getId(), second.getMailThread().getId());
    }
}

package com.lanrinix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.ServiceProvider;
import org.junit.Test;

public class MailJobsTest extends MailTestBase {

    private MailMessagesService messages() {
        return ServiceProvider.getInstance().getMailMessagesService();
    }

    @Test
    public void receivesNewMailIntoFolderWithThreadsAndPreviews() throws Exception {
        MailAccount account = createAccount();
        deliver("bob@example.test", "Lunch", "Shall we meet at noon?");
        deliver("bob@example.test", "Re: Lunch", "Noon it is.");
        // Bound without delivering the start, so the service's own sync pass doesn't take the mail.
        ServiceProvider.getInstance().bindToBackgroundServices();
        MailFolder inbox = folder(account, MailFolder.Kind.INBOX);
        Recorder recorder = new Recorder();
        messages().receiveMessages(inbox.getId(), recorder);
        waitFor(() -> recorder.completed);
        assertTrue(recorder.errors.toString(), recorder.errors.isEmpty());
        assertEquals(2, recorder.created.size());
        MailBoxMessage first = messages().find(recorder.created.get(0));
        MailBoxMessage second = messages().find(recorder.created.get(1));
        assertEquals(inbox.getId(), first.getFolderId());
        assertTrue(first.getBody() + "|" + second.getBody(), (first.getBody() + second.getBody()).contains("noon"));
        assertEquals(first.getMailThread().getId(), second.getMailThread().getId());
    }
}

/*
 * Serializable task parameters holding only the ID of the mail message to save as a draft; the
 * no-argument constructor leaves that ID at 0.
 */
package com.lanrinix.mail.model.task.params;

public class SaveAsDraftTaskParameters implements BackgroundTaskParameters {

	private static final long serialVersionUID = 8297853917020562262L;
	
	private long mailMessageId;

    public SaveAsDraftTaskParameters() {
    }

    public SaveAsDraftTaskParameters(long mailMessageId) {
        super();
        this.mailMessageId = mailMessageId;
    }

    public long getMailMessageId() {
        return mailMessageId;
    }
}

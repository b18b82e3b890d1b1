/*
 * A conversation thread: its topic, how many messages it has and the account it belongs to. The
 * account id stays 0 until one is set.
 */
package com.lanrinix.mail.model;

public class MailThread extends MailClientEntity {

	private String topic;
	private int messageCount;
	private long accountId;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

}

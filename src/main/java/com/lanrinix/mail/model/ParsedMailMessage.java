/*
 * Mailbox message that also carries parsed headers and thread reference info, which
 * ParsedMessageBuilder fills through plain accessors.
 */
package com.lanrinix.mail.model;

public class ParsedMailMessage extends MailBoxMessage {
  private Headers headers;
  private ThreadMessageReferenceInfo referenceInfo;

  public Headers getHeaders() {
    return this.headers;
  }

  public void setHeaders(Headers headers) {
    this.headers = headers;
  }

  public ThreadMessageReferenceInfo getReferenceInfo() {
    return referenceInfo;
  }

  public void setReferenceInfo(ThreadMessageReferenceInfo referenceInfo) {
    this.referenceInfo = referenceInfo;
  }
}

/*
 * Fills a ParsedMailMessage step by step through setters for read and starred flags, folder, uid,
 * headers, thread reference info, attachment count and size.
 */
package com.lanrinix.mail.model;

public class ParsedMessageBuilder extends MailMessageBuilder {

  @Override
  protected ParsedMailMessage getMessage() {
    return (ParsedMailMessage) super.getMessage();
  }

  @Override
  protected ParsedMailMessage createMailMessageInstance() {
    return new ParsedMailMessage();
  }

  @Override
  public ParsedMailMessage build() {
    return getMessage();
  }

  public void withRead(boolean isRead) {
    getMessage().setRead(isRead);
  }

  public void withStarred(boolean isStarred) {
    getMessage().setStarred(isStarred);
  }

  public void withFolderId(long folderId) {
    getMessage().setFolderId(folderId);
  }

  public void withUid(long uid) {
    getMessage().setUid(uid);
  }

  public void withHeaders(Headers headers) {
    getMessage().setHeaders(headers);
  }

  public void withReferenceInfo(ThreadMessageReferenceInfo referenceInfo) {
    getMessage().setReferenceInfo(referenceInfo);
  }

  public void withNotInlineAttachmentsCount(int notInlineAttachmentsCount) {
    getMessage().setNotInlineAttachmentsCount(notInlineAttachmentsCount);
  }

  public void withSize(long size) {
    getMessage().setSize(size);
  }
}

/*
 * Assembles an outgoing mail message on top of the base message builder, deriving recipients,
 * subject, MIME type, threading headers and attachments from a source message according to the
 * send type. initDefaults sets SEND_ONLY, the "RE:" and "FW:" prefixes and an empty signature, and
 * the with* methods then override them. For REPLY, REPLY_TO_ALL and FORWARD, withSourceMessage
 * must be called before build(), because build() reads the source message, and for replies also
 * its headers. build() hands everything to the setters and finishes with super.build().
 */
package com.lanrinix.mail.model;

import com.lanrinix.mail.service.MailAttachmentService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.internet.MimeUtility;

public class OutgoingMessageBuilder extends MailMessageBuilder {
  private static final String DEFAULT_REPLIED_PREFIX = "RE:";
  private static final String DEFAULT_FORWARDED_PREFIX = "FW:";

  /**
   * Used only by FORWARD, to load the source message's attachments.
   */
  private final MailAttachmentService attachmentService;

  private String repliedPrefix;
  private String forwardedPrefix;
  /**
   * Stays null until a reply is built, and it is passed to the message as it stands even for
   * forwards and plain sends.
   */
  private Headers headers;
  /**
   * Headers of the message being answered; buildHeadersFromSource reads Message-ID, References and
   * In-Reply-To from them.
   */
  private Headers sourceHeaders;
  private String signature;

  public OutgoingMessageBuilder(MailAttachmentService attachmentService) {
    this.attachmentService = attachmentService;
  }

  @Override
  protected void initDefaults(MailMessage message) {
    super.initDefaults(message);

    OutgoingMailMessage outgoingMessage = (OutgoingMailMessage) message;
    outgoingMessage.setSendType(OutgoingMailMessage.SendType.SEND_ONLY);
    this.repliedPrefix = DEFAULT_REPLIED_PREFIX;
    this.forwardedPrefix = DEFAULT_FORWARDED_PREFIX;
    this.signature = "";
  }

  @Override
  protected OutgoingMailMessage getMessage() {
    return (OutgoingMailMessage) super.getMessage();
  }

  @Override
  protected OutgoingMailMessage createMailMessageInstance() {
    return new OutgoingMailMessage();
  }

  public void withRepliedPrefix(String repliedPrefix) {
    this.repliedPrefix = repliedPrefix;
  }

  public void withForwardedPrefix(String forwardedPrefix) {
    this.forwardedPrefix = forwardedPrefix;
  }

  public void withSendType(OutgoingMailMessage.SendType sendType) {
    getMessage().setSendType(sendType);
  }

  public void withSourceMessage(MailBoxMessage sourceMessage, Headers sourceHeaders) {
    getMessage().setSourceMessage(sourceMessage);
    this.sourceHeaders = sourceHeaders;
  }

  public void withSignature(String signature) {
    this.signature = signature;
  }

  private void withHeaders(Headers headers) {
    getMessage().setHeaders(headers);
  }

  @Override
  public OutgoingMailMessage build() {
    // A LinkedHashSet keeps recipients in the order they were added and drops any entry that
    // equals() reports as already present, such as the original sender also appearing among the
    // source recipients.
    Set<MailRecipient> recipients = new LinkedHashSet<>();
    MailMessage sourceMessage = getMessage().getSourceMessage();

    switch (getMessage().getSendType()) {
      case REPLY_TO_ALL:
        String fromEmail = getMessage().getFrom().getEmailAddress();
        //Skip our own address when replying to all; falls through to add the original sender
        for (MailRecipient sourceMessageRecepient : sourceMessage.getRecipients()) {
          if (!sourceMessageRecepient.getEmailAddress().equalsIgnoreCase(fromEmail)) {
            recipients.add(sourceMessageRecepient);
          }
        }
      case REPLY:
        recipients.add(getSourceMessageFromRecipient());
        withSubject(buildSubject(sourceMessage, repliedPrefix));
        withMimeType(sourceMessage.getMimeType());
        buildHeadersFromSource();
        break;
      case FORWARD:
        withAttachments(getSourceAttachments());
        withSubject(buildSubject(sourceMessage, forwardedPrefix));
        withMimeType(sourceMessage.getMimeType());
        break;
      case SEND_ONLY:
      default:
        break;
    }

    withHeaders(this.headers);
    // The body is the platform line separator followed by the signature, so an empty signature
    // gives just a line break.
    withBody(System.getProperty("line.separator") + signature);
    withRecipients(recipients);
    return (OutgoingMailMessage) super.build();
  }

  /**
   * Builds In-Reply-To from the source Message-ID and extends the References chain with it.
   * Example: source Message-ID "<b@x>" and References "<a@x>" give In-Reply-To "<b@x>" and
   * References "<a@x> <b@x>".
   */
  private Headers buildHeadersFromSource() {
      //Save and update headers only on reply and never on forward.
      headers = new Headers();
      String msgId = sourceHeaders.getHeader(Headers.MESSAGE_ID);
      if (msgId != null) {
        headers.setHeader(Headers.IN_REPLY_TO, msgId);
      }

      String refs = sourceHeaders.getHeader(Headers.REFERENCES, " ");
      if (refs == null) {
        // If the source has no References value, its In-Reply-To value is used as the start of the
        // chain.
        refs = sourceHeaders.getHeader(Headers.IN_REPLY_TO, " ");
      }
      if (msgId != null) {
        if (refs != null) {
          // The old value is unfolded first so that any line breaks in it do not end up inside the
          // new chain.
          refs = MimeUtility.unfold(refs) + " " + msgId;
        } else {
          refs = msgId;
        }
      }
      if (refs != null) {
        // The 12 tells fold that 12 characters of the line are already used, matching the length
        // of "References: ".
        refs = MimeUtility.fold(12, refs);
        headers.setHeader(Headers.REFERENCES, refs);
      }
    return headers;
  }

  /**
   * The subject is trimmed, then the prefix is added unless it already starts the subject,
   * compared without case. "Meeting" with "RE:" becomes "RE:Meeting", "re: Meeting" stays as it
   * is, and "Hi" is shorter than the prefix, so it becomes "RE:Hi". No space is inserted after the
   * prefix.
   */
  private String buildSubject(MailMessage sourceMessage, String prefix) {
    String sourceSubject = sourceMessage.getSubject().trim();
    if (sourceSubject.length() < prefix.length()) {
      sourceSubject = prefix + sourceSubject;
    } else {
      String sourceSubjectPrefix = sourceSubject.substring(0, prefix.length());
      if (!sourceSubjectPrefix.equalsIgnoreCase(prefix)) {
        sourceSubject = prefix + sourceSubject;
      }
    }
    return sourceSubject;
  }

  private MailRecipient getSourceMessageFromRecipient() {
    MailContact toContact = getMessage().getSourceMessage().getFrom();
    // Turns the source sender's contact into a TO recipient so that the reply is addressed to
    // them.
    return new MailRecipient(toContact.getId(), toContact.getPersonal(), toContact.getEmailAddress(), MessageContactBinding.TO);
  }

  private Collection<MailAttachment> getSourceAttachments() {
    return attachmentService.getAttachmentsForMessage(getMessage().getSourceMessage());
  }
}

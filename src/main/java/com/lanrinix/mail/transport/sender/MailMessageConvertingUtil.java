/*
 * Turns an OutgoingMailMessage into a JavaMail MimeMessage: a UTF-8 subject, sender, each
 * recipient under its TO, CC or BCC type and any extra headers, then a multipart body holding the
 * text part first and file attachments after it. Addresses carry their personal names encoded as
 * UTF-8.
 */
package com.lanrinix.mail.transport.sender;

import android.webkit.MimeTypeMap;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailMessage;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.MailClientFilesManager;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailMessageConvertingUtil {

	private MailMessageConvertingUtil() {
	}

	public static MimeMessage createMailMessage(OutgoingMailMessage mailMessage, Session mailSession, MailClientFilesManager filesManager) throws MessagingException {
		MimeMessage message = new MimeMessage(mailSession);
		message.setSubject(mailMessage.getSubject(), "UTF-8");
		message.setFrom(convertToAddress(mailMessage.getFrom()));
		for (MailRecipient mailRecepient : mailMessage.getRecipients()) {
			message.addRecipient(getRecepientType(mailRecepient.getBindingType()), convertToAddress(mailRecepient));
		}
		addHeaders(message, mailMessage.getHeaders());

		setMessageContent(mailMessage, message);
		return message;
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the checked encoding error is
	 * rethrown unchecked.
	 */
	private static Address convertToAddress(MailContact contact) {
		try {
			return new InternetAddress(contact.getEmailAddress(), contact.getPersonal(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setMessageContent(OutgoingMailMessage mailMessage, MimeMessage message) throws MessagingException {
		// A multipart container is used even without attachments, so the body text is always its
		// first part; null or empty attachment lists add nothing.
		Multipart multipart = new MimeMultipart();

		BodyPart messageBodyPart = new MimeBodyPart();
		// The content type is the message's MIME label with a UTF-8 charset, for example
		// text/html; charset=utf-8.
		messageBodyPart.setContent(mailMessage.getBody(),
				mailMessage.getMimeType().getLabel() + "; charset=utf-8");
		multipart.addBodyPart(messageBodyPart);

		if (mailMessage.getAttachments() != null && mailMessage.getAttachments().size() > 0) {
			addAttachments(mailMessage, multipart);
		}

		message.setContent(multipart);
	}

	private static void addHeaders(Message message, Headers headers) throws MessagingException {
		// Null headers add nothing; each value is appended with addHeader, so a name with two
		// values produces two header lines.
		if (headers != null) {
			for (String headerName : headers.getHeaderNames()) {
				for (String headerValue : headers.getHeaderValues(headerName)) {
					message.addHeader(headerName, headerValue);
				}
			}
		}
	}

	private static void addAttachments(MailMessage mailMessage, Multipart multipart) throws MessagingException {
		for (MailAttachment mailAttachment : mailMessage.getAttachments()) {
			// Attachments without a URI are skipped silently.
			if (mailAttachment.getUri() != null) {
				DataSource dataSource = createDataSource(mailAttachment);
				BodyPart attachmentPart = new MimeBodyPart();

				String fileName = dataSource.getName();
				String fileExtension = getAttachmentFileExtension(mailAttachment);
				// Appends the extension guessed from the content type unless the lower-cased name
				// already ends with it: content type image/png with name photo gives photo.png,
				// while photo.PNG is kept as is.
				if (fileExtension != null && !fileName.toLowerCase().endsWith(fileExtension)) {
					fileName = fileName + "." + fileExtension;
				}
				attachmentPart.setFileName(fileName);
				attachmentPart.setDataHandler(new DataHandler(dataSource));

				if (mailAttachment.isInline()) {
					// Inline parts get a Content-ID of the attachment name in angle brackets,
					// which an HTML body can reference as cid:name.
					attachmentPart.setHeader("Content-ID", MessageFormat.format("<{0}>", mailAttachment.getName()));
				}
				multipart.addBodyPart(attachmentPart);
			}
		}
	}

	private static String getAttachmentFileExtension(MailAttachment mailAttachment) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// Returns null when the MIME type has no known extension, which addAttachments treats as
		// leaving the name unchanged.
		return mime.getExtensionFromMimeType(mailAttachment.getContentType());
	}

	private static DataSource createDataSource(MailAttachment mailAttachment) {
		// Reads the file at the URI's path but reports the attachment name as its file name.
		return new NamedFileDataSource(mailAttachment.getUri().getPath(), mailAttachment.getName());
	}

	private static Message.RecipientType getRecepientType(MessageContactBinding recepientType) {
		Message.RecipientType type;
		switch (recepientType) {
		case TO:
			type = Message.RecipientType.TO;
			break;
		case CC:
			type = Message.RecipientType.CC;
			break;
		case BCC:
			type = Message.RecipientType.BCC;
			break;
		// Any other binding value is rejected with the full list of supported values; a null
		// binding fails with NullPointerException at the switch.
		default:
			throw new IllegalArgumentException(MessageFormat.format(
					"Unsupported recepient type: {0}. Supported Types: {1}", recepientType.name(), Arrays.deepToString(MessageContactBinding.values())));
		}
		return type;
	}
}

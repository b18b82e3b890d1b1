/*
 * Walks a mail message's MIME tree depth first, collecting plain and HTML body text and
 * attachments into a builder, then produces MessageData with body text, MIME type, preview text,
 * attachments and counts. Attachment bytes are stored through the ContentLoader only when it
 * agrees, and the message counts as full only when it is a UIDMessage. The build step prefers HTML
 * for the body and plain text for the preview. For messages with no HTML, all attachments are
 * treated as regular ones.
 */
package com.lanrinix.mail.transport.receiver;

import android.net.Uri;
import android.util.Log;

import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MimeType;
import com.lanrinix.mail.service.ContentLoader;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.util.HtmlConverter;
import com.lanrinix.mail.util.RegexUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class MailContentParser {
	
	private static final String TAG = MailContentParser.class.getSimpleName();
	/**
	 * Upper bound, in characters, of the preview text.
	 */
	private static final int MAX_INCUT_LENGTH = 240;
	private static final int MAX_CHARS_PER_LINE = 80;
	private static final String ERR_UNSUPPORTED_ENCODING = "Unable to extract message text due to unsupported encoding: {0}";
	private final ContentLoader contentLoader;
	
	public MailContentParser(ContentLoader contentLoader) {
		this.contentLoader = contentLoader;
	}
	
	/**
	 * IO errors while reading parts are wrapped in MessagingException, so callers handle one
	 * exception type besides the storage one.
	 */
	public MessageData parse(Message message) throws MessagingException, NotEnoughStorageSpaceException {
		boolean isFullMessage = message instanceof UIDMessage;
		MessageDataBuilder builder = new MessageDataBuilder();
		builder.setFullMessage(isFullMessage);
		
		try {
			parsePart(builder, message, 0);
		} catch (IOException ex) {
			throw new MessagingException("IO Error while getting content of parts", ex);
		}
		return builder.build();
	}
	
	/**
	 * level is the nesting depth. A part at depth 0 that is neither plain nor HTML text nor
	 * multipart is ignored.
	 */
	private void parsePart(MessageDataBuilder builder, Part part, int level) throws MessagingException, IOException, NotEnoughStorageSpaceException {
		// Dispatch on the content type of the part. Only plain and HTML text can be the body; a
		// nested one marked as an attachment, and other nested text, are handled as attachments below.
		if ((part.isMimeType("text/plain") || part.isMimeType("text/html")) && (level == 0 || !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))) {
			// Setters overwrite, so the last plain or HTML part visited wins. A text part inside a
			// forwarded message therefore replaces the outer body text.
			if (part.isMimeType("text/plain")) {
				try {
					builder.setPlainBodyContent(part.getContent());
				} catch (UnsupportedEncodingException ex) {
					String logMessage = MessageFormat.format(ERR_UNSUPPORTED_ENCODING, ex.getMessage());
					Log.w(TAG, logMessage, ex);
					builder.setPlainBodyContent(logMessage);
				} catch (IOException e) {
					String message = e.getMessage();
					if (message != null && message.contains("encoding")) {
						String logMessage = MessageFormat.format(ERR_UNSUPPORTED_ENCODING, e.getMessage());
						Log.w(TAG, logMessage, e);
						builder.setPlainBodyContent(logMessage);
					} else {
						throw e;
					}
				}
			} else if (part.isMimeType("text/html")) {
				try {
					builder.setHtmlBodyContent(part.getContent());
				} catch (UnsupportedEncodingException ex) {
					String logMessage = MessageFormat.format(ERR_UNSUPPORTED_ENCODING, ex.getMessage());
					Log.w(TAG, logMessage, ex);
					builder.setHtmlBodyContent(logMessage);
				} catch (IOException e) {
					String message = e.getMessage();
					if (message != null && message.contains("encoding")) {
						String logMessage = MessageFormat.format(ERR_UNSUPPORTED_ENCODING, e.getMessage());
						Log.w(TAG, logMessage, e);
						builder.setHtmlBodyContent(logMessage);
					} else {
						throw e;
					}
				}
			}

		} else if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			int count = mp.getCount();
			// Children are parsed one level deeper, so their non-text parts and attached text
			// become attachments.
			level++;
			for (int i = 0; i < count; i++) {
				BodyPart bodyPart = mp.getBodyPart(i);
				parsePart(builder, bodyPart, level);
			}
			level--;

		} else if (part.isMimeType("message/rfc822")) {
			level++;
			// The content of a message/rfc822 part is the embedded message. Its attachments join
			// this message's list.
			Part subPart = (Part) part.getContent();
			parsePart(builder, subPart, level);
			level--;
		} else if (level != 0) {
			// Other nested parts (not plain or HTML text, or text marked as an attachment) become
			// inline or regular attachments
			String fileName = RegexUtil.sanitizeName(part.getFileName());
			String contentType = RegexUtil.extractContentType(part.getContentType());
			int size = part.getSize();
			String contentId = RegexUtil.extractContentId(part.getHeader("Content-ID"));
			String disposition = part.getDisposition();
			
			// A part is inline when its disposition says so or when the HTML seen so far
			// references its Content-ID. Because of tree order, an image without a disposition
			// that comes before the HTML part lands in the regular-attachment branch.
			if ((disposition != null && disposition.equalsIgnoreCase("inline")) || builder.isContentReferencedByBody(contentId)) {
				Uri contentUri = null;
				if (contentLoader.canFetchContent(part, builder.isFullMessage())) {
					contentUri = contentLoader.storeContent(part); 
				}
				
		    	// Without a Content-ID, the inline attachment is named by its file name.
		    	contentId = (contentId == null) ? fileName : contentId;
		    	builder.addInlineAttachment(contentId, fileName, contentUri, contentType, size);
			} else if (disposition == null || disposition.equalsIgnoreCase("attachment")) {
				Uri contentUri = null;
				if (contentLoader.canFetchContent(part, builder.isFullMessage())) {
					contentUri = contentLoader.storeContent(part); 
				}
				
		    	builder.addMailAttachment(fileName, contentUri, contentType, size);
			}
		}
	}

	/**
	 * Collects body text and attachments during the walk. attachmentCounter counts both inline and
	 * regular attachments.
	 */
	private static class MessageDataBuilder {
		private final MessageData data;
		private String plainBodyText;
		private String htmlBodyText;
		private int attachmentCounter;
		private boolean isFullMessage;

		public MessageDataBuilder() {
			data = new MessageData();
			attachmentCounter = 0;
		}
		
		public void setFullMessage(boolean isFullMessage) {
			this.isFullMessage = isFullMessage;
		}
		
		public boolean isFullMessage() {
			return isFullMessage;
		}
		
		/**
		 * Content that is not a String, such as a stream, leaves the body text unchanged.
		 */
		public void setPlainBodyContent(Object content) {
			if (content instanceof String) {
				plainBodyText = (String)content;
			}
		}
		
		public void setHtmlBodyContent(Object content) {
			if (content instanceof String) {
				htmlBodyText = (String)content;
			}
		}
		
		private MailAttachment createMailAttachment(String name, String fileName, Uri contentUri, String contentType, int size, boolean isInline) {
			MailAttachment attachment = new MailAttachment();
			attachment.setMessageId(-1L);
			attachment.setName(name);
			attachment.setFileName(fileName);
			attachment.setUri(contentUri);
			attachment.setContentType(contentType);
			attachment.setSize(size);
			attachment.setInline(isInline);
	    	return attachment;
		}
		
		public void addInlineAttachment(String name, String fileName, Uri contentUri, String contentType, int size) {
			data.addAttachment(createMailAttachment(name, fileName, contentUri, contentType, size, true));
			data.incrementInlineAttachmentCount();
			attachmentCounter++;
		}
		
		public void addMailAttachment(String fileName, Uri contentUri, String contentType, int size) {
			data.addAttachment(createMailAttachment(fileName, fileName, contentUri, contentType, size, false));
			data.incrementMailAttachmentCount();
			attachmentCounter++;
		}
		
		/**
		 * HTML wins over plain text. With neither, the data keeps its default empty body and
		 * TEXT_PLAIN.
		 */
		private void updateBodyText() {
			if (htmlBodyText != null) {
				data.setBodyText(htmlBodyText);
				data.setMimeType(MimeType.TEXT_HTML);
			} else if (plainBodyText != null) {
				data.setBodyText(plainBodyText);
				data.setMimeType(MimeType.TEXT_PLAIN);
			}
		}
		
		/**
		 * Plain text is preferred for the preview, since it can be cleaned line by line. HTML is
		 * converted to text, trimmed, cut to 240 characters, and then has its whitespace
		 * collapsed, so the result may be shorter than 240. With no text at all, the preview is
		 * "".
		 */
		private void updateIncutText() {
			String incutText = "";
			
			if (plainBodyText != null) {
				incutText = calculateContentPreview(plainBodyText);
			} else if (htmlBodyText != null) {
				incutText = HtmlConverter.htmlToText(htmlBodyText).trim();
				incutText = incutText.substring(0,
						Math.min(incutText.length(), MailContentParser.MAX_INCUT_LENGTH)).replaceAll("\\s+", " ");
			}
			
			data.setIncutText(incutText);
		}
		
		/**
		 * Only the first 8196 characters are scanned. The line-anchored removals must run before
		 * the newlines are collapsed, because they depend on line structure. Example: "Thanks!\n>
		 * quoted line\n-- \nSignature" loses its signature and then the quote line, becoming
		 * "Thanks!\n\n", and after the newlines are collapsed and trimmed it is "Thanks!".
		 */
		public static String calculateContentPreview(String text) {
			if (text == null) {
				return null;
			}
			
			final int maxSourceSize = 8196;
			if (text.length() > maxSourceSize) {
				text = text.substring(0, maxSourceSize);
			}
			
			text = text.replaceAll("(?ms)^-- [\\r\\n]+.*", ""); // cut signature footer
			text = text.replaceAll("(?m)^----.*?$", ""); // cut newsletter text
			text = text.replaceAll("(?m)^[#>].*$", ""); // remove quotes
			text = text.replaceAll("(?m)^On .*wrote.?$", ""); // remove quote attribution lines
			text = text.replaceAll("(?m)^.*\\w+:$", ""); // remove headers like 'From:'
			text = text.replaceAll("\\s*([-=_]{30,}+)\\s*", " "); // collapse long separator lines
			text = text.replaceAll("https?://\\S+", "..."); // replace links
			text = text.replaceAll("(\\r|\\n)+", " "); // remove transition to the next line
			text = text.replaceAll("\\s+", " "); // remove duplication of space characters
			text = text.trim();
			
			if (text.length() > MailContentParser.MAX_INCUT_LENGTH) {
				text = text.substring(0, MailContentParser.MAX_INCUT_LENGTH);
			}
			
			return text;
		}
		
		/**
		 * For plain-text results, the inline count is zeroed, every attachment is marked
		 * non-inline, and the regular count becomes the total. Two inline attachments and one
		 * regular one thus give counts 0 and 3.
		 */
		public MessageData build() {
			updateBodyText();
			updateIncutText();
			
			if (data.getMimeType() == MimeType.TEXT_PLAIN) {
				data.inlineAttachmentCount = 0;
				data.mailAttachmentCount = attachmentCounter;
				
				for (MailAttachment attachment : data.getAttachments()) {
					attachment.setInline(false);
				}
			}
	    	
	    	return data;
		}
		
		/**
		 * A plain substring test on "cid:" plus the id, against the HTML collected so far.
		 */
		boolean isContentReferencedByBody(String contentId) {
			return contentId != null && htmlBodyText != null && htmlBodyText.contains("cid:" + contentId);
		}
	}
	
	/**
	 * Result of one parse. Its mutators are package-private, so only the parser fills it. When no
	 * text part exists, the defaults leave an empty body with TEXT_PLAIN, and build always sets
	 * the preview.
	 */
	public static class MessageData {
		int inlineAttachmentCount;
		int mailAttachmentCount;
		private String incutText;
		private String bodyText = "";
		private MimeType mimeType = MimeType.TEXT_PLAIN;
		private final Collection<MailAttachment> attachments = new ArrayList<MailAttachment>();
		
		MessageData() {
			inlineAttachmentCount = 0;
			mailAttachmentCount = 0;
		}

		public String getBodyText() {
			return bodyText;
		}
		
		void setBodyText(String bodyText) {
			this.bodyText = bodyText;
		}
		
		public String getIncutText() {
			return incutText;
		}

		void setIncutText(String incutText) {
			this.incutText = incutText;
		}
		
		public MimeType getMimeType() {
			return mimeType;
		}

		void setMimeType(MimeType mimeType) {
			this.mimeType = mimeType;
		}
		
		public int getInlineAttachmentCount() {
			return inlineAttachmentCount;
		}
		
		void incrementInlineAttachmentCount() {
			inlineAttachmentCount++;
		}
		
		public int getMailAttachmentCount() {
			return mailAttachmentCount;
		}
		
		void incrementMailAttachmentCount() {
			mailAttachmentCount++;
		}
		
		public Collection<MailAttachment> getAttachments() {
			return attachments;
		}
		
		void addAttachment(MailAttachment attachment) {
			attachments.add(attachment);
		}
	}
}

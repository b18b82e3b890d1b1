/*
 * Content loader bound to one MailAttachment model: it agrees to load only the MIME part whose
 * name, content type and size match that model, and it writes the stored file's Uri back onto the
 * model. Storing and cleanup are inherited, so deleteLoadedContent also removes the files loaded
 * here.
 */
package com.lanrinix.mail.transport.receiver;

import android.net.Uri;

import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.util.RegexUtil;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Strategy for loading content of attachments. It is used to assosiate loaded files
 * with appropriate models
 * 
 */
public class AttachmentContentLoader extends DefaultContentLoader {

	private final MailAttachment attachment;
	
	public AttachmentContentLoader(MailClientFilesManager filesManager, MailAttachment attachment) {
		super(filesManager);
		this.attachment = attachment;
	}
	
	@Override
	public boolean canFetchContent(Part part, boolean isFullMessage) throws MessagingException {
		String disposition = part.getDisposition();
		String fileName = RegexUtil.sanitizeName(part.getFileName());
		String contentId = RegexUtil.extractContentId(part.getHeader("Content-ID"));
		String contentType = RegexUtil.extractContentType(part.getContentType());
		int size = part.getSize();

		String name;
		// Uses the Content-ID as the name for parts with no file name or with inline disposition.
		// For example, an inline image with Content-ID "img1" and file name "a.png" matches an
		// attachment named "img1", while the same part with disposition "attachment" matches
		// "a.png".
		if (contentId != null && (part.getFileName() == null || disposition != null && disposition.equalsIgnoreCase("inline"))) {
			name = contentId;
		} else {
			name = fileName;
		}

    	// Unlike the default loader, the full-message flag is ignored; all three values must be
    	// equal, so a part whose size differs from the stored size is never loaded.
    	return attachment.getName().equals(name) &&
    			attachment.getContentType().equals(contentType) &&
    			attachment.getSize() == size;
	}
	
	@Override
	public Uri storeContent(Part part) throws MessagingException, IOException, NotEnoughStorageSpaceException {
		// The superclass records the Uri for later deletion; the model's Uri is only replaced when
		// something was actually stored.
		Uri loadedContentUri = super.storeContent(part);
		if (loadedContentUri != null) {
			attachment.setUri(loadedContentUri);
		}
		return loadedContentUri;
	}
}

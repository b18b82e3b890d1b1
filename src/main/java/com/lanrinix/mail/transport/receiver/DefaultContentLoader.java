/*
 * Content loader that downloads a part only when the message was fetched in full. It writes the
 * part's bytes through the files manager under the sanitized file name and returns a file Uri.
 * Every Uri it returns is remembered, so deleteLoadedContent can later remove the files written by
 * this instance.
 */
package com.lanrinix.mail.transport.receiver;

import android.net.Uri;

import com.lanrinix.mail.service.ContentLoader;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.util.RegexUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Strategy for loading content of mail items
 * 
 */
public class DefaultContentLoader implements ContentLoader {

	private static final String TAG = DefaultContentLoader.class.getSimpleName();
	private final MailClientFilesManager filesManager;
	private final List<Uri> loadedContentUris;
	
	public DefaultContentLoader(MailClientFilesManager filesManager) {
		this.filesManager = filesManager;
		loadedContentUris = new ArrayList<Uri>();
	}
	
	@Override
	public boolean canFetchContent(Part part, boolean isFullMessage) throws MessagingException {
		// The parser passes true only for UIDMessage instances, whose whole body was fetched, so
		// header-only messages never trigger downloads.
		return isFullMessage;
	}
	
	@Override
	public Uri storeContent(Part part) throws MessagingException, IOException, NotEnoughStorageSpaceException {
		String fileName = RegexUtil.sanitizeName(part.getFileName());
		String absoluteFilePath = null;
		
		
		Object content = part.getContent();
		// A stream is stored directly. String content, as from text parts, is stored from
		// getInputStream to keep its raw bytes. Any other content, such as a Multipart, leaves the
		// path null, and the method returns null.
		if (content instanceof InputStream) {
			InputStream partInputStream = (InputStream) part.getContent();
			absoluteFilePath = filesManager.storeAttachment(fileName, partInputStream);
		} else if (content instanceof String) {
			absoluteFilePath = filesManager.storeAttachment(fileName, part.getInputStream());
		}
		
		Uri contentUri = null;
		if (absoluteFilePath != null) {
			contentUri = Uri.fromFile(new File(absoluteFilePath));
			// Only successfully stored files are tracked for deletion.
			loadedContentUris.add(contentUri);
		}
		return contentUri;
	}
	
	@Override
	public void deleteLoadedContent() {
		// Files that are already gone are skipped, and the list is not cleared, so a second call
		// deletes nothing more.
		for (Uri loadedContentUri : loadedContentUris) {
			File file = new File(loadedContentUri.getPath());
			if (file.exists()) {
				file.delete();
			}
		}
	}
}

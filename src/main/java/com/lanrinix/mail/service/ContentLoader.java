/*
 * Declares how a message part is checked as fetchable, stored and returned as a Uri, and how
 * loaded content is deleted.
 */
package com.lanrinix.mail.service;

import android.net.Uri;

import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

public interface ContentLoader {

    boolean canFetchContent(Part part, boolean fromFetchAction) throws MessagingException;

    Uri storeContent(Part part) throws MessagingException, IOException, NotEnoughStorageSpaceException;

    void deleteLoadedContent();

}

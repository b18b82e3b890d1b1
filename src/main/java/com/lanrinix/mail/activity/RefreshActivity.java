/*
 * Runs one pass in onCreate: if a ServiceProvider exists, it walks every stored contact and asks
 * ThumbnailImageHelper for the avatar of each contact whose bitmap is in the memory cache. It then
 * finishes without ever setting a layout.
 */
package com.lanrinix.mail.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.service.BitmapCacheService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

/**
 * Shown without UI after a settings task may have changed contact avatars. It re-reads the
 * avatars already in the bitmap cache, so other screens do not keep showing old ones, and
 * finishes at once.
 */
public class RefreshActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The refresh runs synchronously on the main thread, before finish, so every contact is
        // checked before the activity closes.
        refreshCachedAvatars();
        finish();
    }

    private void refreshCachedAvatars() {
        ServiceProvider serviceProvider = ServiceProvider.getInstance();
        // Without a ServiceProvider instance there is no cache or contact list to read, so nothing
        // is done.
        if (serviceProvider == null) {
            return;
        }
        BitmapCacheService cacheService = serviceProvider.getBitmapCacheService();
        for (MailContact contact : serviceProvider.getMailContactsService().findAll()) {
            // Only contacts whose bitmap is already in the memory cache are reloaded; all others
            // are skipped, so no new avatars are loaded here.
            if (cacheService.getContactBitmapFromMemCache(contact.getId()) != null) {
                ThumbnailImageHelper.getContactAvatar(contact.getId(), false);
            }
        }
    }
}

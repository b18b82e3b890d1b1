/*
 * Keeps decoded bitmaps in an in-memory LRU cache sized to one eighth of the heap limit and
 * measured in kilobytes. Callers store and fetch bitmaps by string key. The long and folder-kind
 * overloads convert their key to a string. The contact and folder-icon methods also add a fixed
 * prefix, so their entries are kept apart from plain keys. getDefaultPhoto decodes the default
 * photo resource on demand and serves it from the cache while it stays there.
 */
package com.lanrinix.mail.service;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailFolder;

public class BitmapCacheService {

	private LruCache<String, Bitmap> cache;
	
	private Resources resources;
	
	/**
	 * The heap limit is expressed in KB. For example, a 64 MB limit gives 65536, which makes
	 * cacheSize 8192 KB.
	 */
	private final int maxMemory = (int) Runtime.getRuntime().maxMemory() / 1024;
	// Use 1/8th of the available memory for this memory cache.
	private final int cacheSize = maxMemory / 8;
	public static final String CONTACT_BITMAP_KEY_PREFIX = "CONTACT";
	public static final String FOLDER_ICON_KEY_PREFIX = "FOLDER_ICON";
	public static final String ICON_KEY_PREFIX = "ICON";
	public static final String ACCOUNT_BITMAP_KEY_PREFIX = "ACCOUNT";

	

	public BitmapCacheService(Resources resources) {
		super();
		this.resources = resources;

		// Field initializers have already set cacheSize by the time this runs. sizeOf counts each
		// bitmap in whole KB by integer division, so a 100x100 ARGB_8888 bitmap of 40000 bytes
		// counts as 39. Older platforms derive the byte count from row bytes times height.
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than number of items.
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() / 1024
						: bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public void addBitmapToMemoryCache(long key, Bitmap bitmap) {
		addBitmapToMemoryCache(String.valueOf(key), bitmap);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(long key) {
		return getBitmapFromMemCache(String.valueOf(key));
	}
	
	public Bitmap getBitmapFromMemCache(String key) {
		return cache.get(key);
	}


	/**
	 * Contact keys get the CONTACT prefix, so 42 is stored as CONTACT42 and never matches the
	 * plain key 42.
	 */
	public void addContactBitmapToMemoryCache(long key, Bitmap bitmap) {
		addContactBitmapToMemoryCache(String.valueOf(key), bitmap);
	}

	public void addContactBitmapToMemoryCache(String key, Bitmap bitmap) {
		addBitmapToMemoryCache(CONTACT_BITMAP_KEY_PREFIX + key, bitmap);
	}

	public Bitmap getContactBitmapFromMemCache(long key) {
		return getContactBitmapFromMemCache(String.valueOf(key));
	}

	public Bitmap getContactBitmapFromMemCache(String key) {
		return getBitmapFromMemCache(CONTACT_BITMAP_KEY_PREFIX + key);
	}


	public void addFolderIconToMemoryCache(MailFolder.Kind key, Bitmap bitmap) {
		addFolderIconToMemoryCache(String.valueOf(key), bitmap);
	}

	public void addFolderIconToMemoryCache(String key, Bitmap bitmap) {
		addBitmapToMemoryCache(FOLDER_ICON_KEY_PREFIX + key, bitmap);
	}

	public Bitmap getFolderIconFromMemCache(MailFolder.Kind key) {
		return getFolderIconFromMemCache(String.valueOf(key));
	}

	public Bitmap getFolderIconFromMemCache(String key) {
		return getBitmapFromMemCache(FOLDER_ICON_KEY_PREFIX + key);
	}

	public Bitmap getDefaultPhoto() {
		// The drawable resource ID itself serves as a plain numeric key. If the entry was evicted
		// or never added, the resource is decoded again and put back.
		Bitmap defaultPhoto = getBitmapFromMemCache(R.drawable.default_photo);
		if (defaultPhoto == null) {
			defaultPhoto = BitmapFactory.decodeResource(resources, R.drawable.default_photo);
			addBitmapToMemoryCache(R.drawable.default_photo, defaultPhoto);
		}
		return defaultPhoto;
	}

}

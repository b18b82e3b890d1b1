/*
 * Static bitmap helpers for contact avatars and picked images. Images are decoded from a file
 * path, a content Uri, bytes or a stream; they are scaled, center-cropped or rotated by EXIF
 * orientation, and encoded back to PNG bytes. getContactAvatar combines the bitmap cache from
 * ServiceProvider with the avatar bytes kept by the contacts service. getScaledBitmap followed by
 * getCroppedBitmap gives a square thumbnail: the shorter side is set to the target size, then the
 * centered square is cut.
 */
package com.lanrinix.mail.view.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.service.BitmapCacheService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for decoding, scaling and cropping images and for contact avatars.
 */
public class ThumbnailImageHelper {

    private ThumbnailImageHelper() {
    }

    /**
     * With useCache false the avatar is read from the DB even if cached, and the cache entry is
     * replaced. Contacts without an avatar get the default photo, which is not cached per contact.
     */
    public static Bitmap getContactAvatar(long contactId, boolean useCache) {
        ServiceProvider serviceProvider = ServiceProvider.getInstance();
        BitmapCacheService cacheService = serviceProvider.getBitmapCacheService();
        Bitmap avatar = useCache ? cacheService.getContactBitmapFromMemCache(contactId) : null;
        if (avatar == null) {
            avatar = getBitmapFromBytes(serviceProvider.getMailContactsService().getAvatar(contactId));
            if (avatar == null) {
                // The default photo is returned without being cached under this contact. An avatar
                // stored later is therefore read on the next call and is not hidden by a cached
                // placeholder.
                avatar = cacheService.getDefaultPhoto();
            } else {
                cacheService.addContactBitmapToMemoryCache(contactId, avatar);
            }
        }
        return avatar;
    }

    public static int dpToPx(DisplayMetrics displayMetrics, int dp) {
        // Math.round rounds halves up, so 15 dp at density 1.5 is 22.5 and gives 23 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Returns null when the uri has no local file behind it.
     */
    public static String getImageFilePathFromUri(Uri uri, ContentResolver contentResolver) {
        if (uri == null) {
            return null;
        }
        // A file uri already holds the path. Other uris are resolved through the media DATA
        // column, and a provider error, a missing row or a missing column gives null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            DbUtils.close(cursor);
        }
        return null;
    }

    /**
     * Returns null when the path is null or the EXIF orientation needs no rotation.
     */
    public static Matrix getRotationMatrix(String imagePath) throws IOException {
        if (imagePath == null) {
            return null;
        }
        int degrees;
        // Only the three pure rotations produce a matrix; normal, undefined and mirrored
        // orientations give null. A file ExifInterface cannot read raises the IOException.
        switch (new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return matrix;
    }

    public static Bitmap getBitmapFromFile(String filePath) {
        return filePath == null ? null : BitmapFactory.decodeFile(filePath);
    }

    public static Bitmap getBitmapFromFile(Uri fileUri, ContentResolver contentResolver) {
        InputStream is = null;
        try {
            is = contentResolver.openInputStream(fileUri);
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Decodes the stream subsampled and scaled so that it covers width x height, keeping the
     * aspect ratio. The stream is closed. Returns null if it is not an image.
     */
    public static Bitmap createScaledBitmapFromStream(InputStream is, int width, int height) throws IOException {
        byte[] bytes;
        try {
            // The stream is read fully into memory because the image is decoded twice, once for
            // bounds and once for pixels, and an InputStream cannot generally be rewound.
            bytes = IOUtils.toByteArray(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        // Doubles the sample size while the next halving still covers both targets. For 4000x3000
        // to 500x500: 2 gives 2000x1500 and 4 gives 1000x750, but 8 would give only 375 rows, so
        // the loop stops at 4.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return null;
        }
        // Taking the larger ratio makes the result cover the target in both directions. For
        // 1000x750 to 500x500 that is max(0.5, 0.667), giving 667x500.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scale(bitmap, scale);
    }

    /**
     * Scales so that the shorter side equals size, keeping the aspect ratio.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        // For 200x150 with size 115, the scale is 115/150, giving 153x115. getCroppedBitmap then
        // cuts 115x115 starting 19 px from the left.
        return scale(bitmap, (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight()));
    }

    /**
     * Crops the centered square.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);
        return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
    }

    public static Bitmap getBitmapFromBytes(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] getBitmapBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    private static Bitmap scale(Bitmap bitmap, float scale) {
        // Each side is rounded and kept at 1 or more, because createScaledBitmap rejects the zero
        // width or height that a tiny scale could produce.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

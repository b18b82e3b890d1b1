/*
 * Image button for one mail attachment. Its background starts as a theme-colored circle with an
 * icon chosen by MIME type, and while it shows that default it follows theme changes as an
 * appearance observer. When the attachment is loaded and looks like an image, a background task
 * builds a rotated, scaled and cropped thumbnail that replaces the background. After that the
 * button stops observing, so later theme changes cannot overwrite the thumbnail. Clicks are
 * forwarded to an optional listener together with the button itself.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceProvider;

import java.io.IOException;

public class AttachmentButton extends ImageButton implements View.OnClickListener, AppearanceObserver {

    private final MailAttachment attachment;
    /**
     * Null means clicks are ignored.
     */
    private AttachmentButtonClickListener listener;
    /**
     * Non-null only while subscribed: it is null when the context is not an AppearanceProvider,
     * and it is reset to null once a thumbnail is shown.
     */
    protected AppearanceObservable appearance;

    public AttachmentButton(Context context, MailAttachment attachment, boolean attachmentIsLoaded) {
        super(context);
        assignClickListener();
        // attachment must be assigned before setDefaultBackground, whose icon lookup reads its
        // URI.
        this.attachment = attachment;
        Uri attachmentUri = attachment.getUri();
        subscribeOnAppearance();

        // The red cross is the foreground image; any background set later, default or thumbnail,
        // sits behind it.
        setImageResource(R.drawable.red_cross);
        setDefaultBackground();

        // Without a loaded file the button keeps the default background.
        if (attachmentIsLoaded) {
            prepareFilePreview(attachmentUri);
        }
    }

    private void setDefaultBackground() {
        // setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(getDefaultAttachmentDrawable());
        } else {
            setBackground(getDefaultAttachmentDrawable());
        }
    }

    private void subscribeOnAppearance() {
        if (getContext() instanceof AppearanceProvider) {
            appearance = ((AppearanceProvider) getContext()).getAppearance();
            appearance.addObserver(this);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the subscription on finalization if a thumbnail has not already done so.
        if (appearance != null) {
            appearance.removeObserver(this);
        }
        super.finalize();
    }

    private void assignClickListener() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onAttachmentButtonClick(this);
        }
    }

    public void setOnAttachmentButtonClickListener(AttachmentButtonClickListener listener) {
        this.listener = listener;
    }

    public MailAttachment getAttachment() {
        return attachment;
    }

    /**
     * Prepare attachment preview
     *
     * @param fileUri uri of the file
     */
    public void prepareFilePreview(Uri fileUri) {
        // An image is either a URI string ending in .jpg or .png or a resolver type starting with
        // image/. A URI ending in x.png passes even when the resolver returns no type. Anything
        // else keeps the default background.
        String mimetype = getContext().getContentResolver().getType(fileUri);
        //Check if file is image
        if (fileUri.toString().endsWith(".jpg") || fileUri.toString().endsWith(".png") || (mimetype != null && mimetype.startsWith("image/"))) {
            new PreparePreviewTask().execute(fileUri);
        }
    }

    private class PreparePreviewTask extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Uri... params) {
            // No URI yields a null result, which onPostExecute ignores.
            if (params.length == 0) {
                return null;
            }
            Uri fileUri = params[0];
            Bitmap previewImage;

            previewImage = ThumbnailImageHelper.getBitmapFromFile(fileUri, getContext().getContentResolver());

            Matrix rotationMatrix = null;
            // A failed path lookup or orientation read leaves the matrix null and the thumbnail
            // unrotated.
            try {
                String filePath = ThumbnailImageHelper.getImageFilePathFromUri(fileUri, getContext().getContentResolver());
                rotationMatrix = ThumbnailImageHelper.getRotationMatrix(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (rotationMatrix != null) {
                // The rotation is applied to the full bitmap before scaling, with filtering on.
                previewImage = Bitmap.createBitmap(previewImage, 0, 0, previewImage.getWidth(), previewImage.getHeight(), rotationMatrix, true);
            }

            // The target size is 45 dp converted to pixels for this display.
            int imageSize = ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 45);
            previewImage = ThumbnailImageHelper.getScaledBitmap(previewImage, imageSize);

            return ThumbnailImageHelper.getCroppedBitmap(previewImage);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves both the default background and the appearance subscription in
            // place.
            if (result != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    setBackgroundDrawable(new BitmapDrawable(getResources(), result));
                } else {
                    setBackground(new BitmapDrawable(getResources(), result));
                }
                // Unsubscribing here keeps updateAppearance from replacing the thumbnail with the
                // default circle on a later theme change.
                if (appearance != null) {
                    appearance.removeObserver(AttachmentButton.this);
                    appearance = null;
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Attachment default color cicle background with appropriate icon in the center
     */
    private Drawable getDefaultAttachmentDrawable() {
        // mutate() gives this button its own drawable state, so setColor does not recolor other
        // users of the same circle resource.
        GradientDrawable backgroundCircle = (GradientDrawable) getResources().getDrawable(R.drawable.default_color_circle).mutate();
        int themeColor = getResources().getColor(R.color.ThemeGreen);

        // ThemeGreen is used unless the context is a ThemeActivity, whose current theme color
        // takes over.
        if (getContext() instanceof ThemeActivity)
            themeColor = ((ThemeActivity) getContext()).getAppearance().getThemeColor();
        backgroundCircle.setColor(themeColor);
        Drawable icon = getAttachmentIcon();
        // Layer order puts the icon on top of the circle.
        return new LayerDrawable(new Drawable[]{backgroundCircle, icon});
    }

    /**
     * Finds appropriate attachment icon according to file type
     */
    private Drawable getAttachmentIcon() {
        Drawable icon;
        String mimetype = null;
        if (attachment.getUri() != null) {
            mimetype = getContext().getContentResolver().getType(attachment.getUri());
        }
        // The generic icon is the fallback for a null URI, a null type or any type not matched
        // below.
        icon = getResources().getDrawable(R.drawable.attachment_icon_centered);

        if (mimetype != null) {
            // startsWith also matches types that carry parameters, so "application/msword;
            // name=a.doc" still picks the Word icon. Among the Excel checks, the first prefix
            // already covers the vnd.ms-excel.* types listed after it.
            if (mimetype.startsWith("application/msword")
                    || mimetype.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    || mimetype.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.template")
                    || mimetype.startsWith("application/vnd.ms-word.document.macroEnabled.12")
                    || mimetype.startsWith("application/vnd.ms-word.template.macroEnabled.12")) {
                icon = getResources().getDrawable(R.drawable.attachment_icon_word_centered);
            } else if (mimetype.startsWith("application/vnd.ms-excel")
                    || mimetype.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    || mimetype.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.template")
                    || mimetype.startsWith("application/vnd.ms-excel.sheet.macroEnabled.12")
                    || mimetype.startsWith("application/vnd.ms-excel.template.macroEnabled.12")
                    || mimetype.startsWith("application/vnd.ms-excel.addin.macroEnabled.12")
                    || mimetype.startsWith("application/vnd.ms-excel.sheet.binary.macroEnabled.12")) {
                icon = getResources().getDrawable(R.drawable.attachment_icon_excel_centered);
            }
        }
        return icon;
    }

    @Override
    public void updateAppearance() {
        // Reached only while subscribed, so it rebuilds the default background with the new theme
        // color and never touches a thumbnail.
        setDefaultBackground();
    }

    /**
     * The button itself is passed so the handler can read its attachment.
     */
    public interface AttachmentButtonClickListener {
        void onAttachmentButtonClick(AttachmentButton view);
    }

}

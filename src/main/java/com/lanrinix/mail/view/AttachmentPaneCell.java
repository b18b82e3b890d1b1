/*
 * Shows one mail attachment as a list cell: its name, its size as text, and either a thumbnail or
 * a theme-colored circle with a type icon. The previews map, keyed by attachment id, supplies the
 * thumbnail file paths. performFill stores the attachment and then fills the views, and the
 * default circle reads that stored attachment to pick its icon, so the order matters. The cell
 * registers with the appearance observable when built, and each appearance change redraws the
 * circle in the new theme color unless a thumbnail is shown.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.helper.FontHelper;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.util.Map;

/**
 * MailCell for displaying attachments
 */
public class AttachmentPaneCell extends MailCell<MailAttachment> implements AppearanceObserver {

    /**
     * The attachment last passed to performFill; getAttachment returns it and the default icon is
     * chosen from it.
     */
    private MailAttachment attachment;
    /**
     * True while this cell's attachment shows a thumbnail; while false, the theme-colored default
     * circle is used and is redrawn on every appearance change.
     */
    private boolean withPreview = false;
    /**
     * Thumbnail file paths keyed by attachment id; a missing key or a file that cannot be decoded
     * leads to the default circle.
     */
    private final Map<Long, String> previews;
    private final AppearanceObservable appearance;

    public AttachmentPaneCell(Context context, Map<Long, String> previews, AppearanceObservable appearance) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cell_attachment_pane, this, true);
        this.previews = previews;
        this.appearance = appearance;
        this.appearance.addObserver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        appearance.removeObserver(this);
        super.finalize();
    }

    @Override
    public void performFill(MailAttachment mailObject) {
        // Must be stored before fill runs, because getAttachmentIcon reads this field rather than
        // fill's parameter when it builds the default circle.
        this.attachment = mailObject;
        this.fill(this, mailObject);
    }

    public MailAttachment getAttachment() {
        return attachment;
    }

    public void fill(MailCell<MailAttachment> cell, MailAttachment attachment) {

        TextView attachmentNameTextView = (TextView) cell.findViewWithId(R.id.attachment_name_textview);
        TextView attachmentSizeTextView = (TextView) cell.findViewWithId(R.id.attachment_size_textview);
        ImageView attachmentPreviewImageView = (ImageView) cell.findViewWithId(R.id.attachment_preview_imageview);

        // Falls back to the attachment's name when no file name is set.
        attachmentNameTextView.setText(attachment.getFileName() == null ? attachment.getName() : attachment.getFileName());
        attachmentSizeTextView.setText(StringUtil.stringFromSize(attachment.getSize(), cell.getResources()));
        // Italic marks an attachment whose content is not loaded yet; loaded ones use the regular
        // face.
        if (ServiceProvider.getInstance().getMailAttachmentService().isAttachmentLoaded(attachment)) {
            FontHelper.applyDefaultTypeFaceToTextView(getContext(), attachmentNameTextView);
        } else {
            FontHelper.applyDefaultItalicTypeFaceToTextView(getContext(), attachmentNameTextView);
        }

        String filePath = previews.get(attachment.getId());
        // Reset on every fill so that a reused cell does not keep the thumbnail state of its
        // previous attachment.
        withPreview = false;

        if (filePath != null) {
            Bitmap preview = ThumbnailImageHelper.getBitmapFromFile(filePath);
            // A path whose file cannot be decoded gives null and is treated the same as having no
            // preview.
            if (preview != null) {
                attachmentPreviewImageView.setImageBitmap(preview);
                withPreview = true;
            }
        }

        if (!withPreview) {
            // Clears any earlier thumbnail so that the circle, which is set as the background, is
            // visible.
            attachmentPreviewImageView.setImageDrawable(null);
            applyDefaultPreview();
        }
    }


    private void applyDefaultPreview() {
        ImageView attachmentPreviewImageView = (ImageView)findViewWithId(R.id.attachment_preview_imageview);
        // setBackground exists only from API 16 (Jelly Bean); older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            attachmentPreviewImageView.setBackgroundDrawable(getDefaultAttachmentDrawable());
        } else {
            attachmentPreviewImageView.setBackground(getDefaultAttachmentDrawable());
        }
    }

    private Drawable getDefaultAttachmentDrawable() {

        // mutate gives this cell its own drawable state, so setting the color does not recolor
        // other views that load the same resource.
        GradientDrawable backgroundCircle = (GradientDrawable) getResources().getDrawable(R.drawable.default_color_circle).mutate();

        // Falls back to the ThemeGreen resource when the context is not a ThemeActivity and so has
        // no appearance to ask.
        int themeColor = getResources().getColor(R.color.ThemeGreen);
        if (getContext() instanceof ThemeActivity) {
            themeColor = ((ThemeActivity) getContext()).getAppearance().getThemeColor();
        }

        backgroundCircle.setColor(themeColor);

        Drawable icon = getAttachmentIcon();

        // Layers draw in array order, so the icon sits on top of the circle.
        return new LayerDrawable(new Drawable[]{backgroundCircle, icon});
    }

    private Drawable getAttachmentIcon() {
        // The type is asked from the content resolver only when the attachment has a URI;
        // otherwise the generic icon is kept.
        String mimetype = null;
        if (attachment.getUri() != null) {
            mimetype = getContext().getContentResolver().getType(attachment.getUri());
        }
        Drawable icon = getResources().getDrawable(R.drawable.attachment_icon_centered);

        if (mimetype != null) {
            // Matching is by prefix, so a type such as application/msword followed by parameters
            // still selects the Word icon; types in neither list keep the generic icon.
            if (mimetype.startsWith("application/msword")
                    || mimetype.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    || mimetype.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.template")
                    || mimetype.startsWith("application/vnd.ms-word.document.macroEnabled.12")
                    || mimetype.startsWith("application/vnd.ms-word.template.macroEnabled.12")) {
                icon = getResources().getDrawable(R.drawable.attachment_icon_word_centered);
            } else {
                if (mimetype.startsWith("application/vnd.ms-excel")
                        || mimetype.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                        || mimetype.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.template")
                        || mimetype.startsWith("application/vnd.ms-excel.sheet.macroEnabled.12")
                        || mimetype.startsWith("application/vnd.ms-excel.template.macroEnabled.12")
                        || mimetype.startsWith("application/vnd.ms-excel.addin.macroEnabled.12")
                        || mimetype.startsWith("application/vnd.ms-excel.sheet.binary.macroEnabled.12")) {
                    icon = getResources().getDrawable(R.drawable.attachment_icon_excel_centered);
                }
            }
        }
        return icon;
    }

    @Override
    public void updateAppearance() {
        // A shown thumbnail is left alone, because only the default circle depends on the theme
        // color.
        if (!withPreview) {
            applyDefaultPreview();
        }
    }
}

/*
 * Image button that carries the MailAttachment it previews, so a click handler can read the
 * attachment back from the clicked view; the field is only set and read, and it stays null until
 * setAttachment is called.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lanrinix.mail.model.MailAttachment;

public class AttachmentPreviewImageButton extends ImageButton {
    private MailAttachment attachment;

    public AttachmentPreviewImageButton(Context context) {
        super(context);
    }

    public AttachmentPreviewImageButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public AttachmentPreviewImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MailAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MailAttachment attachment) {
        this.attachment = attachment;
    }
}

/*
 * Fills an account grid cell from a MailAccount. The contact's avatar and the account color go
 * into the picture frame. The contact's email address is split into a title from getLoginFromEmail
 * and a subtitle made of "@" followed by getHostFromEmail. Each private setter looks up its view
 * in the cell by id and casts it, so the cell layout must contain those ids with matching view
 * types.
 */
package com.lanrinix.mail.view.helper.cellfiller;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.view.MailCell;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

public class AccountCellFiller implements MailCellFiller<MailAccount> {

    @Override
    public void fill(MailCell<MailAccount> cell, MailAccount account) {
        // The account must have a non-null contact; its id selects the avatar.
        setPicture(cell, ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), true));
        setColor(cell, account.getColor());

        MailContact accountContact = account.getContact();
        setTitle(cell, StringUtil.getLoginFromEmail(accountContact.getEmailAddress()));
        setSubtitle(cell, "@" + StringUtil.getHostFromEmail(accountContact.getEmailAddress()));
    }

    private void setPicture(MailCell<MailAccount> cell, Bitmap picture){
        PictureFrame pictureFrame = (PictureFrame) cell.findViewWithId(R.id.account_grid_cell_picture);
        pictureFrame.setPicture(picture);
    }

    private void setColor(MailCell<MailAccount> cell, int color){
        PictureFrame pictureFrame = (PictureFrame) cell.findViewWithId(R.id.account_grid_cell_picture);
        pictureFrame.setPictureBackgroundColor(color);
    }

    private void setTitle(MailCell<MailAccount> cell, String title) {
        TextView titleView = (TextView) cell.findViewWithId(R.id.account_grid_cell_name);
        titleView.setText(title);
    }

    private void setSubtitle(MailCell<MailAccount> cell, String subtitle) {
        TextView subtitleView = (TextView) cell.findViewWithId(R.id.account_grid_cell_domain);
        subtitleView.setText(subtitle);
    }
}

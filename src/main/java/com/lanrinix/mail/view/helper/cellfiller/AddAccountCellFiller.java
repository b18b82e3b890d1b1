/*
 * Fills the grid cell that offers to add an account; this cell has no data object, so fill ignores
 * its Void argument. It shows a fixed icon with the badge hidden and a fully transparent
 * background, plus a localized title. The icon is read from the bitmap cache by resource id, and
 * is decoded and cached on a miss.
 */
package com.lanrinix.mail.view.helper.cellfiller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.service.BitmapCacheService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.MailCell;
import com.lanrinix.mail.view.PictureFrame;

public class AddAccountCellFiller implements MailCellFiller<Void> {

    @Override
    public void fill(MailCell<Void> cell, Void mailObject) {
        setPicture(cell, getIcon(cell.getResources()));
        setTitle(cell, cell.getResources().getString(R.string.add_account));
    }

    private void setPicture(MailCell<Void> cell, Bitmap image){
        PictureFrame imageView = (PictureFrame)cell.findViewWithId(R.id.account_grid_cell_picture);
        imageView.setPicture(image);
        imageView.setBadgeHidden(true);
        imageView.setPictureBackgroundColor(Color.argb(0, 0, 0, 0));
    }

    private void setTitle(MailCell<Void> cell, String title) {
        TextView titleView = (TextView) cell.findViewWithId(R.id.account_grid_cell_name);
        titleView.setText(title);

        // Cleared explicitly so a cell view that earlier showed an account does not keep its
        // domain text.
        TextView subtitleView = (TextView) cell.findViewWithId(R.id.account_grid_cell_domain);
        subtitleView.setText("");
    }

    private Bitmap getIcon(Resources resources) {
        int resId = R.drawable.add_account_icon;
        BitmapCacheService bitmapCacheService = ServiceProvider.getInstance().getBitmapCacheService();
        Bitmap icon = bitmapCacheService.getBitmapFromMemCache(resId);
        // The first call decodes the drawable; later calls reuse the cached bitmap stored under
        // the same resource id.
        if(icon == null) {
            icon = BitmapFactory.decodeResource(resources, resId);
            bitmapCacheService.addBitmapToMemoryCache(resId, icon);
        }
        return icon;
    }

}

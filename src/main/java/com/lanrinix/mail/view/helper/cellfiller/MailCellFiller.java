package com.lanrinix.mail.view.helper.cellfiller;

import com.lanrinix.mail.view.MailCell;

/**
 * The filler is used by the mail view to fill the view fields with some data
 * @param <T> the type of the filling data
 */
public interface MailCellFiller<T> {

    /**
     * Fill the data to the view
     * @param cell the mail cell view to fill the data
     * @param data the data to fill
     */
    void fill(MailCell<T> cell, T data);
}

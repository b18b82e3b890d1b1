/*
 * Fills a folder list cell with a per-kind icon, a fixed upper-case title and a message-count
 * badge. fill gets the icon from the bitmap cache, decoding it on a miss, and asks the activity's
 * MailFoldersService for the folder's message count. The badge is hidden when the count is zero.
 * Otherwise its background is chosen by folder kind, and for inbox folders by matching the current
 * theme color against ColorTransformUtil's fixed table.
 */
package com.lanrinix.mail.view.helper.cellfiller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.service.BitmapCacheService;
import com.lanrinix.mail.service.MailFoldersService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.MailCell;
import com.lanrinix.mail.view.helper.ColorTransformUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FolderCellFiller implements MailCellFiller<MailFolder>{
    /**
     * Titles are fixed strings, not localized resources; a kind missing from this map yields a
     * null title.
     */
    private static final Map<MailFolder.Kind, String> FOLDER_TITLES;

    static
    {
        Map<MailFolder.Kind, String> aMap = new HashMap<MailFolder.Kind, String>();
        aMap.put(MailFolder.Kind.ARCHIVE,     "ARCHIVE");
        aMap.put(MailFolder.Kind.DRAFT,       "DRAFT");
        aMap.put(MailFolder.Kind.INBOX,       "INBOX");
        aMap.put(MailFolder.Kind.JUNK,        "JUNK");
        aMap.put(MailFolder.Kind.OTHER,       "OTHER");
        aMap.put(MailFolder.Kind.SENT,        "SENT");
        aMap.put(MailFolder.Kind.STARRED,     "STARRED");
        aMap.put(MailFolder.Kind.TRASH,       "TRASH");

        FOLDER_TITLES = Collections.unmodifiableMap(aMap);
    }

    @Override
    public void fill(MailCell<MailFolder> cell, MailFolder folder) {
        Bitmap folderIcon = getFolderIconByKind(cell.getResources(), folder.getKind());
        // The cell's context must be a ThemeActivity here; otherwise the cast fails before
        // anything is drawn.
        MailFoldersService mailfoldersService = ((ThemeActivity)cell.getContext()).getMailFoldersService();
        long count = mailfoldersService.getNumberOfMessages(folder);

        setPicture(cell, folderIcon);
        // The title depends on the kind alone, so two folders of the same kind show the same
        // title.
        setTitle(cell, FOLDER_TITLES.get(folder.getKind()));
        setFolderMessagesCount(cell, folder.getKind(), count);
    }

    private void setPicture(MailCell<MailFolder> cell, Bitmap picture){
        ImageView pictureView = (ImageView) cell.findViewWithId(R.id.folder_icon);
        pictureView.setImageBitmap(picture);
    }

    private void setTitle(MailCell<MailFolder> cell, String title) {
        TextView folderTitleView = (TextView) cell.findViewWithId(R.id.folder_title);
        folderTitleView.setText(title);
    }

    /**
     * Looks up the count text and its colored background container by id; the background view, not
     * the text, is what gets hidden or shown.
     */
    private void setFolderMessagesCount(MailCell<MailFolder> cell, MailFolder.Kind folderKind, long count) {
        TextView folderCountView = (TextView) cell.findViewWithId(R.id.folder_count);
        ViewGroup folderCounterBackgroundView = (ViewGroup) cell.findViewWithId(R.id.folder_counter_color);

        // Starts from the ThemeGreen resource color and replaces it with the activity's current
        // theme color when the context is a ThemeActivity.
        int themeColor = cell.getContext().getResources().getColor(R.color.ThemeGreen);
        if (cell.getContext() instanceof ThemeActivity) {
            themeColor = ((ThemeActivity) cell.getContext()).getAppearance().getThemeColor();
        }

        // Visibility is set in both branches, so a cell that last showed a nonzero count hides its
        // badge again. INVISIBLE keeps the badge's space in the layout, and the old count text
        // stays in place, unseen.
        if(count == 0) {
            folderCounterBackgroundView.setVisibility(View.INVISIBLE);
        } else {
            folderCounterBackgroundView.setVisibility(View.VISIBLE);
            folderCountView.setText(String.valueOf(count));
            folderCounterBackgroundView.setBackgroundResource(getFolderCounterResourceIdByFolderKind(folderKind, themeColor));
        }
    }

    /**
     * Only INBOX follows the theme color; STARRED gets brown, and DRAFT and every other kind get
     * gray.
     */
    private int getFolderCounterResourceIdByFolderKind(MailFolder.Kind kind, int themeColor){
        int result;
        switch (kind){
            case INBOX:
                result = getInboxFolderCounterResourceId(themeColor);
                break;
            case STARRED:
                result = R.drawable.folder_counter_background_brown;
                break;
            case DRAFT:
                result = R.drawable.folder_counter_background_gray;
                break;
            default:
                result = R.drawable.folder_counter_background_gray;
                break;
        }
        return result;
    }

    /**
     * The color must equal a table key exactly; any other int, and the ONE_INBOX key itself, keeps
     * the one_inbox drawable chosen at the start. For example -16728418 maps to GREEN and selects
     * the green drawable, while -16728417 misses and keeps one_inbox.
     */
    private int getInboxFolderCounterResourceId(int color){
        int result = R.drawable.folder_counter_background_one_inbox;

        ColorTransformUtil.COLOR themeColor;
        // A failed lookup must be replaced before the switch, since switching on a null enum
        // throws NullPointerException.
        if(ColorTransformUtil.transformInt(color) == null){
            themeColor = ColorTransformUtil.COLOR.ONE_INBOX;
        }else{
            themeColor = ColorTransformUtil.transformInt(color);
        }
        switch (themeColor){
            case GREEN:
                result = R.drawable.folder_counter_background_green;
                break;
            case RED:
                result = R.drawable.folder_counter_background_red;
                break;
            case BLUE:
                result = R.drawable.folder_counter_background_blue;
                break;
            case YELLOW:
                result = R.drawable.folder_counter_background_yellow;
                break;
            case CHOKO:
                result = R.drawable.folder_counter_background_choco;
                break;
            case PINK:
                result = R.drawable.folder_counter_background_pink;
                break;
            case PURPLE:
                result = R.drawable.folder_counter_background_purple;
                break;
            case LIME:
                result = R.drawable.folder_counter_background_lime;
                break;
            case BROWN:
                result = R.drawable.folder_counter_background_brown;
                break;
            case NAVY:
                result = R.drawable.folder_counter_background_navy;
                break;
            // ONE_INBOX keeps the default set above, so no assignment is needed.
            case ONE_INBOX:
                break;
        }
        return result;
    }

    /**
     * Icons are cached per folder kind, so the first cell of each kind decodes its drawable and
     * later cells reuse that bitmap.
     */
    private Bitmap getFolderIconByKind(Resources resources, MailFolder.Kind kind) {
        BitmapCacheService bitmapCacheService = ServiceProvider.getInstance().getBitmapCacheService();
        Bitmap icon = bitmapCacheService.getFolderIconFromMemCache(kind);
        if(icon == null) {
            icon = createFolderIconByKind(resources, kind);
            bitmapCacheService.addFolderIconToMemoryCache(kind, icon);
        }
        return icon;
    }

    /**
     * Several kinds share drawables: JUNK and TRASH both use the trash icon, and ARCHIVE, OTHER
     * and any unlisted kind use the default icon.
     */
    private Bitmap createFolderIconByKind(Resources resources, MailFolder.Kind kind){
        Bitmap bitmap;
        switch (kind){
            case INBOX:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_icon_inbox);
                break;
            case STARRED:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_icon_starred);
                break;
            case DRAFT:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_icon_draft);
                break;
            case ARCHIVE:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_folder_icon);
                break;
            case JUNK:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_icon_trash);
                break;
            case OTHER:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_folder_icon);
                break;
            case SENT:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_icon_sent);
                break;
            case TRASH:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_icon_trash);
                break;
            default:
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_folder_icon);
                break;
        }

        return bitmap;
    }
}

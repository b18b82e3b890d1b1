/*
 * Shows one stored mail message: subject, sender with avatar, date, To and Cc recipients as bubble
 * labels, a body rendered as HTML or plain text, and its attachments. onCreate looks the message
 * up by the id in the intent extras, and onStart calls fill, which draws the headers and then
 * either renders the stored body or asks the message service to download it, with
 * onMessageDataLoaded finishing the render. The activity is also the callback for flag updates,
 * deletion and content loading, and these paths share one lazily created ProgressDialog. Reply,
 * reply-all, forward and mailto links open ComposeMailActivity for a result, while a confirmed
 * delete returns RESULT_OK to the caller.
 */
package com.lanrinix.mail.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.AttachmentsPaneController;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.MimeType;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.BitmapCacheService;
import com.lanrinix.mail.service.DropMailMessageHandler;
import com.lanrinix.mail.service.LoadMailMessageContentHandler;
import com.lanrinix.mail.service.MailAttachmentService;
import com.lanrinix.mail.service.MailContactsService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.UpdateMailMessageFlagHandler;
import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;
import com.lanrinix.mail.view.AttachmentPreviewImageButton;
import com.lanrinix.mail.view.ExpandingMenu;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.ThemeBubbleTextView;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class MailDetailsActivity extends ThemeActivity implements UpdateMailMessageFlagHandler, ThemeDialog.ThemeDialogListener, DropMailMessageHandler, View.OnClickListener, LoadMailMessageContentHandler {

    /**
     * Intent extra key for the long id of the message to show; Bundle.getLong reads a missing key
     * as 0.
     */
    public static final String EXTRAS_KEY_MESSAGE_ID = "MESSAGE_ID";
    public static final int REQUEST_CODE_SHOW_MESSAGE = 30;
    protected static final String TAG = MailDetailsActivity.class.getSimpleName();
    /**
     * Loaded in onCreate and reloaded in onMessageDataLoaded; null when the lookup failed, which
     * fill checks before touching any view.
     */
    MailBoxMessage message;
    private WebView fullTextWebView;
    private TextView fullTextPlainView;
    private TextView subjectView;
    private PictureFrame pictureFrame;
    private TextView fromField;
    private TextView dateField;
    private ExpandingMenu menu;
    private FlowLayout toFieldLayout;
    private FlowLayout ccFieldLayout;
    private ProgressDialog progressDialog;
    private AttachmentsPaneController attachmentsPaneController;
    /**
     * Whether the expanded header (full To row plus the Cc and date rows) is currently shown;
     * flipped at the end of onDetailButtonClick.
     */
    private boolean detailed = false;
    /**
     * Set only when fillBody has run, so later onStart calls skip rendering; while the body is
     * still downloading it stays false and each onStart rebuilds the headers.
     */
    private boolean isFilled = false;

    private void assignOutlets() {
        subjectView = (TextView) findViewById(R.id.mail_subject);
        fullTextWebView = (WebView) findViewById(R.id.mail_full_text);
        fullTextPlainView = (TextView) findViewById(R.id.mail_full_plaintext);
        pictureFrame = (PictureFrame) findViewById(R.id.mail_sender_picture);
        fromField = (TextView) findViewById(R.id.field_from);
        dateField = (TextView) findViewById(R.id.field_date);
        menu = (ExpandingMenu) findViewById(R.id.mail_menu);
        toFieldLayout = (FlowLayout) findViewById(R.id.to_field_layout);
        ccFieldLayout = (FlowLayout) findViewById(R.id.cc_field_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_details);
        // Must come after setContentView, since findViewById searches the inflated layout, and
        // before pictureFrame is used on the next line.
        assignOutlets();
        pictureFrame.subscribeOnAppearance(this);
        attachmentsPaneController = new AttachmentsPaneController(getAppearance(), this);

        // A missing extras bundle and an id with no stored message both end the activity with the
        // same toast.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            showToast(getString(R.string.unable_to_display_message_message));
            finish();
        } else {
            long messageId = b.getLong(EXTRAS_KEY_MESSAGE_ID);
            message = getMailMessagesService().find(messageId);
            if (message == null) {
                showToast(getString(R.string.unable_to_display_message_message));
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to this screen; fill itself does nothing once the body has been
        // rendered.
        fill();
    }

    @Override
    protected boolean overrideTheme() {
        return false;
    }

    public void onReplyButtonClick(View view) {
        startActivityForSendingMail(OutgoingMailMessage.SendType.REPLY);
    }

    public void onReplyAllButtonClick(View view) {
        startActivityForSendingMail(OutgoingMailMessage.SendType.REPLY_TO_ALL);
    }

    public void onForwardButtonClick(View view) {
        startActivityForSendingMail(OutgoingMailMessage.SendType.FORWARD);
    }

    private void startActivityForSendingMail(OutgoingMailMessage.SendType sendType) {
        Intent i = new Intent(this, ComposeMailActivity.class);
        long savedAccountId = new ApplicationSettings(getApplicationContext()).getSavedAccountId();
        // When the saved setting returns -5L, the accounts service's default account id is used
        // instead.
        if (savedAccountId == -5L) {
            savedAccountId = getMailAccountsService().getDefaultAccountId();
        }
        i.putExtra(ComposeMailActivity.EXTRAS_ACCOUNT_ID, savedAccountId);
        // The send type travels as its enum ordinal, so ComposeMailActivity has to map it back
        // using the same SendType order.
        i.putExtra(ComposeMailActivity.EXTRAS_SEND_TYPE, sendType.ordinal());
        i.putExtra(ComposeMailActivity.EXTRAS_ORIGINAL_MESSGAE_ID, message.getId());
        startActivityForResult(i, ComposeMailActivity.REQUEST_CODE_SEND_MAIL);
    }

    public void onMarkStarredButtonClick(View view) {
        // Collapses the expanding menu, then asks the service to set the starred flag to the
        // opposite of its current value for this one message; onMessageFlagUpdated reports the
        // outcome.
        menu.toggle();
        ServiceProvider.getInstance().getMailMessagesService().updateMessagesFlags(message.getFolderId(), Collections.singleton(message),
                MailMessageFlag.STARRED, !message.isStarred(), this);
    }

    public void onMoveToTrashButtonClick(View view) {
        // Deletion only begins after confirmation; onDialogResult acts on the OK result.
        ThemeDialog d = new ThemeDialog(this);
        d.setTitle(getString(R.string.delete_confirmation_dialog_title));
        d.setMessage(getString(R.string.delete_confirmation_dialog_message));
        d.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);
        d.setListener(this);
        d.show();
    }

    private void fill() {
        // The message may be missing if it could not be found on creation
        if (!isFilled && message != null) {
            String subject;
            String from;
            Bitmap avatar;
            // A null or empty subject shows the placeholder string.
            if (message.getSubject() == null || message.getSubject().length() == 0)
                subject = getString(R.string.no_subject_placeholder);
            else subject = message.getSubject();

            from = getFrom();
            avatar = getAvatar();

            subjectView.setText(subject);
            fromField.setText(from);
            dateField.setText(StringUtil.stringFromFullDate(message.getTimestamp()));
            pictureFrame.setPicture(avatar);
            // Cleared first, as onStart fills them again while the body is not loaded.
            toFieldLayout.removeAllViews();
            ccFieldLayout.removeAllViews();
            fillTOFieldLayout();
            fillCCFieldLayout();
            // Runs last, after the headers are on screen, because it may show a progress dialog
            // and finish asynchronously through onMessageDataLoaded.
            fetchMessageBody();
        }
    }

    private void fetchMessageBody() {
        // Content not yet stored locally is requested from the message service with this activity
        // as handler; onMessageDataLoaded then reloads the message and calls fillBody.
        if (!getMailMessagesService().isContentLoaded(message.getId())) {
            getProgressDialog().setMessage(getString(R.string.downloading_message_body_message));
            getProgressDialog().show();
            try {
                getMailMessagesService().loadContent(message.getId(), this);
            } catch (RemoteException e) {
                e.printStackTrace();
                getProgressDialog().dismiss();
                showToast(getString(R.string.cannot_fetch_message_body_error));
            }
        } else {
            fillBody();
        }
    }

    public void fillBody() {
        // Set message body
        String body = getMailMessagesService().getFullBody(message.getId());
        // Inline parts already saved replace their cid references before the body is rendered.
        body = insertLoadedInlineAttachments(body, getMailAttachmentService().getAttachmentsForMessage(message));
        setBody(body);
        // Fill attachments
        fillAttachmentsPane();
        // Marks rendering as done so later onStart calls skip fill.
        isFilled = true;
    }

    public void showNotEnoughStorageSpaceErrorDialog() {
        showErrorDialog(getString(R.string.not_enough_storage_space_error));
    }

    protected void showErrorDialog(String err_descr) {
        // A null description shows no dialog; the title is the same storage-space caption for
        // every caller.
        if (err_descr != null) {
            ThemeDialog d = new ThemeDialog(this);
            d.setMessage(err_descr);
            d.setTitle(getString(R.string.not_enough_storage_space_error_dialog_caption));
            d.setButtons(ThemeDialog.BUTTON_OK);
            d.show();
        }
    }

    private String insertLoadedInlineAttachments(String body, Collection<MailAttachment> attachments) {
        // For each inline attachment already loaded, every occurrence of "cid:" plus its name is
        // replaced by its URI string; for an inline part named logo.png, src="cid:logo.png"
        // becomes src set to that attachment's URI. Parts not yet loaded keep their cid reference.
        // The body must be non-null whenever such an attachment exists, because contains is called
        // on it.
        for (MailAttachment mailAttachment : attachments) {
            if (mailAttachment.isInline() && getMailAttachmentService().isAttachmentLoaded(mailAttachment)) {
                String inlineAttachmentReference = "cid:" + mailAttachment.getName();
                while(body.contains(inlineAttachmentReference)) {
                    body = body.replace(inlineAttachmentReference, mailAttachment.getUri().toString());
                }
            }
        }
        return body;
    }

    public void fillAttachmentsPane() {
        Collection<MailAttachment> attachments = getMailAttachmentService().getAttachmentsForMessage(message);
        // A null collection leaves the pane as it is; otherwise the controller receives a copy as
        // a list.
        if (attachments != null) {
            attachmentsPaneController.setAttachments(new ArrayList<>(attachments));
        }
    }

    private MailAttachmentService getMailAttachmentService() {
        MailAttachmentService mailAttachmentService = ServiceProvider.getInstance().getMailAttachmentService();
        if (mailAttachmentService == null) {
            throw new NullPointerException("MailAttachmentService isn't initialized!");
        }
        return mailAttachmentService;
    }

    private void fillCCFieldLayout() {
        List<MailRecipient> ccRecipients = filterItems(message.getRecipients(), MessageContactBinding.CC);
        for (MailRecipient recipient : ccRecipients) {
            addLabelToLayout(getRecipientName(recipient), ccFieldLayout);
        }
    }

    private void fillTOFieldLayout() {
        List<MailRecipient> toRecipients = filterItems(message.getRecipients(), MessageContactBinding.TO);
        for (MailRecipient recipient : toRecipients) {
            addLabelToLayout(getRecipientName(recipient), toFieldLayout);
        }
    }

    private void addLabelToLayout(String recipientTitle, FlowLayout layout) {
        // Each recipient becomes a single-line white bubble, 23 dp tall, with 7 dp side padding, 2
        // dp top and 3 dp bottom, cut with an ellipsis at the end when the name is too long.
        ThemeBubbleTextView view = new ThemeBubbleTextView(this);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(getResources().getColor(R.color.White));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 23)));
        view.setPadding(ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 7), ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 2), ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 7), ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 3));
        view.setText(recipientTitle);
        view.setGravity(Gravity.CENTER);
        layout.addView(view);
    }

    private String getRecipientName(MailRecipient recipient) {
        // Falls back to the bare address only when the display name is null; an empty display name
        // is shown as is.
        return recipient.getPersonal() == null ? recipient.getEmailAddress() : recipient.getPersonal();
    }

    /**
     * Returns a new list in input order holding only recipients of the given binding; no match
     * gives an empty list.
     */
    private List<MailRecipient> filterItems(List<MailRecipient> recipients, MessageContactBinding recipientType) {
        List<MailRecipient> toRecipients = new ArrayList<>();
        for (MailRecipient r : recipients) {
            if (r.getBindingType() == recipientType) {
                toRecipients.add(r);
            }
        }
        return toRecipients;
    }

    private Bitmap getAvatar() {
        Bitmap avatar;
        // Looks first in the in-memory bitmap cache keyed by the sender's contact id, then at the
        // avatar bytes stored by the contacts service. Only decoded stored avatars are added to
        // the cache and the default photo is not, so a sender without an avatar queries the
        // contacts service on every call.
        BitmapCacheService cacheService = ServiceProvider.getInstance().getBitmapCacheService();
        avatar = cacheService.getContactBitmapFromMemCache(message.getFrom().getId());
        if (avatar == null) {
            byte[] avatarBytes = getMailContactsService().getAvatar(message.getFrom().getId());
            if (avatarBytes == null) { // Set default photo
                avatar = cacheService.getDefaultPhoto();
            } else {
                avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                cacheService.addContactBitmapToMemoryCache(message.getFrom().getId(), avatar);
            }
        }
        return avatar;
    }

    private void setBody(String body) {
        // Only TEXT_HTML goes to the WebView; every other MIME type is shown in the plain
        // TextView, and the unused view is hidden.
        if (message.getMimeType() == MimeType.TEXT_HTML) {
            fullTextPlainView.setVisibility(View.GONE);
            fullTextWebView.setVisibility(View.VISIBLE);

            String mime = "text/html";
            String encoding = "utf-8";

            fullTextWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            // The custom client decides what happens when a link in the body is tapped.
            fullTextWebView.setWebViewClient(new InternalWebViewClient());
            // With a null base URL the document loads as about:blank, so relative links have no
            // origin to resolve against.
            fullTextWebView.loadDataWithBaseURL(null, body, mime, encoding, null);
            fullTextWebView.getSettings().setBuiltInZoomControls(true);

            // setDisplayZoomControls exists only from Honeycomb on; there pinch zoom stays enabled
            // while the on-screen zoom buttons are hidden.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                fullTextWebView.getSettings().setDisplayZoomControls(false);
            }

        } else { // plain text
            fullTextPlainView.setVisibility(View.VISIBLE);
            fullTextWebView.setVisibility(View.GONE);
            fullTextPlainView.setText(body);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private String getFrom() {
        // Display name first, sender address when there is none.
        String from = message.getFrom().getPersonal();
        if (from == null) {
            from = message.getFrom().getEmailAddress();
        }
        return from;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a postponed send from ComposeMailActivity is reported; every other result passes to
        // the superclass without a message.
        if (requestCode == ComposeMailActivity.REQUEST_CODE_SEND_MAIL && resultCode == ComposeMailActivity.RESULT_CODE_SENDING_POSTPONED) {
            showToast(getString(R.string.mail_sending_postponed));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void returnWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    public void onDetailButtonClick(View v) {
        final Button btn = (Button) v;
        // Label and layout are chosen from the state before the toggle on the last line: when
        // collapsed, the To row wraps its content and the Cc and date rows appear; when expanded,
        // the To row goes back to 24 dp and those rows are hidden.
        btn.setText(detailed ? R.string.detail_button_name_detail : R.string.detail_button_name_hide);
        LinearLayout toFieldRow = (LinearLayout) findViewById(R.id.to_field_row);
        LinearLayout ccFieldRow = (LinearLayout) findViewById(R.id.cc_field_row);
        LinearLayout dateFieldRow = (LinearLayout) findViewById(R.id.date_field_row);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toFieldRow.getLayoutParams();
        lp.height = detailed ? ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 24) : LinearLayout.LayoutParams.WRAP_CONTENT;
        toFieldRow.setLayoutParams(lp);
        ccFieldRow.setVisibility(detailed ? View.GONE : View.VISIBLE);
        dateFieldRow.setVisibility(detailed ? View.GONE : View.VISIBLE);
        toFieldRow.requestLayout();
        ccFieldRow.requestLayout();
        dateFieldRow.requestLayout();
        detailed = !detailed;
    }

    @Override
    public void onMessageFlagUpdated(long uid, MailMessageFlag messageFlag, boolean setValue) {
        String notificationText = "";
        // Only STARRED produces a toast, with setValue as the new state choosing between the
        // starred and not-starred text; other flags are ignored.
        switch (messageFlag) {
            case STARRED:
                if (setValue) {
                    notificationText = getString(R.string.message_marked_starred_notification_message);
                } else {
                    notificationText = getString(R.string.message_marked_not_starred_notification_message);
                }
                Toast.makeText(this, notificationText, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    public void onDialogResult(ThemeDialog sender, ThemeDialog.ThemeDialogResult result) {
        // Cancel does nothing. On OK the progress dialog stays up while the service deletes this
        // single message; onMessageDropped then closes the screen, and the error callbacks dismiss
        // the dialog instead.
        if (result == ThemeDialog.ThemeDialogResult.RESULT_OK) {
            MailMessagesService mailMessagesService = getMailMessagesService();
            getProgressDialog().setMessage(getString(R.string.default_progress_dialog_message));
            getProgressDialog().setTitle(getString(R.string.app_name));
            getProgressDialog().show();
            mailMessagesService.deleteMessages(message.getFolderId(), Collections.singleton(message), this);
        }
    }

    @Override
    public void onMessagesProcessingCompleted() {
        getProgressDialog().dismiss();
    }

    @Override
    public void onMessageProcessError(long uid, String errDescription, int errorCode) {
        getProgressDialog().dismiss();
        // The service's description is appended after a colon only for the no-storage-space error
        // code; any other code shows the generic text alone.
        StringBuilder errorDescriptionBuilder = new StringBuilder(getString(R.string.something_went_wrong_message));
        if (errorCode == BackgroundMailServiceContract.RSP_ERR_NO_STORAGE_SPACE_AVAILABLE) {
            errorDescriptionBuilder.append(": " + errDescription);
        }
        showErrorDialog(errorDescriptionBuilder.toString());
    }

    @Override
    public void onGeneralError(int errorCode) {
        getProgressDialog().dismiss();
        showToast(getString(R.string.something_went_wrong_message));
    }

    @Override
    public void onMessageDropped(long uid) {
        getProgressDialog().dismiss();
        // Hands RESULT_OK to the activity that started this screen, then finishes.
        returnWithResult(RESULT_OK);
    }

    /**
     * Created on first use and shared by the download, delete and error paths, so a title or
     * message set by an earlier path stays until another path overwrites it.
     */
    protected ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        return progressDialog;
    }

    private MailContactsService getMailContactsService() {
        MailContactsService contactsService = ServiceProvider.getInstance().getMailContactsService();
        if (contactsService == null) {
            throw new NullPointerException("MailContactsService not initialized!");
        }
        return contactsService;
    }

    @Override
    public void onClick(View view) {
        // Only attachment preview buttons are handled; clicks on other views that use this
        // listener do nothing.
        if (view instanceof AttachmentPreviewImageButton) {
            AttachmentPreviewImageButton button = (AttachmentPreviewImageButton)view;
            try {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The attachment's public URI and stored content type go into an ACTION_VIEW
                // intent; when no installed app handles that type, ActivityNotFoundException
                // produces a toast instead.
                Uri uri = ServiceProvider.getInstance().getMailAttachmentService().getPublicUriForAttachment(button.getAttachment());
                String mime = button.getAttachment().getContentType();
                intent.setDataAndType(uri, mime);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_application_found_for_this_attachment_type_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMessageDataLoaded(long messageId) {
        // Reloads the message so it reflects the downloaded content before fillBody reads the body
        // and attachments.
        message = getMailMessagesService().find(messageId);
        fillBody();
    }

    public class InternalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL is consumed by returning true. mailto links open ComposeMailActivity as a
            // new message to the parsed To address, with the same saved-or-default account choice
            // as replies.
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);

                Intent i = new Intent(MailDetailsActivity.this, ComposeMailActivity.class);
                long savedAccountId = new ApplicationSettings(getApplicationContext()).getSavedAccountId();
                if (savedAccountId == -5L) {
                    savedAccountId = getMailAccountsService().getDefaultAccountId();
                }
                i.putExtra(ComposeMailActivity.EXTRAS_ACCOUNT_ID, savedAccountId);
                i.putExtra(ComposeMailActivity.EXTRAS_SEND_TYPE, OutgoingMailMessage.SendType.SEND_ONLY.ordinal());
                i.putExtra(ComposeMailActivity.EXTRAS_MAILTO_EMAIL, mt.getTo());
                startActivityForResult(i, ComposeMailActivity.REQUEST_CODE_SEND_MAIL);

            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // Web links open outside this screen through an app chooser instead of loading in
                // the WebView.
                Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Intent chooser = Intent.createChooser(defaultBrowserIntent, getString(R.string.chooser_intent_title));
                startActivity(chooser);

            } else {
                // Any other scheme is logged and then loaded in place by this WebView.
                Log.d(MailDetailsActivity.class.getName(), url);
                view.loadUrl(url);
            }
            return true;
        }
    }
}

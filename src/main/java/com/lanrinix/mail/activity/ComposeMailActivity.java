/*
 * Runs the mail composition screen. onCreate binds the views, and fillViews fills them either from
 * this client's own extras (a new message, one tied to an original message id, or an edited stored
 * message) or from external SEND, SEND_MULTIPLE, SENDTO or VIEW intents, then builds messageToSend
 * for the resolved account. On send or draft save, fetchRecipients parses the To, CC and BCC
 * fields, and fillMessage copies the recipients, subject, body and the shared attachments
 * collection into messageToSend. Attachments come from incoming streams, the gallery, a file
 * picker or the camera, and each one gets an AttachmentButton. When the body is not stored yet,
 * the activity itself receives the content-load callbacks and fills the body when they arrive.
 */
package com.lanrinix.mail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.adapter.ContactsAdapter;
import com.lanrinix.mail.model.DownloadAttachmentTaskResult;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.LoadMailMessageContentHandler;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.SendMailHandler;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.view.AttachmentButton;
import com.lanrinix.mail.view.ExpandingMenu;
import com.lanrinix.mail.view.RecipientCell;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.Toolbar;
import com.lanrinix.mail.view.helper.FontHelper;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The activity is its own listener for focus changes, suggestion clicks, the toolbar, attachment
 * buttons, the progress dialog and content loading, so all these callbacks read and write the same
 * fields below.
 */
public class ComposeMailActivity extends ThemeActivity implements View.OnFocusChangeListener, AdapterView.OnItemClickListener, ProgressDialogController, AttachmentButton.AttachmentButtonClickListener,View.OnClickListener, LoadMailMessageContentHandler{

	protected static final String TAG = ComposeMailActivity.class.getSimpleName();

	private static final Pattern rfc2822 = Pattern.compile(
			"^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Row holding the BCC field. onFocusChange shows it when CC gains focus, and the animFadeOut
	 * listener hides it again.
	 */
	protected View cellBCC = null;

	protected TextView accountNameTextView = null;

	protected TextView textViewCC = null;

	protected MultiAutoCompleteTextView editTO = null;

	protected MultiAutoCompleteTextView editCC = null;

	protected MultiAutoCompleteTextView editBCC = null;

	private EditText editSubject = null;

	private EditText editMessage = null;

	/**
	 * One contacts adapter serves all three recipient fields, so they share the same suggestions.
	 */
	ContactsAdapter adapter = null;

	/**
	 * Fade-in played when the BCC row is revealed.
	 */
	Animation animFadeIn = null;

	/**
	 * Fade-out whose end listener actually hides the BCC row, so the row stays visible while it
	 * fades.
	 */
	Animation animFadeOut = null;

	/**
	 * Passed straight to setMargins, so this is in pixels, unlike the 45dp button size.
	 */
	private static final int ATTACHMENT_BUTTON_LEFT_MARGIN_SIZE = 10;

	/**
	 * Shared dialog shown while a message body loads; the show and hide methods below use it.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Sending account. Besides choosing the sender, it sets the theme color in applyTheme and
	 * chooseAccount.
	 */
	protected MailAccount account;

	/** Attachments layout*/
	private ExpandingMenu attachmentsMenu;

	/**
	 * Scroll row that holds the attachment buttons; refreshAttachmentsLayout shows it only while
	 * attachments exist.
	 */
	private HorizontalScrollView attachmentsView;

	private ImageView attachmentsViewBackground;

	protected LinearLayout attachmentsLayout;

	/**
	 *  Message objects 
	 */

	protected Collection<MailAttachment> attachments;

	/**
	 * Message that send and draft save finally hand to the mail service; fillMessage overwrites
	 * its editable parts.
	 */
	protected OutgoingMailMessage messageToSend;

	private Toolbar toolbar;

	/**
	 * Recipient field that last gained focus, or null once any view loses focus; onItemClick
	 * writes the chosen suggestion into it.
	 */
	private AutoCompleteTextView focusedTextView;
	/**
	 * Text of each recipient field just before its latest change, recorded by
	 * AutocompleteTextWatcher and used by onItemClick to rebuild the field.
	 */
	protected String editTOtext;
	protected String editCCtext;
	protected String editBCCtext;

	/**
	 * Parameters names for passing with intent
	 */
	public static final String EXTRAS_ACCOUNT_ID = "account";

	/**
	 * Carries an ordinal into OutgoingMailMessage.SendType.values(), not a name.
	 */
	public static final String EXTRAS_SEND_TYPE = "sendType";	

	/**
	 * Id of the stored message used as the basis, or the one being edited when EXTRAS_IS_EDIT is
	 * true.
	 */
	public static final String EXTRAS_ORIGINAL_MESSGAE_ID = "originalMessageId";

	/**
	 * Extra address that fillAddressFields puts first in the To field.
	 */
	public static final String EXTRAS_MAILTO_EMAIL = "mailtoEmail";

	/**
	 * When true, the stored message is loaded as the outgoing one instead of creating a new
	 * message.
	 */
	public static final String EXTRAS_IS_EDIT= "isEdit";

	/* Activity request/response codes */

	/**
	 * Request code
	 */
	public final static int REQUEST_CODE_SEND_MAIL = 40;

	/**
	 * Response code denoting that sending email is postponed and will be executed in background.
	 */

	public static final int RESULT_CODE_SENDING_POSTPONED = 41;

	/**
	 * Request codes that tell onActivityResult which picker returned.
	 */
	private static final int REQUEST_CODE_PICK_GALLERY_IMAGE = 150;

	private static final int REQUEST_CODE_CAPTURE_CAMERA_IMAGE = 151;

	private static final int REQUEST_CODE_PICK_FILE = 152;

	/**
	 * URI that will be used when we`ll use camera in attaching files
	 */
	public Uri cameraOutputFileUri = null;

	/**
	 * Flag denoting was activity launched from other application, or from inside of the mail client
	 */
	private boolean isLaunchedExternally = true;

	/**
	 * Set by a storage error while the body loads and consumed once in onMessagesProcessingCompleted,
	 * so the storage dialog appears after the progress dialog is gone.
	 */
	private boolean didReceiveMemoryError =  false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order here matters: attachments must exist before fillViews adds to it, the progress
		// dialog must exist before processNormalActivityIntent may show it, and the service
		// provider must be initialized before the contacts adapter is built.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose_mail);
		attachments = new ArrayList<MailAttachment>();
		toolbar = (Toolbar) findViewById(R.id.mail_compose_toolbar);
		toolbar.setOnClickListener(this);
		editTO = (MultiAutoCompleteTextView) findViewById(R.id.email_address_edit_text_to);
		editCC = (MultiAutoCompleteTextView)findViewById(R.id.email_address_edit_text_cc);
		editBCC = (MultiAutoCompleteTextView)findViewById(R.id.email_address_edit_text_bcc);
		editSubject = (EditText)findViewById(R.id.email_address_edit_text_subject);
		editMessage = (EditText)findViewById(R.id.compose_mail_message_edit);
		attachmentsMenu = (ExpandingMenu) findViewById(R.id.attachments_menu);
		attachmentsViewBackground = (ImageView) findViewById(R.id.attachments_view_background);
		attachmentsView = (HorizontalScrollView)findViewById(R.id.attachments_view);
		attachmentsLayout = (LinearLayout)findViewById(R.id.attachments_layout);
		textViewCC = (TextView) findViewById(R.id.recipient_type_text_cc);
		cellBCC= findViewById(R.id.cell_bcc);
		accountNameTextView =(TextView) findViewById(R.id.compose_mail_account_text_view);
		FontHelper.applyDefaultTypeFaceToTextView(this, editTO);
		FontHelper.applyDefaultTypeFaceToTextView(this, editCC);
		FontHelper.applyDefaultTypeFaceToTextView(this, editBCC);

		// Created up front because fillViews may already need it for a body download.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.downloading_message_body_message));

		/* Initialize ServiceProvider, if it was not initialized before */
		initServiceProvider();
		// Needs the ServiceProvider set up just above, because the adapter reads all contacts from
		// it.
		assignAdapterToAutocompleteViews();
		createAnimations();
		assignOnFocusChangeListenerToEditViews();
		// Runs before fillViews. If no account exists, account creation is launched and its result
		// comes back through onActivityResult.
		checkForAvailableAccounts();
		fillViews();
		
		// Watchers are attached after fillViews, so the prefilled texts are not recorded at once.
		// The snapshots start with the first change made after this point.
		editTO.addTextChangedListener(new AutocompleteTextWatcher(editTO));
		// The comma tokenizer makes suggestions apply to the current comma-separated token rather
		// than to the whole field.
		editTO.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		editCC.addTextChangedListener(new AutocompleteTextWatcher(editCC));
		editCC.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		editBCC.addTextChangedListener(new AutocompleteTextWatcher(editBCC));
		editBCC.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may outlive this activity instance, so the target URI is kept here for
		// onActivityResult to read after a recreate.
		if (cameraOutputFileUri != null) {
			outState.putString("cameraImageUri", cameraOutputFileUri.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera target written by onSaveInstanceState; the key exists only if a
		// capture was started.
		if (savedInstanceState.containsKey("cameraImageUri")) {
			cameraOutputFileUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		}
	}

	private void checkForAvailableAccounts() {
		// With no account at all, account creation is started. Its result is handled in
		// onActivityResult, and a cancel there closes this screen.
		if (getMailAccountsService().findAll() == null || getMailAccountsService().findAll().size() == 0) {
			Intent createAccountIntent = new Intent(this, AccountCreateActivity.class);
			startActivityForResult(createAccountIntent, AccountCreateActivity.REQUEST_CODE_NEW_ACCOUNT);
		}
	}

	@Override
	protected void applyTheme() {
		// Uses the account's own color when one is resolved; otherwise it falls back to the
		// default theme.
		if (this.account != null) {
			getAppearance().setThemeColor(this.account.getColor());
		} else {
			super.applyTheme();
		}
	}

	private void fillViews() {
		String action = getIntent().getAction();
		getIntent();
		Log.d("devlog", "email action :: " + action);
		// A null action means the screen was opened inside this client with extras. It marks the
		// launch as internal, which changes how returnWithResult maps the postponed-send code.
		if (getIntent().getAction() == null) {
			isLaunchedExternally = false;
			processNormalActivityIntent();
		}
		else {
			if (Intent.ACTION_SEND.equals(action) ||
					Intent.ACTION_SEND_MULTIPLE.equals(action) ||	
					Intent.ACTION_SENDTO.equals(action)||
					Intent.ACTION_VIEW.equals(action)) {

				if (Intent.ACTION_SEND.equals(action)) {
					// ACTION_SEND carries at most one stream URI; it is attached only if it passes
					// isAttachableExternalUri.
					Uri stream = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

					if(stream != null && isAttachableExternalUri(stream)) {
						MailAttachment attachment = createMailAttachment(stream);
						attachments.add(attachment);
						refreshAttachmentsLayout();
						addAttachmentButtonToLayout(attachment);
					}
				}
				else {
					// The other three actions read EXTRA_STREAM as a list. A missing list adds
					// nothing, and null or rejected entries are skipped one by one.
					ArrayList<Parcelable> list = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);

					if (list != null) {
						for(Parcelable stream : list) {						
							if(stream != null && isAttachableExternalUri((Uri) stream)) {
								MailAttachment attachment = createMailAttachment((Uri) stream);
								attachments.add(attachment);
								refreshAttachmentsLayout();
								addAttachmentButtonToLayout(attachment);
							}
						}
					}
				}

				// SENDTO and VIEW take addresses from the data URI as a mailto; SEND and
				// SEND_MULTIPLE use EXTRA_EMAIL first.
				if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
					processSendToAction();
				} else {
					processSendAction();
				}
			}

		} 
	}

	/**
	 * Decides whether a URI from another app may be attached. A file URI is rejected if its
	 * canonical path is the app data directory or lies inside it. A content URI is rejected if its
	 * provider belongs to this package. Every other URI is accepted.
	 */
	private boolean isAttachableExternalUri(Uri uri) {
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			String path = uri.getPath();
			// A file URI with no path cannot be checked, so it is rejected.
			if (path == null) {
				return false;
			}
			try {
				String canonical = new File(path).getCanonicalPath();
				String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
				// Canonical paths resolve ".." and symlinks before the comparison. Appending the
				// separator keeps sibling directories out. If the data dir is /d/app, then
				// /d/app/files/x is rejected, while /d/appx/y is accepted.
				return !(canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator));
			} catch (IOException e) {
				// If the path cannot be canonicalized, the URI is treated as not attachable.
				return false;
			}
		}
		if ("content".equals(scheme)) {
			String authority = uri.getAuthority();
			if (authority != null) {
				// resolveContentProvider returns null for an unknown authority, and then the URI
				// is accepted.
				ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
				if (info != null && getPackageName().equals(info.packageName)) {
					return false;
				}
			}
		}
		// Other schemes, and content URIs served by other packages, get here and are allowed.
		return true;
	}

	private void restoreAccount() {
		// The account is chosen in this order: the intent extra, then the id saved in
		// ApplicationSettings, then the service default. Here -1 means "not given". find may still
		// leave account null, which is why callers check it before use.
		long accountId = getIntent().getLongExtra(EXTRAS_ACCOUNT_ID, -1);

		if (accountId != -1) {
			account = getMailAccountsService().find(accountId);		
		}
		else {
			ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
			accountId = settings.getSavedAccountId();
			if (accountId != -1) {
				account = getMailAccountsService().find(accountId);
			}
			else {
				accountId = getMailAccountsService().getDefaultAccountId();
				account = getMailAccountsService().find(accountId);		
			}
		}
	}

	private void processSendToAction() {
		String to;
		String cc;
		String subject;
		String body;

		Uri data = getIntent().getData();
		// Subject and body extras start out as empty strings when absent, so the mailto values
		// below can fill them in.
		subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT) == null ? "" : getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		body = getIntent().getStringExtra(Intent.EXTRA_TEXT) == null ? "" : getIntent().getStringExtra(Intent.EXTRA_TEXT);

		if (data != null) { 
			// The recipients come only from the mailto URI. Subject and body from the mailto are
			// used only where the matching extra was missing or empty; EXTRA_SUBJECT "Hi" with
			// mailto subject=Yo gives "Hi".
			MailTo mt = MailTo.parse(data.toString());

			to = mt.getTo() == null ? "" : mt.getTo();
			cc = mt.getCc() == null ? "" : mt.getCc();

			editTO.setText(to);
			editCC.setText(cc);

			if (subject.length() == 0)  subject = mt.getSubject() == null ? "" : mt.getSubject();
			if (body.length() == 0)  body = mt.getBody() == null ? "" : mt.getBody();

		}

		if (subject != null) editSubject.setText(subject);
		if (body != null) editMessage.setText(body);

		restoreAccount();
		if (account != null) accountNameTextView.setText(account.getContact().getEmailAddress());
		// External launches always start a fresh send-only message with no original (-1), whatever
		// was prefilled.
		messageToSend = getMailMessagesService().createNewOutgoingMessage(account, -1, OutgoingMailMessage.SendType.SEND_ONLY);
	}


	private void processSendAction() {
		List<String> real_recipients = new ArrayList<String>();
		String subject;
		String body;

		// EXTRA_EMAIL takes priority. Only when it is absent is a mailto data URI read; its part
		// before '?' is decoded as a single address.
		String[] recipients = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
		if (recipients == null) {
			Uri data = getIntent().getData();
			if (data != null) {
				String scheme = data.getScheme();
				if ("mailto".equals(scheme)) {
					String schemePart = data.getSchemeSpecificPart();
					int end = schemePart.indexOf('?');
					if (end == -1) end = schemePart.length();
					String fromMailto = Uri.decode(schemePart.substring(0, end));
					real_recipients.add(fromMailto);
					Log.d("devlog", fromMailto);
				}
			}
		} else {
			real_recipients.addAll(Arrays.asList(recipients));
		}

		subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		body = getIntent().getStringExtra(Intent.EXTRA_TEXT);


		if (real_recipients != null && !real_recipients.isEmpty()) {
			StringBuilder to = new StringBuilder();
			for (String recipient : real_recipients) {
				if( to.length() != 0 ) {
					to.append( ", " );
				}
				to.append( recipient );
			}
			editTO.setText( to.toString() );

		}

		// A missing subject or body leaves that field as it is.
		if (subject != null) editSubject.setText(subject);
		if (body != null) editMessage.setText(body);

		restoreAccount();
		if (account != null) accountNameTextView.setText(account.getContact().getEmailAddress());
		messageToSend = getMailMessagesService().createNewOutgoingMessage(account, -1, OutgoingMailMessage.SendType.SEND_ONLY);
	}

	private void processNormalActivityIntent() {
		// With no extras at all nothing is filled and messageToSend stays unset.
		Bundle parameters = getIntent().getExtras();

		if (parameters != null) {
			restoreIntentParameters(parameters);

			// restoreIntentParameters has just set account and messageToSend; these lines depend
			// on both.
			accountNameTextView.setText(account.getContact().getEmailAddress());
			editSubject.setText(messageToSend.getSubject());
			// If the body is already stored, it is shown at once. Otherwise loading is started
			// with this activity as handler, and onMessageDataLoaded later fills the body and the
			// attachments.
			if (getMailMessagesService().isContentLoaded(messageToSend.getId())) {
				editMessage.setText(messageToSend.getBody());
				editMessage.setSelection(0);
				fillAttachmentsView();
			}
			else { 
				showProgressDialog(getString(R.string.downloading_message_body_message));
				try {
					getMailMessagesService().loadContent(messageToSend.getId(),this);
				} catch (RemoteException e) {
					showToast(getString(R.string.cannot_fetch_message_body_error));
					e.printStackTrace();
				}	
			}
			// Addresses are filled at once even while the body is still loading.
			fillAddressFields();

		}
	}

	private void fillAttachmentsView() {
		// A null or empty list leaves the attachments field and the layout unchanged.
		if (messageToSend.getAttachments() != null && messageToSend.getAttachments().size() != 0) {
			// From here the field refers to the message's own collection object, so later adds and
			// removals act on that collection.
			attachments = messageToSend.getAttachments();
			for (MailAttachment attachment : attachments) {
				addAttachmentButtonToLayout(attachment);
			}

			refreshAttachmentsLayout();
		}

	}

	private void fillAddressFields() {
		// Groups recipients by binding into three comma-joined strings. For To a, CC b, To c and a
		// mailto extra m, To becomes "m, a, c" and CC becomes "b".
		StringBuilder toContacts = new StringBuilder();
		StringBuilder ccContacts = new StringBuilder();
		StringBuilder bccContacts = new StringBuilder();


		// The mailto extra is appended before the stored recipients, so it comes first in To.
		appendMailtoAddressFromRequest(toContacts);


		for (MailRecipient recipient : messageToSend.getRecipients()) {
			StringBuilder selectedBuilder;
			switch (recipient.getBindingType()) {
			case TO:
				selectedBuilder = toContacts;
				break;
			case CC:
				selectedBuilder = ccContacts;
				break;
			case BCC:
				selectedBuilder = bccContacts;
				break;
			default:
				// Bindings other than TO, CC and BCC are left out of all fields.
				continue;		
			}

			if (selectedBuilder.length() != 0) {
				selectedBuilder.append(", ");
			}
			selectedBuilder.append(recipient.getEmailAddress());
		}

		editTO.setText(toContacts.toString());
		editCC.setText(ccContacts.toString());
		editBCC.setText(bccContacts.toString());	
	}

	private void appendMailtoAddressFromRequest(StringBuilder recipientsBuilder) {
		String mailtoEmailAddress = getIntent().getStringExtra(EXTRAS_MAILTO_EMAIL);
		if (mailtoEmailAddress != null) {
			if (recipientsBuilder.length() != 0) {
				recipientsBuilder.append(", ");
			}
			recipientsBuilder.append(mailtoEmailAddress);
		}

	}

	private void restoreIntentParameters(Bundle parameters) {
		// getLong returns 0 when the key is absent, and that 0 is then looked up as an account id.
		Long accountId = parameters.getLong(EXTRAS_ACCOUNT_ID);
		account = getMailAccountsService().find(accountId);
		// The send type is chosen by ordinal; a missing value reads as 0, the first constant.
		OutgoingMailMessage.SendType sendType = OutgoingMailMessage.SendType.values()[parameters.getInt(EXTRAS_SEND_TYPE)];
		long originalMessageId = parameters.getLong(EXTRAS_ORIGINAL_MESSGAE_ID);
		MailMessagesService mailMessageService = getMailMessagesService();

		if (parameters.getBoolean(EXTRAS_IS_EDIT, false)) {
			// Edit mode reuses the stored message and resets its sender to the chosen account's
			// contact.
			messageToSend = mailMessageService.loadOutgoingMessage(mailMessageService.find(originalMessageId));
			messageToSend.setFrom(account.getContact());
		}
		else {
			messageToSend = mailMessageService.createNewOutgoingMessage(account, originalMessageId, sendType);
		}

		// Copies the message's attachments into the local collection so the user can add to or
		// remove from them before sending.
		attachments.addAll(messageToSend.getAttachments());

	}

	@Override
	protected boolean overrideTheme() {
		return false;
	}

	/**
	 * Send Mail button click event handler
	 * @param view
	 */

	public void onSendButtonClick(View view) {
		// Sending needs at least one recipient that parses and matches the pattern. Otherwise a
		// toast is shown and the screen stays open.
		if (!verifyFields()) {
			showToast(getString(R.string.verify_fields_notification));
			return;
		}

		try {
			// Copies the form into messageToSend before handing it to the service.
			fillMessage();

			// The callbacks only log. This screen finishes right after the call below, so no send
			// result is shown to the user here.
			getMailMessagesService().sendMessage(messageToSend,new SendMailHandler() {

				@Override
				public void onMessagesProcessingCompleted() {
					onSendMailSucceeded();
				}

				@Override
				public void onMessageProcessError(long messageId,
						String errorMessage, int errorCode) {

					onSendMailError(errorMessage);

				}

				@Override
				public void onGeneralError(int errorCode) {
					onSendMailError(errorCode);
				}
			},account.getId());

			// Finishing with the postponed code tells an internal caller that sending continues in
			// the background; for an external launch it becomes RESULT_OK.
			returnWithResult(RESULT_CODE_SENDING_POSTPONED);

		} catch (Exception e) {
			// Any failure from filling or sending is only logged, and the screen stays open.
			Log.e(TAG, e.toString());
		}
	}

	private boolean verifyFields() {
		try {
			// Uses the same parsing as fillMessage, so a true result here means fillMessage will
			// not throw AddressException for the same field text.
			return fetchRecipients().size() != 0;
		}
		catch (AddressException e) {
			return false;
		}
	}

	private void fillMessage() throws AddressException {
		// fetchRecipients runs before any setter. A parse failure therefore leaves messageToSend
		// untouched.
		messageToSend.setRecipients(fetchRecipients());
		messageToSend.setBody(editMessage.getText().toString());
		messageToSend.setSubject(editSubject.getText().toString());
		messageToSend.setAttachments(attachments);

	}

	/*AttachmentFab buttons click events */

	public void onPhotoAttachmentButtonClick(View v) {
		// Collapses the attachment menu, then picks a target file under camera_images on external
		// storage.
		attachmentsMenu.toggle();
		File root = new File(Environment.getExternalStorageDirectory() + File.separator + "camera_images" + File.separator);
		root.mkdirs();
		String filename = getUniqueFilename();
		File sdImageMainDirectory = new File(root, filename);
		// Stored in the field, and kept across recreation by onSaveInstanceState, because the
		// result may come back without a data URI.
		cameraOutputFileUri = Uri.fromFile(sdImageMainDirectory);

		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// Every camera activity found gets an explicit copy of the capture intent with the same
		// EXTRA_OUTPUT target.
		List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);

		for (ResolveInfo res : listCam) {
			String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraOutputFileUri);
			cameraIntents.add(intent);
		}

		if (cameraIntents.size() > 0) {
			// Only the first resolved camera intent is passed to the chooser.
			Intent chooserIntent = Intent.createChooser(cameraIntents.get(0), getString(R.string.intent_chooser_select_source));
			startActivityForResult(chooserIntent, REQUEST_CODE_CAPTURE_CAMERA_IMAGE);
		} else {
			showToast(getString(R.string.no_camera_application_found_error_toast));
		}

	}

	public void onGalleryAttachmentButtonClick(View v) {
		attachmentsMenu.toggle();

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		// Limits the picker to images; the result is handled with the file picker in
		// onActivityResult.
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_GALLERY_IMAGE);
	}

	public void onFileAttachmentButtonClick(View v) {
		attachmentsMenu.toggle();

		Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// Accepts any MIME type, wrapped in a chooser so the user picks the source app.
		filePickerIntent.setType("*/*");
		startActivityForResult(Intent.createChooser(filePickerIntent, getString(R.string.intent_chooser_select_source)), REQUEST_CODE_PICK_FILE);
	}

	private String getUniqueFilename() {
		// Name built from the millisecond clock plus ".jpg"; a clock value of 12345 gives
		// 12345.jpg.
		return String.valueOf(System.currentTimeMillis()) + ".jpg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK attaches anything. The single other case handled is a canceled account
		// creation.
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CODE_PICK_GALLERY_IMAGE|| requestCode == REQUEST_CODE_PICK_FILE) {
				// Gallery and file picks both attach the returned data URI directly.
				MailAttachment attachment = createMailAttachment(data.getData());
				attachments.add(attachment);
				refreshAttachmentsLayout();
				addAttachmentButtonToLayout(attachment);

			}

			if (requestCode == REQUEST_CODE_CAPTURE_CAMERA_IMAGE) {
				// A result without a data URI means the camera wrote to cameraOutputFileUri;
				// otherwise the returned data URI is attached.
				boolean isCameraUsed = data == null || data.getData() == null;

				if (isCameraUsed) {
					if (cameraOutputFileUri != null) {
						MailAttachment attachment = createMailAttachment(cameraOutputFileUri);
						attachments.add(attachment);
						refreshAttachmentsLayout();
						addAttachmentButtonToLayout(attachment);

					} else {
						Log.w("devlog", "Image Uri NULL");
					}
				} else {
					MailAttachment attachment = createMailAttachment(data.getData());
					attachments.add(attachment);
					refreshAttachmentsLayout();
					addAttachmentButtonToLayout(attachment);
				}
			}
			// Account creation was started by checkForAvailableAccounts. Once an account exists, a
			// fresh send-only message is created for it.
			if (requestCode == AccountCreateActivity.REQUEST_CODE_NEW_ACCOUNT) {
				restoreAccount();
				accountNameTextView.setText(account.getContact().getEmailAddress());
				messageToSend = getMailMessagesService().createNewOutgoingMessage(account, -1, OutgoingMailMessage.SendType.SEND_ONLY);
			}

		}

		else if (resultCode == RESULT_CANCELED && requestCode == AccountCreateActivity.REQUEST_CODE_NEW_ACCOUNT) {
			// With no account created the screen cannot compose, so it closes and passes on
			// RESULT_CANCELED.
			returnWithResult(resultCode);
		}

		// The superclass always sees the result, whatever was handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns MimeType for supplied resource resourceUri.
	 * It uses ContentResolver to determine mimetype and fallbacks to extension mappings in case of failure
	 * It also guarantees to return some valid mimeType. In case of inability to detect specified resource file type, it will 
	 * return 'application/octet-stream' content type.
	 * @param resourceUri URI to detect mimetype for.
	 * @return Detected mime type or default 'application/octet-stream' content type.
	 */

	private String guessContentType(Uri resourceUri) {
		// For example, if the resolver knows nothing about a URI ending in report.pdf, the
		// extension "pdf" is looked up in MimeTypeMap and gives application/pdf.
		String contentType = getContentResolver().getType(resourceUri);

		if (contentType == null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri.toString());			
			if (extension != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				contentType = mime.getMimeTypeFromExtension(extension);
			}
		}

		if (contentType == null) {
			Log.w(TAG,"Content type cannot be determined for Uri: " + resourceUri.toString());
			contentType = "application/octet-stream";
		}
		return contentType;
	}

	/**
	 * Creates new MailAttachment object based on Uri.
	 * it fills its Uri, name, filename and contentType attributes to corresponding values based on it`s Uri
	 * @param resourceUri Uri, which points to some mail attachment resource.
	 * @return
	 */
	private MailAttachment createMailAttachment(Uri resourceUri) {
		MailAttachment attachment = new MailAttachment();
		attachment.setUri(resourceUri);
		String fileName = resourceUri.getLastPathSegment();
		attachment.setName(fileName);
		attachment.setFileName(fileName);
		attachment.setContentType(guessContentType(resourceUri));
		attachment.setInline(false);
		return attachment;
	}

	protected void refreshAttachmentsLayout() {
		// Visibility follows attachments.size(), so this has to run after every add or removal.
		if (attachments.size() > 0) {
			attachmentsViewBackground.setVisibility(View.VISIBLE);
			attachmentsViewBackground.requestLayout();
			attachmentsView.setVisibility(View.VISIBLE);
		}
		else {
			attachmentsViewBackground.setVisibility(View.GONE);
			attachmentsViewBackground.requestLayout();
			attachmentsView.setVisibility(View.GONE);
		}
	}

	private void addAttachmentButtonToLayout(MailAttachment attachment) {
		AttachmentButton button = createAttachmentButtonForAttachment(attachment);
		attachmentsLayout.addView(button);
	}

	private AttachmentButton createAttachmentButtonForAttachment(MailAttachment attachment) {
		// Square buttons of 45dp converted to pixels for the current display density.
		int pxAttachmentButtonSize = ThumbnailImageHelper.dpToPx(getResources().getDisplayMetrics(), 45);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(pxAttachmentButtonSize, pxAttachmentButtonSize);
		buttonParams.setMargins(ATTACHMENT_BUTTON_LEFT_MARGIN_SIZE, 0, 0, 0);
		// The third argument tells the button whether the attachment already has a URI.
		AttachmentButton button = new AttachmentButton(this, attachment, attachment.getUri() != null);
		button.setLayoutParams(buttonParams);
		button.setOnAttachmentButtonClickListener(this);

		// An attachment without a URI is fetched in the background, and its preview is set when
		// the fetch finishes.
		if (attachment.getUri() == null){
			new DownloadComposeAttachmentTask(button).execute(attachment);
		}

		return button;
	}

	/**
	 * Reads email addresses from EditTexts and forms list of TO, CC and BCC`ed recipients, which is fit for set to Message recipients list
	 * @return list of CC, BCC and TO`ed recipients.
	 * @throws AddressException in case if supplied EditText contains malformed email address, which cannot be parsed by internal methods.
	 */

	private List<MailRecipient> fetchRecipients() throws AddressException {	

		// Collects To, then CC, then BCC in that order. A parse error in any field stops it and
		// propagates, and entries that fail the pattern are dropped.
		List<MailRecipient> recipientsList = new ArrayList<MailRecipient>();
		String addressString;

		addressString = editTO.getText().toString();
		parseRecipientsAndAddToList(addressString, recipientsList, MessageContactBinding.TO);


		addressString = editCC.getText().toString();
		parseRecipientsAndAddToList(addressString, recipientsList, MessageContactBinding.CC);

		addressString = editBCC.getText().toString();
		parseRecipientsAndAddToList(addressString, recipientsList, MessageContactBinding.BCC);

		return recipientsList;
	}

	private void parseRecipientsAndAddToList(String addressString, List<MailRecipient> recipientsList, MessageContactBinding bind) throws AddressException {
		InternetAddress[] list = InternetAddress.parse(addressString);

		for (int i = 0; i < list.length; i++) {
			if (rfc2822.matcher(list[i].toString()).matches()) {
				recipientsList.add(new MailRecipient(list[i].toString(), bind));			
			}
		}
	}
	private void assignAdapterToAutocompleteViews() {
		// Built once, from all contacts known when the screen is created; contacts added later are
		// not offered.
		adapter = new ContactsAdapter(ServiceProvider.getInstance().getMailContactsService().findAll());
		editTO.setAdapter(adapter);
		editTO.setOnItemClickListener(this);
		editCC.setAdapter(adapter);
		editCC.setOnItemClickListener(this);
		editBCC.setAdapter(adapter);
		editBCC.setOnItemClickListener(this);
	}

	private void initServiceProvider() {
		// The provider is set up, opened and bound only when no instance exists yet.
		ServiceProvider provider = ServiceProvider.getInstance();
		if (provider == null) {
			ServiceProvider.initInstance(getApplicationContext());
			ServiceProvider.getInstance().open();
			ServiceProvider.getInstance().bindToBackgroundServices();
		}
	}

	private void assignOnFocusChangeListenerToEditViews() {
		editTO.setOnFocusChangeListener(this);
		editCC.setOnFocusChangeListener(this);
		editBCC.setOnFocusChangeListener(this);
		editSubject.setOnFocusChangeListener(this); 
		editMessage.setOnFocusChangeListener(this);

	}

	private void createAnimations() {
		animFadeIn = AnimationUtils.loadAnimation(this, R.anim.anim_bcc_cell_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_bcc_cell_fade_out);
		animFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs only when the fade ends. It puts back the combined CC/BCC title and then
				// hides the row.
				textViewCC.setText(R.string.recipient_cell_ccbcc_title);
				cellBCC.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Tracks the recipient field in focus. Any focus-loss event, even one from another view,
		// clears it to null.
		if(hasFocus && v instanceof MultiAutoCompleteTextView) {          
            focusedTextView = (MultiAutoCompleteTextView) v;
        } else {
            focusedTextView = null;
        }
        
		// When CC gains focus, the hidden BCC row appears with a CC-only title and fades in.
		if (v.getId() == editCC.getId() && hasFocus) {
			if (cellBCC.getVisibility() != View.VISIBLE) {
				textViewCC.setText(R.string.recipient_cell_cc_title);
				cellBCC.setVisibility(View.VISIBLE);
				cellBCC.startAnimation(animFadeIn);
			}
		}
		// Hide the BCC cell, if it is visible, the BCC edit view is empty and
		// focus changes to the 'To' edit view, Subject edit or message body edit.
		if ((cellBCC.getVisibility() == View.VISIBLE) && (editBCC.getText().length() == 0) && ((v.getId() == editTO.getId()) || (v.getId() == editSubject.getId()) || (v.getId() == editMessage.getId()))) {
			cellBCC.startAnimation(animFadeOut);
		}
	}
	
	  @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	        // The clicked row is assumed to be a RecipientCell, and its subtitle is used as the
	        // address followed by ", ".
	        RecipientCell cell = (RecipientCell) view;
	        String email = cell.getSubtitle() + ", ";
	        // The field is rebuilt from its snapshot taken before the last change, passed through
	        // truncateTailAfterComma, followed by a space and the chosen address, with the cursor
	        // put at the end.
	        if (focusedTextView != null) {
	            String emailString = "";
	            if (focusedTextView == editTO) {
	                emailString = editTOtext;
	            }
	            if (focusedTextView == editCC) {
	                emailString = editCCtext;
	            }
	            if (focusedTextView == editBCC) {
	                emailString = editBCCtext;
	            }
	            emailString = StringUtil.truncateTailAfterComma(emailString) + " ";
	            emailString = emailString + email;
	            focusedTextView.setText(emailString);
	            focusedTextView.setSelection(emailString.length());
	        }
	    }

	void onSendMailSucceeded() {
		// Only logs; by this time the screen has already been closed by returnWithResult.
		Log.i(TAG, "Mail messages was successfully sent");
	}

	void onSendMailError(int errorCode) {

		Log.e(TAG, "Send Mail Failed with error code " + errorCode);
	}

	void onSendMailError(Exception e) {
		Log.e(TAG, e.toString());
	}

	void onSendMailError(String errorDescription) {
		Log.e(TAG, errorDescription);
	}

	@Override
	public void showProgressDialog() {
		// These use the dialog created in onCreate, and the content-load callbacks below hide it.
		progressDialog.show();

	}

	@Override
	public void hideProgressDialog() {
		progressDialog.dismiss();

	}

	@Override
	public void showProgressDialog(String message) {
		// Replaces the dialog text before showing, so the shared dialog can carry different
		// messages.
		progressDialog.setMessage(message);
		showProgressDialog();
	}

	@Override
	public void onAttachmentButtonClick(final AttachmentButton button) {
		// Clicking an attachment asks whether to remove it. On OK the attachment leaves both the
		// collection and the layout, and then the row visibility is refreshed.
		ThemeDialog dialog = new ThemeDialog(this);
		dialog.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);
		dialog.setMessage(getString(R.string.delete_attachment_question));
		dialog.setTitle(getString(R.string.draft_message_dialog_title));
		dialog.setListener(new ThemeDialog.ThemeDialogListener() {

			@Override
			public void onDialogResult(ThemeDialog dialog, ThemeDialog.ThemeDialogResult result) {
				if (result == ThemeDialog.ThemeDialogResult.RESULT_OK) {
					attachments.remove(button.getAttachment());

					attachmentsLayout.removeView(button);
					refreshAttachmentsLayout();
				}

			}
		});
		dialog.show();

	}

	/**
	 * Fetches an attachment that has no local URI and then builds its button preview. Result
	 * codes: SUCCESS loaded or already present, FAILURE the load returned null, NO_MEMORY not
	 * enough storage.
	 */
	private class DownloadComposeAttachmentTask extends AsyncTask<MailAttachment, Void, DownloadAttachmentTaskResult> {
		/**
		 * Button that gets the preview once its attachment is fetched.
		 */
		final AttachmentButton button;

		/**
		 * Blocking dialog opened in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog progressDlg;

		public DownloadComposeAttachmentTask(AttachmentButton button) {
			this.button = button;
		}

		@Override
		protected DownloadAttachmentTaskResult doInBackground(MailAttachment... params) {
			// Only params[0] is used; calling with no attachment fails at once.
			if (params.length < 1) {
				throw new IllegalArgumentException("MailAttachment is not passed to DownloadAttachmentTask");
			}

			ServiceProvider provider = ServiceProvider.getInstance();

			MailAttachment attachment = params[0];
			int resultCode = DownloadAttachmentTaskResult.SUCCESS;

			// An attachment that is already loaded skips the fetch and keeps SUCCESS.
			if (!provider.getMailAttachmentService().isAttachmentLoaded(attachment)) {
				try {
					attachment = provider.getMailMessagesService().loadAttachment(attachment);
					// A null from loadAttachment means FAILURE. In that case the result carries
					// null, which only the SUCCESS branch would read.
					if (attachment == null) resultCode = DownloadAttachmentTaskResult.FAILURE; 
				} catch (NotEnoughStorageSpaceException e) {
					// On a storage shortage the original attachment is returned with NO_MEMORY.
					resultCode = DownloadAttachmentTaskResult.NO_MEMORY;
					Log.w(TAG, e.getLocalizedMessage());
				}
			}

			return new DownloadAttachmentTaskResult(attachment, resultCode);
		}

		@Override
		protected void onPostExecute(DownloadAttachmentTaskResult result) {
			// Closes the progress dialog that onPreExecute opened, before any result dialog
			// appears.
			if (progressDlg != null) {
				progressDlg.dismiss();
			}

			ThemeDialog dialog = new ThemeDialog(ComposeMailActivity.this);

			switch (result.resultCode) {
			case DownloadAttachmentTaskResult.SUCCESS:
				// Only SUCCESS sets the preview, using the URI of the fetched attachment.
				button.prepareFilePreview(result.downloadedAttachment.getUri());
				break;
			case DownloadAttachmentTaskResult.FAILURE:
				dialog.setMessage(getString(R.string.unable_to_load_attachment_error));
				dialog.setTitle(getString(R.string.not_enough_storage_space_error_dialog_caption));
				dialog.setButtons(ThemeDialog.BUTTON_OK);
				dialog.show();
				break;
			case DownloadAttachmentTaskResult.NO_MEMORY:
				dialog.setMessage(getString(R.string.not_enough_storage_space_error));
				dialog.setTitle(getString(R.string.not_enough_storage_space_error_dialog_caption));
				dialog.setButtons(ThemeDialog.BUTTON_OK);
				dialog.show();
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog cannot be canceled, so the
			// user waits for the fetch to finish.
			ProgressDialog progressDialog = new ProgressDialog(ComposeMailActivity.this);
			progressDialog.setMessage(getString(R.string.downloading_attachments_message));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDlg = progressDialog;
		}
	}

	/**
	 * There is one watcher per recipient field. It keeps each field's text from before every
	 * change for onItemClick.
	 */
	private class AutocompleteTextWatcher implements TextWatcher {
		private final AutoCompleteTextView view;

		public AutocompleteTextWatcher(AutoCompleteTextView view) {
			this.view = view;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		/** Remembers the text of the watched recipient field before it changes. */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// The comparison is by identity, so each watcher updates only the snapshot of its own
			// field.
			if (view == editTO) {
				editTOtext = s.toString();
			}
			if (view == editCC) {
				editCCtext = s.toString();
			}
			if (view == editBCC) {
				editBCCtext = s.toString();
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back never closes the screen directly. With a draft folder for the account, the user
	        // is offered a draft save; otherwise they are asked to confirm leaving.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            final MailFolder draftFolder = ServiceProvider.getInstance().getMailFoldersService()
	                    .getFolderByKind(MailFolder.Kind.DRAFT, this.account.getId());
	            if (draftFolder != null) {
	                showSaveAsDraftDialogue();
	            } else {
	                showConfirmFinishActivityDialogue();
	            }
	            // Returning true stops the default back handling.
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }

	    private void showSaveAsDraftDialogue() {
	        ThemeDialog dialog = new ThemeDialog(this);
	        dialog.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);
	        dialog.setMessage(getString(R.string.save_as_draft_question));
	        dialog.setTitle(getString(R.string.draft_message_dialog_title));
	        dialog.setListener(new ThemeDialog.ThemeDialogListener() {
	            public void onDialogResult(ThemeDialog dialog, ThemeDialog.ThemeDialogResult result) {
	                if (result == ThemeDialog.ThemeDialogResult.RESULT_OK) {
	                    // OK closes the screen only if saving worked; Cancel discards the message
	                    // and closes with RESULT_OK.
	                    if (saveDraft()) {
	                        returnWithResult(RESULT_OK);
	                    }
	                } else {
	                    returnWithResult(RESULT_OK);
	                }
	            }
	        });
	        dialog.show();
	    }

	    private void showConfirmFinishActivityDialogue() {
	        ThemeDialog dialog = new ThemeDialog(this);
	        dialog.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);
	        dialog.setMessage(getString(R.string.confirm_close_activity));
	        dialog.setTitle(getString(R.string.draft_message_dialog_title));
	        dialog.setListener(new ThemeDialog.ThemeDialogListener() {
	            public void onDialogResult(ThemeDialog dialog, ThemeDialog.ThemeDialogResult result) {
	                // Only OK leaves; Cancel keeps editing.
	                if (result == ThemeDialog.ThemeDialogResult.RESULT_OK) {
	                    returnWithResult(RESULT_OK);
	                }
	            }
	        });
	        dialog.show();
	    }

	    /**
	     * Saves draft from currently edited message data
	     * @return true if creating draft was completed successfully,
	     * false if an address cannot be parsed or storage memory is not enough
	     */
	    protected boolean saveDraft() {
	    	boolean toReturn;
	        try {
	            // The form is copied into messageToSend first, so the draft holds what is on
	            // screen.
	            fillMessage();
	        } catch (AddressException e) {
	            // Unparsable addresses abort the draft save, and the screen stays open.
	            showToast(getString(R.string.verify_fields_notification));
	            return false;
	        }

	        try {
	            // On success the method returns true, and the caller then closes the screen.
	            ServiceProvider.getInstance().getMailMessagesService().saveAsDraft(account, messageToSend);
	            toReturn = true;
	        } catch (NotEnoughStorageSpaceException e) {
				// A storage shortage shows a dialog and returns false, so the screen stays open.
				ThemeDialog dialog = new ThemeDialog(ComposeMailActivity.this);
	            dialog.setMessage(getString(R.string.unable_to_save_attachment_file_error));
	            dialog.setTitle(getString(R.string.unable_to_save_attachment_file_dialog_title));
	            dialog.setButtons(ThemeDialog.BUTTON_OK);
	            dialog.show();
	            toReturn = false;
	        }

	        return toReturn;
	    }

	@Override
	public void onClick(View v) {
		// The toolbar is the only view registered with this click listener here.
		if(v == toolbar) {
			this.chooseAccount();
		}
	}

	private void chooseAccount() {
		final List<MailAccount> accounts = getMailAccountsService().findAll();
		// The address list matches accounts index by index, so the dialog's which index maps
		// straight back to an account.
		List<String> emails = new ArrayList<String>();
		for (MailAccount account : accounts) {
			emails.add(account.getContact().getEmailAddress());
		}

		// The current account is preselected; if its address is not in the list, the first entry
		// is chosen.
		int selected = emails.indexOf(this.account.getContact().getEmailAddress());
		if (selected < 0) {
			selected = 0;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setSingleChoiceItems(emails.toArray(new CharSequence[emails.size()]), selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MailAccount accountSelected = accounts.get(which);				
                // Switching changes the account field, the shown address, the message sender and
                // the theme color; everything else in the message is kept.
                ComposeMailActivity.this.account = accountSelected;
                accountNameTextView.setText(accountSelected.getContact().getEmailAddress());
                messageToSend.setFrom(accountSelected.getContact());
                getAppearance().setThemeColor(accountSelected.getColor());
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Returns to previous activity with specified resultCode
	 * If activity was launched by another application, it will override
	 * RESULT_CODE_SENDING_POSTPONED with RESULT_OK.
	 * @param resultCode
	 */
	protected void returnWithResult(int resultCode) {
		// Only the postponed code is remapped, and only for external launches. An external launch
		// passing 41 gets RESULT_OK, while an internal one keeps 41.
		int failSafeResultCode = (isLaunchedExternally && resultCode == RESULT_CODE_SENDING_POSTPONED) ? RESULT_OK : resultCode;
		setResult(failSafeResultCode);
		finish();
	}

	@Override
	public void onMessageProcessError(long messageId, String errorMessage,int errorCode) {

		// Hides the body-load dialog. A storage shortage only sets the flag here, and the dialog
		// for it waits for onMessagesProcessingCompleted.
		Log.e(TAG,errorMessage);
		hideProgressDialog();
		// A storage shortage gets a dialog that waits for onMessagesProcessingCompleted instead
		// of showing a toast.
		if (errorCode == BackgroundMailServiceContract.RSP_ERR_NO_STORAGE_SPACE_AVAILABLE) {
			didReceiveMemoryError =  true;
		} else {
			showToast(getString(R.string.cannot_fetch_message_body_error));	
		}
	}

	/**
	 * Displays critical error dialog if storage memory is not enough to load message body data
	 */
	private void showMemoryProblemErrorDialog() {
		final String message = getString(R.string.not_enough_storage_space_error);
		final String dialogTitle = getString(R.string.not_enough_storage_space_error_dialog_caption);

		ThemeDialog dialog = new ThemeDialog(this);
		dialog.setMessage(message);
		dialog.setTitle(dialogTitle);
		dialog.setButtons(ThemeDialog.BUTTON_OK);
		dialog.show();
	}

	@Override
	public void onMessagesProcessingCompleted() {
		// Hides the progress dialog first, then shows any deferred storage dialog once and clears
		// the flag.
		hideProgressDialog();
		if (didReceiveMemoryError) {
			didReceiveMemoryError = false;
			showMemoryProblemErrorDialog();
		}
	}

	@Override
	public void onGeneralError(int errorCode) {
		// Any general load error hides the dialog and shows the same toast.
		hideProgressDialog();
		showToast(getString(R.string.cannot_fetch_message_body_error));

	}

	@Override
	public void onMessageDataLoaded(long messageId) {
		// Re-reads the stored message now that the load has finished. Its body and attachments
		// replace those in messageToSend.
		MailBoxMessage message = getMailMessagesService().find(messageId);
		if (message == null) {
			showToast(getString(R.string.cannot_fetch_message_body_error));								
		}
		else {

			messageToSend.setBody(message.getBody());
			messageToSend.setAttachments(message.getAttachments());

			// Runs before the body is set. The attachments field then refers to the newly loaded
			// collection.
			fillAttachmentsView();

			editMessage.setText(messageToSend.getBody());
			// Puts the cursor at the start so the top of the loaded body is shown.
			editMessage.setSelection(0);
		}
	}
}

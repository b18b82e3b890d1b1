/*
 * Shows and edits the settings of one mail account. The account is reloaded from the accounts
 * service on every resume, using the id in the launching intent, and fill writes its avatar,
 * login, domain, color, default marker and send-and-archive toggle into the views. A picked image
 * goes through ThumbnailImageProcessingTask, then assignNewAvatar, which PNG-encodes it, then
 * changeNewAvatar, which stores the bytes on the contact and refills the views. A new password is
 * checked by AccountCredentialsVerificationTask, whose callback saves the recommended settings.
 * Both tasks share the single progressDialog through the ProgressDialogController methods, and
 * leaving through returnWithResult gives the caller a result code.
 */
package com.lanrinix.mail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.asynctask.AccountCredentialsVerificationTask;
import com.lanrinix.mail.asynctask.ThumbnailImageProcessingTask;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.helper.StringUtil;
import com.lanrinix.mail.service.MailContactsService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.DependentsPersistException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.view.PictureFrame;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implements both task listener interfaces and ProgressDialogController so that it can pass itself
 * to each task as both the callback and the dialog owner.
 */
public class AccountDetailsActivity extends ThemeActivity implements
	ThumbnailImageProcessingTask.ThumbnailImageProcessingTaskListener,
	ProgressDialogController,
	AccountCredentialsVerificationTask.AccountCredentialsVerificationTaskListener,
	View.OnClickListener
{
	public static int REQUEST_CODE_SHOW_ACCOUNT = 400;
	/**
	 * Matched in onActivityResult to tell the image picker's result apart from the color picker's.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 150;
	/**
	 * Read as a long in loadAccountFromDB. It is also used as the extra key when launching
	 * FolderMappingActivity.
	 */
	public static final String EXTRAS_KEY_ACCOUNT_ID = "ACCOUNT ID";
	private static final String TAG = AccountDetailsActivity.class.getSimpleName();
	public static final String IS_AUTOMATIC_BACK = "IS AUTOMATIC BACK";
	/**
	 * Read only when IS_AUTOMATIC_BACK is true, and handed straight to changeNewAvatar as the
	 * avatar bytes.
	 */
	public static final String IMAGE_BYTE_ARRAY = "IMAGE BYTE ARRAY";
	protected MailAccount account;
	private PictureFrame accountPictureFrame;
	private TextView accountNameView;
	private TextView accountMailDomainView;
	private ImageButton accountAvatarButton;
	private ImageView accountColorView;
	private ImageButton accountIsDefaultButton;
	/**
	 * Set in loadAccountFromDB only after the first fill(true), so that fill does not finish the
	 * screen. The later fill(false) from changeNewAvatar sees the flag and does.
	 */
	boolean isAutomaticBack = false;
	private ProgressDialog progressDialog;
	private ToggleButton sendAndArchiveCheckbox;

	
	/* LIFECYCLE */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_details);
		assignOutlets();
		
		// One non-cancelable dialog is reused by both tasks. The message set here is replaced
		// whenever showProgressDialog runs.
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setMessage(getString(R.string.image_processing_message));
		// Clicks on the toggle reach this activity's onClick, which saves the new state at once.
		this.sendAndArchiveCheckbox.setOnClickListener(this);		
	}

	@Override
	protected void onResume() {
		// Reloading on every resume picks up whatever the accounts service now holds, including
		// changes made in child screens.
		loadAccountFromDB();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the shared dialog so it is not left showing when the activity is destroyed.
		this.progressDialog.dismiss();
		super.onDestroy();
	}
	
	private void loadAccountFromDB() {
		Bundle extras = getIntent().getExtras(); 
		// Without extras the account is not loaded and nothing is filled.
		if(extras != null)
		{
			// getLong returns 0 when the key is absent, and that 0 is then looked up as an account
			// id.
			long accountId = extras.getLong(EXTRAS_KEY_ACCOUNT_ID);
			account = getMailAccountsService().find(accountId);
			// The theme color is set from the stored account color before the views are filled.
			getAppearance().setThemeColor(account.getColor());
			fill(true);
			isAutomaticBack = extras.getBoolean(IS_AUTOMATIC_BACK);
	
			// Example: with the flag set, the first fill(true) runs while isAutomaticBack is still
			// false. changeNewAvatar then stores IMAGE_BYTE_ARRAY and calls fill(false), which
			// finishes the activity.
			if(isAutomaticBack)
			{
				byte[] imageByte = extras.getByteArray(IMAGE_BYTE_ARRAY);
				changeNewAvatar(imageByte);
			}
		}
	}

	private void assignOutlets() {
		this.accountPictureFrame = (PictureFrame) findViewById(R.id.account_picture_frame);
		this.accountNameView = (TextView) findViewById(R.id.account_name_view);
		this.accountMailDomainView = (TextView) findViewById(R.id.account_mail_domain_view);
		this.accountAvatarButton = (ImageButton) findViewById(R.id.account_avatar_button);
		this.accountColorView = (ImageView) findViewById(R.id.account_color_view);
		this.accountIsDefaultButton = (ImageButton) findViewById(R.id.default_account_button);
		this.sendAndArchiveCheckbox = (ToggleButton) findViewById(R.id.send_and_archive_checkbox);
	}
	
	@SuppressWarnings("deprecation")
	private void fill(boolean useCache) {
		// The picture frame honours useCache, while the avatar button below always reads through
		// the cache.
		this.accountPictureFrame.setPicture(ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), useCache));
		this.accountPictureFrame.setBadgeHidden(true);
		String emailAddress = account.getContact().getEmailAddress();
		// The address is split into the login part and "@" plus the host part, each shown in its
		// own view.
		this.accountNameView.setText(StringUtil.getLoginFromEmail(emailAddress));
		this.accountMailDomainView.setText("@" + StringUtil.getHostFromEmail(emailAddress));
		this.accountAvatarButton.setImageBitmap(ThumbnailImageHelper.getContactAvatar(account.getContact().getId(), true));
		showAccountColor(account.getColor());
		
		// checked default account
		this.accountIsDefaultButton.setImageBitmap(null);
		if (account.isDefault()){
			this.accountIsDefaultButton.setImageResource(R.drawable.checkbox_checked);
		}
		setSendAndArchiveCheckbox();
		// automatic back: close once the details are refreshed
		if(isAutomaticBack)
		{
			finish();
		}
		
	}

	private void setSendAndArchiveCheckbox() {
		// Boolean.valueOf returns false for null or any string other than "true" in any case, so a
		// missing attribute hides the whole option.
		boolean isArchivingSupported = Boolean.valueOf(getMailAccountsService().getAttribute(account.getId(), MailAccountAttributes.ARCHIVING_SUPPORTED));
		if(!isArchivingSupported) {
			findViewById(R.id.send_and_archive_option).setVisibility(View.GONE);
		} else {
			// Reads from the full attribute map. A missing SEND_AND_ARCHIVE entry leaves the
			// toggle unchecked.
			Boolean sendAndArchive = Boolean.valueOf(getMailAccountsService().getAttributes(account.getId()).get(MailAccountAttributes.SEND_AND_ARCHIVE));
			this.sendAndArchiveCheckbox.setChecked(sendAndArchive);
		}
	}

	@SuppressWarnings("deprecation")
	private void showAccountColor(int color) {
		this.accountPictureFrame.setPictureBackgroundColor(color);
		ShapeDrawable colorCircle = new ShapeDrawable(new OvalShape());
		colorCircle.getPaint().setColor(color);
		colorCircle.getPaint().setStyle(Paint.Style.FILL);
		// setBackground exists only from API 16, so older devices take the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			accountColorView.setBackgroundDrawable(colorCircle);
		} else {
			accountColorView.setBackground(colorCircle);
		}
	}

	@Override
	protected boolean overrideTheme() {
		return true;
	}
	
	/* CALLBACKS */
	
	public void onDeleteAccountButtonClick(View view) {
		ThemeDialog dialog = new ThemeDialog(this);
		dialog.setTitle(getString(R.string.delete_account_dialog_title));
		dialog.setMessage(getString(R.string.delete_account_dialog_message));
		dialog.setButtons(ThemeDialog.BUTTON_OK | ThemeDialog.BUTTON_CANCEL);

		dialog.setListener(new ThemeDialog.ThemeDialogListener() {
			@Override
			public void onDialogResult(ThemeDialog source, ThemeDialog.ThemeDialogResult result) {
				// Only OK drops the account and returns RESULT_OK. Cancel changes nothing.
				if(result == ThemeDialog.ThemeDialogResult.RESULT_OK) {
					getMailAccountsService().drop(account.getId());
					returnWithResult(RESULT_OK);
				}
			}
		});
		dialog.show();
	}

	public void onAvatarButtonClick(View view) {
		// Accepts any image type. The result arrives in onActivityResult under
		// REQUEST_CODE_PICK_IMAGE.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_IMAGE);
	}
	public void onColorButtonClick(View view) {
		Intent intent = new Intent(this, PickThemeColorActivity.class);
		startActivityForResult(intent, PickThemeColorActivity.REQUEST_CODE_GET_COLOR);
	}
	
	public void onSignatureButtonClick(View view) {
		Intent intent = new Intent(this, SignatureEditActivity.class);
		// The signature screen takes the id under its own extra key, while folder mapping below
		// reuses this class's key.
		intent.putExtra(SignatureEditActivity.EXTRAS_KEY_ACCOUNT_ID, account.getId());
		startActivityForResult(intent, SignatureEditActivity.REQUEST_CODE_EDIT_SIGNATURE);
	}
	
	public void onFolderMappingButtonClick(View view) {
		Intent intent = new Intent(this, FolderMappingActivity.class);
		intent.putExtra(EXTRAS_KEY_ACCOUNT_ID, account.getId());
		startActivityForResult(intent, FolderMappingActivity.REQUEST_CODE_FOLDER_MAPPING);
	}
	
	// marks this account as the default one
	public void onAccountIsDefaultButtonClick(View view) {
		// Only the checked image is set here, with no refill. The stored default flag is next read
		// on the following resume.
		getMailAccountsService().setDefaultAccount(account.getId());
		System.out.println("account id is "+account.getId());
		this.accountIsDefaultButton.setImageResource(R.drawable.checkbox_checked);
	}
	
	public void onChangePasswordButtonClick(View view) {
		// Leaves without a dialog when performConnectivityStatusCheck returns false.
		if (!this.performConnectivityStatusCheck()) {
			return;
		}
		final AlertDialog.Builder changePasswordDialog = new AlertDialog.Builder(this);
		changePasswordDialog.setTitle(R.string.change_password_dialog_title);
		changePasswordDialog.setMessage(R.string.change_password_dialog_message);
		final EditText passwordField = new EditText(this);
		// The password variation masks the typed characters.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		changePasswordDialog.setView(passwordField);
		changePasswordDialog.setPositiveButton(R.string.change_password_dialog_positive_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String password = passwordField.getText().toString();
				String email = AccountDetailsActivity.this.account.getContact().getEmailAddress();
				// An empty field only shows a toast and starts no task.
				if (password.length() == 0) {
					Toast.makeText(AccountDetailsActivity.this, getString(R.string.empty_password_error_message), Toast.LENGTH_SHORT).show();
				} else {
					// The task reports back to onFinishedAccountVerification and uses this
					// activity to show and hide its progress dialog.
					AccountCredentialsVerificationTask task = new AccountCredentialsVerificationTask();
					task.setDialogController(AccountDetailsActivity.this);
					task.setEmail(email);
					task.setPassword(password);
					task.setListener(AccountDetailsActivity.this);
					task.execute();
				}
			}
		});
		// A null listener just closes the dialog.
		changePasswordDialog.setNegativeButton(R.string.change_password_dialog_negative_button, null);
		changePasswordDialog.show();
	}
								
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {

			Uri selectedImageUri = data.getData();
			
			String imagePath = ThumbnailImageHelper.getImageFilePathFromUri(selectedImageUri, getContentResolver());
			// If reading the rotation fails, the error is printed and matrix stays null, and that
			// null is still passed to the task.
			Matrix matrix = null;
			try {
				
				matrix = ThumbnailImageHelper.getRotationMatrix(imagePath);
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			Bitmap selectedImage = ThumbnailImageHelper.getBitmapFromFile(imagePath);
			ThumbnailImageProcessingTask thumbnailImageProcessingTask = new ThumbnailImageProcessingTask();
			thumbnailImageProcessingTask.setRotationMatrix(matrix);
			thumbnailImageProcessingTask.setProgressDialogController(this);
			thumbnailImageProcessingTask.setListener(this);
			// The task is given 115 as its image size.
			thumbnailImageProcessingTask.setImageSize(115);
			thumbnailImageProcessingTask.execute(selectedImage);
	}
	if (requestCode == PickThemeColorActivity.REQUEST_CODE_GET_COLOR && resultCode == RESULT_OK) {
		Bundle extras = data.getExtras();
		// Without extras the color result is ignored, and nothing is saved or shown.
		if (extras != null) {
			int color = extras.getInt(PickThemeColorActivity.EXTRAS_KEY_COLOR);
			persistAccountColor(color);
			showAccountColor(color);
		}
	}
	// Runs for every request code, after the codes this method handles.
	super.onActivityResult(requestCode, resultCode, data);

}

	private void persistAccountColor(int color) {
		// The color is saved on the account and drawn at once, but the theme color is reapplied
		// from it only in loadAccountFromDB on the next resume.
		this.account.setColor(color);
		getMailAccountsService().persist(this.account);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back ends the screen with RESULT_CANCELED through returnWithResult instead of the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.returnWithResult(RESULT_CANCELED);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/* HELPER METHODS */
	
	/**
	 * Return to previous activity. Use this instead of finish().
	 * @param resultCode
	 */
	public void returnWithResult(int resultCode) {
		// setResult must come before finish for the caller to receive the code.
		setResult(resultCode);
		finish();
	}

	/* METHODS FROM INTERFACES */
 
	@Override
	public void showProgressDialog() {
		showProgressDialog(getString(R.string.progress_dialog_default_message));
		
	}

	@Override
	public void hideProgressDialog() {
		this.progressDialog.dismiss();
		
	}

	@Override
	public void showProgressDialog(String message) {
		this.progressDialog.setMessage(message);
		this.progressDialog.show();
		
	}

	@Override
	public void onThumbnailImageProcessingTaskFinished(Bitmap processedImage) {
		// A null bitmap means processing failed. The avatar is left unchanged and an OK-only
		// dialog is shown.
		if(processedImage == null){
			ThemeDialog dialog = new ThemeDialog(this);
			dialog.setTitle(getString(R.string.avatar_cannot_be_processed_dialog_title));
			dialog.setMessage(getString(R.string.avatar_cannot_be_processed_dialog_message));
			dialog.setButtons(ThemeDialog.BUTTON_OK);
			dialog.show();
		}
		else{
			assignNewAvatar(processedImage);
		}
	}
	
	/**
	 * Change the avatar of the mail contact connected to the mailAccount.
	 * @param avatar - the new avatar to be assigned
	 */
	public void assignNewAvatar(Bitmap avatar){
		//converting the bitmap into an byte array:
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The quality value is ignored for PNG, which is lossless.
		avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] avatarByteArray = stream.toByteArray();
		changeNewAvatar(avatarByteArray);
	}

	public void changeNewAvatar(byte[] avatarByteArray) {
		System.out.println("id account : "+account.getContact().getId()+" will change on method assignNewAvatar");
		System.out.println("account name : "+account.getContact().getPersonal()+" will change on method assignNewAvatar");
		// The bytes are stored against the contact id, then the account is persisted. fill(false)
		// then bypasses the cache for the frame so that the new picture shows, and it closes the
		// screen when isAutomaticBack is true.
		this.getMailContactsService().setAvatar(avatarByteArray, account.getContact().getId());
		
		//Persist the account:
		this.getMailAccountsService().persist(account);
		
		//Show the new avatar
		fill(false);
	}
	
	private MailContactsService getMailContactsService() {
		MailContactsService mailContactsService = ServiceProvider.getInstance().getMailContactsService();
		// Fails loudly with a message when the ServiceProvider has no contacts service.
		if(mailContactsService == null) {
			throw new NullPointerException("MailContactsService not initialized!");
		} else {
			return mailContactsService;
		}
	}

	@Override
	public void onFinishedAccountVerification(int result, Options recommendedSettings) {
		// Only success saves the recommended settings; a detection failure just reports a rejected
		// password, and any other value is only logged.
		switch (result) {
			case AccountCredentialsVerificationTask.CHECK_ACCOUNT_RESULT_OK:
				showToast(getString(R.string.new_password_accepted_toast));
				// Settings are saved only after a successful check, with recommendedSettings
				// passed on unchanged.
				saveAccountSettings(recommendedSettings);
				break;
			case AccountCredentialsVerificationTask.CHECK_ACCOUNT_RESULT_DETECTION_FAILED:
				showToast(getString(R.string.new_password_rejected_toast));
				break;
			default:
				Log.w(TAG, "Password verification returned wrong results.");
				break;
		}			
	}

	private void saveAccountSettings(Options accountSettings) {
		try {
			// Each of the three failures saveAccount can throw maps to its own toast plus a
			// printed stack trace. Success shows nothing beyond the earlier accepted toast.
			this.getMailAccountsService().saveAccount(account, accountSettings);
		} catch (DependentsPersistException e) {
			showToast(getString(R.string.save_account_database_error_toast));
			e.printStackTrace();
		} catch (TransportException e) {
			showToast(getString(R.string.save_account_network_error_toast));
			e.printStackTrace();
		} catch (AuthenticationException e) {
			showToast(getString(R.string.save_account_wrong_credentials_error_toast));
			e.printStackTrace();
		}
	}
		
	@Override
	public void onClick(View button) {
		if(button == this.sendAndArchiveCheckbox) {
			// The state is stored as the string "true" or "false" on every click, which
			// setSendAndArchiveCheckbox reads back with Boolean.valueOf.
			String sendAndArchive = String.valueOf(this.sendAndArchiveCheckbox.isChecked());
			this.getMailAccountsService().setAttribute(account.getId(), MailAccountAttributes.SEND_AND_ARCHIVE, sendAndArchive);
		}
	}
}

/*
 * Detects mail server settings for an email and password in the background, shows a progress
 * dialog while it runs, and then reports a result code and the settings it found to a listener.
 * Callers set the email and password, and optionally a dialog controller and listener, before
 * calling execute. The background step asks the accounts service from ServiceProvider to detect
 * settings. If detection fails, it still returns the settings proposed by the exception. The
 * dialog and listener calls run on the UI thread in onPreExecute and onPostExecute.
 */
package com.lanrinix.mail.asynctask;

import android.os.AsyncTask;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.exception.UnableToDetectSettingsExcetion;

import java.text.MessageFormat;

/**
 * This {@link AsyncTask} performs automatic detection of mail server settings
 * based on verification of user credentials, supplied by him.
 * 
 * 
 */
public class AccountCredentialsVerificationTask extends AsyncTask<Void, Void, Integer> {

	public static final String TAG = AccountCredentialsVerificationTask.class.getSimpleName();

	/**
	 * The listener receives 0 when detection succeeded and 1 when it failed and proposed settings
	 * are passed instead.
	 */
	public static final int CHECK_ACCOUNT_RESULT_OK = 0;
	public static final int CHECK_ACCOUNT_RESULT_DETECTION_FAILED = 1;

	/**
	 * Interface definition for callbacks invoked once task execution has been
	 * performed and result is available, either success or exception
	 * occurrence.
	 * 
	 * 
	 */
	public interface AccountCredentialsVerificationTaskListener {
		public void onFinishedAccountVerification(int result, Options discoveredOptions);
	}

	private ProgressDialogController dialogController;
	private AccountCredentialsVerificationTaskListener listener;
	private String email;
	private String password;

	/** Discovered mail server settings. */
	private Options recommendedSettings;

	public AccountCredentialsVerificationTask() {
		super();
	}

	@Override
	protected void onPreExecute() {
		if (dialogController != null) {
			dialogController.showProgressDialog("Detecting your mail server settings...");
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {

		int checkAccountResultCode = CHECK_ACCOUNT_RESULT_OK;
		// Missing credentials abort the background step with a NullPointerException instead of
		// returning a code. Email is checked first, so with both missing the message names email.
		if (email == null || password == null) {
			throw new NullPointerException(MessageFormat.format("{0} is not defined", email == null ? "email" : "password"));
		}

		try {
			// The field is written on the background thread and read later in onPostExecute, which
			// is how the settings reach the listener.
			recommendedSettings = getMailAccountsService().detectAccountSettings(email, password);
		} catch (UnableToDetectSettingsExcetion e) {
			checkAccountResultCode = CHECK_ACCOUNT_RESULT_DETECTION_FAILED;
			// Even on failure the listener gets whatever settings the exception proposes, together
			// with code 1.
			recommendedSettings = e.getProposedSettings();
		}

		return checkAccountResultCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (dialogController != null) {
			dialogController.hideProgressDialog();
		}
		if (listener != null) {
			listener.onFinishedAccountVerification(result, recommendedSettings);
		}
	}

	public ProgressDialogController getDialogController() {
		return dialogController;
	}

	public void setDialogController(ProgressDialogController dialogController) {
		this.dialogController = dialogController;
	}

	public AccountCredentialsVerificationTaskListener getListener() {
		return listener;
	}

	public void setListener(AccountCredentialsVerificationTaskListener listener) {
		this.listener = listener;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private MailAccountsService getMailAccountsService() {
		// Fails with a NullPointerException when ServiceProvider has no accounts service yet. The
		// service is looked up twice, once for the check and once for the return.
		if (ServiceProvider.getInstance().getMailAccountsService() == null) {
			throw new NullPointerException("MailContactsService isn't initialized!");
		}
		return ServiceProvider.getInstance().getMailAccountsService();
	}

}

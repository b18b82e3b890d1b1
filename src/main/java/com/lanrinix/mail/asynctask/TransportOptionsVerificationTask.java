/*
 * Checks a set of mail server options against the server on a background thread and reports an int
 * result code to a listener. Callers set the options, and optionally a dialog controller and
 * listener, before execute. The accounts service from ServiceProvider does the check. Its
 * authentication and transport exceptions are logged and mapped to codes 1 and 2. The progress
 * dialog is shown before the work and hidden in onPostExecute before the listener is called.
 */
package com.lanrinix.mail.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;

/**
 * Performs verification of given transport settings.
 * 
 * 
 */
public class TransportOptionsVerificationTask extends AsyncTask<Void, Void, Integer> {

	public static final String TAG = TransportOptionsVerificationTask.class.getSimpleName();

	/**
	 * Code 0 is private, so callers compare against the two public failure codes and treat any
	 * other value as success.
	 */
	private static final int CHECK_ACCOUNT_RESULT_OK = 0;
	public static final int CHECK_ACCOUNT_RESULT_INVALID_CREDENTIALS = 1;
	public static final int CHECK_ACCOUNT_RESULT_TRANSPORT_ERROR = 2;

	/**
	 * Interface definition for callbacks invoked once task execution has been
	 * performed and result is available, either success or exception
	 * occurrence.
	 * 
	 * 
	 */
	public interface TransportOptionsVerificationTaskListener {
		public void onFinishedOptionsVerification(int result);
	}

	private ProgressDialogController dialogController;
	private TransportOptionsVerificationTaskListener listener;
	private Options options;

	public TransportOptionsVerificationTask() {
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

		int checkAccountCode = CHECK_ACCOUNT_RESULT_OK;

		// With no options set, verification is skipped and the task reports 0, the same code as a
		// passed check.
		if (options == null) {
			return checkAccountCode;
		}

		ServiceProvider serviceProvider = ServiceProvider.getInstance();
		MailAccountsService accountsService = serviceProvider.getMailAccountsService();
		try {
			// A normal return keeps code 0, and only the two caught exception types change it.
			accountsService.verifyAccountAttributes(options);
		} catch (AuthenticationException e) {
			checkAccountCode = CHECK_ACCOUNT_RESULT_INVALID_CREDENTIALS;
			// Failures are logged as warnings with the exception attached. The task still finishes
			// normally and delivers the code to the listener.
			Log.w(TAG, e.getLocalizedMessage(), e);
		} catch (TransportException e) {
			checkAccountCode = CHECK_ACCOUNT_RESULT_TRANSPORT_ERROR;
			Log.w(TAG, e.getLocalizedMessage(), e);
		}

		return checkAccountCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (dialogController != null) {
			dialogController.hideProgressDialog();
		}
		if (listener != null) {
			listener.onFinishedOptionsVerification(result);
		}
	}

	public ProgressDialogController getDialogController() {
		return dialogController;
	}

	public void setDialogController(ProgressDialogController dialogController) {
		this.dialogController = dialogController;
	}

	public TransportOptionsVerificationTaskListener getListener() {
		return listener;
	}

	public void setListener(TransportOptionsVerificationTaskListener listener) {
		this.listener = listener;
	}

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

}

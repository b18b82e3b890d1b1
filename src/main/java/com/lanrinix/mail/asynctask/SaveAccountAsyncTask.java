/*
 * Creates a mail account from the given name, email and settings on a background thread and
 * reports the outcome to a listener as one of four enum values. The constructor fixes the account
 * data, and the dialog controller and listener are optional setters to call before execute. The
 * progress dialog shows during the work. onPostExecute hides it before notifying the listener, so
 * the listener runs with the dialog already closed.
 */
package com.lanrinix.mail.asynctask;

import android.os.AsyncTask;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.DependentsPersistException;
import com.lanrinix.mail.service.exception.TransportException;

public class SaveAccountAsyncTask extends AsyncTask<Void, Void, SaveAccountAsyncTask.SaveAccountAsyncTaskResult> {

	/**
	 * Interface definition for callbacks invoked once
	 * {@link SaveAccountAsyncTask} execution has been performed and result is
	 * available, either success or failure occurrence.
	 * 
	 * 
	 */
	public interface SaveAccountAsyncTaskListener {
		public void onFinishedSavingAccount(SaveAccountAsyncTaskResult result);
	}

	public enum SaveAccountAsyncTaskResult {
		/**
		 * OK means success. The other three values map one to one onto the persistence, transport
		 * and authentication exceptions that createAccount can throw.
		 */
		OK, DBError, NetworkingError, AuthErrorOnFoldersFetch;
	}

	private final String name;
	private final String email;
	private final Options accountAttributes;

	private ProgressDialogController dialogController;
	private SaveAccountAsyncTaskListener listener;

	public SaveAccountAsyncTask(String name, String email, Options accountAttributes) {
		super();
		this.name = name;
		this.email = email;
		this.accountAttributes = accountAttributes;
	}

	@Override
	protected void onPreExecute() {
		if (dialogController != null) {
			dialogController.showProgressDialog("Initial fetch...");
		}
	}

	@Override
	protected void onPostExecute(SaveAccountAsyncTaskResult result) {
		if (dialogController != null) {
			dialogController.hideProgressDialog();
		}
		if (listener != null) {
			listener.onFinishedSavingAccount(result);
		}
	}

	@Override
	protected SaveAccountAsyncTaskResult doInBackground(Void... params) {
		ServiceProvider serviceProvider = ServiceProvider.getInstance();
		MailAccountsService accountService = serviceProvider.getMailAccountsService();

		// Starts as OK and changes only when an exception is caught, so a normal return from
		// createAccount means OK.
		SaveAccountAsyncTaskResult result = SaveAccountAsyncTaskResult.OK;
		try {
			accountService.createAccount(name, email, accountAttributes);
		} catch (DependentsPersistException e) {
			result = SaveAccountAsyncTaskResult.DBError;
			e.printStackTrace();
		} catch (TransportException e) {
			result = SaveAccountAsyncTaskResult.NetworkingError;
			e.printStackTrace();
		} catch (AuthenticationException e) {
			result = SaveAccountAsyncTaskResult.AuthErrorOnFoldersFetch;
			e.printStackTrace();
		}

		return result;
	}

	public void setDialogController(ProgressDialogController dialogController) {
		this.dialogController = dialogController;
	}

	public void setListener(SaveAccountAsyncTaskListener listener) {
		this.listener = listener;
	}
}

/*
 * Refreshes contacts through the contacts service from ServiceProvider on a background thread. If
 * a dialog controller was set before execute, it shows a "Processing..." progress dialog first and
 * hides it afterwards.
 */
package com.lanrinix.mail.asynctask;

import android.os.AsyncTask;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.service.ServiceProvider;

public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {
	
	private ProgressDialogController progressDialogController;

	@Override
	protected void onPreExecute() {
		if (progressDialogController != null) {
			progressDialogController.showProgressDialog("Processing...");
		}
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (progressDialogController != null) {
			progressDialogController.hideProgressDialog();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Takes no input and returns nothing, so the only sign of completion is the dialog being
		// hidden in onPostExecute.
		ServiceProvider.getInstance().getMailContactsService().refreshContacts();
		return null;		
	}
	
	public void setProgressDialogController(ProgressDialogController progressDialogController) {
		this.progressDialogController = progressDialogController;
	}
	
}

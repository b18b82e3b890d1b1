/*
 * Merges a list of Facebook users, given as JSON objects, into the contacts through the contacts
 * service on a background thread. An optional progress dialog is shown before the work and hidden
 * after it.
 */
package com.lanrinix.mail.asynctask;

import android.os.AsyncTask;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.service.ServiceProvider;

import java.util.List;

import org.json.JSONObject;

public class SyncFacebookContactsTask extends AsyncTask<List<JSONObject>, Void, Void> {
	
	private ProgressDialogController progressDialogController;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialogController != null) {
			progressDialogController.showProgressDialog("Loading pictures from Facebook...");
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (progressDialogController != null) {
			progressDialogController.hideProgressDialog();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected Void doInBackground(List<JSONObject>... params) {
		// Exactly one list must be passed to execute. Zero lists or several lists end the task
		// with IllegalArgumentException.
		if ( params == null || params.length != 1 ) {
			throw new IllegalArgumentException("Only one List<GraphUser> should be passed to SyncFacebookContactsTask");
		}
		List<JSONObject> users = params[0];
		// The whole list goes to the contacts service in a single call.
		ServiceProvider.getInstance().getMailContactsService().refreshContactsWithFacebookUsers(users);
		return null;		
	}
	
	public void setProgressDialogController(ProgressDialogController progressDialogController) {
		this.progressDialogController = progressDialogController;
	}
}

package com.lanrinix.mail.activity.controller;

/**
 * Interface definition for a controller of a progress dialog.
 * 
 * 
 */
public interface ProgressDialogController {
	/**
	 * Show a progress dialog.
	 */
	void showProgressDialog();

	/**
	 * Show a progress dialog with a message.
	 * 
	 * @param message the message to show
	 */
	void showProgressDialog(String message);

	/**
	 * Hide a progress dialog.
	 */
	void hideProgressDialog();
}

package com.lanrinix.mail.activity.controller;

/**
 * Interface definition for controller of a toast.
 * 
 */
public interface ToastController {
	/**
	 * Show a toast with a text.
	 * @param text the text to show
	 */
	void showToast(String text);
}

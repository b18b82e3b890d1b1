// Stand-in for the Facebook SDK's login button (no network), the facebook_auth_button of ApplicationSettingsActivity.
// A click signs in the user a test set on LoginManager and reports success, otherwise a cancel; it never invents a user.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions;
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	/**
	 * The manager is ignored; the SDK routes results through it, here performClick calls the
	 * callback directly.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		AccessToken token = LoginManager.getInstance().getAccount();
		if (callback != null) {
			if (token != null) {
				AccessToken.setCurrentAccessToken(token);
				callback.onSuccess(new LoginResult(token));
			} else {
				callback.onCancel();
			}
		}
		return true;
	}
}

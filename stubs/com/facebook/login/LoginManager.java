// Stand-in for the Facebook SDK's login manager, used by ApplicationSettingsActivity to log out.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

	private static final LoginManager INSTANCE = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}

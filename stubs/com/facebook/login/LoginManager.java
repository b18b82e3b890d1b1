// Stand-in for the Facebook SDK's login manager, used by ApplicationSettingsActivity to log out.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

	private static final LoginManager INSTANCE = new LoginManager();

	private AccessToken account;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/** The user who signs in at a login; none unless a test's own call sets one. */
	public void setAccount(AccessToken account) {
		this.account = account;
	}

	public AccessToken getAccount() {
		return account;
	}

	/**
	 * The SDK also clears the current Profile here.
	 */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}

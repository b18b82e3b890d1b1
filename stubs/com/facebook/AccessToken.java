// Stand-in for the Facebook SDK's access token (no network), used by ApplicationSettingsActivity.
// A login (LoginButton) or setCurrentAccessToken signs a user in; null means logged out.
package com.facebook;

public class AccessToken {

	/**
	 * Kept in memory only; the SDK persists the token.
	 */
	private static AccessToken current;

	final String token, userId, userName;

	public AccessToken(String token, String userId, String userName) {
		this.token = token;
		this.userId = userId;
		this.userName = userName;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}

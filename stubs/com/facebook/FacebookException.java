// Stand-in for the Facebook SDK's exception type, named by ApplicationSettingsActivity's login callback.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}

// Stand-in for the Facebook SDK's login callback, implemented by ApplicationSettingsActivity.
package com.facebook;

public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}

// Stand-in for the Facebook SDK's Graph request (no network), used by ApplicationSettingsActivity.
// The "me" request answers on the main thread with the id and name of the token's user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Sends nothing and ignores the parameters; unlike the SDK, which queries the Graph API, it
	 * answers from the token's fields.
	 */
	public void executeAsync() {
		final JSONObject user = new JSONObject();
		try {
			if (accessToken != null) {
				user.put("id", accessToken.userId);
				user.put("name", accessToken.userName);
			}
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (callback != null) callback.onCompleted(user, new GraphResponse());
		});
	}
}

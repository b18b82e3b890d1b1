// Stand-in for the Crittercism crash-reporting library, called by LauncherActivity; reports nothing.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {

	private Crittercism() {
	}

	/**
	 * Does nothing here; the real library starts crash reporting.
	 */
	public static void initialize(Context context, String appId) {
	}
}

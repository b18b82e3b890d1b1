/*
 * A string map of account settings, with a getter that falls back to a default value.
 */
package com.lanrinix.mail.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Account settings as key/value pairs.
 */
public class Options extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public Options() {
	}

	public Options(Map<String, String> options) {
		super(options);
	}

	public String getString(String key, String defaultValue) {
		String value = get(key);
		// A key mapped to null counts as missing, so the default is returned for it too.
		return value != null ? value : defaultValue;
	}

}

/*
 * Stores mail headers by name, each name holding its values in the order added. addHeader appends
 * a value, setHeader replaces all values with one, and getHeader returns the first value or all
 * values joined by a delimiter. The name lookup ignores case, so each read and write agrees on
 * which entry a name means.
 */
package com.lanrinix.mail.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Headers {

	public static final String SOURCE_MESSAGE_ID = "Source-Message-Id";
	public static final String MESSAGE_ID = "Message-Id";
	public static final String IN_REPLY_TO = "In-Reply-To";
	public static final String REFERENCES = "References";
	public static final String SEND_TYPE = "Send-Type";
	/**
	 * CASE_INSENSITIVE_ORDER makes "message-id" and "Message-Id" the same key, so their values
	 * share one list.
	 */
	private final Map<String, List<String>> headersStore = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	public String getHeader(String name) {
		return getHeader(name, null);
	}

	/**
	 * A null delimiter or a single value returns only the first value. Otherwise the delimiter
	 * goes before each value, including the first, so values ["a", "b"] with ", " give ", a, b".
	 */
	public String getHeader(String name, String delimiter) {
		List<String> headerValues = headersStore.get(name);
		String result;
		// An unknown name returns null, as does an empty list.
		if (headerValues == null || headerValues.size() == 0) {
			result = null;
		} else if (headerValues.size() == 1 || delimiter == null) {
			result = headerValues.get(0);
		} else {
			StringBuilder builder = new StringBuilder();
			for (String headerValue : headerValues) {
				builder.append(delimiter);
				builder.append(headerValue);
			}
			result = builder.toString();
		}
		return result;
	}

	public void addHeader(String name, String value) {
		List<String> prevValues = headersStore.get(name);
		if (prevValues == null) {
			prevValues = new ArrayList<String>();
			headersStore.put(name, prevValues);
		}
		prevValues.add(value);
	}

	public void setHeader(String name, String value) {
		List<String> prevValues = headersStore.get(name);
		if (prevValues != null) {
			// The existing list is cleared and kept, so addHeader finds it and leaves it holding
			// just the new value.
			prevValues.clear();
		}
		addHeader(name, value);
	}

	public Collection<String> getHeaderNames() {
		return Collections.unmodifiableSet(headersStore.keySet());
	}

	public List<String> getHeaderValues(String name) {
		List<String> headerValues = headersStore.get(name);
		// An unknown name gives null, not an empty list. The returned view is read-only but still
		// shows values added later.
		return headerValues == null ? null : Collections.unmodifiableList(headerValues);
	}
}

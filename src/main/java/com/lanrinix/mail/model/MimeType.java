/*
 * Maps MIME type strings to constants. fromLabel matches without regard to case, so "TEXT/HTML"
 * gives TEXT_HTML, while a null or unmatched label gives UNKNOWN.
 */
package com.lanrinix.mail.model;

public enum MimeType {
	
	TEXT_PLAIN("text/plain"), TEXT_HTML("text/html"), UNKNOWN("");
	
	private final String mimeStr;
	
	private MimeType(String mimeStr) {
		this.mimeStr = mimeStr;
	}
	
	public String getLabel() {
		return mimeStr;
	}
	
	public static MimeType fromLabel(String label) {
		for (MimeType type : MimeType.values()) {
			if (type.mimeStr.equalsIgnoreCase(label)) {
				return type;
			}
		}
		return MimeType.UNKNOWN;
	}

}

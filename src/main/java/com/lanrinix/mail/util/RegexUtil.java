/*
 * Parses and cleans values taken from MIME headers: attachment file names, Content-ID,
 * Content-Type and Message-ID lists. Every method accepts null and answers with null, an empty
 * list or a default instead of throwing.
 */
package com.lanrinix.mail.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

/**
 * Regex helpers for MIME header values.
 */
public class RegexUtil {

    /**
     * An id is "<", then one or more characters that are neither brackets nor whitespace, then
     * ">". So "<a b>" never matches, while "x <id@host> y" yields "<id@host>".
     */
    private static final Pattern MESSAGE_ID_PATTERN = Pattern.compile("<[^<>\\s]+>");
    private static final Pattern UNSAFE_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
    private static final String DEFAULT_NAME = "attachment";
    private static final int MAX_NAME_LENGTH = 64;

    private RegexUtil() {
    }

    /**
     * Decodes encoded words and replaces characters not allowed in file names. Long names keep
     * their end (and extension). Null or blank gives {@value #DEFAULT_NAME}.
     */
    public static String sanitizeName(String name) {
        // Encoded words are decoded only when "=?" appears. With an unsupported charset, the raw
        // text still goes on to the character cleanup.
        if (name != null && name.contains("=?")) {
            try {
                name = MimeUtility.decodeText(name);
            } catch (UnsupportedEncodingException e) {
                // keep the raw value
            }
        }
        name = name == null ? "" : UNSAFE_NAME_CHARS.matcher(name).replaceAll("_").trim();
        if (name.length() > MAX_NAME_LENGTH) {
            // Keeps the last 64 characters so that the extension survives. For example, a
            // 70-character name ending in ".pdf" loses its first 6 characters.
            name = name.substring(name.length() - MAX_NAME_LENGTH);
        }
        return name.length() == 0 ? DEFAULT_NAME : name;
    }

    /**
     * Returns the first Content-ID value without angle brackets, or null.
     */
    public static String extractContentId(String[] headerValues) {
        if (headerValues != null) {
            for (String value : headerValues) {
                // Trims, removes one leading "<" and one trailing ">", then trims again. Null or
                // empty values are skipped, so a later value can supply the id.
                String id = value == null ? "" : value.trim().replaceAll("^<|>$", "").trim();
                if (id.length() > 0) {
                    return id;
                }
            }
        }
        return null;
    }

    /**
     * "image/png; name=a" gives "image/png"; the result is lower case.
     */
    public static String extractContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int paramsStart = contentType.indexOf(';');
        String type = paramsStart < 0 ? contentType : contentType.substring(0, paramsStart);
        // Removes all whitespace, not only at the ends, and Locale.US keeps lower-casing
        // independent of the device language. For example, " Text/HTML ; charset=x" gives
        // "text/html".
        return type.replaceAll("\\s+", "").toLowerCase(Locale.US);
    }

    /**
     * Returns the first "&lt;...&gt;" token with its brackets, or null.
     */
    public static String extractMessageId(String headerValue) {
        if (headerValue != null) {
            Matcher matcher = MESSAGE_ID_PATTERN.matcher(headerValue);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return null;
    }

    /**
     * Returns all "&lt;...&gt;" tokens in order; empty for null.
     */
    public static List<String> extractMessageIds(String headerValue) {
        List<String> ids = new ArrayList<String>();
        if (headerValue != null) {
            Matcher matcher = MESSAGE_ID_PATTERN.matcher(headerValue);
            while (matcher.find()) {
                ids.add(matcher.group());
            }
        }
        return ids;
    }
}

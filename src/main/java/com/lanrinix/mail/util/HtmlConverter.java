/*
 * Converts HTML to plain text in four regex passes that must run in order: hidden blocks are
 * removed, line-ending tags become newlines, the remaining tags are stripped, and entities are
 * decoded. Because decoding comes last, an escaped "&lt;b&gt;" ends up as the text "<b>" instead
 * of being stripped as a tag.
 */
package com.lanrinix.mail.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns HTML into plain text for previews.
 */
public class HtmlConverter {

    private static final Pattern HIDDEN_CONTENT = Pattern.compile(
            "(?is)<!--.*?-->|<(head|style|script|title)\\b.*?</\\1\\s*>");
    private static final Pattern LINE_BREAK_TAGS = Pattern.compile(
            "(?i)<(br|/?p|/div|/tr|/li|/h\\d|hr)\\b[^>]*>");
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final String[][] NAMED_ENTITIES = {{"nbsp", " "}, {"amp", "&"}, {"lt", "<"},
            {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"copy", "\u00a9"}, {"reg", "\u00ae"},
            {"mdash", "\u2014"}, {"ndash", "\u2013"}, {"hellip", "\u2026"}, {"laquo", "\u00ab"},
            {"raquo", "\u00bb"}, {"rsquo", "\u2019"}, {"lsquo", "\u2018"}, {"rdquo", "\u201d"},
            {"ldquo", "\u201c"}};

    private HtmlConverter() {
    }

    /**
     * Drops comments, head, styles and scripts and all tags; block ends become line breaks and
     * entities are decoded. Never returns null.
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        String text = HIDDEN_CONTENT.matcher(html).replaceAll("");
        text = LINE_BREAK_TAGS.matcher(text).replaceAll("\n");
        text = TAGS.matcher(text).replaceAll("");
        StringBuffer sb = new StringBuffer();
        Matcher matcher = ENTITY.matcher(text);
        while (matcher.find()) {
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read by
            // appendReplacement as a group reference or an escape.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(decodeEntity(matcher.group(1), matcher.group())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String decodeEntity(String entity, String raw) {
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return raw;
        }
        // The lookup is case-sensitive, so "&AMP;" and any name not in the table stay unchanged.
        for (String[] named : NAMED_ENTITIES) {
            if (named[0].equals(entity)) {
                return named[1];
            }
        }
        return raw;
    }
}

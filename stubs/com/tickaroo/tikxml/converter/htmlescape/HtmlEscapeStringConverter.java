// Stand-in for com.tickaroo.tikxml:converter-htmlescape (not served here): HtmlEscapeStringConverter.
package com.tickaroo.tikxml.converter.htmlescape;

import com.tickaroo.tikxml.TypeConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads strings with their HTML entities (named ones of XML and Latin-1 letters, decimal and hex
 * references) replaced by the characters, and writes strings with &amp;, &lt;, &gt;, &quot; and
 * &#39; escaped.
 */
public class HtmlEscapeStringConverter implements TypeConverter<String> {

    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z][a-zA-Z0-9]*);");
    /**
     * Only these twenty names are decoded here, and any other name stays as written. The library's
     * converter unescapes through unbescape, which knows the full set of HTML named references.
     */
    private static final String[][] NAMED = {
            {"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"nbsp", "\u00a0"},
            {"auml", "ä"}, {"ouml", "ö"}, {"uuml", "ü"}, {"Auml", "Ä"}, {"Ouml", "Ö"}, {"Uuml", "Ü"},
            {"szlig", "ß"}, {"eacute", "é"}, {"egrave", "è"}, {"agrave", "à"}, {"aacute", "á"},
            {"ccedil", "ç"}, {"ecirc", "ê"}, {"Eacute", "É"}};

    @Override
    public String read(final String value) {
        if (value == null) {
            return null;
        }
        final Matcher matcher = ENTITY.matcher(value);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(decode(matcher.group(1), matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String decode(final String entity, final String whole) {
        if (entity.startsWith("#x") || entity.startsWith("#X")) {
            return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
        }
        if (entity.startsWith("#")) {
            return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
        }
        for (final String[] named : NAMED) {
            if (named[0].equals(entity)) {
                return named[1];
            }
        }
        // unknown names stay as they are
        return whole;
    }

    @Override
    public String write(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '&' -> result.append("&amp;");
                case '<' -> result.append("&lt;");
                case '>' -> result.append("&gt;");
                case '"' -> result.append("&quot;");
                case '\'' -> result.append("&#39;");
                default -> result.append(c);
            }
        }
        return result.toString();
    }
}

/*
 * Lets the tags on the extended rich text list pass through an HTML output pass as plain text and
 * be turned back into tags afterwards. EncodingHtmlOutputHandler writes each such tag into the
 * shared buffer as an escaped tag carrying the rtc: prefix. DecodingHtmlOutputHandler turns
 * escaped rtc: tags found in text back into real tags, drops the prefix, and runs the whole buffer
 * through HTMLOutputHandler.sanitize with extended rich text allowed. ExtendedRichTextTagRule is a
 * scan rule that strips the prefix from a tag when a '>' follows it.
 */
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.workitem.api.common.ExtendedRichTextSupport;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains classes to write and read Extended Rich Text such that we can pass through any tag
 * starting with rtc:
 *
 */
public class ExtendedRichTextHandlers {

    /**
     * Marker on carried tags; the decoder's patterns and ExtendedRichTextTagRule all search for
     * exactly this text.
     */
    public static final String ERT_ATTR = "rtc:";
    private static final List<String> fgExtendedRichTextTags = Arrays.asList(ExtendedRichTextSupport.TAGS);
    public static boolean isExtendedRichTextTag(String tag) {
        return fgExtendedRichTextTags.contains(tag);
    }

    public static class EncodingHtmlOutputHandler extends HTMLOutputHandler {
        public EncodingHtmlOutputHandler() {
            super(false, Arrays.asList(new IScanRule[] { new ScanRules.LineDelimiterRule(false), new ScanRules.SpaceRule(), new ScanRules.EntityRule(false) }));
        }

        private boolean fInBidiElement = false;

        @Override
        public String substituteHtml(String html) {
            String tag = HTML2TextReader.tagName(html);
            // A listed tag is written as escaped text and "" is returned, so no markup for it
            // reaches the output.
            if (isExtendedRichTextTag(tag)) {
                wrapExtendedRichTextTagContent(html, tag);
                return "";
            }
            return super.substituteHtml(html);
        }

        private void wrapExtendedRichTextTagContent(String html, String tag) {
            // A tag counts as closing only when its text is exactly the slash plus the name. A
            // start tag keeps its full text, so span style="color:red" is written as &lt;rtc:span
            // style="color:red"&gt; and /span as &lt;/rtc:span&gt;.
            boolean start = !html.equals("/" + tag);
            if (start) {
                fBuffer.append("&lt;" + ERT_ATTR + html + "&gt;");
            }
            else {
                fBuffer.append("&lt;/" + ERT_ATTR + tag + "&gt;");
            }
        }
    }

    /****
     * In order to pass extended rich text tags through we need a special decoder
     * that turns the escaped rtc: tags back into real tags.
     *
     */
    public static class DecodingHtmlOutputHandler extends HTMLOutputHandler {
        private static final String LT_ESCAPED = "&lt;";
        private static final String GT_ESCAPED = "&gt;";
        private static final String QUOTE_ESCAPED = "&quot;";
        private static final int MAX_ATTR_LENGTH = 5000;

        /**
         * Matches an escaped '<' only when rtc: follows before an escaped '>' ends, so &lt;rtc:b
         * and &lt;/rtc:b match but &lt;b&gt;rtc: does not.
         */
        private static final Pattern LT_PATTERN = Pattern.compile(LT_ESCAPED + "(?=(" + ".(?<!" + GT_ESCAPED + "))*?" + ERT_ATTR + ")");
        /**
         * Matches an escaped '>' that has rtc: behind it, with at most MAX_ATTR_LENGTH characters
         * between them and no escaped '<' in that stretch. The bound gives the look-behind a
         * maximum length, which java.util.regex requires.
         */
        private static final Pattern GT_PATTERN = Pattern.compile("(?<=" + ERT_ATTR + "(" + ".(?<!" + LT_ESCAPED + ")){0,"
                        + MAX_ATTR_LENGTH + "}?)" + GT_ESCAPED);

        private static final Pattern ERT_SUB_PATTERN = Pattern.compile(ERT_ATTR);
        /**
         * Uses the same look-behind as GT_PATTERN, so escaped double quotes inside a carried tag
         * become real quotes again.
         */
        private static final Pattern ATTRIBUTE_QUOTE_PATTERN = Pattern.compile("(?<=" + ERT_ATTR + "(" + ".(?<!" + LT_ESCAPED + ")){0,"
                        + MAX_ATTR_LENGTH + "}?)" + QUOTE_ESCAPED);

        public DecodingHtmlOutputHandler() {
            super(false, Arrays.asList(new IScanRule[] { new ScanRules.LineDelimiterRule(false), new ScanRules.SpaceRule(), new ScanRules.EntityRule(false) }));
        }

        @Override
        public void text(CharSequence text) {
            String sanitizedText = sanitizeRichTextContent(fScanner.escape(text.toString()));
            fBuffer.append(sanitizedText);
        }

        @Override
        public XMLString getHTML() {
            // The buffer is parsed again with extended rich text allowed, so restored tags still
            // go through the base class's tag and attribute filtering.
            return getSanitizedValueFromBuffer();
        }

        @Override
        public XMLString getXHTML() {
            for (int nbspPos = fBuffer.indexOf(ENTITY_REF_NBSP); nbspPos != -1; nbspPos = fBuffer.indexOf(ENTITY_REF_NBSP)) {
                fBuffer.replace(nbspPos, nbspPos + ENTITY_REF_NBSP.length(), " ");
            }
            return getSanitizedValueFromBuffer();
        }

        private XMLString getSanitizedValueFromBuffer() {
            return HTMLOutputHandler.sanitize(XMLString.createFromXMLText(fBuffer.toString()), true);
        }

        /**
         * Example: &lt;rtc:b&gt;x&lt;/rtc:b&gt; becomes <rtc:b&gt;x</rtc:b&gt;, then
         * <rtc:b>x</rtc:b>, then <b>x</b>. The prefix is removed last because all three patterns
         * find carried tags by it, and every remaining rtc: is deleted wherever it appears.
         */
        public String sanitizeRichTextContent(String text) {
            String sanitizedText = text;
            Matcher tagContentMatcher = LT_PATTERN.matcher(sanitizedText);
            sanitizedText = tagContentMatcher.replaceAll("<");
            tagContentMatcher = GT_PATTERN.matcher(sanitizedText);
            sanitizedText = tagContentMatcher.replaceAll(">");
            tagContentMatcher = ATTRIBUTE_QUOTE_PATTERN.matcher(sanitizedText);
            sanitizedText = tagContentMatcher.replaceAll("\"");

            Matcher ertSubMatcher = ERT_SUB_PATTERN.matcher(sanitizedText);
            sanitizedText = ertSubMatcher.replaceAll(EMPTY_STRING);

            return sanitizedText;
        }
    }

    /**
     * At the current position the rule consumes an optional '/' and, when rtc: and a later '>'
     * follow, the prefix too. As a result rtc:b> is copied as b> and /rtc:b> as /b>.
     */
    public static class ExtendedRichTextTagRule implements HTMLOutputHandler.IScanRule {

        @Override
        public String evaluate(HTMLOutputHandler.Scanner scanner) {
            boolean isEndTag = scanner.read() == '/';
            if (!isEndTag) {
                scanner.unread();
            }
            char[] chars = scanner.read(ERT_ATTR.length());
            if (chars != null) {
                boolean skipERTTag = ERT_ATTR.equals(new String(chars)) && hasClosingTag(scanner);
                if (!skipERTTag) {
                    scanner.unread(ERT_ATTR.length());
                }
            }
            // The consumed slash is given back as the replacement. A null result lets the other
            // rules run at the new offset.
            return isEndTag ? "/" : null;
        }

        private boolean hasClosingTag(HTMLOutputHandler.Scanner scanner) {
            boolean found = false;
            int ch;
            int numberOfReads = 0;
            do {
                ch = scanner.read();
                numberOfReads++;
                found = ch == '>';
            } while (ch != HTMLOutputHandler.Scanner.EOF && !found);
            // Every read is counted, including one that hit end of text (read advances the offset
            // there too), so the offset ends up where it started.
            scanner.unread(numberOfReads);
            return found;
        }
    }

}

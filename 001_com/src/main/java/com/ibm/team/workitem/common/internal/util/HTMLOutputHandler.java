/*
 * Builds sanitized HTML in a buffer from the callbacks of an HTMLSanitizer parse, which
 * sanitizeHtml starts with this object as the handler. Text is escaped by a Scanner that applies
 * the configured IScanRule list. Font styles become b and i tags, kept on a stack, and links whose
 * target starts with javascript: are dropped. When extended rich text is allowed, listed tags are
 * written with event and javascript attributes removed, and spans are reduced to a small set of
 * style properties. The handler also records whether such content was seen, plus a hint holding
 * the first such tag and the text after it.
 */
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.HTMLHandler;
import com.ibm.team.foundation.common.text.XMLString;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLOutputHandler extends HTMLHandler {

    protected static final String EMPTY_STRING = "";
    protected static final String ENTITY_REF_NBSP = "&nbsp;";

    private final static Set<String> fPhrasingElements = new HashSet<String>();
    static {
        fPhrasingElements.add("a"); //$NON-NLS-1$
        fPhrasingElements.add("em"); //$NON-NLS-1$
        fPhrasingElements.add("strong"); //$NON-NLS-1$
        fPhrasingElements.add("s"); //$NON-NLS-1$
        fPhrasingElements.add("u"); //$NON-NLS-1$
        fPhrasingElements.add("b"); //$NON-NLS-1$
        fPhrasingElements.add("i"); //$NON-NLS-1$
        fPhrasingElements.add("strike"); //$NON-NLS-1$
        fPhrasingElements.add("span"); //$NON-NLS-1$
        fPhrasingElements.add("br"); //$NON-NLS-1$
        fPhrasingElements.add("del"); //$NON-NLS-1$
        fPhrasingElements.add("img"); //$NON-NLS-1$
        fPhrasingElements.add("del"); //$NON-NLS-1$
    }

    //
    // Tags that we want to store only if they have an attribute (p, span)
    private static final Set<String> fSpecialERTElements = new HashSet<String>();
    static {
        fSpecialERTElements.add("p"); //$NON-NLS-1$
        fSpecialERTElements.add("span"); //$NON-NLS-1$
    }

    //
    // Tags that we want to store only if they have a specific style element enabled
    private static final Set<String> fExtendedSpanStyles = new HashSet<String>();
    static {
        // Only these span style properties are copied. They are written in the HashSet's iteration
        // order, not in the order they appear in the input.
        fExtendedSpanStyles.add("font-size"); //$NON-NLS-1$
        fExtendedSpanStyles.add("font-family"); //$NON-NLS-1$
        fExtendedSpanStyles.add("background"); //$NON-NLS-1$
        fExtendedSpanStyles.add("background-color"); //$NON-NLS-1$
        fExtendedSpanStyles.add("color"); //$NON-NLS-1$
        fExtendedSpanStyles.add("margin-left"); //$NON-NLS-1$
        fExtendedSpanStyles.add("text-decoration"); //$NON-NLS-1$
    }

    private final static String BOLD_TAG = "<b>"; //$NON-NLS-1$
    private final static String BOLD_END_TAG = "</b>"; //$NON-NLS-1$
    private final static String ITALIC_TAG = "<i>"; //$NON-NLS-1$
    private final static String ITALIC_END_TAG = "</i>"; //$NON-NLS-1$
    private final static String REFERENCE_TAG_LEFT = "<a href=\""; //$NON-NLS-1$
    private final static String REFERENCE_TAG_RIGHT = "\">"; //$NON-NLS-1$
    private final static String REFERENCE_END_TAG = "</a>"; //$NON-NLS-1$

    private final static String BIDI_MARKER = " dir="; //$NON-NLS-1$

    /**
     * Group 1 is the attribute name and group 3 the value, which may be double-quoted,
     * single-quoted or bare. A bare name with no value also matches, with group 3 null.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([^\\s=/>\"']+)(\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]*))?"); //$NON-NLS-1$

    protected Scanner fScanner;
    /**
     * Created anew in beginDocument, so every writing method needs that call first. Subclasses
     * append to this buffer directly.
     */
    protected StringBuffer fBuffer;
    /**
     * Holds the styles still open, so endStyle can close tags in reverse order and endDocument can
     * close any left over.
     */
    private Stack<Style> fStyles= new Stack<Style>();
    /**
     * Set when the current link was dropped, so the matching endReference writes no </a>.
     */
    private boolean fFiltered;

    /**
     * Set by the first listed tag that qualifies. A p or span without attributes does not qualify.
     */
    private boolean fHasExtendedRichText = false;
    private HTMLOutputHandler.ExtendedRichTextContentHint fExtendedRichTextContentHint;
    private boolean fAllowExtendedRichText = false;

    /**
     * Holds one flag per open span start, telling whether that start was written.
     */
    private Stack<Boolean> fSpanStack = new Stack<Boolean>();    //Used to match span closing tags to their beginning

    public HTMLOutputHandler(boolean canonical) {
        this(canonical, false);
    }

    /**
     * canonical only reaches the line delimiter rule, while allowExtendedRichText goes to both the
     * entity rule and this handler.
     */
    public HTMLOutputHandler(boolean canonical, boolean allowExtendedRichText) {
        this(allowExtendedRichText,
             Arrays.asList(new IScanRule[] { new ScanRules.LineDelimiterRule(canonical), new ScanRules.SpaceRule(), new ScanRules.EntityRule(allowExtendedRichText) }));
    }

    public HTMLOutputHandler(boolean allowExtendedRichText,
            List<IScanRule> rules) {
        super(true);
        fScanner= new Scanner(rules);
        fAllowExtendedRichText = allowExtendedRichText;
    }

    public XMLString getHTML() {
        return XMLString.createFromXMLText(fBuffer.toString());
    }

    public XMLString getXHTML() {
        // Each &nbsp; is replaced by a space, and the search restarts from the buffer start after
        // every replacement.
        for (int nbspPos = fBuffer.indexOf(ENTITY_REF_NBSP); nbspPos != -1; nbspPos = fBuffer.indexOf(ENTITY_REF_NBSP)) {
            fBuffer.replace(nbspPos, nbspPos + ENTITY_REF_NBSP.length(), " "); //$NON-NLS-1$
        }
        return XMLString.createFromXMLText(fBuffer.toString());
    }

    public boolean hasExtendedRichText() {
        return fHasExtendedRichText;
    }

    public XMLString sanitizeHtml(XMLString html) {
        // The parse drives this handler's callbacks, which fill fBuffer, and the result is read
        // back from that buffer.
        new HTMLSanitizer(new StringReader(html.getXMLText()), this).parse();
        return getHTML();
    }

    @Override
    public void beginDocument() {
        fBuffer= new StringBuffer();
        fStyles= new Stack<Style>();
    }

    @Override
    public void endDocument() {
        while (!fStyles.isEmpty()) {
            endStyle();
        }
    }

    @Override
    public void text(CharSequence text) {
        fBuffer.append(fScanner.escape(text));
        // Stores, once, the raw unescaped text of the first text callback after the first
        // qualifying tag. That text need not lie inside the tag.
        if (fHasExtendedRichText && (fExtendedRichTextContentHint != null) && fExtendedRichTextContentHint.getContentString() == null) {
            fExtendedRichTextContentHint.setContentString(String.valueOf(text));
        }
    }

    @Override
    public void beginStyle(int[] foreground, int[] background, int fontStyle, String fontFamily, String fontSize) {
        Style style= new Style(foreground, background, fontStyle);
        fStyles.push(style);
        // 1 = bold, 2 = italic
        if ((style.getFontStyle() & 1) != 0) {
            fBuffer.append(BOLD_TAG);
        }
        if ((style.getFontStyle() & 2) != 0) {
            fBuffer.append(ITALIC_TAG);
        }
    }

    @Override
    public void beginStyle(int[] foreground, int[] background, int fontStyle) {
        beginStyle(foreground, background, fontStyle, null, null);
    }

    @Override
    public void endStyle() {
        // An end without an open style writes nothing.
        if (fStyles.isEmpty()) {
            // bad html
            return;
        }
        Style style= fStyles.pop();
        if ((style.getFontStyle() & 2) != 0) {
            fBuffer.append(ITALIC_END_TAG);
        }
        if ((style.getFontStyle() & 1) != 0) {
            fBuffer.append(BOLD_END_TAG);
        }
    }

    @Override
    public void beginReference(CharSequence reference) {
        // The check works on a normalized copy: tabs and line breaks are removed, then it is
        // trimmed and lowercased, so " Java\nScript:x" becomes "javascript:x" and is dropped.
        String href= reference.toString().replaceAll("[\\t\\n\\r]", "").trim().toLowerCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$
        if (href.startsWith("javascript:")) { //$NON-NLS-1$
            fFiltered= true;
            return;
        }
        fFiltered= false;
        // The original reference, not the normalized copy, is written after XML escaping.
        fBuffer.append(REFERENCE_TAG_LEFT).append(encode(reference.toString())).append(REFERENCE_TAG_RIGHT);
    }

    @Override
    public void endReference() {
        if (fFiltered) {
            return;
        }
        fBuffer.append(REFERENCE_END_TAG);
    }

    @Override
    public String substituteHtml(String html) {
        // Transfer synthetic content
        if (HTML2TextReader.tagName(html).equals("synthetic")) { //$NON-NLS-1$
            // Attributes of a synthetic tag are not carried over; only its name and whether it is
            // an end tag are kept.
            writeElement(html.startsWith("/") ? "/synthetic" : "synthetic");  //$NON-NLS-1$//$NON-NLS-2$
            return "";
        }

        // Extended Rich Text
        if (fAllowExtendedRichText) {
            String tag= HTML2TextReader.tagName(html);
            if (ExtendedRichTextHandlers.isExtendedRichTextTag(tag)) {
                // Such a p or span still gets written below, but it neither marks the content as
                // extended nor becomes the hint tag.
                if (fSpecialERTElements.contains(tag.toLowerCase()) && !hasAttribute(html)) {
                    // Ignore tag types which only appear in the ERT micro format if they do not have an attribute.
                } else {
                    fHasExtendedRichText= true;

                    if (fExtendedRichTextContentHint == null) {
                        // Remember the first tag for future reference.
                        fExtendedRichTextContentHint= new HTMLOutputHandler.ExtendedRichTextContentHint();
                        // The hint keeps the raw tag text, before attribute filtering.
                        fExtendedRichTextContentHint.setTag(html);
                    }
                }

                if ("span".equals(tag)) //$NON-NLS-1$
                {
                    handleSpan(html);
                    return "";
                }
                // End tags are written as received; start tags go through filterAttributes.
                writeElement(isEndTag(html) ? html : filterAttributes(html));
                return "";
            }
        }
        return super.substituteHtml(html);
    }

    private void handleSpan(String html) {
        // First determine if this span tag should even be included

        if (isEndTag(html)) {
            // Because every start span pushed a flag, an end pops the flag of the nearest open
            // span and is written only if that start was. An end with no open span writes nothing.
            if (!fSpanStack.empty() && fSpanStack.pop().equals(Boolean.TRUE)) {
                writeElement(html);
            }
        } else {

            Map<String, String> styleMap= HTML2TextReader.parseStyles(html);
            StringBuffer styles= new StringBuffer();

            for (String styleName : fExtendedSpanStyles) {
                String styleValue= styleMap.get(styleName);
                if (styleValue != null) {
                    if (styles.length() == 0) {
                        styles.append("style=\""); //$NON-NLS-1$
                    } else {
                        styles.append(';');
                    }

                    styles.append(styleName);
                    styles.append(":"); //$NON-NLS-1$
                    styles.append(styleValue);
                }
            }

            // Example: span class="x" style="color:red;font-weight:bold" becomes <span
            // style="color:red">, so all other attributes are dropped. A span with no kept
            // property pushes false and writes nothing.
            if (styles.length() > 0) {
                styles.append('"');
                CharSequence element= new StringBuilder("span ").append(styles.toString()); //$NON-NLS-1$

                writeElement(element);
                fSpanStack.push(Boolean.TRUE);
            } else {
                fSpanStack.push(Boolean.FALSE);
            }
        }
    }

    private String filterAttributes(String html) {
        int nameEnd= 0;
        // The tag name ends at the first whitespace or '/'.
        while (nameEnd < html.length() && !Character.isWhitespace(html.charAt(nameEnd)) && html.charAt(nameEnd) != '/') {
            nameEnd++;
        }
        StringBuilder element= new StringBuilder(html.substring(0, nameEnd));
        String rest= html.substring(nameEnd);
        Matcher matcher= ATTRIBUTE_PATTERN.matcher(rest);
        int lastEnd= 0;
        while (matcher.find()) {
            // lastEnd moves even for skipped attributes, so the trailing-slash check below looks
            // only past the last attribute.
            lastEnd= matcher.end();
            String name= matcher.group(1).toLowerCase(Locale.ROOT);
            String value= matcher.group(3);
            if (name.startsWith("on")) { //$NON-NLS-1$
                continue;
            }
            // Quotes and whitespace are stripped before the check, so " JavaScript:x" is caught as
            // well.
            if (value != null && value.replaceAll("[\"'\\s]", "").toLowerCase(Locale.ROOT).startsWith("javascript:")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                continue;
            }
            element.append(' ').append(matcher.group());
        }
        // Example: img src="a.png" onerror="x" / becomes img src="a.png" /, and br/ becomes br /.
        if (rest.substring(lastEnd).trim().endsWith("/")) { //$NON-NLS-1$
            element.append(" /"); //$NON-NLS-1$
        }
        return element.toString();
    }

    private boolean hasAttribute(String html) {
        // Examples: "p class=x" is true, while "p", "p " and "br /" are false.
        return (html != null && html.indexOf(" ") > 0 && html.length() > html.indexOf(" ") + 1) && !containsEndTagAfterSpace(html); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Checks whether the text after the first space starts with a slash,
     * as in tags like <BR />, so that such tags are not taken as having attributes.
     */
    private boolean containsEndTagAfterSpace(String html) {
        String strHtml= html.substring(html.indexOf(" ") + 1); //$NON-NLS-1$
        return isEndTag(strHtml);
    }

    protected boolean isEndTag(String html) {
        // Needs a non-empty string, because charAt(0) throws on an empty one.
        return html.charAt(0) == '/';
    }

    private String encode(String reference) {
        return XMLString.createFromPlainText(reference).getXMLText();
    }

    @SuppressWarnings("unused")
    private String RGBToString(int[] rgb) {
        return new StringBuilder(toHexString(rgb[0], 2))
                    .append(toHexString(rgb[1], 2))
                    .append(toHexString(rgb[2], 2))
                    .toString();
    }

    private String toHexString(int value, int digits) {
        // Pads with zeros on the left, so 10 with two digits gives "0a", while 300 ("12c") throws.
        String s= Integer.toHexString(value);
        if (s.length() > digits) {
            throw new IllegalArgumentException();
        }
        while (s.length() < digits) {
            s= "0" + s; //$NON-NLS-1$
        }
        return s;
    }

    private void writeElement(CharSequence html) {
        fBuffer.append(new StringBuilder("<").append(html).append(">")); //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Only the font style is read in the code here.
     */
    private static class Style {


        private int[] fForeground;


        private int[] fBackground;
        private int fFontStyle;

        public Style(int[] foreground, int[] background, int fontStyle){
            fForeground= foreground;
            fBackground= background;
            fFontStyle= fontStyle;
        }

        public int[] getForeground() {
            return fForeground;
        }

        public int[] getBackground() {
            return fBackground;
        }

        public int getFontStyle() {
            return fFontStyle;
        }
    }

    /**
     * Sanitizes the given HTML string.
     */
    public static XMLString sanitize(XMLString string) {
        return sanitize(string, false);
    }

    public static XMLString sanitize(XMLString string, boolean allowExtendedRichText) {

        // Uses a new handler each time, with canonical set to false.
        HTMLOutputHandler handler= new HTMLOutputHandler(false, allowExtendedRichText);
        return handler.sanitizeHtml(string);
    }

    public static class Scanner {

        protected static final int EOF= -1;

        private final List<IScanRule> fRules;

        private CharSequence fText;

        private int fOffset;

        public Scanner(List<IScanRule> rules) {
            fRules = rules;
        }

        /**
         * The offset advances even when EOF is returned, so callers that unread must count that
         * read too.
         */
        public int read() {
            try {
                if (fOffset >= fText.length()) {
                    return EOF;
                }
                return fText.charAt(fOffset);
            } finally {
                fOffset++;
            }
        }

        public char[] read(int numberOfChars) {
            // Returns null, consuming nothing, unless offset plus the count is below the text
            // length.
            if (fOffset + numberOfChars >= fText.length()) {
                return null;
            }
            char[] chars = new char[numberOfChars];
            for(int i=0; i < numberOfChars; i++) {
                chars[i] = (char) read();
            }
            return chars;
        }

        public void unread(int numberOfChars) {
            // Does no bounds check; callers must unread no more than they read.
            fOffset -= numberOfChars;
        }

        public void unread() {
            unread(1);
        }

        /**
         * Resets the text and offset, so the scanner works on one text at a time. At each position
         * the first rule with a non-null result supplies the output, otherwise one character is
         * copied. A rule that returns non-null must have consumed input or the loop stops
         * advancing.
         */
        public String escape(CharSequence text) {
            fOffset= 0;
            fText= text;
            StringBuffer buffer= new StringBuffer();
            for (;;) {
                String replacement= replacement();
                if (replacement != null) {
                    buffer.append(replacement);
                } else {
                    int ch= read();
                    if (ch == EOF) {
                        break;
                    }
                    buffer.append((char) ch);
                }
            }
            return buffer.toString();
        }

        /**
         * Rules are tried in list order, so an earlier rule wins when several would match.
         */
        private String replacement() {
            Iterator<IScanRule> iterator= fRules.iterator();
            while (iterator.hasNext()) {
                IScanRule rule = iterator.next();
                String replacement= rule.evaluate(this);
                if (replacement != null) {
                    return replacement;
                }
            }
            return null;
        }
    }

    public static interface IScanRule {
        /**
         * Returns the replacement for text consumed at the scanner's offset, or null to let later
         * rules and plain copying handle it.
         */
        public String evaluate(Scanner scanner);
    }

    /**
     * Filled by substituteHtml and text, and read through getExtendedRichTextContentHint.
     */
    public static class ExtendedRichTextContentHint {
        private String fTag;

        private String fContentString;

        public ExtendedRichTextContentHint() {
        }

        public String getTag() {
            return fTag;
        }

        public void setTag(String tag) {

            fTag= tag;
        }

        public String getContentString() {
            return fContentString;
        }

        public void setContentString(String contentString) {
            fContentString= contentString;
        }
    }

    public HTMLOutputHandler.ExtendedRichTextContentHint getExtendedRichTextContentHint() {
        return fExtendedRichTextContentHint;
    }
}

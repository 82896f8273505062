package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.AbstractFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The filtering stage of the HTML pipeline. It drops script-like elements with their content,
 * event handler attributes, attributes whose value is a script URL, style attributes and style
 * sheets with script in them, comments and processing instructions, and hands everything else to
 * the next stage with text and attribute values escaped where they would otherwise read as markup.
 */
class HTMLActiveContentFilter extends DefaultHandler2 {

	/** Elements removed together with their content. */
	private static final Set<String> REMOVED_ELEMENTS = new HashSet<String>(Arrays.asList("script", "noscript", //$NON-NLS-1$ //$NON-NLS-2$
			"iframe", "frame", "frameset", "object", "applet", "embed", "base", "meta")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/** Elements that have no end tag in HTML. */
	private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList("area", "br", "col", "hr", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"img", "input", "link", "param", "source", "track", "wbr", "basefont", "isindex")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	/** The document elements the parser adds when the source has none. */
	private static final String[] WRAPPER_ELEMENTS = { "html", "head", "body" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String[] SCRIPT_URL_SCHEMES = { "javascript:", "vbscript:", "livescript:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"data:text/html" }; //$NON-NLS-1$

	private static final String[] SCRIPT_IN_STYLE = { "expression(", "javascript:", "vbscript:", "behavior:", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"-moz-binding" }; //$NON-NLS-1$

	private final AbstractFilter next;

	/** The wrapper elements that are not in the source and so are not written. */
	private final Set<String> addedWrappers = new HashSet<String>();

	/** Depth inside a removed element; 0 outside. */
	private int removedDepth;

	/** The text of the open style element, checked as a whole when it ends; null outside. */
	private StringBuilder styleText;

	private boolean filtered;

	HTMLActiveContentFilter(AbstractFilter next, String source) {
		this.next = next;
		for (String wrapper : WRAPPER_ELEMENTS) {
			// A wrapper counts as present only when its tag name is followed by whitespace, a
			// slash or >, so "<header>" does not count as head. The match runs on the raw source
			// and ignores case.
			if (!Pattern.compile("<" + wrapper + "[\\s/>]", Pattern.CASE_INSENSITIVE).matcher(source).find()) { //$NON-NLS-1$ //$NON-NLS-2$
				addedWrappers.add(wrapper);
			}
		}
	}

	/**
	 * @return true if anything was removed
	 */
	boolean isFiltered() {
		return filtered;
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		String name = htmlName(qName);
		// Inside a removed element every nested start only raises the depth, so the matching ends
		// bring it back to 0 and nothing in between is written.
		if (removedDepth > 0) {
			removedDepth++;
			return;
		}
		if (REMOVED_ELEMENTS.contains(name)) {
			filtered = true;
			removedDepth = 1;
			return;
		}
		// Events for wrappers the parser added are dropped on both start and end, so a fragment
		// comes out as a fragment.
		if (addedWrappers.contains(name)) {
			return;
		}
		AttributesImpl safe = new AttributesImpl();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (isActive(attrs.getQName(i), attrs.getValue(i))) {
				filtered = true;
			} else {
				// Attribute values are escaped with isText false, so only ampersands are changed.
				safe.addAttribute(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i), attrs.getType(i),
						escape(attrs.getValue(i), false));
			}
		}
		next.startElement(uri, localName, qName, safe);
		// The style start tag is written at once. When the sheet holds script, only its text is
		// dropped and the tags stay.
		if (name.equals("style")) { //$NON-NLS-1$
			styleText = new StringBuilder();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = htmlName(qName);
		if (removedDepth > 0) {
			removedDepth--;
			return;
		}
		// No end event is passed on for void elements, since HTML gives them no end tag.
		if (addedWrappers.contains(name) || VOID_ELEMENTS.contains(name)) {
			return;
		}
		if (styleText != null) {
			// Style sheets are written as they are, since entities are not decoded inside them.
			String css = styleText.toString();
			styleText = null;
			// The check runs on compacted text, so "EXPRES SION (" still matches as "expression(".
			if (containsAny(compact(css), SCRIPT_IN_STYLE)) {
				filtered = true;
			} else {
				next.characters(css.toCharArray(), 0, css.length());
			}
		}
		next.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (removedDepth > 0) {
			return;
		}
		if (styleText != null) {
			styleText.append(ch, start, length);
			return;
		}
		String text = escape(new String(ch, start, length), true);
		next.characters(text.toCharArray(), 0, text.length());
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (removedDepth == 0) {
			next.ignorableWhitespace(ch, start, length);
		}
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		// Comments can carry conditional markup that some browsers run.
		filtered = true;
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// Processing instructions are dropped and count as filtering.
		filtered = true;
	}

	public void startDocument() throws SAXException {
		next.startDocument();
	}

	public void endDocument() throws SAXException {
		next.endDocument();
	}

	public void setDocumentLocator(Locator locator) {
		next.setDocumentLocator(locator);
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		next.startDTD(name, publicId, systemId);
	}

	public void endDTD() throws SAXException {
		next.endDTD();
	}

	public void startCDATA() throws SAXException {
		if (removedDepth == 0) {
			next.startCDATA();
		}
	}

	public void endCDATA() throws SAXException {
		if (removedDepth == 0) {
			next.endCDATA();
		}
	}

	/**
	 * @return true for an event handler attribute, an attribute whose value is a script URL, and a
	 *         style attribute with script in it
	 */
	static boolean isActive(String attributeName, String value) {
		String name = htmlName(attributeName);
		// Any name starting with "on" is dropped, whatever follows it.
		if (name.startsWith("on")) { //$NON-NLS-1$
			return true;
		}
		String compact = compact(value);
		for (String scheme : SCRIPT_URL_SCHEMES) {
			// A scheme counts only at the start of the compacted value: " Java\tScript :x" becomes
			// "javascript:x".
			if (compact.startsWith(scheme)) {
				return true;
			}
		}
		return name.equals("style") && containsAny(compact, SCRIPT_IN_STYLE); //$NON-NLS-1$
	}

	/** The lower-case local part of an element or attribute name. */
	private static String htmlName(String qName) {
		String name = qName.toLowerCase(Locale.ENGLISH);
		int colon = name.indexOf(':');
		// With a prefix, only the local part is checked, so "svg:script" is removed like script.
		// Names starting with xmlns are kept whole.
		return colon < 0 || name.startsWith("xmlns") ? name : name.substring(colon + 1); //$NON-NLS-1$
	}

	/** The value lower-cased, without the blanks and control characters browsers skip. */
	private static String compact(String value) {
		StringBuilder compact = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Every character up to and including the space (0x00 to 0x20) is dropped. Other
			// Unicode whitespace stays.
			if (c > ' ') {
				compact.append(Character.toLowerCase(c));
			}
		}
		return compact.toString();
	}

	private static boolean containsAny(String text, String[] parts) {
		for (String part : parts) {
			if (text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Escapes the characters that would start markup: an ampersand before what could be a
	 * character reference, and, in text, a less-than sign before what could be a tag. Other
	 * characters stay as they are, so text that needs no escaping is written unchanged. Text comes
	 * in pieces, so a character at the end of a piece is escaped whatever follows it. The next stage
	 * escapes the double quotes of attribute values.
	 */
	private static String escape(String text, boolean isText) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// 'x' stands for the unknown character after the end of the piece.
			char following = i + 1 < text.length() ? text.charAt(i + 1) : 'x';
			if (c == '&' && (Character.isLetterOrDigit(following) || following == '#')) {
				escaped.append("&amp;"); //$NON-NLS-1$
			} else if (c == '<' && isText && (Character.isLetter(following) || "/!?".indexOf(following) >= 0)) { //$NON-NLS-1$
				escaped.append("&lt;"); //$NON-NLS-1$
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}

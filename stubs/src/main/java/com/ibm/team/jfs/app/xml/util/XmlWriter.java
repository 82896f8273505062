/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a small streaming XML
 * writer with a SAX-like interface. Text and attribute values are written as given (callers
 * escape them, for example with XmlUtil.xmlSafe); element names are checked to nest properly and
 * the namespace of a prefixed name is declared on the first element that brings it into scope.
 */
package com.ibm.team.jfs.app.xml.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class XmlWriter {

	/** An attribute of an element: its (qualified) name and its value, written as given. */
	public static class Attribute {
		private final String name;
		private final String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	private static final class Open {
		final String qName;
		final Map<String, String> declared = new HashMap<String, String>();

		Open(String qName) {
			this.qName = qName;
		}
	}

	private final Writer out;
	private final boolean indent;
	private final Deque<Open> open = new ArrayDeque<Open>();
	/** True while the start tag of the innermost element is not closed yet (it may still become empty). */
	private boolean startTagPending;
	/** True when the innermost element has text content (no indentation before its end tag). */
	private boolean hasText;
	private boolean documentStarted;

	/**
	 * @param out where the UTF-8 encoded document goes
	 * @param indent whether elements are put on lines of their own, indented by depth
	 */
	public XmlWriter(OutputStream out, boolean indent) {
		this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		this.indent = indent;
	}

	public void startDocument() throws SAXException {
		if (documentStarted) {
			throw new SAXException("The document is already started"); //$NON-NLS-1$
		}
		documentStarted = true;
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		if (indent) {
			write("\n"); //$NON-NLS-1$
		}
	}

	public void endDocument() throws SAXException {
		if (!open.isEmpty()) {
			throw new SAXException("Element <" + open.peek().qName + "> is not ended"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String qName) throws SAXException {
		startElement(null, null, qName, Collections.<Attribute> emptyList());
	}

	public void startElement(String nsUri, String localName, String qName) throws SAXException {
		startElement(nsUri, localName, qName, Collections.<Attribute> emptyList());
	}

	public void startElement(String nsUri, String localName, String qName, List<Attribute> attributes) throws SAXException {
		if (qName == null || qName.length() == 0) {
			qName = localName;
		}
		if (qName == null || qName.length() == 0) {
			throw new SAXException("An element needs a name"); //$NON-NLS-1$
		}
		closePendingStartTag();
		if (indent && !open.isEmpty()) {
			newLine(open.size());
		}
		Open element = new Open(qName);
		StringBuilder tag = new StringBuilder("<").append(qName); //$NON-NLS-1$
		if (nsUri != null && nsUri.length() > 0) {
			int colon = qName.indexOf(':');
			String prefix = colon < 0 ? "" : qName.substring(0, colon); //$NON-NLS-1$
			if (!nsUri.equals(namespaceInScope(prefix))) {
				element.declared.put(prefix, nsUri);
				tag.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"").append(nsUri).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		List<Attribute> written = new ArrayList<Attribute>();
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				for (Attribute before : written) {
					if (before.getName().equals(attribute.getName())) {
						throw new SAXException("Attribute \"" + attribute.getName() + "\" repeated on element <" + qName + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				written.add(attribute);
				tag.append(' ').append(attribute.getName()).append("=\"").append(attribute.getValue() == null ? "" : attribute.getValue()).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		write(tag.toString());
		open.push(element);
		startTagPending = true;
		hasText = false;
	}

	public void endElement(String qName) throws SAXException {
		Open element = open.peek();
		if (element == null) {
			throw new SAXException("No element is open to end with </" + qName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (qName != null && !element.qName.equals(qName)) {
			throw new SAXException("Element <" + element.qName + "> ended by </" + qName + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		open.pop();
		if (startTagPending) {
			write("/>"); //$NON-NLS-1$
			startTagPending = false;
		} else {
			if (indent && !hasText) {
				newLine(open.size());
			}
			write("</" + element.qName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		hasText = false;
	}

	/** Writes text content of the current element, as given. */
	public void characters(String text) throws SAXException {
		if (open.isEmpty()) {
			throw new SAXException("Text outside of an element"); //$NON-NLS-1$
		}
		closePendingStartTag();
		if (text != null) {
			write(text);
		}
		hasText = true;
	}

	private String namespaceInScope(String prefix) {
		for (Open element : open) {
			String uri = element.declared.get(prefix);
			if (uri != null) {
				return uri;
			}
		}
		return null;
	}

	private void closePendingStartTag() throws SAXException {
		if (startTagPending) {
			write(">"); //$NON-NLS-1$
			startTagPending = false;
		}
	}

	private void newLine(int depth) throws SAXException {
		StringBuilder line = new StringBuilder("\n"); //$NON-NLS-1$
		for (int i = 0; i < depth; i++) {
			line.append("  "); //$NON-NLS-1$
		}
		write(line.toString());
	}

	private void write(String text) throws SAXException {
		try {
			out.write(text);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}

/*
 * Stand-in for the web UI framework host (net.galbenia.ensemble): a streaming XML writer. Element
 * and attribute names are qualified with the prefixes of the namespace context; the root element
 * declares every binding of the context. close() ends the open elements and the document.
 */
package net.galbenia.ensemble.catalog.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.galbenia.ajax.internal.util.XmlNamespaceContext;

public class XmlWriter {

	private final Writer out;
	private final XmlNamespaceContext namespaces;
	private final Deque<String> open = new ArrayDeque<String>();
	private boolean startTagOpen;

	public XmlWriter(Writer out, XmlNamespaceContext namespaces) throws IOException {
		this.out = out;
		this.namespaces = namespaces;
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
	}

	public void startElement(String namespaceUri, String localName) throws IOException {
		closeStartTag();
		String name = qualify(namespaceUri, localName);
		out.write('<');
		out.write(name);
		if (open.isEmpty()) {
			for (Map.Entry<String, String> binding : namespaces.getBindings().entrySet()) {
				out.write(" xmlns:" + binding.getKey() + "=\"" + escape(binding.getValue()) + '"'); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		open.push(name);
		startTagOpen = true;
	}

	public void writeAttribute(String namespaceUri, String localName, String value) throws IOException {
		if (!startTagOpen) {
			throw new IllegalStateException("An attribute can only follow a start tag"); //$NON-NLS-1$
		}
		out.write(' ' + qualify(namespaceUri, localName) + "=\"" + escape(value) + '"'); //$NON-NLS-1$
	}

	public void writeText(String text) throws IOException {
		closeStartTag();
		out.write(escape(text));
	}

	public void endElement() throws IOException {
		String name = open.pop();
		if (startTagOpen) {
			out.write("/>"); //$NON-NLS-1$
			startTagOpen = false;
		} else {
			out.write("</" + name + '>'); //$NON-NLS-1$
		}
	}

	/** An element holding the text; nothing is written for a null text. */
	public void writeSimpleElement(String namespaceUri, String localName, String text) throws IOException {
		if (text == null) {
			return;
		}
		startElement(namespaceUri, localName);
		writeText(text);
		endElement();
	}

	/** An empty element with one attribute; nothing is written for a null value. */
	public void writeSimpleElement(String namespaceUri, String localName, String attributeNamespaceUri,
			String attributeName, String attributeValue) throws IOException {
		if (attributeValue == null) {
			return;
		}
		startElement(namespaceUri, localName);
		writeAttribute(attributeNamespaceUri, attributeName, attributeValue);
		endElement();
	}

	public void close() throws IOException {
		while (!open.isEmpty()) {
			endElement();
		}
		out.flush();
		out.close();
	}

	private void closeStartTag() throws IOException {
		if (startTagOpen) {
			out.write('>');
			startTagOpen = false;
		}
	}

	private String qualify(String namespaceUri, String localName) {
		String prefix = namespaces.getPrefix(namespaceUri);
		if (prefix == null) {
			throw new IllegalArgumentException("No prefix is bound to " + namespaceUri); //$NON-NLS-1$
		}
		return prefix + ':' + localName;
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': b.append("&lt;"); break; //$NON-NLS-1$
			case '>': b.append("&gt;"); break; //$NON-NLS-1$
			case '&': b.append("&amp;"); break; //$NON-NLS-1$
			case '"': b.append("&quot;"); break; //$NON-NLS-1$
			default: b.append(c);
			}
		}
		return b.toString();
	}
}

package com.ibm.rdm.fronting.server.common.xml;

import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses an XML stream into a namespace-aware DOM and looks elements and attributes up by
 * namespace and local name.
 * 
 * A namespace argument matches an element whose namespace URI or whose prefix equals it; a null
 * namespace matches the local name in any namespace. Lookups on a null element give null (or an
 * empty list), so chained lookups on missing elements end in null instead of failing.
 */
public class XMLParser {

	private final Document document;

	/**
	 * Reads the whole stream; input that is not well-formed XML throws IllegalArgumentException.
	 */
	public XMLParser(InputStream xml) {
		try {
			// Parse failures become IllegalArgumentException, so callers need not handle checked
			// exceptions.
			document = XMLDocumentBuilderUtil.parse(xml, true);
		} catch (SAXException e) {
			throw new IllegalArgumentException("The content is not well-formed XML", e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new IllegalArgumentException("The content cannot be read", e); //$NON-NLS-1$
		}
	}

	public Document getDocument() {
		return document;
	}

	public Element getRootElement() {
		return document.getDocumentElement();
	}

	/**
	 * All matching elements of the document, in document order.
	 */
	public List<Element> getElementsByName(String namespace, String localName) {
		List<Element> elements = new ArrayList<Element>();
		// The search accepts any namespace and leaves the namespace or prefix check to matches.
		NodeList nodes = document.getElementsByTagNameNS("*", localName); //$NON-NLS-1$
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (matches(element, namespace, localName)) {
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * The first matching element of the document, or null.
	 */
	public Element getElementByName(String namespace, String localName) {
		List<Element> elements = getElementsByName(namespace, localName);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The matching child elements of the given element (children only, not deeper descendants),
	 * in document order.
	 */
	public List<Element> getSubElementsByName(Element element, String namespace, String localName) {
		List<Element> elements = new ArrayList<Element>();
		if (element == null) {
			return elements;
		}
		// Only direct children are walked, not deeper descendants.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && matches((Element) child, namespace, localName)) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	/**
	 * The first matching child element of the given element, or null.
	 */
	public Element getSubElementByName(Element element, String namespace, String localName) {
		List<Element> elements = getSubElementsByName(element, namespace, localName);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The value of the attribute, or null when the element or the attribute is missing. An
	 * attribute written without a prefix counts as being in the namespace of its element.
	 */
	public String getAttribute(Element element, String namespace, String localName) {
		Attr attribute = getAttributeNode(element, namespace, localName);
		return attribute == null ? null : attribute.getValue();
	}

	public boolean hasAttribute(Element element, String namespace, String localName) {
		return getAttributeNode(element, namespace, localName) != null;
	}

	/**
	 * The text and CDATA directly inside the element, or null for a null element.
	 */
	public String getElementCharacterData(Element element) {
		if (element == null) {
			return null;
		}
		StringBuilder characterData = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text inside nested elements is skipped, so <a>x<b>y</b>z</a> gives "xz". An element
			// with no text gives "".
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				characterData.append(child.getNodeValue());
			}
		}
		return characterData.toString();
	}

	/**
	 * Writes the document, with any changes made to it, in the given encoding (UTF-8 when null).
	 */
	public ByteArrayOutputStream getSerializedXML(String charset) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
		// The transformer comes from a shared pool, which may have none to hand out.
		if (transformer == null) {
			throw new IOException("No XML transformer is available"); //$NON-NLS-1$
		}
		try {
			transformer.setOutputProperty(OutputKeys.ENCODING, charset == null ? "UTF-8" : charset); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(stream));
		} catch (TransformerException e) {
			throw new IOException("The XML cannot be written", e); //$NON-NLS-1$
		} finally {
			// The transformer is checked back in even when the transform fails, so a failure does
			// not keep it out of the pool.
			TransformerFactoryUtil.getInstance().checkinTransformer(transformer);
		}
		return stream;
	}

	private Attr getAttributeNode(Element element, String namespace, String localName) {
		if (element == null) {
			return null;
		}
		Attr attribute = element.getAttributeNodeNS(namespace, localName);
		// Unprefixed attributes have no namespace in the DOM. They are tried as well when the
		// element is in the asked namespace, or when no namespace was given.
		if (attribute == null && (namespace == null || namespace.equals(element.getNamespaceURI()))) {
			attribute = element.getAttributeNodeNS(null, localName);
		}
		return attribute;
	}

	private static boolean matches(Element element, String namespace, String localName) {
		// localName must not be null. An element built without namespace awareness has a null
		// local name and never matches.
		if (!localName.equals(element.getLocalName())) {
			return false;
		}
		// The prefix check lets a caller pass either "dc" or the full namespace URI to find
		// <dc:title>.
		return namespace == null || namespace.equals(element.getNamespaceURI()) || namespace.equals(element.getPrefix());
	}
}

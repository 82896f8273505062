/*
 * Stand-in for com.ibm.etools.xmlschema.beans.ComplexType, the base class of the typed beans that
 * the XML schema tooling generated (the tooling's runtime can't be had). It keeps one DOM element
 * and reads and writes its child elements and attributes by name.
 */
package com.ibm.etools.xmlschema.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each value is found by scanning only the direct element children whose prefix-free name matches,
 * and picking one by zero-based index. Setters build a new child, or take a bean's element after
 * importing it into this document, renaming it and detaching it, then replace the child at that
 * index or append when none is there. Typed reads hand the found element to the factory to wrap.
 * An element must be set before any other call, since every accessor reads it. Date attributes use
 * the yyyy-MM-dd pattern, and a value that does not parse reads as null.
 */
public class ComplexType {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	protected Element element;
	protected Factory factory;

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public Factory getFactory() {
		return factory;
	}

	public void setFactory(Factory factory) {
		this.factory = factory;
	}

	/** Name without a namespace prefix. */
	static String localName(Node node) {
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
		}
		return name;
	}

	/** The child elements named elementName, in document order. */
	protected List children(String elementName) {
		List result = new ArrayList();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && localName(n).equals(elementName))
				result.add(n);
		}
		return result;
	}

	private Element child(String elementName, int index) {
		List list = children(elementName);
		return index >= 0 && index < list.size() ? (Element) list.get(index) : null;
	}

	/** Child elements are local (unqualified) elements, as the schemas declare them. */
	private Element newChild(String elementName) {
		return element.getOwnerDocument().createElement(elementName);
	}

	/** Puts node at position index among the elementName children, replacing the one there, or appends it. */
	private void place(int index, String elementName, Element node) {
		Element old = child(elementName, index);
		if (old != null) {
			element.replaceChild(node, old);
		} else {
			element.appendChild(node);
		}
	}

	private Element adopt(String elementName, ComplexType value) {
		Element e = value.getElement();
		Document doc = element.getOwnerDocument();
		if (e.getOwnerDocument() != doc)
			e = (Element) doc.importNode(e, true);
		if (!localName(e).equals(elementName))
			e = (Element) doc.renameNode(e, null, elementName);
		if (e.getParentNode() != null)
			e.getParentNode().removeChild(e);
		value.setElement(e);
		return e;
	}

	// ---- string values -------------------------------------------------------------------

	public String getElementValue(String elementName) {
		return getElementValue(elementName, 0);
	}

	public String getElementValue(String elementName, int index) {
		Element e = child(elementName, index);
		return e == null ? null : e.getTextContent();
	}

	public void setElementValue(String elementName, String value) {
		setElementValue(0, elementName, value);
	}

	public void setElementValue(int index, String elementName, String value) {
		Element e = newChild(elementName);
		if (value != null)
			e.setTextContent(value);
		place(index, elementName, e);
	}

	public void setElementValue(String elementName, boolean value) {
		setElementValue(elementName, String.valueOf(value));
	}

	public void setElementValue(String elementName, int value) {
		setElementValue(elementName, String.valueOf(value));
	}

	public void setElementValue(String elementName, long value) {
		setElementValue(elementName, String.valueOf(value));
	}

	public void setElementValue(String elementName, short value) {
		setElementValue(elementName, String.valueOf(value));
	}

	public boolean getElementBooleanValue(String elementName) {
		String v = getElementValue(elementName);
		return v != null && (v.trim().equals("true") || v.trim().equals("1"));
	}

	public int getElementIntegerValue(String elementName) {
		String v = getElementValue(elementName);
		return v == null ? 0 : Integer.parseInt(v.trim());
	}

	public long getElementLongValue(String elementName) {
		String v = getElementValue(elementName);
		return v == null ? 0L : Long.parseLong(v.trim());
	}

	public short getElementShortValue(String elementName) {
		String v = getElementValue(elementName);
		return v == null ? 0 : Short.parseShort(v.trim());
	}

	// ---- typed children ------------------------------------------------------------------

	public Object getElementValue(String elementName, String typeName) {
		return getElementValue(elementName, typeName, 0);
	}

	public Object getElementValue(String elementName, String typeName, int index) {
		Element e = child(elementName, index);
		if (e == null)
			return null;
		return factory.wrap(typeName, e);
	}

	public void setElementValue(String elementName, ComplexType value) {
		setElementValue(0, elementName, value);
	}

	public void setElementValue(int index, String elementName, ComplexType value) {
		place(index, elementName, adopt(elementName, value));
	}

	public void setElementValue(String elementName, SimpleType value) {
		setElementValue(elementName, value.getValue());
	}

	// ---- removal and counting ------------------------------------------------------------

	public boolean removeElement(String elementName) {
		return removeElement(0, elementName);
	}

	public boolean removeElement(int index, String elementName) {
		Element e = child(elementName, index);
		if (e == null)
			return false;
		element.removeChild(e);
		return true;
	}

	public int sizeOfElement(String elementName) {
		return children(elementName).size();
	}

	// ---- attributes ----------------------------------------------------------------------

	public String getAttributeValue(String attributeName) {
		Attr a = element.getAttributeNode(attributeName);
		return a == null ? null : a.getValue();
	}

	public void setAttributeValue(String attributeName, String value) {
		element.setAttribute(attributeName, value);
	}

	public void setAttributeValue(String attributeName, Date value) {
		element.setAttribute(attributeName, new SimpleDateFormat(DATE_FORMAT).format(value));
	}

	public Date getAttributeDateValue(String attributeName) {
		String v = getAttributeValue(attributeName);
		if (v == null)
			return null;
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(v);
		} catch (ParseException e) {
			return null;
		}
	}

	public boolean removeAttribute(String attributeName) {
		if (!element.hasAttribute(attributeName))
			return false;
		element.removeAttribute(attributeName);
		return true;
	}

	public String toString() {
		return Factory.serialize(element);
	}
}

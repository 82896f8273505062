/*
 * Stand-in for com.ibm.etools.xmlschema.beans.Factory, the document factory of the XML schema bean
 * runtime that generated the typed beans (the tooling's runtime can't be had). It builds, loads and
 * saves one DOM document and wraps its elements in the bean class named
 * packageName + "." + typeName.
 */
package com.ibm.etools.xmlschema.beans;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Factory {

	private String packageName = "";
	private String xsdFileName;
	private String namespaceURI;
	private String encoding = "UTF8";
	private String encodingTag = "UTF-8";
	private Document document;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setXSDFileName(String xsdFileName) {
		this.xsdFileName = xsdFileName;
	}

	public void setNamespaceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setEncodingTag(String encodingTag) {
		this.encodingTag = encodingTag;
	}

	public Document getDocument() {
		return document;
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder();
	}

	private Document document() {
		if (document == null) {
			try {
				document = builder().newDocument();
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}
		return document;
	}

	private Class typeClass(String typeName) {
		String name = packageName == null || packageName.length() == 0 ? typeName : packageName + "." + typeName;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no bean class " + name);
		}
	}

	/** Wraps element in a new instance of the bean class for typeName. */
	Object wrap(String typeName, Element element) {
		try {
			Object bean = typeClass(typeName).getDeclaredConstructor().newInstance();
			if (bean instanceof ComplexType) {
				((ComplexType) bean).setElement(element);
				((ComplexType) bean).setFactory(this);
			} else if (bean instanceof SimpleType) {
				((SimpleType) bean).setElement(element);
				((SimpleType) bean).setFactory(this);
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + typeName + ": " + e);
		}
	}

	private Element newElement(String elementName) {
		Document doc = document();
		if (namespaceURI != null && elementName.indexOf(':') > 0)
			return doc.createElementNS(namespaceURI, elementName);
		return doc.createElement(elementName);
	}

	/** Starts a new document whose root element, named rootElementName, is of type typeName. */
	public Object createRootDOMFromComplexType(String typeName, String rootElementName) {
		document = null;
		Element root = newElement(rootElementName);
		if (namespaceURI != null) {
			int colon = rootElementName.indexOf(':');
			String attr = colon > 0 ? "xmlns:" + rootElementName.substring(0, colon) : "xmlns";
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, namespaceURI);
			if (xsdFileName != null) {
				root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
				root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", namespaceURI + " " + xsdFileName);
			}
		}
		document().appendChild(root);
		return wrap(typeName, root);
	}

	/** Creates a detached element named elementName in this factory's document, of type typeName. */
	public Object createDOMElementFromComplexType(String typeName, String elementName) {
		return wrap(typeName, newElement(elementName));
	}

	public Object createDOMElementFromSimpleType(String typeName, String elementName) {
		return wrap(typeName, newElement(elementName));
	}

	/** Parses the file or URI and wraps its root element as typeName. */
	public Object loadDocument(String typeName, String filePathURI) throws Exception {
		java.io.File f = new java.io.File(filePathURI);
		document = f.exists() ? builder().parse(f) : builder().parse(filePathURI);
		return wrap(typeName, document.getDocumentElement());
	}

	public Object loadDocument(String typeName, InputSource source) throws Exception {
		document = builder().parse(source);
		return wrap(typeName, document.getDocumentElement());
	}

	public void save(OutputStream out) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encodingTag);
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(document), new StreamResult(out));
		out.flush();
	}

	public void save(String filePath) throws Exception {
		OutputStream out = new FileOutputStream(filePath);
		try {
			save(out);
		} finally {
			out.close();
		}
	}

	static String serialize(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			return String.valueOf(node);
		}
	}
}

/*
 * Parses XML from a file or a string into a DOM document once, at construction, then answers XPath
 * queries against that document through one XPath object shared by the instance. Other methods
 * take their own XML string, parse it into a throwaway document and leave the stored one alone.
 * Every parser built here is given NO_EXTERNAL_ENTITIES, and all but one constructor parse with
 * namespace awareness on. When a NamespaceContext was supplied, it is put on the XPath before
 * compiling in the node-string queries, so prefixed queries resolve against it.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

	/** Resolves every external entity to empty content so parsing never loads outside resources. */
	static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Stays null with the NamespaceContext-only constructor, and also when parsing fails in the
	 * two string constructors that only print the SAXException.
	 */
	private Document _doc = null;
	/**
	 * Shared by every query method on the stored document; a namespace context set on it by one
	 * query stays in place for the later queries.
	 */
	private final XPath _xpath;
	private NamespaceContext namespaceContext = null;
	
	
	/**
	 * Parse errors are rethrown as an IOException carrying the SAXException's message and cause,
	 * so callers handle only IOException.
	 */
	public XMLUtil (File xmlData) throws IOException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = null;
		try {
			builder = domFactory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			_doc = builder.parse(xmlData);
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
		XPathFactory factory = XPathFactory.newInstance();
		_xpath = factory.newXPath();
	}
	
	/**
	 * Same as the plain File constructor, but it also keeps the context that the later node-string
	 * queries apply to the XPath.
	 */
	public XMLUtil (File xmlData, NamespaceContext namespaceContext) throws IOException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		this.namespaceContext = namespaceContext;
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = null;
		try {
			builder = domFactory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			_doc = builder.parse(xmlData);
		}
		catch(SAXException saxe){
			throw new IOException(saxe.getMessage(), saxe);
		}
		XPathFactory factory = XPathFactory.newInstance();
		_xpath = factory.newXPath();
	}
	
	/**
	 * Parses nothing, so it suits the methods that take their own XML string, which use the stored
	 * context on their fresh XPath.
	 */
	public XMLUtil (NamespaceContext namespaceContext) {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		this.namespaceContext = namespaceContext;
		domFactory.setNamespaceAware(true);
		XPathFactory factory = XPathFactory.newInstance();
		_xpath = factory.newXPath();
	}

	/**
	 * String counterpart of the File constructors: namespace-aware, and parse errors come back as
	 * IOException.
	 */
	public XMLUtil (String xmlData, NamespaceContext namespaceContext) throws IOException,XPathExpressionException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		this.namespaceContext = namespaceContext;
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = null;
		try {
			builder = domFactory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			_doc = builder.parse(new InputSource(new StringReader(xmlData)));
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
		XPathFactory factory = XPathFactory.newInstance();
		_xpath = factory.newXPath();
	}

	/**
	 * Unlike the constructor that takes a context, a malformed string is only printed here, and
	 * the object is built with no document.
	 */
	public XMLUtil (String xmlData) throws IOException ,XPathExpressionException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = null;
		try {
			builder = domFactory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			_doc = builder.parse(new InputSource(new StringReader(xmlData)));
		} catch (SAXException e) {
			e.printStackTrace();
		}
		XPathFactory factory = XPathFactory.newInstance();
		_xpath = factory.newXPath();
	}

	/**
	 * Lets the caller switch namespace awareness; as in the plain string constructor, parse errors
	 * are printed and swallowed.
	 */
	public XMLUtil (String xmlData, boolean namespaceAware) throws IOException ,XPathExpressionException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder = null;
		try {
			builder = domFactory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			_doc = builder.parse(new InputSource(new StringReader(xmlData)));
		} catch (SAXException e) {
			e.printStackTrace();
		}
		XPathFactory factory = XPathFactory.newInstance();
		_xpath = factory.newXPath();
	}
	
	public void dispose () {
		
	}
	
	/**
	 * Returns the stored document object itself, so edits made to it show up in later queries on
	 * this instance.
	 */
	public Document getXMLDocument() {
		return _doc;
	}
	
	public List<String> getNodeStrings(String query) throws IOException {
		XPathExpression expr = null;

		try {
			// The context must be in place before compile, because prefixes in the query are
			// resolved when it is compiled.
			if(this.namespaceContext!=null)
				_xpath.setNamespaceContext(this.namespaceContext);
			expr = _xpath.compile(query);
		}
		catch(XPathExpressionException e) {
			e.printStackTrace();
		}
		List<String> nodeStrings = new ArrayList<String>();
		
		Object result = null;
		try {
			result = expr.evaluate(_doc, XPathConstants.NODESET);
		}
		catch(XPathExpressionException e) {
			e.printStackTrace();
		}
		NodeList nodes = (NodeList)result;
		for (int i = 0; i < nodes.getLength(); i++) {
			// Queries should select attribute or text nodes, whose node value is their text;
			// element nodes have no node value. For example,
			// "//service[@name='requisitepro']/@url" yields that attribute's URL, trimmed.
			nodeStrings.add(nodes.item(i).getNodeValue().trim());
		}

		return nodeStrings;
	}
	
	
	public String getNodeString(String query) throws ParserConfigurationException,SAXException,IOException,XPathExpressionException {

		// Like getNodeStrings(String), this sets the namespace context itself.
		if(this.namespaceContext!=null)
			_xpath.setNamespaceContext(this.namespaceContext);
		XPathExpression expr = _xpath.compile(query);

		// XPathConstants.NODE gives the first match in document order; with no match the method
		// returns an empty string.
		Object result = expr.evaluate(_doc, XPathConstants.NODE);
		Node node = (Node) result;
		if(node!= null){
			return node.getNodeValue().trim();	
		}
		return "";
	}
	
	public String getNodeString(Node node,String query) throws ParserConfigurationException,SAXException,IOException,XPathExpressionException {

	
		// XMLHandler.getXMLNode builds its own XPath without this instance's namespace context and
		// evaluates the query relative to the given node; it prints XPath errors and returns null,
		// which ends here as an empty string.
		Node lnode = XMLHandler.getXMLNode(query, node);
		if(lnode!= null){
			return lnode.getNodeValue().trim();	
		}
		return "";
	}
	
	public Boolean contains(String query) throws ParserConfigurationException,SAXException,IOException,XPathExpressionException {
		// Sets no namespace context itself, so it sees only a context left on the shared XPath by
		// an earlier node-string query.
		XPathExpression expr = _xpath.compile(query);

		// XPath converts the result to a boolean, so a node-set query is true when it matches at
		// least one node, e.g. "//service" on a document that has any service element.
		Object result = expr.evaluate(_doc, XPathConstants.BOOLEAN);
		return (Boolean) result;
		
	}
	
	/**
	 * Works on the given string rather than the stored document; unlike getNodeStrings(String),
	 * values are not trimmed and every parse or XPath error reaches the caller.
	 */
	public List<String> getNodeStrings(String xmlData, String query) throws ParserConfigurationException,SAXException,IOException,XPathExpressionException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		Document doc = builder.parse(new InputSource(new StringReader(xmlData)));
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		if(this.namespaceContext!=null)
			xpath.setNamespaceContext(this.namespaceContext);
		XPathExpression expr = xpath.compile(query);

		List<String> nodeStrings = new ArrayList<String>();
		
		Object result = expr.evaluate(doc, XPathConstants.NODESET);
		NodeList nodes = (NodeList)result;
		for (int i = 0; i < nodes.getLength(); i++) {
			nodeStrings.add(nodes.item(i).getNodeValue());
		}

		return nodeStrings;
	}
	

	/**
	 * Single-node version of the string-parsing query: first match, trimmed, or an empty string
	 * when nothing matches.
	 */
	public String getNodeString(String xmlData, String query) throws ParserConfigurationException,SAXException,IOException,XPathExpressionException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
        Document doc = builder.parse(new InputSource(new StringReader(xmlData)));
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        if(this.namespaceContext!=null)
            xpath.setNamespaceContext(this.namespaceContext);
        XPathExpression expr = xpath.compile(query);

        Object result = expr.evaluate(doc, XPathConstants.NODE);
        Node node = (Node) result;
        if(node!= null){
            return node.getNodeValue().trim();	
        }
        return "";
}
	/**
	 * Its fresh XPath never gets the namespace context, so prefixed queries cannot resolve here.
	 */
	public Boolean contains(String xmlData, String query) throws ParserConfigurationException,SAXException,IOException,XPathExpressionException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		Document doc = builder.parse(new InputSource(new StringReader(xmlData)));
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr = xpath.compile(query);

		Object result = expr.evaluate(doc, XPathConstants.BOOLEAN);
		return (Boolean) result;
		
	}

	
	/**
	 * Runs a demonstration lookup of a service URL from a sample service document and prints each
	 * match.
	 */
	public static void main(String args[]){ 
		System.out.println("start");
		String xml = "<ProjectServiceDocument xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns=\"http://www.ibm.com/xmlns/prod/jazz/requirements/1.0/\"><rdfs:label>https://127.0.0.1:9443/jazz/process/project-areas/_9R9K0FTrEd6FJ7qAKt8xmA</rdfs:label><service name=\"Attribute Groups\" url=\"https://127.0.0.1:9444/rdm/attributeGroups\"/><service name=\"Folders\" url=\"https://127.0.0.1:9444/rdm/folders\"/><service name=\"Reviews\" url=\"https://127.0.0.1:9444/rdm/reviews\"/><service name=\"requisitepro\" url=\"https://127.0.0.1:9444/rdm/project-resources/_oCxjwHUKEd64Hvmtn8vfUA\"/><service name=\"Tag Count Feed\" url=\"https://127.0.0.1:9444/rdm/project-resources/_2gFIkHUPEd64Hvmtn8vfUA\"/><service name=\"Recent Requirements\" url=\"https://127.0.0.1:9444/rdm/project-resources/_fVxCQHUIEd64Hvmtn8vfUA\"/><service name=\"Recent Artifacts\" url=\"https://127.0.0.1:9444/rdm/project-resources/_9KboEHUMEd64Hvmtn8vfUA\"/></ProjectServiceDocument>";
		// Cuts everything between the root element's name and the first ">" out of its start tag,
		// which drops the namespace declarations so the elements end up in no namespace.
		String newXml = xml.replace(xml.substring(xml.indexOf("<ProjectServiceDocument")+"<ProjectServiceDocument".length(),xml.indexOf(">")) , "");
		System.out.println(newXml);
		try {
			// The "rdfs:" prefix is removed because its declaration was cut away and
			// namespace-aware parsing would reject an unbound prefix; the unprefixed query below
			// can then match service by plain name.
			XMLUtil xmlUtil = new XMLUtil(newXml.replace("rdfs:", ""),new LocalNameSpaceContext());
			List<String> strings = xmlUtil.getNodeStrings("//ProjectServiceDocument/service[@name='requisitepro']/@url");

			for(String s:strings){
				System.out.println("U.R.L: "+s);
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		System.out.println("end");
	}
}

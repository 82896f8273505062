/*
 * Static helpers that parse XML into DOM documents, run XPath queries against a node, read or
 * replace the text of a matched node, build XPath string literals, and serialize a document back
 * to text. Parsing goes through createDocumentBuilderFactory so both parseXML variants share one
 * parser setup. Each query helper builds a fresh XPath object per call, and no state is kept
 * between calls. Invalid XPath expressions print a stack trace, and the helper then returns null,
 * or an empty string in the text reader.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class to handle XML documents
 */
public class RqXMLHandler {

	/**
	 * Returns every node matched by the query relative to searchNode, or null if the expression
	 * cannot be evaluated.
	 */
	public static NodeList getXMLNodeList(String searchQuery, Node searchNode) {
		NodeList nodes = null;
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	       
	    try {
	    	nodes = (NodeList) xpath.evaluate(searchQuery, searchNode, XPathConstants.NODESET);
	    } catch (XPathExpressionException e) {
	    	e.printStackTrace();
	    }
	    
	    return nodes;
	    
	}
	
	/**
	 * Returns the first matching node in document order, or null when nothing matches or the
	 * expression is invalid.
	 */
	public static Node getXMLNode(String searchQuery, Node searchNode) {
		Node node = null;
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	       
	    try {
	    	node = (Node) xpath.evaluate(searchQuery, searchNode, XPathConstants.NODE);
	    } catch (XPathExpressionException e) {
	    	e.printStackTrace();
	    }
	    
	    return node;
	}
	
	/**
	 * Turns arbitrary text into an XPath string literal. XPath literals have no escape character,
	 * so text holding a single quote is rebuilt with concat().
	 */
	public static String escapeLiteral(String input) {
		String result = input;
		// XPath escaping is hard...
		if (input.contains("'")) {
			StringBuffer buf = new StringBuffer();
			// The -1 limit keeps trailing empty parts, so a quote at the end is not lost: "it's"
			// splits to it and s, giving concat('it',"'",'s'), and "a'" gives concat('a',"'",'').
			String[] inputstrs = input.split("'", -1);
			
			// the parts hold no single quote, so each is wrapped in single quotes
			for (String inputstr : inputstrs) {
				
				if (buf.length() != 0) {
					buf.append(",\"'\",");
				}
				buf.append("'");
				buf.append(inputstr);
				buf.append("'");
			}
			result = "concat(" + buf.toString() + ")";
		} else {
			// With no single quote present, plain quoting is enough: abc becomes 'abc'.
			result = "'"+input+"'";
		}
		return result;
	}

	/**
	 * Returns the text content of the first match, which joins all descendant text, or an empty
	 * string when there is no match.
	 */
	public static String getXMLNodeValue(String searchQuery, Node searchNode) {
		Node node = null;
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	    String nodeValue = "";
	       
	    try {
	    	node = (Node) xpath.evaluate(searchQuery, searchNode, XPathConstants.NODE);
	    } catch (XPathExpressionException e) {
	    	e.printStackTrace();
	    }
	    
	    if( node != null ) {
	    	nodeValue =  node.getTextContent();	    	
	    }
	    
	    return nodeValue;
	}

	/**
	 * Replaces the children of the first matching node with the given text. It does nothing when
	 * the query matches no node.
	 */
	public static void updateXMLNode(String nodeValue, String searchQuery,
			Node searchNode) {
		Node node = getXMLNode(searchQuery, searchNode);

		if( node != null ) {
			node.setTextContent(nodeValue);
		}
	}
	
	// external entities and DTDs are never resolved
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		domFactory.setXIncludeAware(false);
		// Entity references are left as reference nodes rather than being replaced by their
		// content.
		domFactory.setExpandEntityReferences(false);
		return domFactory;
	}

	/**
	 * Unlike the stream variant, configuration, I/O and parse errors propagate to the caller.
	 */
	public static Document parseXML(String xmlData) throws Exception {
		Document doc = null;
		DocumentBuilderFactory domFactory = createDocumentBuilderFactory();
		DocumentBuilder builder = null;
		builder = domFactory.newDocumentBuilder();
		Reader reader = new CharArrayReader(xmlData.toCharArray());
		InputSource xmlSource = new InputSource(reader);
		doc = builder.parse(xmlSource);
		return doc;
	}
	
	/**
	 * Returns null on malformed XML. Configuration and I/O failures also return null after
	 * printing a stack trace, because doc is still unset.
	 */
	public static Document parseXML(InputStream xmlDataStream) {
		Document doc = null;
		DocumentBuilderFactory domFactory = createDocumentBuilderFactory();
		DocumentBuilder builder = null;
		
		try {
			builder = domFactory.newDocumentBuilder();

			doc = builder.parse(xmlDataStream);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// When parsing error occurs, it shall go here and return a null value
			return null;
		}

		return doc;
	}
	

	/**
	 * Uses an identity transformer, so the DOM is written out unchanged. Returns an empty string
	 * if the transform fails.
	 */
	public static String getDocXMLString(Document xmlDoc) {
		String xml = "";
		
		try {
			DOMSource source = new DOMSource(xmlDoc);
		    StringWriter sw = new StringWriter();
		    StreamResult sr = new StreamResult(sw);
		    TransformerFactory tf = TransformerFactory.newInstance();
		    Transformer transformer =tf.newTransformer();  
		    transformer.transform(source,sr);
		    xml = sw.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
       
		return xml;
	}
}

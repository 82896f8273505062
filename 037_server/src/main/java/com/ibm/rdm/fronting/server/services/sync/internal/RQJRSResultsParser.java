package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML responses with pooled, namespace-aware document builders.
 */
public class RQJRSResultsParser {

	
	/** pool of unused document builders */
	static ConcurrentLinkedQueue<DocumentBuilder> documentBuilders = new ConcurrentLinkedQueue<DocumentBuilder>();
	
	/** reusable documentbuilder factory*/
	static DocumentBuilderFactory documentBuilderFactory;
	
	static {
		// One shared factory; builder creation is synchronized on it because a factory is not
		// thread-safe.
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// do not resolve external entities in server responses
		try {
			// Unsupported features are ignored, so parsing still works with parsers that lack
			// them.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
	}

	static String getAttribute(Node node, String attributeName) {
		Node attNode = node.getAttributes().getNamedItem(attributeName);
		String result = null;
		if (attNode != null)
			result = attNode.getNodeValue();
		return result;
	}

	/**
	 * Returns the first non-comment child of the document, or null if no builder could be created.
	 */
	public static Node read(InputStream input) throws IOException,
			SAXException, ParserConfigurationException {
		DocumentBuilder parser = null;
		Node root = null;
		try {
			// The builder always goes back to the pool in the finally block, even when parsing
			// throws.
			parser = getDocumentBuilder();
			if (parser != null) {
				parser.reset();
				InputSource source = new InputSource(input);
				source.setEncoding("UTF-8");
				
				Document document = parser.parse(source);
				// remove any XML comments as they may occur before the root element
				root = document.getFirstChild();
				// Loops until the first child is not a comment; a document holding only comments
				// would leave root null and fail here.
				while(root.getNodeType() == Node.COMMENT_NODE) {
					document.removeChild(root);
					root = document.getFirstChild();
				}
			}
		} finally {
			if (parser != null)
				returnDocumentBuilder(parser);
		}
		return root;
	}
	

	
	/**
	 * Obtains an XML DOM DocumentBuilder.
	 * 
	 * @return a DocumentBuilder or <code>null</code> if none could be created.
	 */
	public static DocumentBuilder getDocumentBuilder() {
		
		// Reuses a pooled builder when one is free; otherwise a new one is made.
		DocumentBuilder documentBuilder = documentBuilders.poll();
		if(documentBuilder == null){
			try {
				synchronized (documentBuilderFactory) {
					 documentBuilder = documentBuilderFactory.newDocumentBuilder();
				}
			} catch (ParserConfigurationException e) {
				// if we can not parse anything we might as well give up.
				return null;
			}
		}else{
	        documentBuilder.reset();
		}
		return documentBuilder;
	}
	
	/**
	 * Null is not added to the pool, so poll() returning null always means the pool is empty.
	 */
	public static void returnDocumentBuilder(DocumentBuilder documentBuilder){
		if(documentBuilder != null)
			documentBuilders.add(documentBuilder);
	}
}

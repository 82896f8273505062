package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RRCNamespaceContext;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.services.ServiceBase;
import com.ibm.rdm.fronting.server.services.publish.PublishService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.entity.NStringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for building, querying and serialising DOM trees and for writing HTTP responses;
 * the private constructor keeps it from being instantiated.
 */
public final class PublishServiceUtil {
	/**
	 * Namespace URIs used by the publish code, each reachable through its constant.
	 */
	public static enum PubNS {

		WIDGET(
		        "http://galbenia.net/xmlns/alm/rm/widget/v0.1"), H(
		        "http://www.w3.org/1999/xhtml"), RRM(
		        "http://www.ibm.com/xmlns/rrm/1.0/"), DS(
		        "http://galbenia.net/xmlns/alm/rm/datasource/v0.1"), UISKETCH(
		        "http://galbenia.net/xmlns/alm/rm/uisketch/v0.1");

		private final String namespaceUri;

		PubNS (String namespaceUri) {
			this.namespaceUri = namespaceUri;
		}

		public String getNamespaceUri() {
			return this.namespaceUri;
		}
	}

	/**
	 * Shared zero-length attribute array, used wherever no attributes are given, so a new empty
	 * array is never allocated.
	 */
	private static final String[] EMPTY_ATTRIBUTES = new String[0];

	public static final String PATH_TO_RESOURCE = "/resources/resource";

	/**
	 * One XPath factory for the class; each query still gets its own XPath object from it.
	 */
	private static XPathFactory xpathFactory = XPathFactory.newInstance();

	private static Transformer xsltTransformer;

	private PublishServiceUtil () {
		super();
	}

	/**
	 * @param file
	 * @return Document
	 */
	public static Document parseXmlFile(String file) {

		// Create a document builder factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External entities and external DTDs are turned off before the builder is created,
		// because the features only apply to builders made afterwards.
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			// Create a document builder
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Parse the XML file and return the resulting document
			return db.parse(file);

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// Reached only after a parse or configuration failure has been printed; callers get null,
		// not an exception.
		return null;
	}

	/**
	 * Return is <code>Element</code> of <code>tagName</code> which is at
	 * specified <code>index</code> within list of child elements with matching
	 * tag name.
	 * <p>
	 *
	 * @param parentNode
	 *        element
	 * @param tagName
	 *        to search (cannot be <code>null</code>)
	 * @param index
	 *        zero-based position among the matching children
	 * @return <code>Element</code> or <code>null</code> if not found
	 */
	public static final Element getChildElementByTagName(Node parentNode,
	        String tagName, int index) {
		Element childElement = null;
		// Starts at -1 so the pre-increment below makes the first match index 0.
		int currentIndex = -1;
		if (null != parentNode) {
			NodeList childNodeList = parentNode.getChildNodes();
			// If the parent has no more than index children, no match at that index can exist; for
			// example, index 3 with 2 children returns null at once.
			if ((null != childNodeList)
			        && (childNodeList.getLength() > index)) {
				int childNodeListLength = childNodeList.getLength();
				for (int i = 0; i < childNodeListLength; i++) {
					Node childNode = childNodeList.item(i);
					String childNodeName = childNode.getNodeName();
					if ((null != childNodeName)
					        && (0 == childNodeName.compareTo(tagName))) {
						// Counts only children whose name matches, so index 1 means the second
						// matching child, not the second child overall.
						if (index == ++currentIndex) {
							childElement = (Element) childNode;
							break;
						}
					}
				}
			}
		}
		return childElement;
	}

	/**
	 * Return <code>Element</code> with <code>tagName</code> and matching
	 * <code>attributeName</code>
	 * <p>
	 *
	 * @param parentNode
	 *        element
	 * @param tagName
	 *        to search (cannot be <code>null</code>)
	 * @param attributeName
	 *        to match (may be <code>null</code>)
	 * @param index
	 *        zero-based position among the matching children
	 * @return <code>Element</code> or <code>null</code> if not found
	 */
	public static final Element getChildElementByTagNameAndAttribute(
	        Node parentNode, String tagName, String attributeName, int index) {
		Element childElement = null;
		int currentIndex = -1;
		if (null != parentNode) {
			NodeList childNodeList = parentNode.getChildNodes();
			if ((null != childNodeList)
			        && (childNodeList.getLength() > index)) {
				int childNodeListLength = childNodeList.getLength();
				for (int i = 0; i < childNodeListLength; i++) {
					Node childNode = childNodeList.item(i);
					String childNodeName = childNode.getNodeName();
					if ((null != childNodeName)
					        && (0 == childNodeName.compareTo(tagName))) {
						// A child is counted only when it has the named attribute; same-named
						// children without it do not advance the index.
						Node attributeNode = childNode.getAttributes()
						        .getNamedItem(attributeName);
						if (null != attributeNode) {
							if (index == ++currentIndex) {
								childElement = (Element) childNode;
								break;
							}
						}
					}
				}
			}
		}
		return childElement;
	}

	/**
	 * Return all child <code>Element</code> instances of tag name
	 * <code>tagName</code>.
	 * <p>
	 *
	 * @param parentNode
	 *        to search (cannot be <code>null</code>)
	 * @param tagName
	 *        to search on (cannot be <code>null</code>)
	 * @return array of <code>Element</code> instances (never
	 *         <code>null</code> but array may be empty)
	 */
	public static final Element[] getChildElementsByTagName(Node parentNode,
	        String tagName) {
		// Never returns null: a null parent or no matches gives an empty array.
		ArrayList<Element> elementArrayList = new ArrayList<Element>();
		if (null != parentNode) {
			NodeList childNodeList = parentNode.getChildNodes();
			if (null != childNodeList) {
				int childNodeListLength = childNodeList.getLength();
				for (int i = 0; i < childNodeListLength; i++) {
					Node childNode = childNodeList.item(i);
					String childNodeName = childNode.getNodeName();
					if ((null != childNodeName)
					        && (0 == childNodeName.compareTo(tagName))) {
						elementArrayList.add((Element) childNode);
					}
				}
			}
		}
		return elementArrayList.toArray(new Element[0]);
	}

	/**
	 * Search <code>srcDom</code> for first element with name of
	 * <code>tagName</code>.
	 * 
	 * @param srcDom
	 * @param tagName
	 * @return
	 */
	static Node getNodeByTagName(Document srcDom, String tagName) {
		Node node = null;

		// Searches the whole document in document order, not just the direct children.
		NodeList nodeList = srcDom.getElementsByTagName(tagName);
		if (nodeList.getLength() > 0) {
			node = nodeList.item(0);
		}

		return node;
	}

	/**
     * create element 
     * <p> 
     * @param targetDOM
     *                should not be <code>null</code>. 
     * @param parent
     *                to new element (should not be <code>null</code>). 
     * @param refChild
     *                existing child of parent to insert new element before 
     *                (can be <code>null</code> to append). 
     * @param tagName
     *                of new element (should not be <code>null</code>). 
     * @return new element created (should not be <code>null</code>). 
     * @exception IllegalArgumentException
     *                    if any parameters fail above "should not be
     *                    <code>null</code>" guidelines. 
     */
    public static final Element createElement(Document targetDOM, Node parent, Node refChild, 
            String tagName) { 
        return createElement(targetDOM, parent, refChild, tagName, EMPTY_ATTRIBUTES); 
    } 

	/**
     * create element 
     * <p> 
     * @param targetDOM
     *                should not be <code>null</code>. 
     * @param parent
     *                to new element (should not be <code>null</code>). 
     * @param refChild
     *                existing child of parent to insert new element before 
     *                (can be <code>null</code> to append). 
     * @param tagName
     *                of new element (should not be <code>null</code>). 
     * @param attributeName 
     *                of attribute to add to element 
     * @param attributeValue 
     *                of attribute with name <code>attributeName</code> 
     * @return new element created (should not be <code>null</code>). 
     * @exception IllegalArgumentException
     *                    if any parameters fail above "should not be
     *                    <code>null</code>" guidelines. 
     */
    public static final Element createElement(Document targetDOM, Node parent, Node refChild, 
            String tagName, String attributeName, String attributeValue) { 
        // The name/value pair goes into the two-item array that the general overload expects; that
        // overload reads it before it returns.
        return createElement(targetDOM, parent, refChild, tagName, 
                new String[] {attributeName, attributeValue}); 
    } 

	/**
     * create element 
     * <p> 
     * @param targetDOM
     *                should not be <code>null</code>. 
     * @param parent
     *                to new element (should not be <code>null</code>). 
     * @param refChild
     *                existing child of parent to insert new element before 
     *                (can be <code>null</code> to append). 
     * @param tagName
     *                of new element (should not be <code>null</code>). 
     * @param attributes 
     *                names and values of attributes to set on new element 
     *                (should contain even multiple number of Strings). 
     * @return new element created (should not be <code>null</code>). 
     * @exception IllegalArgumentException
     *                    if any parameters fail above "should not be
     *                    <code>null</code>" guidelines. 
     */
    public static final Element createElement(Document targetDOM, Node parent, Node refChild, 
            String tagName, String[] attributes) { 
        if (null == targetDOM) { 
            throw new IllegalArgumentException("(null == targetDOM)"); 
        } 
        if (null == parent) { 
            throw new IllegalArgumentException("(null == parent)"); 
        } 
        if (null == tagName) { 
            throw new IllegalArgumentException("(null == tagName)"); 
        } 
        // An empty tag name is rejected here instead of being passed to the DOM.
        if (0 == tagName.length()) { 
            throw new IllegalArgumentException("(0 == tagName.length())"); 
        } 
        // Null attributes count as none, so passing null and passing an empty array behave the
        // same.
        if (null == attributes) { 
            attributes = EMPTY_ATTRIBUTES; 
        } 
        // Attributes come as name, value pairs; for example {"id","a","class","b"} sets two
        // attributes, and a length of 3 is rejected.
        if (0 != (attributes.length % 2)) { 
            throw new IllegalArgumentException("(0 != (attributes.length % 2))"); 
        } 
        Element newChild = targetDOM.createElement(tagName); 
        for (int i = 0; i < attributes.length; i += 2) { 
            newChild.setAttribute(attributes[i], attributes[i + 1]); 
        } 
        // A null refChild appends the new element as the last child; otherwise it is placed right
        // before refChild.
        if (null == refChild) { 
            parent.appendChild(newChild); 
        } else { 
            parent.insertBefore(newChild, refChild); 
        } 
        return newChild; 
    } 

	/**
     * create element ancestry 
     * <p> 
     * @param targetDOM
     *                should not be <code>null</code>. 
     * @param parent
     *                to new element (should not be <code>null</code>). 
     * @param refChild
     *                existing child of parent to insert new element before 
     *                (can be <code>null</code> to append). 
     * @param tagNames
     *                path to new element (should not be <code>null</code>). 
     *                e.g. tagNames = new String[] {"head", "meta"} would 
     *                create nested: &lt;head&gt;&lt;meta&gt;&lt;/head&gt;. 
     * @return the new element created (should not be <code>null</code>). 
     * @exception IllegalArgumentException
     *                    if any parameters fail above "should not be
     *                    <code>null</code>" guidelines. 
     */
    public static final Element createElementAncestry(Document targetDOM, Node parent, Node refChild, 
            String[] tagNames) { 
        return createElementAncestry(targetDOM, parent, refChild, tagNames, null); 
    } 

	/**
     * create element ancestry 
     * <p> 
     * @param targetDOM
     *                should not be <code>null</code>. 
     * @param parent
     *                to new element (should not be <code>null</code>). 
     * @param refChild
     *                existing child of parent to insert new element before 
     *                (can be <code>null</code> to append). 
     * @param tagNames
     *                path to new element (should not be <code>null</code>). 
     *                e.g. tagNames = new String[] {"head", "meta"} would 
     *                create nested: &lt;head&gt;&lt;meta&gt;&lt;/head&gt;. 
     * @param attributes
     *                attributes to apply to elements described by 
     *                <code>tagNames</code> (can be <code>null</code> or less 
     *                items than <code>tagNames</code> but array must not be 
     *                longer because those attributes would be silently 
     *                ignored). 
     * @return the new element created (should not be <code>null</code>). 
     * @exception IllegalArgumentException
     *                    if any parameters fail above "should not be
     *                    <code>null</code>" guidelines. 
     */
    public static final Element createElementAncestry(Document targetDOM, Node parent, Node refChild, 
            String[] tagNames, String[][] attributes) { 
        if (null == tagNames) { 
            throw new IllegalArgumentException("(null == tagNames)"); 
        } 
        // An empty path would return no element, so it is rejected like a null one.
        if (0 == tagNames.length) { 
            throw new IllegalArgumentException("(0 == tagNames.length)"); 
        } 
        Element newChild = null; 
        for (int i = 0; i < tagNames.length; i++) { 
            String[] elementAttributes; 
            // Missing or null attribute entries give that level no attributes, and entries past
            // tagNames.length are never read.
            if ((null != attributes) && (attributes.length > i) 
                    && (null != attributes[i])) { 
                elementAttributes = attributes[i]; 
            } else { 
                elementAttributes = EMPTY_ATTRIBUTES; 
            } 
            Node childRef; 
            // Only the outermost element uses refChild; deeper levels are appended inside their
            // freshly created parent.
            if (0 == i) { 
                childRef = refChild; 
            } else { 
                childRef = null; 
            } 
            newChild = PublishServiceUtil.createElement(targetDOM, parent, childRef, 
                    tagNames[i], elementAttributes); 
            // The new element becomes the parent for the next name, so {"head","meta"} gives head
            // containing meta, and meta is what gets returned.
            parent = newChild; 
        } 
        return newChild; 
    } 

	/**
     * Convenience wrapper for {@link #importNodes(NodeList, Node)} to apply 
     * <code>xPathQuery</code> to source DOM and call importNodes with result. 
     * <p> 
     * @param sourceDOM
     *                to search with <code>xPathQuery</code> 
     * @param xPathQuery
     *                (can not be <code>null</code>) 
     * @param targetParentNode
     *                to append imported nodes to 
     * @see #xPathQuery(Document, String) 
     * @see #importNodes(NodeList, Node) 
     */
    public static final void importNodes(Document sourceDOM, String xPathQuery, 
            Node targetParentNode) { 
        NodeList sourceNodeList = xPathQuery(sourceDOM, xPathQuery); 
        importNodes(sourceNodeList, targetParentNode); 
    } 

	/**
     * import nodes from <code>sourceParentNode</code> 
     * <p> 
     * @param sourceParentNode
     *                to collect child node list from 
     * @param targetParentNode
     *                to append child nodes to 
     * @see #importNodes(NodeList, Node) 
     */
    public static final void importNodes(Node sourceParentNode, Node targetParentNode) { 
        if (null != sourceParentNode) { 
            NodeList sourceNodeList = sourceParentNode.getChildNodes(); 
            importNodes(sourceNodeList, targetParentNode); 
        } 
    } 

	/**
     * import nodes from <code>sourceNodeList</code> 
     * <p> 
     * @param sourceNodeList
     *                to import nodes from 
     * @param targetParentNode
     *                to append imported nodes to 
     */
    public static final void importNodes(NodeList sourceNodeList, Node targetParentNode) { 
        // A null list, such as from a failed XPath query, imports nothing.
        if (null != sourceNodeList) { 
            int sourceNodeListLength = sourceNodeList.getLength(); 
            for (int i = 0; i < sourceNodeListLength; i++) { 
                Node sourceNode = sourceNodeList.item(i); 
                // Each node is cloned and then deep-imported into the target's owner document, so
                // the source tree is left unchanged and nodes from another document can be
                // appended.
                targetParentNode.appendChild( 
                        targetParentNode.getOwnerDocument().importNode( 
                                sourceNode.cloneNode(true) 
                                , true) 
                ); 
            } 
        } 
    } 

	/**
	 * Provide the XSLT {@link javax.xml.transform.Transformer} instance (and
	 * create if it is not already.
	 * 
	 * @return <code>javax.xml.transform.Transformer</code>, may be
	 *         <code>null</code>
	 * @throws TransformerConfigurationException
	 */
	protected static synchronized Transformer getXsltTransformer()
	        throws TransformerConfigurationException {
		// The transformer is built once and reused on every later call.
		if (null != xsltTransformer) {
			return xsltTransformer;
		}

		// The stylesheet holds no templates, so XSLT's built-in rules apply: elements are walked
		// and only their text is written out. That is what turns rich text into plain text.
		StringReader sr = new StringReader(
		        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<xsl:stylesheet "
		                + "version=\"1.0\" "
		                + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
		                + "xmlns=\"http://www.w3.org/1999/xhtml\" "
		                + "xmlns:h=\"http://www.w3.org/TR/REC-html40\" "
		                + "xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\" "
		                + "xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\">"
		                + "<xsl:output method=\"html\" " + "omit-xml-declaration=\"yes\" "
		                + "indent=\"no\"/>" + "</xsl:stylesheet>");
		StreamSource xsltSource = new StreamSource(sr);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		xsltTransformer = transformerFactory.newTransformer(xsltSource);
		return xsltTransformer;
	}

	/**
	 * Transform rich text child nodes of <code>sourceParentNode</code> into
	 * plain text child nodes of <code>targetParentNode</code>.
	 * <p>
	 * This method uses an XSLT which may have unintended consequences.
	 * </p>
	 * 
	 * @param sourceParentNode
	 *        to find child nodes (aka children) of (cannot be
	 *        <code>null</code>)
	 * @param targetParentNode
	 *        for result nodes
	 */
	protected static void richTextToPlainText(Node sourceParentNode,
	        Node targetParentNode) {
		try {
			DOMSource xmlSource = new DOMSource(sourceParentNode);

			DOMResult result = new DOMResult(targetParentNode);

			// The result is written under targetParentNode; a transform failure is only logged and
			// leaves the target as it was.
			synchronized (PublishServiceUtil.class) {
				getXsltTransformer().transform(xmlSource, result);
			}

		} catch (TransformerException te) {
			PublishService.logger.error(te.getMessage(), te);
		}
	}

	/**
	 * @param text
	 * @return
	 */
	public static String plainTextToRichText(String text) {

		String encodedText = "";

		// Null input is treated as empty text, so it still comes back wrapped as rich text.
		if (text == null) {
			text = "";
		}

		// Input that already starts with the rich text root element is returned unchanged.
		if (!text.startsWith("<rte:text")) {
			String startRT = "<rte:text xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\""
			        + " xmlns:h=\"http://www.w3.org/TR/REC-html40\""
			        + " xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\""
			        + " base:name=\"dummy\"> <h:body><h:p>";
			String endRT = "</h:p></h:body></rte:text>";

			/*
			 * escape text before inserting in rich text format.
			 */

			encodedText = XMLUtil.escapeStringForXML(text);

			text = startRT + encodedText + endRT;
		}
		return text;
	}

	/**
	 * builds a Document from InputStream
	 * <p>
	 * 
	 * @param inputStream
	 *        input stream to parse
	 * @return an xml document
	 */
	public static final Document loadDOMInputStream(InputStream inputStream) {
		// A null stream produces a new empty document instead of a parse.
		return loadDOMInputSource(null == inputStream ? null
		        : new InputSource(inputStream));
	}

	/**
	 * @param inputSource
	 * @return
	 */
	public static Document loadDOMInputSource(InputSource inputSource) {
		Document inputSourceDom = null;
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilder();
			if (null != inputSource) {
				// Parse failures are logged and give null, so callers must handle null as well as
				// a document.
				inputSourceDom = documentBuilder.parse(inputSource);
			} else {
				inputSourceDom = documentBuilder.newDocument();
			}

		} catch (SAXException saxe) {
			PublishService.logger.error(saxe.getMessage(), saxe);
			PublishService.logger.debug("Content is not xml");

			inputSourceDom = null;
		} catch (IOException ioe) {
			PublishService.logger.error(ioe.getMessage(), ioe);

			inputSourceDom = null;
		} finally {
			// The builder goes back to the shared utility in finally, whether parsing succeeded or
			// failed.
			if (null != documentBuilder) {
				XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
			}
		}
		return inputSourceDom;
	}

	/**
     * Apply XPath query to source DOM to return select node(s). 
     * <p> 
     * @param srcDom
     * @param xPathQuery
     * @return node list
     */ 
	public static NodeList xPathQuery(Document srcDom, String xPathQuery) {
		NodeList nodeList = null;
		XPath xPath = xpathFactory.newXPath();

		PublishService.logger.debug("XPath query \'" + xPathQuery + "\'");

		try {
			// The namespace context is tied to this document, so prefixes in the query can resolve
			// from the document's own declarations.
			xPath.setNamespaceContext(new XPathNamespaceContext(srcDom));
			XPathExpression xPathExpression = xPath.compile(xPathQuery);

			nodeList = (NodeList) xPathExpression.evaluate(srcDom,
			        XPathConstants.NODESET);

		} catch (XPathExpressionException xpee) {
			PublishService.logger.error(xpee.getMessage(), xpee);

		}
		// Null when the expression fails to compile or evaluate; the error is only logged.
		return nodeList;
	}

	/**
	 * Apply XPath query to source DOM to return select node(s).
	 * <p>
	 * 
	 * @param node
	 * @param xPathQuery
	 * @return
	 */
	public static NodeList xPathQuery(Node node, String xPathQuery) {
		NodeList nodeList = null;
		XPath xPath = xpathFactory.newXPath();

		PublishService.logger.debug("XPath query \'" + xPathQuery + "\'");

		try {
			// Prefixes are resolved against the node's owner document, not just the node's own
			// scope.
			xPath.setNamespaceContext(new XPathNamespaceContext(
			        node.getOwnerDocument()));
			XPathExpression xPathExpression = xPath.compile(xPathQuery);

			nodeList = (NodeList) xPathExpression.evaluate(node,
			        XPathConstants.NODESET);

		} catch (XPathExpressionException xpee) {
			PublishService.logger.error(xpee.getMessage(), xpee);

		}
		return nodeList;
	}

	/**
	 * Apply XPath query to source DOM to return select node value. Design to
	 * select first node.
	 * <p>
	 * 
	 * @param srcDom
	 * @param xPathQuery
	 * @return
	 */
	static String getNodeValue(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);

		// No match gives an empty string; otherwise the value of the first match, which for
		// element nodes is null.
		return nodeList.getLength() == 0 ? "" : nodeList.item(0).getNodeValue();
	}

	/**
	 * Apply XPath query to source node to return the first selected node.
	 * <p>
	 * 
	 * @param node
	 *        An XML source node for an XPath query
	 * @param xPathQuery
	 * @return
	 */
	public static Node getNode(Node node, String xPathQuery) {
		Node resultNode = null;
		// No namespace context is set here, so prefixed names in the query cannot resolve; the
		// resulting exception is swallowed and null is returned.
		XPath xpath = xpathFactory.newXPath();
		try {
			resultNode = (Node) xpath.evaluate(xPathQuery, node,
			        XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			// ignores any exceptions here and returns null
		}
		return resultNode;
	}

	/**
	 * Apply XPath query to source DOM to return select node local name. Design
	 * to select first node.
	 * <p>
	 * 
	 * @param srcDom
	 * @param xPathQuery
	 * @return
	 */
	static String getLocalName(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);

		// Local names are null for nodes from a parser that is not namespace aware.
		return nodeList.getLength() == 0 ? "" : nodeList.item(0)
		        .getLocalName();
	}

	/**
	 * Apply XPath query to source DOM to return select node(s).
	 * <p>
	 * 
	 * @param srcDom
	 * @param xPathQuery
	 * @return Value of all nodes for XPath as List<String>
	 */
	static List<String> getNodeValues(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);

		List<String> nodes = new ArrayList<String>();

		for (int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i).getNodeValue());

		}

		return nodes;
	}

	/**
	 * Apply XPath query to source DOM to return select node(s).
	 * <p>
	 * 
	 * @param srcDom
	 * @param xPathQuery
	 * @return Local names of all nodes for XPath as List<String>
	 */
	static List<String> getLocalNames(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);

		List<String> nodes = new ArrayList<String>();

		for (int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i).getLocalName());

		}

		return nodes;
	}

	/**
	 * Return node value of attribute for named node.
	 * <p>
	 * 
	 * @param node
	 *        prevailing node
	 * @param attrName
	 *        simple attribute name
	 * @return attribute value | ""
	 */
	static String getNodeAttributeValue(Node node, String attrName) {
		String result = "";

		// Returns "" whenever the node is null, has no attributes, or lacks the named attribute.
		if ((null != node) && ("" != attrName) && node.hasAttributes()) {

			NamedNodeMap attrNamedNodeMap = node.getAttributes();
			Node attrNode = null;

			if (null != attrNamedNodeMap) {
				attrNode = attrNamedNodeMap.getNamedItem(attrName);
			}

			if (null != attrNode) {
				result = attrNode.getNodeValue();
			}

		}

		return result;
	}

	/**
	 * Append <code>srcDom</code> as new node under <code>destNode</code>.
	 * <p>
	 * 
	 * @param destNode
	 *        to append to
	 * @param srcDom
	 *        to append
	 */
	static void appendNode(Node destNode, Document srcDom) {
		if (null != destNode) {
			if (null != srcDom) {
				// destNode must be an Element or the cast throws; only the source's root element
				// is copied, as a deep import.
				Element elementTo = (Element) destNode;

				Element elementFrom = srcDom.getDocumentElement();

				Node newChild = destNode.getOwnerDocument().importNode(
				        elementFrom, true);
				elementTo.appendChild(newChild);
			}
		}
	}

	/**
	 * Append <code>srcNode</code> as new node under <code>destNode</code>.
	 * <p>
	 * 
	 * @param destNode
	 *        to append to
	 * @param srcNode
	 *        to append
	 */
	static void appendNode(Node destNode, Node srcNode) {
		if (null != destNode) {
			if (null != srcNode) {
				Element elementTo = (Element) destNode;

				// srcNode must be an Element; text or comment nodes fail the cast.
				Element elementFrom = (Element) srcNode;

				Node newChild = destNode.getOwnerDocument().importNode(
				        elementFrom, true);
				elementTo.appendChild(newChild);
			}
		}
	}

	/**
     * Append <code>srcNodeList</code> as new nodes under parent 
     * <code>destNode</code>. 
     * <p> 
     * @param destNode
     *                to append to 
     * @param srcNodeList
     *                to append 
	 */
	static void appendChildNodes(Node destNode, NodeList srcNodeList) {
		if (null != destNode) {
			if (null != srcNodeList) {
				Element elementTo = (Element) destNode;

				for (int i = 0; i < srcNodeList.getLength(); i++) {
					// Every item in the list must be an Element; a text node in the list makes the
					// cast throw.
					Element elementSrc = (Element) srcNodeList.item(i);

					Node newChild = destNode.getOwnerDocument().importNode(
					        elementSrc, true);
					elementTo.appendChild(newChild);
				}
			}
		}
	}

	/**
	 * Return the trimmed text content of first Node in <code>nodeList</code>.
	 * <p>
	 * 
	 * @param nodeList
	 *        to seek text content from first Node
	 * @return text content or "" if empty
	 */
	static String getNodeTextContentFromNodeList(NodeList nodeList) {
		String result = "";

		// Only the first node counts, with surrounding whitespace trimmed; an empty list gives "".
		if (0 != nodeList.getLength()) {
			result = nodeList.item(0).getTextContent().trim();
		}

		return result;
	}

	/**
     * Return the trimmed text content of <code>node</code>. 
     * <p> 
     * @param node 
     *                to seek text content from 
     * @return text content 
     */
	static String getNodeTextContentFromNode(Node node) {
		// The node must not be null.
		return node.getTextContent().trim();
	}

	/**
     * Return the trimmed text content of first Node in nodes selected by
     * <code>xPathQuery</code>. 
     * <p> 
     * @param srcDom
     *                to seek text content from first Node 
     * @return text content 
     * @see #xPathQuery(Document, String)
     */
	static String getNodeTextContent(Document srcDom, String xPathQuery) {
		String result = "";

		NodeList nodeList = xPathQuery(srcDom, xPathQuery);

		if (0 != nodeList.getLength()) {
			result = nodeList.item(0).getTextContent().trim();
		}

		return result;
	}

	/**
	 * <code>NamespaceContext</code> implementation to facilitate XPath.
	 * 
	 */
	private static class XPathNamespaceContext implements NamespaceContext {

		/**
		 * Document used as the fallback source of namespace declarations.
		 */
		Document xmlnsDocument = null;

		/**
		 * Per-instance cache of resolved prefixes; a new context, and so a new cache, is created
		 * for each xPathQuery call.
		 */
		Map<String, String> prefixCache = new HashMap<String, String>();

		/**
		 * @param srcDom
		 */
		public XPathNamespaceContext (Document srcDom) {
			xmlnsDocument = srcDom;
		}

		/**
		 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
		 */
		public String getNamespaceURI(String prefix) {
			String nsURI = "";

			PublishService.logger
			        .debug("namespace context: retrieve namespace URI for \'" + prefix + "\'");

			// look in cache before anywhere else
			nsURI = prefixCache.get(prefix);
			// Only non-empty cached URIs are returned; a prefix cached as null or "" is resolved
			// again.
			if ((null != nsURI) && !("".equals(nsURI))) {
				PublishService.logger
				        .debug("namespace context: namespace \'" + nsURI + "\' (cache)");

				return nsURI;
			}

			// try 1
			if (prefix.equals("")) {
				PublishService.logger
				        .debug("XPath namespace context: return default namespace \'" + nsURI + "\'");

				nsURI = xmlnsDocument.lookupNamespaceURI(null);
			} else {
				// Lookup order for a named prefix: first the shared publish namespace table, then
				// the document's declarations, then a namespace-axis query.
				nsURI = PubRRCNamespaceContext.getInstance().getNamespaceURI(
				        prefix);

				PublishService.logger
				        .debug("namespace context: namespace'" + nsURI + "\" (try 1)");

				// try 2
				if ((null == nsURI) || ("".equals(nsURI))) {
					nsURI = xmlnsDocument.lookupNamespaceURI(prefix);

					PublishService.logger
					        .debug("namespace context: namespace \'" + nsURI + "\" (try 2)");

					if (null == nsURI) {
						// try 3
						try {
							// The namespace axis also finds declarations made below the root,
							// which a lookup on the document node can miss.
							nsURI = getNodeValue(xmlnsDocument,
							        "//namespace::" + prefix);

							PublishService.logger
							        .debug("namespace context: namespace'" + nsURI + "\" (try 3)");

						}
						catch (NullPointerException npe) {
							PublishService.logger
							        .debug("failed to rerieve namespace context: \'" + nsURI + "\'");

							PublishService.logger.error(npe.getMessage(), npe);

						}
					}
				}
			}

			// The result is cached even when it is null or empty.
			prefixCache.put(prefix, nsURI);

			return nsURI;
		}

		/**
         * @see 
		 * javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
		 */
		public Iterator<String> getPrefixes(String namespaceURI) {
			return null;
		}

		/**
		 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
		 */
		public String getPrefix(String namespaceURI) {
			String prefix = "";

			PublishService.logger
			        .debug("namespace context: retrieve prefix for \'" + namespaceURI + "\'");

			// try 1
			prefix = xmlnsDocument.lookupPrefix(namespaceURI);

			PublishService.logger
			        .debug("namespace context: prefix \'" + prefix + "\" (try 1)");

			// try 2
			if (null == prefix) {
				prefix = RRCNamespaceContext.getInstance().getPrefix(
				        namespaceURI);

				PublishService.logger
				        .debug("namespace context: prefix'" + prefix + "\" (try 2)");

			}

			return prefix;
		}
	}

	 /**
     * Get <code>PubHttpClientUtil</code> with OAuth parameters.
     * <p>
     * @param request
     * @return
     * @throws IOException
     */
    public static PubHttpClientUtil getHttpClientWithOAuth(
            HttpRequest request) throws IOException {
        // The client is built from the request's access token and the service consumer settings.
        OAuthAccessToken accessToken = ServiceBase.getAccessToken(request);
        OAuthConsumerProperties consumer = ServiceBase.getConsumer();
        return new PubHttpClientUtil(consumer,
                accessToken);
    }
	/**
     * Set UTF-8 content and response content type to HTML 
     * @param response
     * @param responseContents
     * @throws IOException
     */
    static void writeResponse(HttpResponse response,
            String responseContents) throws IOException {

        // Sends HTML, where setResponse sends XML and also sets the status.
        NStringEntity entity = new NStringEntity(responseContents,
                "UTF-8");
        response.setEntity(entity);
        response.setHeader("Content-Type",
                HttpContentTypes.HTML.getMimeType());
    }
    
    
	/**
	 * @param srcDom
	 * @return
	 */
	static String domToString(Document srcDom) {
		String output = null;

		try {
			TransformerFactory transformFactory = TransformerFactory
			        .newInstance();
			Transformer transformer = transformFactory.newTransformer();

			StringWriter stringWriter = new StringWriter();

			// Indenting is on only when the system property is set to "true"; otherwise the output
			// is written without added whitespace.
			boolean format = Boolean.getBoolean("com.ibm.rdm.fronting.server.services.publish.format");
			if(format) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			}
			transformer.transform(new DOMSource(srcDom), new StreamResult(
					stringWriter));

			output = stringWriter.toString();
		} catch (TransformerException e) {
			PublishService.logger.error(e.getMessage(), e);
		}

		// Null if serialising fails.
		return output;
	}

	/**
	 * Write the srcDOM to the response stream
	 * @param response
	 * @param srcDOM
	 */
	static void setResponse(HttpResponse response, Document srcDOM) {
		setResponse(response, domToString(srcDOM));
	}

	/**
     * Write the contents to the response stream. 
     * <p> 
     * @param response
     * @param responseContents
     */
	static void setResponse(HttpResponse response, String responseContents) {
		try {
			NStringEntity entity = new NStringEntity(responseContents,
			        "UTF-8");
			response.setEntity(entity);
			response.setHeader("Content-Type",
			        HttpContentTypes.ApplicationXml.getMimeType());
			// Status 200 is set only after the entity is built; on an encoding failure the
			// response is left as it was.
			response.setStatusCode(200);

		} catch (UnsupportedEncodingException e) {
			PublishService.logger.error(e.getMessage(), e);

		}

	}

	/**
	 * For <code>node</code> return path from document root.
	 * <p>
	 * 
	 * @param node
	 *        source (can be null in which case null is returned)
	 * @return path format "/doc_root/node/leaf" (not terminated with "/") or
	 *         null
	 */
	public static String getPathToNode(Node node) {
		String path = null;

		if (null != node) {
			List<String> nodeNames = new LinkedList<String>();

			// Collects names from the node up to the top ancestor, leaf first.
			do {
				nodeNames.add(node.getNodeName());
				node = node.getParentNode();
			} while (null != node);
			StringBuffer stringBuffer = new StringBuffer();

			// Starts at size-2 to leave out the topmost entry, the document node. For document,
			// root, leaf the list is [leaf, root, #document] and the result is "/root/leaf".
			for (int i = nodeNames.size() - 2; i > -1; i--) {
				stringBuffer.append("/");
				stringBuffer.append(nodeNames.get(i));
			}
			path = stringBuffer.toString();
		}

		return path;
	}

	/**
	 * Concatenate <code>string</code>s into new StringBuilder and return.
	 * <p>
	 * 
	 * @param strings
	 *        source (can be null)
	 * @return new StringBuilder
	 * @see #concatenateStrings(StringBuilder, String...)
	 */
	public static final StringBuilder concatenateStrings(String... strings) {
		StringBuilder stringBuilder = new StringBuilder();
		return concatenateStrings(stringBuilder, strings);
	}

	/**
	 * Concatenate <code>strings</code> to <code>stringBuilder</code>.
	 * <p>
	 * 
	 * @param stringBuilder
	 *        to receive strings (cannot be null)
	 * @param strings
	 *        to add (can be null)
	 * @return stringBuilder
	 * @exception NullPointerException
	 *            if stringBuilder is null
	 */
	public static final StringBuilder concatenateStrings(
	        StringBuilder stringBuilder, String... strings) {

		// A null builder fails fast; null items inside strings are appended as "null" by
		// StringBuilder.
		if (null == stringBuilder) {
			throw new NullPointerException("(stringBuilder == null)");
		}
		if (null != strings) {
			for (String string : strings) {
				stringBuilder.append(string);
			}
		}
		return stringBuilder;
	}

	/**
     * Print to System.out the <code>document</code>. 
     * <p> 
     * @param Document 
     */
    public static void printDom(Document document) { 
        printDom(document, System.out); 
    } 

	/**
     * Print to the file <code>fileName</code> the <code>document</code>. 
     * <p> 
     * @param Document 
     * @param fileName
     *                to write document to 
     */
    public static void printDom(Document document, String fileName) { 
        // A null or empty name falls back to printDom.xml in the working directory.
        if ((null == fileName) || (fileName.length() == 0)) { 
            fileName = "printDom.xml"; 
        } 
        PrintStream printStream; 
        try { 
            printStream = new PrintStream(fileName); 
            printDom(document, printStream); 
            // Flushed and closed here, since this method opened the stream.
            printStream.flush(); 
            printStream.close(); 
        } catch (FileNotFoundException e) { 
            e.printStackTrace(); 
        } 
    } 

	/**
     * Print to <code>printStream</code> the <code>document</code>. 
     * <p> 
     * @param Document 
     * @param printStream
     *                to write document to 
     */
    public static void printDom(Document document, PrintStream printStream) { 
        try { 
            TransformerFactory tf = TransformerFactory.newInstance(); 
            Transformer trans = tf.newTransformer(); 
            StringWriter sw = new StringWriter(); 
            trans.transform(new DOMSource(document), new StreamResult(sw)); 
            String theAnswer = sw.toString(); 
            // The stream is left open for the caller; only the file overload closes its own
            // stream.
            printStream.print(theAnswer); 
        } catch (TransformerException e) { 
            e.printStackTrace(); 
        } 
    } 

	/**
     * Dump request headers to System.out. 
     * <p> 
     * @param request
     *                to dump headers from 
     */
    public static final void dumpRequestHeaders(HttpRequest request) { 
        dumpRequestHeaders(request, System.out); 
    } 

	/**
     * Dump request headers to <code>fileName</code>. 
     * <p> 
     * @param request
     *                to dump headers from 
     * @param fileName
     *                name to dump to 
     */
    public static final void dumpRequestHeaders(HttpRequest request, String fileName) { 
    } 

	/**
     * Dump request headers to <code>printStream</code>. 
     * <p> 
     * @param request
     *                to dump headers from 
     * @param printStream
     *                to use 
     */
    public static final void dumpRequestHeaders(HttpRequest request, PrintStream printStream) { 
    } 
    
	/**
     * Dump the contents of a DOM or node to a file of the name provided in the
     * filename parameter.
     * <p>
     * The file will be written to the <code>java.io.tmpdir</code> directory in a
     * sub-folder named "rrcDumps". If the folder does not exist it will be
     * created.
     * </p>
     * 
     * @param source
     * @param filename
     */
    public static void dumpDOM(Object source, String filename) {

        // Make sure we have a Document or a Node in source
        if (!(source instanceof Document) && !(source instanceof Node)) {
            // Silently does nothing for unsupported sources, blank names or an unusable dump
            // folder.
            return;
        }
        // Make sure filename was supplied
        if (filename == null || filename.trim().equals("")) {
            return;
        }

        String targetPath = getTargetFile(filename);
        if (targetPath == null) {
            return;
        }

        try {
            // Use a Transformer for output
            FileWriter fw = new FileWriter(targetPath);
            // Document is checked first because a Document is also a Node, and documents should go
            // through domToString.
            if (source instanceof Document) {
                fw.write(domToString((Document) source));
            } else {
                fw.write(nodeToString((Node) source));
            }
            fw.close();
        } catch (IOException e) {
            // Write failures are only logged at debug level.
            PublishService.logger.debug(e);
        }
    }

   	/**
     * Creates path to tmp folder where xml content can be dumped if
     * needed, creates path if not already existing.
     * @param filename
     * @return
     */
    private static String getTargetFile(String filename ) {
        String targetPath = System.getProperty("java.io.tmpdir");
        // Adds a separator only when the temp path lacks one, so it never ends up doubled.
        if(!targetPath.endsWith(File.separator))
        {
            targetPath = targetPath + File.separator;
        }
        targetPath += "rrcDumps"+File.separator;
        File targetDir = new File(targetPath); 
        if(!targetDir.exists()) {
            // mkdir creates only the last folder level; if it fails, null tells dumpDOM to skip
            // the dump.
            if(!targetDir.mkdir()){
                return null;
            }
        }
        
        // The file name is appended as given, so it may itself contain path separators.
        targetPath += filename;
        return targetPath;
        
    }
    /**
     * converts passed Node to a string
     * @param node
     * @return
     */
    private static String nodeToString(Node node){
        try {
            TransformerFactory transformFactory = TransformerFactory.newInstance();
            Transformer transformer = transformFactory.newTransformer();

            StringWriter stringWriter = new StringWriter();

            // always pretty print
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(
                    stringWriter));

            return stringWriter.toString();
        } catch (TransformerException e) {
            PublishService.logger.debug(e.getMessage(), e);
        }
        return null;
    }
    
	/**
	 * For given node return the top parent
	 * 
	 * @param node
	 * @return
	 */
	public static Node getRoot(Node node) {
		if (null == node) {
			return null;
		} else if (null == node.getParentNode()) {
			// A node with no parent is its own root.
			return node;
		} else {
			Node root = node.getParentNode();
			// Walks up to the top ancestor, which is the document node for attached nodes.
			while (null != root.getParentNode()) {
				root = root.getParentNode();
			}
			return root;
		}
	}
	
	static String getLocalName(Node node) {
        String name = null;

        // first try and use the getLocalName method (this only works if the
        // DOM is namespace aware).
        name = node.getLocalName();
        if(name == null) {
            // we get here if the getLocalName method returns null, this means
            // the DOM is not namespace aware, so we will use the passed 
            // node's noteName, stripping away the namespace information (if any).
            name = node.getNodeName();
            if(name != null) {
                // When there is no colon, indexOf gives -1, so the whole name is kept; "h:p"
                // becomes "p".
                name = name.substring(name.indexOf(":")+1);
            }
        }
        return name;
	}
	
}

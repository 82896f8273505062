package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RRCNamespaceContext;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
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
import org.apache.http.HttpStatus;
import org.apache.http.nio.entity.NStringEntity;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for building, querying and serialising DOM trees and HTTP responses for the
 * publish service. The class cannot be instantiated.
 */
public final class PublishServiceUtil {
	/**
	 * Enumeration of namespaces related to publishing.
	 */
	public static enum PubNS {
		// Namespace for ../services/publish folder items.
		WIDGET("http://galbenia.net/xmlns/alm/rm/widget/v0.1"),
		// Namespace for HTML standard include by widget descriptor
		H("http://www.w3.org/1999/xhtml"),
		// Namespace for RRM name space
		RRM("http://www.ibm.com/xmlns/rrm/1.0/"),
		// Namespace for data source related elements.
		DS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1"),
		// Namespace for UI Sketch element
		UISKETCH("http://galbenia.net/xmlns/alm/rm/uisketch/v0.1");

		/**
		 * The namespace URI.
		 */
		private final String namespaceUri;

		/**
		 * Initializer for PubNSs.
		 *
		 * @param namespaceUri Name space URI for element.
		 */
		private PubNS(final String namespaceUri) {
			this.namespaceUri = namespaceUri;
		}

		/**
		 * Returns the namespace URI for the <code>this</code> instance of
		 * PubNS.
		 *
		 * @return the namespace URI for the <code>this</code> instance of
		 *         PubNS.
		 */
		public String getNamespaceUri() {
			return namespaceUri;
		}
	}

	static final String EMPTY_STR = "";
	private static final String[] EMPTY_ATTRIBUTES = new String[0];
	/**
	 * A constant string for denoting path to resources
	 *
	 */
	public static final String PATH_TO_RESOURCE = "/resources/resource";

	private static XPathFactory xpathFactory = XPathFactory.newInstance();

	/**
	 * Built on first use by getXsltTransformer and reused after that.
	 */
	private static Transformer xsltTransformer;

	public static final RRCConstants.Service TemplateLocation = RRCConstants.Service.Internal;

	/**
	 * Private constructor; this class only has static members.
	 */
	private PublishServiceUtil() {
		// nothing
	}

	/**
	 * Looks up a child Element of the given parentNode with element tagName.
	 *
	 * @param parentNode The node which the child Element is to be located a part of.
	 * @param tagName     The name of the Element to lookup for.
	 * @param index       Which of the multiple located Elements to return.
	 * @return the matching child Element, or <code>null</code> if none is found.
	 */
	public static final Element getChildElementByTagName(final Node parentNode, final String tagName,
			final int index) {
		Element childElement = null;
		int currentIndex = -1;

		if (parentNode != null) {
			NodeList childNodeList = parentNode.getChildNodes();

			// This early check compares index against the count of all children, including text
			// nodes, not only matching ones. If it passes, the loop still counts only the children
			// whose name matches.
			if ((childNodeList != null) && (childNodeList.getLength() > index)) {
				int childNodeListLength = childNodeList.getLength();

				for (int i = 0; i < childNodeListLength; i++) {
					Node childNode = childNodeList.item(i);
					String childNodeName = childNode.getNodeName();

					// getNodeName is the qualified name, so "h:p" does not match a tagName of "p".
					// A matching node is cast to Element.
					if ((childNodeName != null) && (childNodeName.compareTo(tagName) == 0)) {
						// currentIndex counts matching children only, from 0. For example, index 1
						// returns the second matching child, whatever other nodes sit between
						// them.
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
	 * Looks up a child Element of the given parentNode with element tagName and 
	 * which has an attribute that is identified by attributeName. The desired 
	 * element is accessed by index.
	 * 
	 * @param parentNode The node which the child is to be located a part of.
	 * @param tagName The name of the Element to lookup.
	 * @param attributeName	The name of the desired attribute.
	 * @param index Which of the multiple located <code>Elements</code> to return.
	 * @return the matching child Element, or <code>null</code> if none is found.
	 */
	public static final Element getChildElementByTagNameAndAttribute(final Node parentNode,
			final String tagName, final String attributeName, final int index) {
		Element childElement = null;
		int currentIndex = -1;

		if (parentNode != null) {
			NodeList childNodeList = parentNode.getChildNodes();

			// This uses the same pre-check against the total child count as
			// getChildElementByTagName.
			if ((childNodeList != null) && (childNodeList.getLength() > index)) {
				int childNodeListLength = childNodeList.getLength();

				for (int i = 0; i < childNodeListLength; i++) {
					Node childNode = childNodeList.item(i);
					String childNodeName = childNode.getNodeName();

					if ((childNodeName != null) && (childNodeName.compareTo(tagName) == 0)) {
						Node attributeNode = childNode.getAttributes().getNamedItem(
								attributeName);

						// Matching children that lack the attribute are skipped and do not advance
						// currentIndex.
						if (attributeNode != null) {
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
	 * This is to get the multiple elements of certain element tag name.
	 * Given the parent node, get all the sub-elements of certain element tag
	 * name as an element array.
	 * 
	 * @param parentNode node of which we want to get the sub-elements
	 * @param tagName tag name of elements that we want to get
	 * @return element array of used tag 
	 */
	public static final Element[] getChildElementsByTagName(final Node parentNode, final String tagName) {
		ArrayList<Element> elementArrayList = new ArrayList<Element>();

		if (parentNode != null) {
			NodeList childNodeList = parentNode.getChildNodes();

			if (childNodeList != null) {
				int childNodeListLength = childNodeList.getLength();

				for (int i = 0; i < childNodeListLength; i++) {
					Node childNode = childNodeList.item(i);
					String childNodeName = childNode.getNodeName();

					if ((childNodeName != null) && (childNodeName.compareTo(tagName) == 0)) {
						elementArrayList.add((Element) childNode);
					}
				}
			}
		}

		// Returns an empty array, never null, when parentNode is null or nothing matches.
		return elementArrayList.toArray(new Element[0]);
	}

	/**
	 * Retrieves the first Node with the given tagName from the provided XML source DOM.  Given the document 
	 * node, and element tag name , return the first node. This method is useful to get 'resource' node
	 * which is the core component of rrm representation.
	 *
	 * @param srcDom  the source document.
	 * @param tagName the tag name to use for filtering
	 * @return the first node with the given tagName from the source document.
	 */
	static Node getNodeByTagName(Document srcDom, String tagName) {
		Node node = null;

		NodeList nodeList = srcDom.getElementsByTagName(tagName);

		// getElementsByTagName searches the whole document in document order, so this returns the
		// first match at any depth, or null.
		if (nodeList.getLength() > 0) {
			node = nodeList.item(0);
		}

		return node;
	}

	/**
	 * Basic method to create the specified Node in the specified Document parented by <code>parent</code> with the
	 * specified <code>tagName</code>.
	 *
	 * @param targetDOM The Document which the specified <code>parent</code> is a part of and which the created
	 *                  Element will be part of.
	 * @param parent    The Node which to create the Element in accordance to <code>tagName</code>.
	 * @param tagName   The local name and namespace for the Element to create.
	 * @param refChild
	 * @return
	 */
	public static final Element createElement(final Document targetDOM,
			final Node parent, final Node refChild, final String tagName) {
		return createElement(targetDOM, parent, refChild, tagName, PublishServiceUtil.EMPTY_ATTRIBUTES);
	}

	/**
	 * Use this to create an Element with a single attribute in the specified Document and parent it.
	 *
	 * @param targetDOM
	 * @param parent
	 * @param refChild
	 * @param tagName
	 * @param attributeName
	 * @param attributeValue
	 * @return Element in the given document. A simple alternative for directly using DOM object to create element.
	 */
	public static final Element createElement(final Document targetDOM,
			final Node parent, final Node refChild, final String tagName,
			final String attributeName, final String attributeValue) {
		// Each call passes its own name/value pair, so the array holds only the values for the
		// current element.
		return createElement(targetDOM, parent, refChild, tagName, new String[] {attributeName, attributeValue});
	}

	/**
	 * 
	 * @param targetDOM the Document which the specified <code>parent</code>
	 * is a part of and which the created <code>Element</code> will be a part
	 * of.
	 * @param parent the <code>Node</code> which
	 * to create the <code>Element</code> in accordance to <code>tagName</code>.
	 * @param refChild
	 * @param tagName the local name and namespace for the <code>Element</code> to create.
	 * @param attributes the attributes with which to set for the created <code>Element</code>
	 * that must be an even number of <code>Strings</code> such that the
	 * following array has to adhere to the below rules:
	 * <ul>
	 * <li>The even members of the array denote the attribute name of the Attr.</li>
	 * <li>The odd members of the array denote the the attribute value of the preceding even member.</li>
	 * </ul>
	 * @return Given all the parameters, creates an element in the given parent node.
	 *
	 */
	public static final Element createElement(final Document targetDOM, final Node parent, final Node refChild, final String tagName, String[] attributes) {
		if (null == targetDOM) {
			throw new IllegalArgumentException("(null == targetDOM)");
		}

		if (null == parent) {
			throw new IllegalArgumentException("(null == parent)");
		}

		if (null == tagName) {
			throw new IllegalArgumentException("(null == tagName)");
		}

		if (0 == tagName.length()) {
			throw new IllegalArgumentException("(0 == tagName.length())");
		}

		if (null == attributes) {
			attributes = PublishServiceUtil.EMPTY_ATTRIBUTES;
		}

		// Attributes come in name/value pairs. For example, {"id", "a", "class", "b"} sets two
		// attributes, and an odd length is rejected before any element is created.
		if (0 != (attributes.length % 2)) {
			throw new IllegalArgumentException("(0 != (attributes.length % 2))");
		}

		// This creates an element with no namespace. A prefix in tagName stays part of its node
		// name.
		Element newChild = targetDOM.createElement(tagName);

		for (int i = 0; i < attributes.length; i += 2) {
			newChild.setAttribute(attributes[i], attributes[i + 1]);
		}

		// A null refChild appends the new element as the last child. Otherwise the element is
		// inserted before refChild, which must be a child of parent.
		if (refChild == null) {
			parent.appendChild(newChild);
		} else {
			parent.insertBefore(newChild, refChild);
		}

		return newChild;
	}

	/**
	 * Given that child does not exist, creating the specified ancestry of
	 * the child with the deepest Element being the child, creating the Elements
	 * where needed, and returning the child.
	 *
	 * @param targetDOM
	 * @param parent
	 * @param refChild
	 * @param tagNames
	 * @return Similar to createElement(document, node, '', element). Create the chains of elements given
	 * the element names. This is use when the element's relationship is deep within document.
	 */
	public final static Element createElementAncestry(final Document targetDOM, final Node parent, final Node refChild,
			final String[] tagNames) {
		return createElementAncestry(targetDOM, parent, refChild, tagNames, null);
	}

	/**
	 * Given that child does not exist, creating the specified ancestry of the child with the deepest Element
	 * being the child, creating the Elements where needed, and returning the child.
	 *
	 * @param targetDOM  the Document which the specified <code>parent</code> is a part of.
	 * @param parent     the <code>Node</code> which to create the <code>Element</code> in accordance to
	 *                   <code>tagName</code>.
	 * @param refChild
	 * @param tagNames   the local names for the <code>Element</code>s to create.
	 * @param attributes
	 * @return
	 */
	public final static Element createElementAncestry(final Document targetDOM, Node parent, final Node refChild,
			final String[] tagNames, final String[][] attributes) {
		if (null == tagNames) {
			throw new IllegalArgumentException("(null == tagNames)");
		}

		if (0 == tagNames.length) {
			throw new IllegalArgumentException("(0 == tagNames.length)");
		}

		Element newChild = null;

		for (int i = 0; i < tagNames.length; i++) {
			String[] attributesToSet;

			if ((null != attributes) && (attributes.length > i) && (null != attributes[i])) {
				attributesToSet = attributes[i];
			} else {
				attributesToSet = PublishServiceUtil.EMPTY_ATTRIBUTES;
			}
			Node refChildToUse;
			// Only the outermost new element is placed relative to refChild. Deeper levels are
			// always appended to their freshly created parent, which has no other children.
			if (i == 0)
				refChildToUse = refChild;
			else
				refChildToUse = null;

			newChild = createElement(targetDOM, parent, refChildToUse, tagNames[i], attributesToSet);
			// Descend so the next tag is created inside the element just made.
			parent = newChild;
		}

		return newChild;
	}

	/**
	 * Given the XPath to a NodeList note that the query should not have the
	 * ancestral path to the child but rather only the child, importing each
	 * Node in the NodeList into the specified parentNode of the target DOM.
	 *
	 * @param sourceDOM       The Document which the specified <code>sourceParentNode</code> is a part of.
	 * @param xPathQuery      The XPath query to use the retrieve a NodeList from the <code>sourceParentNode</code>
	 * @param targetParentNode The Node of the target Document to which to import the queried NodeList of the
	 *                        <code>sourceParentNode</code>.
	 */
	public final static void importNodes(final Document sourceDOM, final String xPathQuery,
			final Node targetParentNode) {
		// A null result from the query, caused by an empty query, a null document or a bad
		// expression, imports nothing.
		NodeList sourceNodeList = PublishServiceUtil.xPathQuery(sourceDOM, xPathQuery);

		importNodes(sourceNodeList, targetParentNode);
	}

	/**
	 * This is to copy the children nodes of sourceParentNode to targetParentNode
	 * copy children nodes from sourceParentNode to targetParentNode i.e. clone 
	 * the children nodes. More specifically, append the children nodes of 
	 * sourceParentNode to targetParentNode's children nodes.
	 * @param sourceParentNode it is the parent node of the nodes from where 
	 * import should happen
	 * @param targetParentNode the nodes where the children of sourceParentNode will be imported
	 * 
	 */
	public final static void importNodes(final Node sourceParentNode, final Node targetParentNode) {
		if (null != sourceParentNode) {
			NodeList sourceNodeList = sourceParentNode.getChildNodes();

			importNodes(sourceNodeList, targetParentNode);
		}
	}

	/**
	 * Given every Node in the specified NodeList, import the Node as a part of
	 * the specified <code>parentNode</code> from the specified
	 * DOM.
	 *
	 * @param sourceNodeList  the <code>NodeList</code> for which to import all <code>Nodes</code> into
	 *                        <code>this</code>.
	 * @param targetParentNode the Node to which to add the imported items from the <code>sourceNodeList</code>.
	 */
	public final static void importNodes(final NodeList sourceNodeList, final Node targetParentNode) {
		if (null != sourceNodeList) {
			int sourceNodeListLength = sourceNodeList.getLength();

			for (int i = 0; i < sourceNodeListLength; i++) {
				Node sourceNode = sourceNodeList.item(i);
				// Each node is deep-cloned and then imported into the target's owner document. The
				// source tree is left untouched, and the nodes are appended in list order after
				// any existing children.
				targetParentNode.appendChild(targetParentNode.getOwnerDocument().importNode(
						sourceNode.cloneNode(true), true));
			}
		}
	}

	/**
	 * Creates xslt transformer object for converting various elements
	 * to regular text
	 *
	 * @return
	 * @throws TransformerConfigurationException
	 *
	 */
	protected static synchronized Transformer getXsltTransformer() throws TransformerConfigurationException {
		// Built once and cached in a static field. Later calls reuse the same Transformer
		// instance.
		if (xsltTransformer != null) {
			return xsltTransformer;
		}

		// The stylesheet declares only an output method and no templates, so the XSLT built-in
		// rules apply. These copy text content and drop the element markup, which is how rich text
		// becomes plain text.
		String xslsheetString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
				+ "xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:h=\"http://www.w3.org/TR/REC-html40\" xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\" "
				+ "xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\">"
				+ "<xsl:output method=\"html\" omit-xml-declaration=\"yes\" indent=\"no\"/></xsl:stylesheet>";
		StringReader stringReader = new StringReader(xslsheetString);

		StreamSource xsltSource = new StreamSource(stringReader);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		xsltTransformer = transformerFactory.newTransformer(xsltSource);
		return xsltTransformer;
	}

	/**
	 * This is to transform rich text to plain text
	 * By using xslt transformer to convert a rich text to regular text
	 * @param sourceParentNode the node of rich text
	 * @param targetParentNode the node of plain text
	 * 
	 */
	protected static void richTextToPlainText(Node sourceParentNode, Node targetParentNode) {
		DOMSource xmlSource;
		DOMResult result;
		try {
			xmlSource = new DOMSource(sourceParentNode);
			result = new DOMResult(targetParentNode);
			// A failure is logged and not rethrown. targetParentNode is then left as the transform
			// left it.
			synchronized (PublishServiceUtil.class) {
				getXsltTransformer().transform(xmlSource, result);
			}
		} catch (TransformerException te) {
			PublishService.logger.error(te.getMessage(), te);
		}
	}

	/**
	 * This is to change regular text to rich text
	 * Given the plain text, add the necessary tags and make it into rich text.
	 * @param text
	 * @return string of rich text
	 * 
	 */
	public static String plainTextToRichText(String text) {
		// null is treated as empty text, so the result is an empty rich-text paragraph rather than
		// an exception.
		if (text == null) {
			text = EMPTY_STR;
		}

		// Input that already begins with "<rte:text" is returned as is and is neither escaped nor
		// wrapped again. Anything else is XML-escaped and wrapped in rte:text/h:body/h:p.
		if (!text.startsWith("<rte:text")) {
			String startRT = "<rte:text xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\" xmlns:h=\"http://www.w3.org/TR/REC-html40\" " + "xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\" base:name=\"dummy\"> "
					+ "<h:body><h:p>";
			String endRT = "</h:p></h:body></rte:text>";
			String encodedText = XMLUtil.escapeStringForXML(text);
			text = startRT + encodedText + endRT;
		}
		return text;
	}

	/**
	 * Given an XML source as an InputStream and returning a Document based upon
	 * the source after parsing it using the platform default DocumentBuilder.
	 *
	 * @param inputStream The InputStream from which the Document source is parsed.
	 * @return the Document based upon the source after parsing it using the platform default DocumentBuilder.
	 * @see PublishServiceUtil#loadDOMInputSource(InputSource)
	 */
	public static final Document loadDOMInputStream(final InputStream inputStream) {
		// A null stream yields a new empty Document instead of null.
		if (null == inputStream) {
			return loadDOMInputSource(null);
		} else {
			try {
				return loadDOMInputSource(new InputSource(inputStream));
			} catch (Exception ex) {
				PublishService.logger.debug(ex);
				return loadDOMInputSource(null);
			}
		}
	}

	/**
	 * Given an DOMSource as an InputSource and returning a Document based upon the source after parsing it
	 * using the platform default DocumentBuilder.
	 *
	 * @param inputSource The InputSource from which the Document source is parsed.
	 * @return See title
	 */
	public static Document loadDOMInputSource(final InputSource inputSource) {
		Document inputSourceDom = null;
		DocumentBuilder documentBuilder = null;

		try {
			documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilder();

			// With no source, a new empty Document is returned. With a source, a parse error gives
			// null.
			if (inputSource != null) {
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
			// The builder goes back to XMLDocumentBuilderUtil whether parsing succeeded or failed.
			if (documentBuilder != null) {
				XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
			}
		}

		return inputSourceDom;
	}

	/**
	 * xPathQuery execute an XPath query on the specified
	 * source DOM and returns a list of nodes matching the query.
	 * prepare the specified query string for evaluation with the context of the XML source
	 * Given the document and the xpath query, return list of nodes
	 * @param srcDom	the source document evaluated in the query
	 * @param xPathQuery	the query applied for evaluating source document.
	 * @return List of nodes, or <code>null</code> if the query is empty, the document is
	 * <code>null</code> or the query fails.
	 */
	public static NodeList xPathQuery(final Document srcDom, final String xPathQuery) {
		NodeList nodeList = null;
		XPath xPath = xpathFactory.newXPath();
		// xPathQuery.equals throws if the query itself is null. An empty query or a null document
		// returns null without evaluating anything.
		if (!xPathQuery.equals(EMPTY_STR) && srcDom != null) {
			try {
				// A new context with its own prefix cache is built for each query, so prefix
				// lookups are not shared between queries.
				xPath.setNamespaceContext(new XPathNamespaceContext(srcDom));

				// prepare the specified query string for evaluation with the
				// context of the XML source
				XPathExpression xPathExpression = xPath.compile(xPathQuery);

				// evaluate the compiled XPath query over the document instance
				nodeList = (NodeList) xPathExpression.evaluate(srcDom, XPathConstants.NODESET);
			} catch (XPathExpressionException xpee) {
				PublishService.logger.error(xpee.getMessage(), xpee);
				return null;
			} finally {
				// This runs after both success and failure. It serialises the whole document, so
				// it is guarded by the debug check.
				if (PublishService.logger.isDebugEnabled()) {
					PublishService.logger.debug("XPath query '" + xPathQuery + "'" + " to document\n" + domToString(srcDom));

					int nodes = (nodeList != null) ? nodeList.getLength() : 0;
					PublishService.logger.debug("Found " + nodes + " matching " + ((nodes == 1) ? "group " : "groups "));
				}
			}

			return nodeList;
		}
		return null;
	}

	/**
	 * Given document node and a query on its childNodes, return a list of nodes.
	 * @param node the document node that is used to query on.
	 * @param xPathQuery the query used to query on document node.
	 * @return List of nodes.
	 */
	public static NodeList xPathQuery(Node node, String xPathQuery) {
		NodeList nodeList = null;
		XPath xpath = xpathFactory.newXPath();
		// This is the same contract as the Document overload, but the expression is evaluated
		// relative to node. Prefixes are resolved against the node's owner document.
		if (!xPathQuery.equals(EMPTY_STR) && node != null) {
			PublishService.logger.debug("XPath query '" + xPathQuery + "'");

			try {
				xpath.setNamespaceContext(new XPathNamespaceContext(node.getOwnerDocument()));

				// prepare the specified query string for evaluation with the context of the XML source
				XPathExpression xPathExpression = xpath.compile(xPathQuery);

				// evaluate the compiled XPath query over the document instance
				nodeList = (NodeList) xPathExpression.evaluate(node, XPathConstants.NODESET);
			} catch (XPathExpressionException xpee) {
				PublishService.logger.error(xpee.getMessage(), xpee);
				return null;
			} finally {
				if (PublishService.logger.isDebugEnabled()) {
					PublishService.logger.debug("XPath query '" + xPathQuery + "'" + " to document\n" + domToString(node.getOwnerDocument()));

					int nodes = (nodeList != null) ? nodeList.getLength() : 0;
					PublishService.logger.debug("Found " + nodes + " matching " + ((nodes == 1) ? "group " : "groups "));
				}
			}

			return nodeList;
		}
		return null;
	}

	/**
	 * Given the document node and a xpath query, return the first node result's node value.
	 * @param srcDom the document node that is used to query on.
	 * @param xPathQuery the qury used to query on.
	 * @return the first node result's value, "" if the query result is zero.
	 */
	static String getNodeValue(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);

		// This throws if xPathQuery returns null, that is, for an empty query, a null document or
		// an invalid expression. An empty match gives "".
		return (nodeList.getLength() == 0) ? EMPTY_STR : nodeList.item(0).getNodeValue();

	}

	/**
	 * Given the document node and a xpath query, return the first node result.
	 * @param node the document node that is used to query on.
	 * @param xPathQuery the qury used to query on.
	 * @return the node result.
	 */
	public static Node getNode(Node node, String xPathQuery) {
		Node resultNode = null;
		// Unlike xPathQuery, no namespace context is set here, so prefixed names in the query
		// cannot be resolved. An invalid expression yields null.
		XPath xpath = xpathFactory.newXPath();
		try {
			resultNode = (Node) xpath.evaluate(xPathQuery, node, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
		}
		return resultNode;
	}

	/**
	 * Given the document node and a xpath query, return the first node result's local name.
	 * @param srcDom the document node that is used to query on.
	 * @param xPathQuery the qury used to query on.
	 * @return the first node result's value, "" if the query result is zero.
	 */
	static String getLocalName(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);
		// This has the same null behaviour as getNodeValue. The local name is null for nodes
		// created without namespace support.
		return (nodeList.getLength() == 0) ? EMPTY_STR : nodeList.item(0).getLocalName();
	}

	/**
	 * Given the document node and a xpath query, return all the node result's node value.
	 * @param srcDom the document node that is used to query on.
	 * @param xPathQuery the qury used to query on.
	 * @return the node result list.
	 */
	static List<String> getNodeValues(Document srcDom, String xPathQuery) {
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);
		List<String> nodes = new ArrayList<String>();
		// This throws on a null query result. Values are collected in document order, and null
		// node values are kept.
		for (int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i).getNodeValue());
		}
		return nodes;
	}

	/**
	 * Given the document node and a xpath query, return all the node result's local name.
	 * @param srcDom the document node that is used to query on.
	 * @param xPathQuery the qury used to query on.
	 * @return the node result list.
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
	 * Given a document node, returns the local name of it.
	 * @param node the document node
	 * @return node's local name
	 */
	static String getLocalName(Node node) {
		String name = null;
		// get local name from namespace and all,
		name = node.getLocalName();
		// if local name is null, get name without the prefix
		if (name == null) {
			name = node.getNodeName();
			if (name != null) {
				name = name.substring(name.indexOf(":") + 1);
			}
		}
		return name;
	}

	/**
	 * Given the document node, returns its attribute's value
	 * @param node the document node
	 * @param attrName the qattribute's name
	 * @return the value
	 */
	static String getNodeAttributeValue(Node node, String attrName) {
		String value = EMPTY_STR;
		// Returns "" when the node, attribute map or attribute is absent, so callers cannot tell a
		// missing attribute from an empty one.
		if (node != null && attrName != EMPTY_STR && node.hasAttributes()) {
			NamedNodeMap attrNamedNodeMap = node.getAttributes();
			Node attrNode = null;

			if (attrNamedNodeMap != null) {
				attrNode = attrNamedNodeMap.getNamedItem(attrName);
			}

			if (attrNode != null) {
				value = attrNode.getNodeValue();
			}
		}

		return value;
	}

	/**
	 * Convert Xml doc to node and append to an existing node
	 * Given a source node and a destination node, append the source node to destination 
	 * @param destNode
	 * @param srcDom
	 */
	static void appendNode(Node destNode, Document srcDom) {
		if (destNode != null && srcDom != null) {
			// destNode must be an Element, or the cast throws. The source's root element is
			// imported as a deep copy, so srcDom is not modified.
			Element elementTo = (Element) destNode;
			Element elementFrom = srcDom.getDocumentElement();
			Node newChild = destNode.getOwnerDocument().importNode(elementFrom, true);

			elementTo.appendChild(newChild);
		}
	}

	/**
	 * Given a source node and a destination node, append the source node to dest node
	 * @param destNode
	 * @param srcNode
	 * 
	 */
	static void appendNode(Node destNode, Node srcNode) {
		if (destNode != null && srcNode != null) {
			Element elementTo = (Element) destNode;
			// Both nodes must be Elements. srcNode is copied into destNode's document and is not
			// moved.
			Element elementFrom = (Element) srcNode;
			Node newChild = destNode.getOwnerDocument().importNode(elementFrom, true);

			elementTo.appendChild(newChild);
		}
	}

	/**
	 * Given a destination node and a list of nodes, append every node in the list to the destination node.
	 * @param destNode the destination node
	 * @param srcNodeList the list of nodes
	 */
	static void appendChildNodes(Node destNode, NodeList srcNodeList) {
		if (destNode != null && srcNodeList != null) {
			Element elementTo = (Element) destNode;
			Element elementSrc = null;
			for (int i = 0; i < srcNodeList.getLength(); i++) {
				// Every item must be an Element, or the cast throws partway through, leaving the
				// earlier items already appended.
				elementSrc = (Element) srcNodeList.item(i);
				Node newChild = destNode.getOwnerDocument().importNode(elementSrc, true);

				elementTo.appendChild(newChild);
			}
		}
	}

	/**
	 * Given a nodelist, returns the first nodes' text content
	 * @param nodeList
	 * @return String value for the text content
	 */
	static String getNodeTextContentFromNodeList(NodeList nodeList) {
		String text = EMPTY_STR;
		// nodeList must not be null. An empty list gives "".
		if (nodeList.getLength() != 0) {
			text = nodeList.item(0).getTextContent().trim();
		}
		return text;
	}

	/**
	 * Given a node, return its trimmed text content.
	 * @param node the node whose text content is read.
	 * @return String value for the text content
	 */
	static String getNodeTextContentFromNode(Node node) {
		return node.getTextContent().trim();
	}

	/**
	 * Given the document node and a xpath query, return the first result node's text content.
	 * @param srcDom the document node that is used to query on.
	 * @param xPathQuery the qury used to query on.
	 * @return the first node's text content.
	 */
	static String getNodeTextContent(Document srcDom, String xPathQuery) {
		String text = EMPTY_STR;
		NodeList nodeList = xPathQuery(srcDom, xPathQuery);
		// This throws if the query returns null. The text content is trimmed.
		if (nodeList.getLength() != 0) {
			text = nodeList.item(0).getTextContent().trim();
		}
		return text;
	}

	/**
	 * To help resolve all the possbile namespaces
	 *
	 */
	private static class XPathNamespaceContext implements NamespaceContext {
		Document xmlnsDocument = null;

		Map<String, String> prefixCache = new HashMap<String, String>();

		public XPathNamespaceContext(Document srcDom) {
			xmlnsDocument = srcDom;
		}

		/**
		 * Given a prefix, returns the namespace URI for that prefix
		 */
		public String getNamespaceURI(String prefix) {
			// Resolution order: cache, then the document's default namespace for "", then
			// PubRRCNamespaceContext, then the prefix declared on the document, and finally a
			// namespace-axis query over the whole document.
			String nsURI = "";

			PublishService.logger.debug("namespace context: retrieve namespace URI for '" + prefix + "'");

			// Cached nulls and empty strings are not served from the cache, so an unresolved
			// prefix is looked up again on every call.
			if ((nsURI = prefixCache.get(prefix)) != null && !nsURI.equals(EMPTY_STR)) {
				PublishService.logger.debug("namespace context: namespace '" + nsURI + "' (cache)");

				return nsURI;
			}

			// The log line below runs before lookupNamespaceURI, so it prints "" or the cached
			// value, not the namespace that is returned.
			if (prefix.equals(EMPTY_STR)) {
				PublishService.logger.debug("XPath namespace context: return default namespace '" + nsURI + "'");
				nsURI = xmlnsDocument.lookupNamespaceURI(null);
			} else {
				nsURI = PubRRCNamespaceContext.getInstance().getNamespaceURI(prefix);
				PublishService.logger.debug("namespace context: namespace'" + nsURI + "\" (try 1)");

				if (nsURI == null || "".equals(nsURI)) {
					nsURI = xmlnsDocument.lookupNamespaceURI(prefix);
					PublishService.logger.debug("namespace context: namespace '" + nsURI + "\" (try 2)");

					if (nsURI == null) {
						try {
							// This runs a nested xPathQuery with a new context. If the prefix is
							// still unknown there, the nested query returns null and getNodeValue
							// throws the NullPointerException that is caught below.
							nsURI = getNodeValue(xmlnsDocument, "//namespace::" + prefix);
							PublishService.logger.debug("namespace context: namespace'" + nsURI + "\" (try 3)");
						} catch (NullPointerException npe) {
							PublishService.logger.debug("failed to rerieve namespace context: '" + nsURI + "'");
							PublishService.logger.error(npe.getMessage(), npe);
						}

					}
				}
			}

			// Whatever was found, including null, is stored. Only non-empty entries are ever read
			// back, as noted above.
			prefixCache.put(prefix, nsURI);

			return nsURI;
		}

		/**
		 * Not supported
		 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
		 */
		public Iterator<String> getPrefixes(String namespaceURI) {
			// Returns null rather than an iterator, so callers of getPrefixes must handle null.
			return null;
		}

		/**
		 * Given namespace URI, get prefix
		 */
		public String getPrefix(final String namespaceURI) {
			String prefix = EMPTY_STR;

			PublishService.logger.debug("namespace context: retrieve prefix for '" + namespaceURI + "'");

			// The document's own declarations are tried first, and the shared RRCNamespaceContext
			// only when the document has no prefix for the URI.
			prefix = xmlnsDocument.lookupPrefix(namespaceURI);
			PublishService.logger.debug("namespace context: prefix '" + prefix + "\" (try 1)");

			if (prefix == null) {
				prefix = RRCNamespaceContext.getInstance().getPrefix(namespaceURI);
				PublishService.logger.debug("namespace context: prefix'" + prefix + "\" (try 2)");
			}

			return prefix;
		}
	}

	/**
	 * Set up the http response
	 * @param response the http response object
	 * @param responseContents contents that is going to be put into the http response
	 * @throws IOException
	 */
	static void writeResponse(HttpResponse response, String responseContents) throws IOException {
		// The body is always UTF-8 and typed as HTML. The status code is left unchanged.
		NStringEntity entity = new NStringEntity(responseContents, "UTF-8");
		response.setEntity(entity);
		response.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());
	}

	/**
	 * Given a document node, return its content
	 * @param srcDom the document node
	 * @return its content
	 */
	static String domToString(Document srcDom) {
		String output = null;

		try {
			TransformerFactory transformFactory = TransformerFactory.newInstance();
			Transformer transformer = transformFactory.newTransformer();
			StringWriter stringWriter = new StringWriter();

			// Indentation is turned on only when the JVM system property is set to "true", which
			// Boolean.getBoolean checks.
			boolean format = Boolean.getBoolean("com.ibm.rdm.fronting.server.services.publish.format");

			if (format) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			}

			transformer.transform(new DOMSource(srcDom), new StreamResult(stringWriter));
			output = stringWriter.toString();
		} catch (TransformerException e) {
			PublishService.logger.error(e.getMessage(), e);
		}

		// Returns null if serialisation fails, and that null is passed on to callers such as
		// setResponse.
		return output;
	}

	/**
	 * Convert an XML doc node to String and put it into an HTTP response
	 * @param response HTTP response that contains the XML doc
	 * @param srcDOM XML doc node
	 */
	static void setResponse(HttpResponse response, Document srcDOM) {
		String output = domToString(srcDOM);

		setResponse(response, output);
	}

	/**
	 * Given an http response and a content string, puts content into http response
	 * @param response the http response to save the string.
	 * @param content the string to save in http response
	 * @param statusCode the status code to set in http response
	 */
	static void setResponse(HttpResponse response, String content, int statusCode) {
		try {
			// The body is UTF-8 and typed as application/xml. On an encoding error, nothing on the
			// response is changed, including the status.
			NStringEntity entity = new NStringEntity(content, "UTF-8");

			response.setEntity(entity);
			response.setHeader("Content-Type", HttpContentTypes.ApplicationXml.getMimeType());
			response.setStatusCode(statusCode);
		} catch (UnsupportedEncodingException e) {
			PublishService.logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Given an http response and a content string, puts content into http response
	 * @param response the http response to save the string.
	 * @param content the string to save in http response
	 */
	static void setResponse(HttpResponse response, String content) {
		setResponse(response, content, HttpStatus.SC_OK);
	}

	/**
	 * Given a node, find its path from the document root.
	 * @param node the node whose path is built.
	 * @return the path to the node, or <code>null</code> if node is <code>null</code>.
	 */
	public static String getPathToNode(Node node) {
		String path = null;

		if (node != null) {
			List<String> nodeNames = new LinkedList<String>();

			// Collects names from the node up to the document node, leaf first.
			do {
				nodeNames.add(node.getNodeName());
				node = node.getParentNode();
			} while (node != null);

			StringBuffer stringBuffer = new StringBuffer();

			// Starting at size - 2 skips the last entry, the "#document" node, and walks back down
			// toward the leaf. For example, document > a > b gives [b, a, #document] and then
			// "/a/b". Names are node names, so text nodes add "#text", and a detached node has no
			// leading document entry.
			for (int i = nodeNames.size() - 2; i > -1; i--) {
				stringBuffer.append("/");
				stringBuffer.append(nodeNames.get(i));
			}

			path = stringBuffer.toString();
		}

		return path;
	}

	/**
	 * Concatenates all Strings passed into <code>strings</code> into a StringBuilder.
	 *
	 * @param strings The String array for which to be concatenated.
	 * @return the StringBuilder of the concatenation of the array of Strings.
	 * @see PublishServiceUtil#concatenateStrings(StringBuilder, String...)
	 */
	public static final StringBuilder concatenateStrings(final String... strings) {
		StringBuilder stringBuilder = new StringBuilder();

		return PublishServiceUtil.concatenateStrings(stringBuilder, strings);
	}

	/**
	 * Appends all Strings passed into <code>strings</code> to the StringBuilder <code>stringBuilder</code>.
	 *
	 * @param stringBuilder The StringBuilder to which to append to.
	 * @param strings       The String array for which to be concatenated.
	 * @return the StringBuilder of the concatenation of the array of Strings.
	 */
	public static final StringBuilder concatenateStrings(final StringBuilder stringBuilder, final String... strings) {
		if (stringBuilder == null) {
			// A null builder is rejected. A null strings array returns the builder unchanged, and
			// null elements are appended as "null".
			throw new NullPointerException("(stringBuilder == null)");
		} else if (strings != null) {
			for (String string : strings) {
				stringBuilder.append(string);
			}

			return stringBuilder;
		} else {
			return stringBuilder;
		}
	}

	/**
	 * Dumps contents of <code>Node</code> to <code>System.out</code>.
	 *
	 * @param node The Node to dump to <code>System.out</code>.
	 */
	public static void printDom(Node node) {
		printDom(node, System.out);
	}

	/**
	 * Dump an DOM to the specified file.
	 *
	 * @param document
	 * @param fileName the name of the file to which to write <code>document</code>.
	 */
	public static void printDom(final Document document, final String fileName) {
		if ((fileName != null) && (fileName.trim().length() != 0)) {
			File file = new File(fileName);

			try {
				// The file is created or overwritten. A missing or blank name writes nothing, and
				// an unwritable path is only logged at debug level.
				PrintStream stream = new PrintStream(file);

				printDom(document, stream);
				stream.flush();
				stream.close();
			} catch (FileNotFoundException e) {
				PublishService.logger.debug(e);
			}
		}
	}

	/**
	 * Dumps contents of <code>Node</code> to <code>PrintStream</code>.
	 *
	 * @param document    The Node to dump.
	 * @param printStream The PrintStream to which to dump <code>Node</code>.
	 */
	public static void printDom(final Node document, final PrintStream printStream) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Source source = new DOMSource(document);
			Result output = new StreamResult(printStream);
			transformer.transform(source, output);
		} catch (TransformerConfigurationException e) {
			PublishService.logger.debug(e.getMessage());
		} catch (TransformerException e) {
			PublishService.logger.debug(e.getMessage());
		}

	}

	/**
	 * Intended to print out the HTTP header to <code>System.out</code>; currently does nothing.
	 *
	 * @param request The HttpRequest object from which to dump the HTTP header attributes.
	 */
	public static final void dumpRequestHeaders(final HttpRequest request) {
		dumpRequestHeaders(request, System.out);
	}

	/**
	 * Intended to print out the HTTP header to the file <code>fileName</code>; currently does nothing.
	 *
	 * @param request   The HttpRequest object from which to dump the HTTP header attributes.
	 * @param fileName The name of the output file.
	 */
	public static final void dumpRequestHeaders(final HttpRequest request, final String fileName) {
	}

	/**
	 * Intended to print out the HTTP header to <code>PrintStream</code>; currently does nothing.
	 *
	 * @param request     The HttpRequest object from which to dump the HTTP header attributes.
	 * @param printStream
	 */
	public static final void dumpRequestHeaders(final HttpRequest request, final PrintStream printStream) {
	}

	/**
	 * Dump the <code>Node</code> or <code>Document</code> to the specified file.
	 *
	 * @param source   The <code>Source</code> can either be a <code>Node</code> or <code>Document</code>.
	 * @param filename The root name of the file to which to write the contents of <code>source</code>.
	 */
	public static void dumpDOM(Object source, String filename) {
		if ((source instanceof Document) || (source instanceof Node)) {
			// Sources that are neither a Node nor a Document, and blank file names, are ignored.
			if ((filename != null) && !filename.trim().equals(PublishServiceUtil.EMPTY_STR)) {
				String targetPath = getTargetFile(filename);

				if (targetPath == null) {
					return;
				}
				try {
					FileWriter fw = new FileWriter(targetPath);

					if (source instanceof Document) {
						// Documents use domToString, which indents only if the system property is
						// set. Other nodes always go through nodeToString with indentation on.
						fw.write(domToString((Document) source));
					} else {
						fw.write(nodeToString((Node) source));
					}
					fw.close();
				} catch (IOException e) {
					PublishService.logger.debug(e);
				}
			}
		}
	}

	/**
	 * Ensure that the <code>rrcDumps</code> file exists in the system temp directory and place the file
	 * <code>fileName</code> in the directory.  Return the full path of that file.
	 *
	 * @param filename The file name of the file whose containing directory is to be returned.
	 * @return the full ath of that file in <code>filename</code> using <code>rrcDumps</code> as the containing
	 *         directory for the desired file, and <code>null</code> if the containing directory could not
	 *         be created.
	 */
	private static String getTargetFile(String filename) {
		// Files are written under <tmpdir>/rrcDumps/. mkdir creates only that last directory, and
		// on failure the dump is skipped.
		String targetPath = System.getProperty("java.io.tmpdir");

		if (!targetPath.endsWith(File.separator)) {
			targetPath += File.separator;
		}

		targetPath += "rrcDumps" + File.separator;

		File targetDir = new File(targetPath);

		if (!targetDir.exists()) {
			if (!targetDir.mkdir())
				return null;
		}

		// filename is appended as given, so a filename with separators points to a subpath.
		targetPath += filename;

		return targetPath;
	}

	/**
	 * Returns the String result of the transformation of <code>Node</code> to its XML string representation.
	 *
	 * @param node The <code>Node</code> to dump to the specified file.
	 * @return the String result of the transformation of <code>node</code> to its XML string representation, and
	 *         <code>null</code> if <code>node</code> cannot be transformed.
	 */
	private static String nodeToString(Node node) {
		try {
			TransformerFactory transformFactory = TransformerFactory.newInstance();
			Transformer transformer = transformFactory.newTransformer();
			StringWriter stringWriter = new StringWriter();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(stringWriter));

			return stringWriter.toString();
		} catch (TransformerException e) {
			PublishService.logger.debug(e.getMessage(), e);

			return null;
		}
	}

	/**
	 * Returns the root of the passed <code>Node</code> <code>node</code>.
	 *
	 * @param node The Node for which to get the root.
	 * @return the root of the passed <code>Node</code> <code>node</code>, <code>null</code> if node is
	 *         <code>null</code>.
	 */
	public static Node getRoot(Node node) {
		if (node == null) {
			return null;
		}

		// A node with no parent is its own root. Otherwise, the walk climbs to the topmost
		// ancestor, which for an attached node is the Document.
		if (node.getParentNode() == null) {
			return node;
		}

		Node root = node.getParentNode();

		while (root.getParentNode() != null) {
			root = root.getParentNode();
		}

		return root;
	}

	/**
	 * Removes the 'request_token_secret' and 'oauth_token' parameters from a request URI, so a
	 * next-page URL does not carry them.
	 */
	private static String removeOAuthParams(String uri) {
		String nextPageUrl = uri;
		// remove 'request_token_secret' from url
		nextPageUrl = nextPageUrl.replaceFirst("((&request_token_secret=)[^&\\s]+(&))", "&");
		nextPageUrl = nextPageUrl.replaceFirst("((&request_token_secret=)[^\\s]+$)", "");
		// remove 'oauth_token' from url
		nextPageUrl = nextPageUrl.replaceFirst("((&oauth_token=)[^&\\s]+(&))", "&");
		nextPageUrl = nextPageUrl.replaceFirst("((&oauth_token=)[^\\s]+$)", "");
		return nextPageUrl;
	}

	/**
	 * Gets the url for the next page so that if the client calls it, it will be
	 * able to retrieve the next page.
	 *
	 * @param request
	 * @param pageSize The size of the current retrieved page.
	 * @param pagePos  The position of the current retrieved page.
	 * @return the url for the next page so that if the client calls it, it will be
	 * able to retrieve the next page.
	 */
	public static String getNextPageUrl(HttpRequest request, int pageSize, int pagePos) {
		String nextPageUrl = removeOAuthParams(request.getRequestLine().getUri());

		// pos must already carry a numeric value to be replaced. For example, "...&pos=20" with
		// pageSize 10 and pagePos 20 becomes "...&pos=30". Without pos, "&pos=30" is appended even
		// if the URI has no "?".
		boolean match = nextPageUrl.matches("([^\\s]+(pos=)[0-9]{1,}[^\\s]*)");

		if (match) {
			nextPageUrl = nextPageUrl.replaceFirst("((pos=)[0-9]{1,})", "pos=" + (pagePos + pageSize));
		} else {
			nextPageUrl = nextPageUrl + "&pos=" + (pagePos + pageSize);
		}

		return nextPageUrl;
	}

	/**
	 * Gets the url for the next page so that if the client calls it, it will be
	 * able to retrieve the next page.
	 *
	 * @param request
	 * @param paramName
	 * @param contextProjectID
	 * @param size
	 * @param pos
	 * @return The next page url with pageSize
	 * @throws UnsupportedEncodingException
	 */
	public static String getNextPageUrlByPrjPos(HttpRequest request, String paramName, String contextProjectID, int size, int pos) throws UnsupportedEncodingException {
		// The parameter is rewritten as by getNextPageUrlByID.
		String nextPageUrl = getNextPageUrlByID(request, paramName, contextProjectID);
		// Once the parameter is updated, pos is advanced by size in the same way as in
		// getNextPageUrl. For example, pos 0 and size 25 give pos=25.
		boolean match = nextPageUrl.matches("([^\\s]+(pos=)[0-9]{1,}[^\\s]*)");
		if (match) {
			nextPageUrl = nextPageUrl.replaceFirst("((pos=)[0-9]{1,})", "pos=" + (pos + size));
		} else {
			nextPageUrl = nextPageUrl + "&pos=" + (pos + size);
		}
		return nextPageUrl;

	}

	/**
	 * Gets the url for the next page, with <code>paramName</code> set to the given ID.
	 * @param request
	 * @param paramName
	 * @param contextProjectID
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getNextPageUrlByID(HttpRequest request, String paramName, String contextProjectID) throws UnsupportedEncodingException {
		// The new value is URL-encoded as UTF-8 before it is placed in the URI. A null
		// contextProjectID throws.
		String nextID = URLEncoder.encode(contextProjectID, "UTF-8");
		String nextPageUrl = removeOAuthParams(request.getRequestLine().getUri());
		// The "middle" case applies when the parameter is followed by another "&". The value is
		// replaced up to that "&", and the later parameters are kept. pos is left untouched;
		// getNextPageUrlByPrjPos advances it afterwards.
		String regExMiddle = "([^\\s]+(" + paramName + "=)[\\S]{1,}[&]+[^\\s]*)";
		boolean match = nextPageUrl.matches(regExMiddle);
		if (match) {
			nextPageUrl = nextPageUrl.replaceFirst("((" + paramName + "=)[^&\\s]{1,}[&])", paramName + "=" + nextID + "&");// middle
		} else if (nextPageUrl.contains(paramName + "=")) {
			// The "last" case replaces everything from "paramName=" up to the next whitespace,
			// which is the end of the URI.
			nextPageUrl = nextPageUrl.replaceFirst("((" + paramName + "=)[\\S]{1,})", paramName + "=" + nextID);// last
		} else {
			nextPageUrl = nextPageUrl + "&" + paramName + "=" + nextID;// add on
		}
		return nextPageUrl;
	}

	/**
	 * Returns the content of a <code>rrcContent</code> node found in a node.
	 *
	 * @param srcDoc The source node that has a sub-node <code>rrcContent</code> that is used to
	 *               query for the node to get the rich text that is encoded within its content.
	 * @param path   The xpath subset (directory) prefix to query. Specify "" for any.   Directory path to the rrcContent element
	 * @return The document content of the node that has a sub-node <code>rrcContent</code> that is used to
	 * query for the node to get the rich text that is encoded within its content.
	 */
	static Document getContentFromDocSrc(Node srcDoc, String path) {
		// path is a prefix for the query. Passing "" searches for rrcContent elements in any
		// namespace at any depth, and only the first match is used.
		NodeList contentList = xPathQuery(srcDoc, path + "//*[local-name()='rrcContent']");
		int contentListSize = (contentList != null) ? contentList.getLength() : 0;

		Document contentDocument = null;

		if (contentListSize > 0) {
			Node content = contentList.item(0);

			try {
				// The element's text is itself XML. Newlines are removed before parsing, and any
				// parse failure makes the method return null.
				contentDocument = PubUtils.getInstance().stringToDom(content.getTextContent().replaceAll("\n", ""));
			} catch (DOMException e) {
				return null;
			} catch (SAXException e) {
				return null;
			} catch (ParserConfigurationException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}

		// This also runs when no rrcContent was found, in which case contentDocument is null.
		PublishService.logger.debug("Loaded content:" + PubUtils.getInstance().parseNodeToString(contentDocument));

		return contentDocument;
	}
}

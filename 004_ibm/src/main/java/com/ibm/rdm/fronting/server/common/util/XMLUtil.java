/*
 * Converts between XML text and DOM trees, and edits DOM trees in place. Serialization has two
 * paths. serializeXHTML walks the tree itself through recurse, which streams each node to a StAX
 * XMLStreamWriter, resolves default namespaces with getInheritedNamespace and writes void elements
 * as empty tags. serializeNonXHTML instead hands the node to a JAXP Transformer checked out from
 * TransformerFactoryUtil. Every parse overload ends in parse(Reader, boolean), which borrows a
 * DocumentBuilder from XMLDocumentBuilderUtil and returns it in a finally block; createDocument
 * borrows one the same way.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.DocumentNamespaceContext;
import com.ibm.rdm.fronting.server.common.RMThrowables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Serializes and parses DOM trees. The XHTML path writes void elements as empty tags, and text is
 * written with non-breaking spaces turned into &#160; references.
 */
public class XMLUtil {
	/**
	 * Matched against an element's local name, or its node name when it has none; such elements
	 * are written with writeEmptyElement, so any children they hold are not serialized.
	 */
	private static Set<String> emptyTags = ImmutableSet.copyOf(new String[] { "base", "meta",
			"link", "hr", "br", "param", "img", "area", "input", "col" });

	/**
	 * Replaces each of the five markup characters with its own reference and returns "" for null;
	 * for example a<b & 'c' becomes a&lt;b &amp; &#039;c&#039;. An empty string yields DONE at
	 * once and returns "".
	 */
	public static String escapeStringForXML(String inputString) {
		if (inputString == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		char xmlTextChar = iterator.current();
		while (xmlTextChar != StringCharacterIterator.DONE) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '\"') {
				result.append("&quot;");
			} else if (xmlTextChar == '\'') {
				// Uses the numeric reference rather than &apos;, so the output also reads
				// correctly as HTML, where &apos; is not always defined.
				result.append("&#039;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}

		return result.toString();
	}

	/**
	 * Same walk as escapeStringForXML, but only <, > and & are replaced and quotes pass through:
	 * say "x<y" becomes say "x&lt;y". That fits element text, not attribute values delimited by
	 * those quotes.
	 */
	public static String escapeStringForXMLIgnoreQuotes(String inputString) {
		if (inputString == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		char xmlTextChar = iterator.current();
		while (xmlTextChar != StringCharacterIterator.DONE) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}

		return result.toString();
	}

	/**
	 * Trimming runs after decoding, so it strips leading and trailing whitespace of the decoded
	 * text.
	 */
	public static String removeXMLEscapeWithTrimming(String content) {
		content = removeXMLEscapeWithoutTrimming(content);
		content = content.trim();
		return content;
	}

	/**
	 * Decodes exactly these five references; others such as &#160; or &apos; are left as they are.
	 * replaceAll takes a regex, but none of these patterns holds a metacharacter, so each one
	 * matches literally. Null content throws NullPointerException.
	 */
	public static String removeXMLEscapeWithoutTrimming(String content) {

		content = content.replaceAll("&lt;", "<");
		content = content.replaceAll("&gt;", ">");
		content = content.replaceAll("&quot;", "\"");
		content = content.replaceAll("&#039;", "'");
		// Runs last so an escaped ampersand is not decoded twice: "&amp;lt;" becomes "&lt;", not
		// "<". Moving it earlier would turn literal entity text into markup.
		content = content.replaceAll("&amp;", "&");

		return content;
	}

	public static String serializeXHTML(Node node) {
		Properties p = new Properties();
		p.setProperty("omit-xml-declaration", "yes");
		return serializeXHTML(node, p);
	}

	/**
	 * Only the omit-xml-declaration key of outputProperties is read, and any other property is
	 * ignored. A null value writes the declaration. Bytes are written as UTF-8 and decoded back
	 * with the same charset.
	 */
	public static String serializeXHTML(Node node, Properties outputProperties) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = factory.createXMLStreamWriter(out, Charsets.UTF_8.name());

			// Binds the namespace in effect at node as the writer's default before anything is
			// written, so writeStartElement(namespaceURI, localName) can find an empty prefix for
			// it.
			writer.setNamespaceContext(new DocumentNamespaceContext(node));
			String activeDefaultNamespace = getInheritedNamespace(node);
			if (activeDefaultNamespace != null) {
				writer.setDefaultNamespace(activeDefaultNamespace);
			}

			if (outputProperties == null
					|| !"yes".equalsIgnoreCase((String) outputProperties.get("omit-xml-declaration"))) {
				writer.writeProcessingInstruction("xml",
						"version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"");
			}

			// root=true makes the first element write its default namespace declaration, so the
			// output carries xmlns even when the ancestor that declared it is not serialized.
			recurse(node, writer, true);

			// writeEndDocument closes any elements still open; flushing before close pushes
			// buffered bytes into out before it is read.
			writer.writeEndDocument();

			writer.flush();
			writer.close();

			return out.toString(Charsets.UTF_8.name());
		} catch (Exception e) {
			// Any failure, checked or not, is passed to RMThrowables.propagate, and what that
			// returns is thrown.
			throw RMThrowables.propagate(e);
		}
	}

	/**
	 * Walks from node up through its parents and returns the first namespace found. For each node
	 * it takes the namespace URI or, when that is null as in a DOM built without namespace
	 * awareness, a literal xmlns attribute. For example, a p with no namespace inside an html
	 * element carrying xmlns for XHTML yields the XHTML namespace. A null node gives null.
	 */
	private static String getInheritedNamespace(Node node) {
		String namespace = null;
		Node pointer = node;
		while (pointer != null) {
			namespace = pointer.getNamespaceURI();
			if (namespace == null) {
				NamedNodeMap attributes = pointer.getAttributes();
				if (attributes != null) {
					Node namespaceAttr = attributes.getNamedItem("xmlns");
					if (namespaceAttr != null) {
						namespace = namespaceAttr.getNodeValue();
					}
				}
			}
			if (namespace != null) {
				break;
			}

			pointer = pointer.getParentNode();
		}

		// Fallback for nodes whose parent chain holds no namespace, such as a detached element or
		// a Document, whose attributes are null. The document element is then checked the same
		// way.
		if (namespace == null && node != null) {
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				Element docElement = ((Document) node).getDocumentElement();
				if (docElement != null) {
					namespace = docElement.getNamespaceURI();
					if (namespace == null) {
						Node namespaceAttr = docElement.getAttributes().getNamedItem("xmlns");
						if (namespaceAttr != null) {
							namespace = namespaceAttr.getNodeValue();
						}
					}
				}
			} else {
				Element e = node.getOwnerDocument().getDocumentElement();
				if (e != null) {
					namespace = e.getNamespaceURI();
					if (namespace == null) {
						Node namespaceAttr = e.getAttributes().getNamedItem("xmlns");
						if (namespaceAttr != null) {
							namespace = namespaceAttr.getNodeValue();
						}
					}
				}
			}
		}

		return namespace;
	}

	/**
	 * Text, entity references, CDATA and comments are written directly, and fragments are
	 * flattened into their children. Any other node is taken as a Document, whose document element
	 * alone is written, or else cast to Element, so types such as processing instructions cannot
	 * be passed. root marks the first element, which declares the default namespace.
	 */
	public static void recurse(Node node, XMLStreamWriter writer, boolean root)
			throws XMLStreamException {
		if (node == null) {
			return;
		}

		int type = node.getNodeType();
		if (type == Node.TEXT_NODE) {
			// Text goes through encodeNbsp so each U+00A0 leaves as &#160;; the writer escapes &,
			// < and > in the rest itself.
			encodeNbsp(node.getTextContent(), writer);
		} else if (type == Node.DOCUMENT_FRAGMENT_NODE) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				recurse(child, writer, false);
			}
			return;

		} else if (type == Node.ENTITY_REFERENCE_NODE) {

			EntityReference er = (EntityReference) node;
			String name = er.getNodeName();
			// nbsp is not predefined in XML, so it is emitted as the character reference &#160;.
			if (name.equals("nbsp")) {
				name = "#160";
			}

			writer.writeEntityRef(name);

			return;

		} else if (type == Node.CDATA_SECTION_NODE) {

			CDATASection cdata = (CDATASection) node;
			String data = cdata.getNodeValue();

			writer.writeCData(data);

			return;

		} else if (type == Node.COMMENT_NODE) {

			writer.writeComment(((Comment) node).getData());

			return;

		} else {

			Element element = (type == Node.DOCUMENT_NODE) ? ((Document) node).getDocumentElement()
					: (Element) node;

			// A DOM built without namespace awareness leaves getLocalName null, so the
			// void-element check uses the qualified node name.
			String name = element.getLocalName();
			if (name == null) {
				name = element.getNodeName();
			}

			String localNamespace = element.getNamespaceURI();
			String localName = element.getLocalName();
			// An element with no namespace of its own takes the one inherited from ancestors or
			// the document element, and localName becomes the full node name, which is never null.
			if (localNamespace == null) {
				localNamespace = getInheritedNamespace(element);
				localName = element.getNodeName();
			}

			// Set when this element's namespace differs from the one in effect at its parent, so
			// the element must redeclare xmlns. For example, an SVG element inside an XHTML body
			// gets its own xmlns, while its children, which share that namespace, do not.
			boolean newDefaultNS = false;
			if (localNamespace != null
					&& !localNamespace.equals(getInheritedNamespace(element.getParentNode()))) {
				writer.setDefaultNamespace(localNamespace);
				newDefaultNS = true;
			}

			// Non-void elements get a start tag, namespace declaration, attributes, children and
			// then an end tag. The order matters because XMLStreamWriter accepts namespace and
			// attribute writes only while a start tag is still open.
			if (!emptyTags.contains(name)) {
				if (element.getPrefix() != null) {
					writer.writeStartElement(element.getPrefix(), localName, localNamespace);
				} else if (localNamespace != null) {
					writer.writeStartElement(localNamespace, localName);
				} else {
					if (element.getLocalName() != null) {
						writer.writeStartElement(localName);
					} else {
						writer.writeStartElement(element.getNodeName());
					}
				}

				if (root || newDefaultNS) {
					writer.writeDefaultNamespace(localNamespace);
				}

				writeAttr(element, writer);

				for (Node child = element.getFirstChild(); child != null; child = child
						.getNextSibling()) {
					recurse(child, writer, false);
				}

				writer.writeEndElement();
			} else {
				// writeEmptyElement leaves the tag open for the namespace declaration and
				// attributes written next, and the writer closes it as a self-closing tag at the
				// following event.
				if (element.getPrefix() != null) {
					writer.writeEmptyElement(element.getPrefix(), localName, localNamespace);
				} else if (localNamespace != null) {
					writer.writeEmptyElement(localNamespace, localName);
				} else {
					if (element.getLocalName() != null) {
						writer.writeEmptyElement(localName);
					} else {
						writer.writeEmptyElement(element.getNodeName());
					}

				}
				if (root || newDefaultNS) {
					writer.writeDefaultNamespace(localNamespace);
				}

				writeAttr(element, writer);
			}
		}
	}

	/**
	 * Splitting on U+00A0 yields one more piece than there are separators, and a reference goes
	 * only between consecutive pieces. So "a", two non-breaking spaces, "b" splits into "a", "",
	 * "b" and becomes a&#160;&#160;b; text without any is written as one piece.
	 */
	private static void encodeNbsp(String textContent, XMLStreamWriter writer)
			throws XMLStreamException {
		String[] array = Iterables.toArray(Splitter.on('\u00a0').split(textContent), String.class);
		for (int i = 0; i < array.length; i++) {
			writer.writeCharacters(array[i]);

			if (i < array.length - 1) {

				writer.writeEntityRef("#160");
			}
		}
	}

	/**
	 * Copies every attribute except default namespace declarations, which recurse writes itself.
	 * The first test matches namespace-aware DOMs, where the declaration sits in the xmlns
	 * namespace with local name xmlns; the second matches non-aware DOMs, where only the node name
	 * is "xmlns". Prefixed attributes keep prefix and namespace, and unqualified ones fall back to
	 * the node name when the local name is null.
	 */
	private static void writeAttr(Element element, XMLStreamWriter writer)
			throws XMLStreamException {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);

			if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())
					&& "xmlns".equals(attr.getLocalName())) {

				continue;
			} else if ("xmlns".equals(attr.getNodeName())) {
				continue;
			}

			if (attr.getPrefix() != null) {
				writer.writeAttribute(attr.getPrefix(), attr.getNamespaceURI(),
						attr.getLocalName(), attr.getNodeValue());
			} else if (attr.getNamespaceURI() != null) {
				writer.writeAttribute(attr.getNamespaceURI(), attr.getLocalName(),
						attr.getNodeValue());
			} else {
				if (attr.getLocalName() != null) {
					writer.writeAttribute(attr.getLocalName(), attr.getNodeValue());
				} else {
					writer.writeAttribute(attr.getNodeName(), attr.getNodeValue());
				}
			}
		}
	}

	/**
	 * Searches only the document element's attributes, so declarations on deeper elements are not
	 * seen. "xmlns" yields "" for the default namespace and "xmlns:dc" yields "dc"; the xml
	 * namespace is predefined. Returns null when nothing matches or an argument is null, and the
	 * document must have a document element.
	 */
	public static String getPrefix(Document document, String url) {
		if (document == null || url == null) {
			return null;
		}

		if ("http://www.w3.org/XML/1998/namespace".equals(url)) {
			return "xml";
		}

		NamedNodeMap attributes = document.getDocumentElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node item = attributes.item(i);
			String nodeName = item.getNodeName();
			if (item != null && nodeName.startsWith("xmlns")) {
				int colon = nodeName.indexOf(':');
				String prefix = "";
				if (colon >= 0) {
					prefix = nodeName.substring(colon + 1, nodeName.length());
				}
				String uri = item.getNodeValue();
				if (url.equals(uri)) {
					return prefix;
				}
			}
		}
		return null;
	}

	/**
	 * The string is read as characters, so an encoding named in its XML declaration does not
	 * change how it is decoded.
	 */
	public static Document parse(String xml, boolean namespaceAware) {

		return parse(new StringReader(xml), namespaceAware);
	}

	/**
	 * The file's bytes are decoded with the UTF-8 default of parse(InputStream, String, boolean),
	 * and a missing file is passed to RMThrowables.propagate.
	 */
	public static Document parse(File file, boolean namespaceAware) {
		try {
			return parse(new FileInputStream(file), null, namespaceAware);
		} catch (FileNotFoundException e) {
			throw RMThrowables.propagate(e);
		}
	}

	public static Document parse(InputStream stream, boolean namespaceAware) {

		return parse(stream, null, namespaceAware);
	}

	public static Document parse(InputStream stream) {

		return parse(stream, null);
	}

	public static Document parse(InputStream stream, String charset) {

		return parse(stream, charset, true);
	}

	/**
	 * A null charset selects CharSet.Utf8. This reader decodes the bytes, not the parser, so the
	 * charset given here wins over any encoding in the XML declaration; an unknown name becomes a
	 * RuntimeException.
	 */
	public static Document parse(InputStream stream, String charset, boolean namespaceAware) {
		try {
			return parse(new InputStreamReader(stream, charset == null ? CharSet.Utf8.toString()
					: charset), namespaceAware);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Parse error", e);
		}

	}

	public static Document parse(Reader reader) {
		return parse(reader, true);
	}

	public static Document parse(Reader reader, boolean namespaceAware) {
		DocumentBuilder documentBuilder = null;
		try {
			InputSource source = new InputSource(reader);
			documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilder(namespaceAware);

			// Each external entity or DTD the document references resolves to empty input, so
			// nothing is read from its system ID.
			documentBuilder.setEntityResolver(new EntityResolver() {

				@Override
				public InputSource resolveEntity(String publicId, String systemId)
						throws SAXException, IOException {
					return new InputSource(new StringReader(""));
				}
			});

			return documentBuilder.parse(source);

		} catch (SAXParseException spe) {
			// The message carries the line, column, public ID and system ID reported by the
			// parser, so callers can see where the input failed.
			String err = spe.toString() + "\n  Line number: " + spe.getLineNumber()
					+ "\nColumn number: " + spe.getColumnNumber() + "\n Public ID: "
					+ spe.getPublicId() + "\n System ID: " + spe.getSystemId();
			throw new RuntimeException("Parse error " + err, spe);
		} catch (SAXException e) {

			throw new RuntimeException("Parse error", e);
		} catch (IOException e) {

			throw new RuntimeException("parse error", e);
		} finally {
			// The builder goes back to XMLDocumentBuilderUtil on success and on every parse
			// failure alike.
			if (namespaceAware) {
				XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
			} else {
				XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
			}
		}

	}

	/**
	 * Namespace-aware, with no namespace, root name or doctype; with a null qualified name the DOM
	 * creates a document that has no document element yet.
	 */
	public static Document createDocument() {

		return createDocument(null, null);
	}

	public static Document createDocument(boolean namespaceAware) {

		return createDocument(null, null, null, namespaceAware);
	}

	public static Document createDocument(String namespaceURI, String qualifiedName) {

		return createDocument(namespaceURI, qualifiedName, null, true);
	}

	/**
	 * The builder is borrowed only for its DOMImplementation and is returned before the document
	 * is created; namespaceAware picks which kind is borrowed.
	 */
	public static Document createDocument(String namespaceURI, String qualifiedName,
			DocumentType doctype, boolean namespaceAware) {
		DOMImplementation dom;
		if (namespaceAware) {
			DocumentBuilder documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilder(true);
			dom = documentBuilder.getDOMImplementation();
			XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
		} else {
			DocumentBuilder documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilder(false);
			dom = documentBuilder.getDOMImplementation();
			XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
		}
		return dom.createDocument(namespaceURI, qualifiedName, doctype);
	}

	/**
	 * Gathers all children of node through a DOM Range that spans the first child to the last.
	 * With copy set, cloneContents leaves node intact; otherwise extractContents moves the
	 * children out and leaves node empty. The owner document must implement DocumentRange, and
	 * node cannot be a Document, which has no owner document.
	 */
	public static DocumentFragment contents(Node node, boolean copy) {
		Range range = ((DocumentRange) node.getOwnerDocument()).createRange();
		if (!node.hasChildNodes()) {
			return node.getOwnerDocument().createDocumentFragment();
		}
		range.setStartBefore(node.getFirstChild());
		range.setEndAfter(node.getLastChild());
		if (copy) {
			return range.cloneContents();
		} else {
			return range.extractContents();
		}
	}

	/**
	 * Indents nested elements by four spaces through the Apache XSLT indent-amount output
	 * property.
	 */
	public static String prettyPrintNonXHTML(Node d) {
		Properties p = new Properties();
		p.setProperty("indent", "yes");
		p.setProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		return serializeNonXHTML(d, p);
	}

	public static String serializeNonXHTML(Node node) {
		Properties p = new Properties();
		p.put("omit-xml-declaration", "yes");
		return serializeNonXHTML(node, p);
	}

	/**
	 * Decodes content as UTF-8, replaces each malformed or unmappable sequence with "?", then
	 * re-encodes to UTF-8: the bytes 61 FF 62 come back as the bytes of "a?b".
	 */
	public static byte[] replaceInvalidChars(byte[] content) throws IOException {
		CharsetDecoder decoder = Charset.forName("UTF-8")
				.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE)
				.replaceWith("?");

		Reader reader = new InputStreamReader(new ByteArrayInputStream(content), decoder);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writeOut = new OutputStreamWriter(out, "UTF-8");
		StreamUtil.copyReader(reader, writeOut, -1);
		// flush pushes the writer's buffered bytes into out before toByteArray reads it; without
		// it the tail of the output could be missing.
		writeOut.flush();
		return out.toByteArray();
	}

	/**
	 * The checked-out transformer is checked back in by the finally block whether the transform
	 * succeeds or fails. Null properties leave its current output settings as they are.
	 */
	public static String serializeNonXHTML(Node node, Properties properties) {
		Transformer transformer = TransformerFactoryUtil.checkoutTransformer();
		try {
			if (properties != null) {
				transformer.setOutputProperties(properties);
			}

			StringWriter xmlout = new StringWriter();
			StreamResult result = new StreamResult(xmlout);

			transformer.transform(new DOMSource(node), result);
			return xmlout.toString();
		} catch (Exception e) {
			throw RMThrowables.propagate(e);
		} finally {
			TransformerFactoryUtil.checkinTransformer(transformer);
		}
	}

	/**
	 * Returns true when every char fits the XML 1.0 Char ranges: tab, newline, carriage return,
	 * 0x20–0xD7FF and 0xE000–0xFFFD. Checking is per UTF-16 code unit, so a surrogate half, and
	 * hence any character above U+FFFF, returns false, as does U+0001. An empty string returns
	 * true.
	 */
	public static boolean testBadXmlCharacters(String orig) {

		for (int i = 0; i < orig.length(); i++) {
			char pos = orig.charAt(i);
			if (pos == 0x9 || pos == 0xA || pos == 0xD || (pos >= 0x20 && pos <= 0xD7FF)
					|| (pos >= 0xE000 && pos <= 0xFFFD)) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks up the XML hierarchy starting with the parent of the node passed in, checks each
	 * element for match against the list of node names (passed in), and returns the
	 * topmost/nearest matching element depending upon the setting of getTopMostElement boolean
	 * flag.
	 * 
	 * @param nodeNames
	 *            List<String> of node names to check for.
	 * @param getTopMostElement
	 *            boolean flag determines if the topmost or nearest element of the nodeName
	 *            needs to be returned. A setting of true will indicate a query to get the topmost
	 *            element.
	 * @param element
	 *            Node referencing the child node
	 * @return Node containing the element of type of nodeName, null if none exists.
	 */
	public static Node getAncestorContainer(List<String> nodeNames, boolean getTopMostElement,
			Node element) {
		if (element == null || nodeNames == null || nodeNames.size() < 1) {
			return null;
		}
		// Starts at the parent, so element never matches itself; the loop stops at the first
		// non-element ancestor, such as the Document or a fragment.
		Node ancestor = element.getParentNode();
		Node currentlyDiscoveredAncestor = null;
		while (ancestor != null && ancestor.getNodeType() == Element.ELEMENT_NODE) {
			// Names compare exactly with getNodeName, prefix and case included. With
			// getTopMostElement set, later matches overwrite earlier ones: for a p in an inner div
			// in an outer div and names [div], topmost gives the outer div and nearest the inner
			// one.
			if (nodeNames.contains(ancestor.getNodeName())) {
				currentlyDiscoveredAncestor = ancestor;
				if (!getTopMostElement) {
					break;
				}
			}
			ancestor = ancestor.getParentNode();
		}
		return currentlyDiscoveredAncestor;
	}

	/**
	 * Given a node, walk up the Xml Dom and shallow-copy every element above it (the document
	 * element only if includeDocumentElement is set). The copies are appended under the topmost
	 * copy, and the child content is appended to the last copied ancestor.
	 * 
	 * @param includeDocumentElement
	 *            is a boolean value that determines whether we need to copy the document element as
	 *            well.
	 * @return the topmost copied ancestor, or null if the node has no element parent
	 */
	public static Node copyNodeAncestorsIncludeChildContent(Node node,
			Node childContent, boolean includeDocumentElement) {
		if (node == null) {
			return null;
		}
		Node newNode = null;
		Node currentAncestor = node.getParentNode();
		// Returns null when the parent is not an element, for example when node is the document
		// element or sits directly in a fragment.
		if (currentAncestor == null || currentAncestor.getNodeType() != Element.ELEMENT_NODE) {
			return null;
		}
		List<Node> ancestors = Lists.newArrayList();
		// Clones are gathered nearest-first; cloneNode(false) copies each element with its
		// attributes but no children.
		while (currentAncestor != null && currentAncestor.getNodeType() == Element.ELEMENT_NODE) {
			if (currentAncestor == currentAncestor.getOwnerDocument()
					|| (currentAncestor == currentAncestor.getOwnerDocument()
							.getDocumentElement() && !includeDocumentElement)) {
				break;
			}
			ancestors.add(currentAncestor.cloneNode(false));
			currentAncestor = currentAncestor.getParentNode();
		}
		Node tmp = null;
		// After reversal the topmost clone is the result, and each later clone is appended
		// directly to it, so tmp ends at the nearest ancestor's clone. Example: for text in span
		// in p in body under html, without the document element, body-copy holds p-copy and
		// span-copy, and childContent goes into span-copy.
		for (Node thisAncestor : Lists.reverse(ancestors)) {
			if (newNode == null) {
				newNode = thisAncestor;
				tmp = thisAncestor;
			} else {
				tmp = newNode.appendChild(thisAncestor);
			}
		}
		if (childContent != null && tmp != null
				&& tmp.getNodeType() == Node.ELEMENT_NODE) {
			// appendChild moves childContent from its current parent; it must belong to the same
			// document as node.
			tmp.appendChild(childContent);
		}
		return newNode;
	}

	/**
	 * 
	 * @param node
	 *            Node whose ancestors are walked until the document element or a document
	 *            fragment is reached
	 * @return the document element or document fragment found, null if no such node found
	 */
	public static Node getTopmostAncestorExcludingDocument(Node node) {
		if (node == null) {
			return null;
		}
		// Starts at the parent, so node itself is never returned. For text in p in body under html
		// the result is html; for the same p inside a DocumentFragment it is the fragment; a
		// detached chain ends with null.
		Node currentAncestor = node.getParentNode();
		while (currentAncestor != null) {
			// The Document itself has no owner document, so reaching it means no such node.
			if (currentAncestor.getNodeType() == Node.DOCUMENT_NODE) {
				return null;
			}
			if (currentAncestor == currentAncestor.getOwnerDocument().getDocumentElement()) {
				break;
			}
			if (currentAncestor.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
				break;
			}
			currentAncestor = currentAncestor.getParentNode();
		}
		return currentAncestor;
	}

	public static String removeXmlAttributes(String input, String[] elements,
			String[] attributes, DocumentBuilder documentBuilder, Transformer xmlTransformer)
			throws Exception {
		// Passes no always-removed names, so only the listed attributes on the listed element
		// names are removed.
		return removeXmlAttributes(input, elements, attributes, null, documentBuilder,
				xmlTransformer);

	}

	public static String removeXmlAttributes(String input, String[] elements,
			String[] attributes, String[] alwaysRemoveAttributes, DocumentBuilder documentBuilder,
			Transformer xmlTransformer) throws Exception {
		// input is encoded to UTF-8 bytes for the caller's builder, and elements and attributes
		// must be non-null in both modes. The two output properties set on the caller's
		// transformer below stay set after the call.
		Document doc;
		if (documentBuilder == null) {
			throw new Exception(
					"Error initializing DocumentBuilder, Input not processed for Attribute Removal");
		}
		InputStream stream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));

		doc = documentBuilder.parse(stream);

		if (alwaysRemoveAttributes != null && alwaysRemoveAttributes.length > 0) {
			// A single pass over every element applies both rules: elements whose node name is
			// listed lose the listed attributes, and every element loses the always-removed ones.
			NodeList list = doc.getElementsByTagName("*");
			Set<String> elementsSet = new HashSet<String>(Arrays.asList(elements));
			for (int k = 0; k < list.getLength(); k++) {
				Element element = (Element) list.item(k);
				if (elementsSet.contains(element.getNodeName())) {
					for (String attributeName : attributes) {
						if (element.hasAttribute(attributeName)) {
							element.removeAttribute(attributeName);
						}
					}
				}
				for (String attributeName : alwaysRemoveAttributes) {
					if (element.hasAttribute(attributeName)) {
						element.removeAttribute(attributeName);
					}
				}
			}
		} else {

			// Each listed name is looked up by tag name; removing attributes does not change the
			// element NodeList, so its indexes stay valid while attributes go.
			for (String elementStr : elements) {
				NodeList list = doc.getElementsByTagName(elementStr);
				for (String attributeName : attributes) {
					for (int k = 0; k < list.getLength(); k++) {
						Element element = (Element) list.item(k);
						if (element.hasAttribute(attributeName)) {
							element.removeAttribute(attributeName);
						}

					}
				}
			}
		}
		// The transformer is checked only here, after parsing and removal have already run.
		if (xmlTransformer == null) {
			throw new Exception(
					"Error initializing XmlTransformer, Input not processed for Attribute Removal");
		}
		xmlTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		xmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		Writer result = new StringWriter();
		xmlTransformer.transform(new DOMSource(doc), new StreamResult(result));
		return result.toString();
	}
}

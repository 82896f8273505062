package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a wrapper (reference element) document, the form MigrationXmlHelper.generateWrapperXML
 * writes: the reference (the element's rdf:about, or a reference element naming it), dc
 * identifier, title and description, rrm:hasLink links, and attribute values, each group
 * started by an Attribute key element whose text is the group's namespace.
 */
public class JRSWrapperParser {

	private static final String ATTRIBUTE_NS = "http://schema.ibm.com/rdm/2008/Attribute#"; //$NON-NLS-1$

	public JRSWrapperResource parseFeed(String wrapperXML) throws SAXException, IOException, ParserConfigurationException {
		Document document = JRSXml.parse(wrapperXML);
		JRSWrapperResource wrapper = new JRSWrapperResource();
		List<Element> elements = JRSXml.descendants(document, "ReferenceElement"); //$NON-NLS-1$
		// Uses the first ReferenceElement at any depth; without one, the root element is read as
		// the reference.
		Element reference = elements.isEmpty() ? document.getDocumentElement() : elements.get(0);

		String about = JRSXml.attribute(reference, "about"); //$NON-NLS-1$
		// An empty rdf:about counts as absent. The fallback searches the whole document, not just
		// the reference, and takes the first reference element with a value. Without one, the
		// reference stays null.
		if (about != null && about.length() > 0) {
			wrapper.setReference(about);
		} else {
			for (Element ref : JRSXml.descendants(document, "reference")) { //$NON-NLS-1$
				if (JRSXml.value(ref) != null) {
					wrapper.setReference(JRSXml.value(ref));
					break;
				}
			}
		}
		wrapper.setId(JRSXml.childText(reference, "identifier")); //$NON-NLS-1$
		wrapper.setTitle(JRSXml.childText(reference, "title")); //$NON-NLS-1$
		wrapper.setDescription(JRSXml.childText(reference, "description")); //$NON-NLS-1$

		// Links are found at any depth below the reference. The href child's text is preferred,
		// else the linkTarget's value. An entry is added even when href stays null.
		for (Element link : JRSXml.descendants(reference, "link")) { //$NON-NLS-1$
			String href = JRSXml.childText(link, "href"); //$NON-NLS-1$
			if (href == null) {
				Element target = JRSXml.child(link, "linkTarget"); //$NON-NLS-1$
				href = target != null ? JRSXml.value(target) : null;
			}
			wrapper.getLinks().add(new JRSWrapperResource.LinkEntry(JRSXml.childText(link, "title"), href)); //$NON-NLS-1$
		}

		Map<String, String> group = null;
		String groupKey = null;
		// Only direct children of the reference are read, in document order. A key element opens a
		// group, and the elements after it belong to that group only when their namespace is the
		// key text plus "#". For example, key text "ns" collects elements in namespace "ns#".
		// Elements before the first key are ignored.
		for (Node child = reference.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) child;
			if ("key".equals(JRSXml.localName(element)) && ATTRIBUTE_NS.equals(element.getNamespaceURI())) { //$NON-NLS-1$
				groupKey = element.getTextContent().trim();
				// A key seen again reopens its existing group rather than replacing it.
				group = wrapper.getAttributes().get(groupKey);
				if (group == null) {
					group = new LinkedHashMap<String, String>();
					wrapper.getAttributes().put(groupKey, group);
				}
			} else if (group != null && (groupKey + "#").equals(element.getNamespaceURI())) { //$NON-NLS-1$
				// A repeated attribute name keeps its last value. The value is not trimmed, unlike
				// the key.
				group.put(JRSXml.localName(element), element.getTextContent());
			}
		}
		return wrapper;
	}
}

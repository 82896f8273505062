/*
 * Turns an XML query response into ExtendedTag objects. parseResponse makes one object per
 * extendedTag child and keeps it only when its parsed term is TAG. parseEntry walks the child
 * elements, and parseSingleEntry copies each known one into the object or descends through
 * parseEntry into unknown elements. Relative URIs are resolved against the tag URL passed down
 * through every call.
 */
package com.ibm.rdm.tag.util;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.XQueryResultsParser;
import com.ibm.rdm.tag.RDMTagPlugin;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtendedTagParser {

	public static void parseResponse(Node response, URL tagUrl,
			List<ExtendedTag> extendedTags) {
		NodeList children = response.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			// Text nodes and other elements are skipped.
			if ("extendedTag".equals(node.getNodeName())) {
				ExtendedTag extendedTag = new ExtendedTag(tagUrl);
				parseEntry(extendedTag, tagUrl, node);
				// The filter must follow parseEntry, since the term comes from the entry's own
				// children; entries with any other term are dropped.
				if (Tag.Term.TAG == extendedTag.getTerm())
					extendedTags.add(extendedTag);
			}
		}
	}

	public static void parseEntry(ExtendedTag extendedTag, URL tagUrl,
			Node entryNode) {
		NodeList children = entryNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			try {
				// A URISyntaxException from one child is logged and parsing continues with the
				// next sibling.
				parseSingleEntry(extendedTag, tagUrl, node);
			} catch (URISyntaxException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
	}

	public static void parseSingleEntry(ExtendedTag extendedTag, URL tagUrl,
			Node node) throws URISyntaxException {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String name = node.getNodeName();
			if ("reference".equals(name)) {
				String value = node.getTextContent();
				if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
					URI uri = new URI(value);
					URL url;
					try {
						url = tagUrl.toURI().resolve(uri).toURL();
						extendedTag.setReferenceTag(uri);
						extendedTag.setUrl(url);
					} catch (MalformedURLException e) {
						RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
					}
				}
			} else if ("name".equals(name)) {
				String value = node.getTextContent();
				extendedTag.setName(value);
			} else if ("term".equals(name)) {
				String value = node.getTextContent();
				extendedTag.setTerm(Tag.Term.getTerm(value));
			} else if ("description".equals(name)) {
				String value = node.getTextContent();
				extendedTag.setDescription(value);
			} else if ("scope".equals(name)) {
				String value = node.getTextContent();
				extendedTag.setScope(Tag.Scope.getScope(value));
			} else if ("owning-team".equals(name)) {
				String owningProject = node.getTextContent();
				try {
					owningProject = URIUtil.decode(owningProject, "UTF-8"); //$NON-NLS-1$
				} catch (URIException e) {
					RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
				}
				// Keeps only the last path segment of the decoded team value, e.g.
				// /projects/My%20Project becomes My Project; without a slash the whole value is
				// kept.
				owningProject = owningProject.substring(owningProject
						.lastIndexOf('/') + 1);
				extendedTag.setProjectName(owningProject);
			} else if ("bookmark".equals(name)) {
				String value = node.getTextContent();
				extendedTag.addBookmark(new URI(value));
			} else if ("count".equals(name)) {
				String value = node.getTextContent();
				if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
					extendedTag.setCount(value);
				}
			} else {
				// Unknown elements are descended into with the same tag, so fields nested inside
				// wrappers are still found.
				parseEntry(extendedTag, tagUrl, node);
			}
		}
	}

	/**
	 * Returns the named attribute's value, or null when it is absent.
	 */
	static String getAttribute(Node node, String attributeName) {
		Node attNode = node.getAttributes().getNamedItem(attributeName);
		String result = null;
		if (attNode != null)
			result = attNode.getNodeValue();
		return result;
	}

}

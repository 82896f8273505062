/*
 * Turns an XML query response into ExtendedFolderTag objects. parseResponse makes one object per
 * extendedTag child, parseEntry walks that element's children, and parseSingleEntry copies each
 * known child element into the object. Unknown elements are walked again through parseEntry, so
 * fields nested inside them still land on the same object. Relative URIs are resolved against the
 * folder tag URL that every call passes down, and only entries whose term is FOLDER reach the
 * caller's list.
 */
package com.ibm.rdm.tag.util;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.XQueryResultsParser;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.RDMTagPlugin;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtendedFolderTagParser {

	public static void parseResponse(Node response, URL folderTagUrl,
			List<ExtendedFolderTag> extendedTags) {
		NodeList children = response.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			// Other children, such as whitespace text nodes named #text, are skipped.
			if ("extendedTag".equals(node.getNodeName())) {
				ExtendedFolderTag extendedTag = new ExtendedFolderTag(
						folderTagUrl);
				parseEntry(extendedTag, folderTagUrl, node);
				// The term is known only after the whole entry is parsed, so the filter comes
				// after parseEntry; entries with any other term are dropped.
				if (Tag.Term.FOLDER == extendedTag.getTerm())
					extendedTags.add(extendedTag);
			}
		}
	}

	public static void parseEntry(ExtendedFolderTag extendedTag,
			URL folderTagUrl, Node entryNode) {
		NodeList children = entryNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			// A bad URI in one child is logged and the loop goes on, so the remaining fields of
			// the same entry are still read.
			try {
				parseSingleEntry(extendedTag, folderTagUrl, node);
			} catch (URISyntaxException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
	}

	public static void parseSingleEntry(ExtendedFolderTag extendedTag,
			URL folderTagUrl, Node node) throws URISyntaxException {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String name = node.getNodeName();
			if ("reference".equals(name)) {
				String value = node.getTextContent();
				if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
					URI uri = new URI(value);
					URL url;
					try {
						url = folderTagUrl.toURI().resolve(uri).toURL();
						extendedTag.setReferenceFolderTag(uri);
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
				// Keeps the text after the last slash, e.g. /projects/My%20Project decodes to
				// /projects/My Project and gives My Project; with no slash, lastIndexOf is -1 and
				// the whole string is kept. If decoding fails, the raw text is used.
				owningProject = owningProject.substring(owningProject
						.lastIndexOf('/') + 1);
				extendedTag.setProjectName(owningProject);
			} else if ("bookmark".equals(name)) {
				String value = node.getTextContent();
				extendedTag.addBookmark(new URI(value));
			} else if ("childFolder".equals(name)) {
				String value = node.getTextContent();
				// Null or empty child folder values are not added.
				if (value != null && value.length() > 0) {
					extendedTag.addChildFolder(new URI(value));
				}
			} else if ("parent".equals(name)) {
				String value = node.getTextContent();
				URL url;
				try {
					if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
						// Resolved like reference and wrapped in a new FolderTag; an empty value
						// or a malformed URL leaves the parent unset.
						url = folderTagUrl.toURI().resolve(new URI(value))
								.toURL();
						extendedTag.setParent(new FolderTag(url));
					}
				} catch (MalformedURLException e) {

				}
			} else if ("folderHierarchyPath".equals(name)) {
				String value = node.getTextContent();
				if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
					extendedTag.addFolderHierarchyPath(new URI(value));
				}
			} else if ("count".equals(name)) {
				String value = node.getTextContent();
				if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
					extendedTag.setCount(value);
				}
			} else {
				// Any other element, e.g. a wrapper, is descended into with the same tag, so its
				// children's fields are set on this entry.
				parseEntry(extendedTag, folderTagUrl, node);
			}
		}
	}

	/**
	 * Returns the named attribute's value, or null when the node has no such attribute.
	 */
	static String getAttribute(Node node, String attributeName) {
		Node attNode = node.getAttributes().getNamedItem(attributeName);
		String result = null;
		if (attNode != null)
			result = attNode.getNodeValue();
		return result;
	}

}

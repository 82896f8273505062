package com.ibm.rdm.client.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An attribute group of a project: the style document at its URL, read for its namespace, names
 * and the content types it is valid for. populateAttributeGroup reads the document.
 */
public class AttributeGroup {

	/**
	 * Fetches the style document, e.g. through a caching client.
	 */
	public interface PopulateAttributeGroupHelper {
		/**
		 * May return null. populateAttributeGroup then leaves the group as it was, and turns an
		 * IOException into an IllegalStateException carrying the URL.
		 */
		RestResponse performGet(Repository jfsRepository, String payloadUrl) throws IOException;
	}

	private final String url;
	private final Project project;
	private String eTag;
	private String id;
	private String namespace;
	private String displayName;
	private String description;
	private List<String> validContentTypes;
	private List<String> validContentTypeDefaults;

	public AttributeGroup(String url, Project project) {
		this.url = url;
		this.project = project;
	}

	/**
	 * Reads the style document at the group's URL. Without a 200 response the group keeps no
	 * values; a document that cannot be parsed is reported as an IllegalStateException.
	 */
	public void populateAttributeGroup(PopulateAttributeGroupHelper helper) {
		RestResponse response;
		try {
			response = helper.performGet(project.getRepository(), url);
		} catch (IOException e) {
			throw new IllegalStateException(url, e);
		}
		// Anything but a 200 with a body leaves every field as before, the ETag included. On a
		// fresh group the getters then return null.
		if (response == null || response.getResponseCode() != 200 || response.getStream() == null) {
			return;
		}
		// The ETag is taken before parsing, so a document that fails to parse still leaves the new
		// ETag next to the old values.
		eTag = response.getETag();
		try {
			parse(response.getStream());
		} catch (Exception e) {
			throw new IllegalStateException(url, e);
		}
	}

	private void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// getLocalName then gives names without a prefix. localName falls back to the node name
		// where it is null.
		factory.setNamespaceAware(true);
		// Any document declaring a DOCTYPE fails to parse and ends as an IllegalStateException. No
		// DTD or external entity is read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		factory.setExpandEntityReferences(false);
		Document document;
		try {
			document = factory.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		Element style = findStyle(document.getDocumentElement());
		// A document without an AttributeGroupStyle element leaves all fields, the lists included,
		// unchanged.
		if (style == null) {
			return;
		}
		id = attribute(style, "id"); //$NON-NLS-1$
		namespace = attribute(style, "namespace"); //$NON-NLS-1$
		displayName = attribute(style, "displayName"); //$NON-NLS-1$
		description = attribute(style, "description"); //$NON-NLS-1$
		// New lists on each parse, so populating again replaces the names rather than appending to
		// them.
		validContentTypes = new ArrayList<String>();
		validContentTypeDefaults = new ArrayList<String>();
		NodeList children = style.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && "validContentType".equals(localName(child))) { //$NON-NLS-1$
				String name = attribute((Element) child, "name"); //$NON-NLS-1$
				// An entry without a name is skipped even when marked default, so the defaults are
				// always a subset of validContentTypes. Duplicates are kept.
				if (name != null) {
					validContentTypes.add(name);
					if ("true".equals(attribute((Element) child, "default"))) { //$NON-NLS-1$ //$NON-NLS-2$
						validContentTypeDefaults.add(name);
					}
				}
			}
		}
	}

	/**
	 * The AttributeGroupStyle element: the document element or the first one below it.
	 */
	private static Element findStyle(Element element) {
		// Depth-first in document order; the first match wins.
		if ("AttributeGroupStyle".equals(localName(element))) { //$NON-NLS-1$
			return element;
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element found = findStyle((Element) children.item(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static String attribute(Element element, String name) {
		// getAttribute gives "" for an absent attribute; hasAttribute lets absent map to null.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getUrl() {
		return url;
	}

	public Project getProject() {
		return project;
	}

	public String getETag() {
		return eTag;
	}

	public String getId() {
		return id;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getValidContentTypes() {
		// The view is of the list current at the call. A later parse builds new lists that an
		// earlier view does not show.
		return validContentTypes == null ? null : Collections.unmodifiableList(validContentTypes);
	}

	public List<String> getValidContentTypeDefaults() {
		return validContentTypeDefaults == null ? null : Collections.unmodifiableList(validContentTypeDefaults);
	}
}

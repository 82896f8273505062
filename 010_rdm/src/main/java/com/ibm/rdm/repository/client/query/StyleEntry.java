/*
 * Presents an attribute group style as a query entry: each getter reads the property keyed by the
 * matching StyleProperties constant. populateFromAttributeGroup fills those properties from an
 * AttributeGroup object instead of from parsed XML.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.client.api.AttributeGroup;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An attribute group style in a query result.
 */
public class StyleEntry extends Entry {

	public String getID() {
		return getProperty(StyleProperties.ID_PROPERTY);
	}

	public String getNamespace() {
		return getProperty(StyleProperties.NAMESPACE_PROPERTY);
	}

	public String getDisplayName() {
		return getProperty(StyleProperties.DISPLAYNAME_PROPERTY);
	}

	public String getDescription() {
		return getProperty(StyleProperties.DESCRIPTION_PROPERTY);
	}

	public List<String> getValidContentTypes() {
		return getProperty(StyleProperties.VALID_CONTENT_TYPE_PROPERTY);
	}

	public List<String> getValidContentTypeDefaults() {
		return getProperty(StyleProperties.VALID_CONTENT_TYPE_DEFAULT_PROPERTY);
	}

	/**
	 * Takes the values of a populated attribute group; the display name is also the entry's name.
	 */
	public void populateFromAttributeGroup(ResultSet results, AttributeGroup attributeGroup) {
		// A URL string that cannot be parsed throws MalformedURLException, which is caught so the
		// URL property stays unset while the other values are still copied.
		try {
			setProperty(ResourceProperties.URL, new URL(attributeGroup.getUrl()), true);
		} catch (MalformedURLException e) {
			// no URL for this entry
		}
		setProperty(StyleProperties.ID_PROPERTY, attributeGroup.getId(), true);
		setProperty(StyleProperties.NAMESPACE_PROPERTY, attributeGroup.getNamespace(), true);
		setProperty(StyleProperties.DISPLAYNAME_PROPERTY, attributeGroup.getDisplayName(), true);
		// The display name is also stored under the generic name property, so code that reads
		// ResourceProperties.NAME sees the style's display name.
		setProperty(ResourceProperties.NAME, attributeGroup.getDisplayName(), true);
		setProperty(StyleProperties.DESCRIPTION_PROPERTY, attributeGroup.getDescription(), true);
		setProperty(ResourceProperties.ETAG, attributeGroup.getETag(), true);
		// Each list is copied into a new ArrayList, so later changes to the attribute group's list
		// do not reach the entry; a null list leaves the property unset.
		if (attributeGroup.getValidContentTypes() != null) {
			setProperty(StyleProperties.VALID_CONTENT_TYPE_PROPERTY, new ArrayList<String>(attributeGroup.getValidContentTypes()), true);
		}
		if (attributeGroup.getValidContentTypeDefaults() != null) {
			setProperty(StyleProperties.VALID_CONTENT_TYPE_DEFAULT_PROPERTY, new ArrayList<String>(attributeGroup.getValidContentTypeDefaults()), true);
		}
	}
}

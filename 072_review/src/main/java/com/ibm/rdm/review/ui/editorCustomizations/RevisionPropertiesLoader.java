/*
 * Reads the display properties of a historic revision from its model content. Properties load
 * lazily on the first getProperty call. The revision URI is loaded into a new
 * CommonResourceSetImpl, and a BaseResource root element supplies the name and the text
 * description as summary. Content type and mime type both take the given content type, and both
 * last-modified fields are set to "?". When no element is found the map stays empty, so every
 * lookup returns null.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.FolderProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Helper class that loads the properties of an historic revision, based on the
 * revision URI and its content type.
 * 
 */
public class RevisionPropertiesLoader {
	private URI revisionURI;
	private String contentType;
	private Map<QueryProperty, Object> properties;

	public RevisionPropertiesLoader(URI editorURI, String contentType) {
		this.revisionURI= editorURI;
		this.contentType = contentType;
	}
	
	public <T> T getProperty(QueryProperty<T> property) {
		if (properties==null)
			loadProperties();
		// The cast is unchecked; a property that is absent from the map gives null.
		return (T) properties.get(property);
	}

	private void loadProperties() {
		// The map is assigned before anything is loaded, so a load that fails or finds nothing is
		// not retried by later getProperty calls.
		properties = new HashMap<QueryProperty, Object>();
		ResourceSet resourceSet = getResourceSet(contentType);
		if (resourceSet != null) {
			// Passing true makes EMF load the resource on demand when it is not already in the
			// set.
			Element element = getElement(resourceSet.getResource(revisionURI, true));
			if (element!=null) {
				properties.put(ResourceProperties.NAME, element.getName());
				properties.put(ResourceProperties.CONTENT_TYPE, contentType);
				properties.put(ResourceProperties.MIME_TYPE, contentType);
				properties.put(ResourceProperties.LAST_MODIFIED_BY, "?");  //$NON-NLS-1$
				properties.put(ResourceProperties.LAST_MODIFIED, "?"); //$NON-NLS-1$
				properties.put(FolderProperties.SUMMARY, element.getDescriptionAsText());
			}
		}
	}
	
	private Element getElement(Resource resource) {
		if (resource instanceof BaseResource)
			return ((BaseResource)resource).getRootElement();
		return null;
	}

	private ResourceSet getResourceSet(String contentType) {
		// Each call creates a fresh resource set, so nothing is shared between loaders.
		return new CommonResourceSetImpl();
	}
}

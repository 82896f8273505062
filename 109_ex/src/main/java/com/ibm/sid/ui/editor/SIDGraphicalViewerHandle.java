package com.ibm.sid.ui.editor;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.sid.model.xmi.SharedResource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * A viewer (off screen) on a sketching document, from which images of it are made.
 */
public abstract class SIDGraphicalViewerHandle extends GraphicalViewerHandle {

	/**
	 * Held while the viewer's contents change, so a change and a rendering do not interleave.
	 */
	protected final Object lock = new Object();

	/**
	 * Loads the document in a resource set of its own that resolves addresses with the given
	 * redirector.
	 */
	protected Resource getResource(URI uri, URLRedirector redirector) {
		// Registered first so that the resource set creates a SharedResource, which getDocument
		// casts to.
		SharedResource.Factory.register();
		// A new resource set on each call keeps this load apart from the resource sets of open
		// editors.
		return new CommonResourceSetImpl(redirector).getResource(uri, true);
	}

	/**
	 * The document the given resource holds.
	 */
	protected Object getDocument(Resource resource) {
		return ((SharedResource) resource).getDocument();
	}
}

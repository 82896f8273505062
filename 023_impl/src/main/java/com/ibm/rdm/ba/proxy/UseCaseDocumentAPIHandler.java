package com.ibm.rdm.ba.proxy;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * Proxy handler for use case diagrams. A use case context carries the base element features
 * itself, so they map one to one; its notation is the diagram it owns, and the document is of
 * the use case diagram media type.
 */
public class UseCaseDocumentAPIHandler extends EAnnotationDocumentAPIHandler {

	public static final UseCaseDocumentAPIHandler INSTANCE = new UseCaseDocumentAPIHandler();

	private UseCaseDocumentAPIHandler() {
	}

	protected String getMediaType(Document proxy, EObject delegate) {
		// The same media type is returned whatever the proxy or delegate.
		return MimeTypeRegistry.USECASE_DIAGRAM.getMimeType();
	}

	protected <T extends EObject> T getNotation(Document proxy, EObject delegate) {
		if (delegate instanceof UseCaseContext)
			return (T)((UseCaseContext)delegate).getDiagram();
		return super.getNotation(proxy, delegate);
	}

	protected void setNotation(Document proxy, EObject delegate, Object newValue) {
		// Only a diagram (or null) can be the notation of a use case context.
		if (delegate instanceof UseCaseContext) {
			// Any other value is dropped without error, so the current diagram stays in place.
			if (newValue == null || newValue instanceof Diagram)
				((UseCaseContext)delegate).setDiagram((Diagram)newValue);
			// Returning here means a use case context never reaches the superclass's notation
			// handling, even when the value was ignored.
			return;
		}
		super.setNotation(proxy, delegate, newValue);
	}
}

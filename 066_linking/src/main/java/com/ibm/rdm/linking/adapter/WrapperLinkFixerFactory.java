/*
 * Supplies one shared WrapperLinkFixerImpl instance both for reference-element model objects and
 * for documents of the wrapper MIME type, and returns null for anything else.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.emf.reference.ReferencePackage;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.projects.ILinkFixer;

import org.eclipse.emf.ecore.EObject;

public class WrapperLinkFixerFactory extends BaseLinkFixerFactory {

	private static final ILinkFixer FIXER = new WrapperLinkFixerImpl();

	public ILinkFixer getFixer(Object obj) {
		if (obj instanceof EObject) {
			EObject eObj = (EObject) obj;
			// This is an exact eClass comparison, so objects of subclasses of the reference
			// element's class get no fixer.
			if (eObj.eClass() == ReferencePackage.Literals.REFERENCE_ELEMENT) {
				return FIXER;
			}
		}
		return null;
	}

	public int getPriority() {
		return 10;
	}

	public ILinkFixer getDocumentFixer(String contentType) {
		if (MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType)) {
			return FIXER;
		}
		return null;
	}
}

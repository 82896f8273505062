/*
 * Creates glossary resources through the common resource utility, passing the glossary resource
 * factory and a content initializer. The initializer is built on first use and then shared. It
 * seeds each new resource with one Glossary root named by getResourceName(). How the root is added
 * depends on the resource type.
 */
package com.ibm.rdm.ba.glossary.ui;

import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.GlossaryFactory;
import com.ibm.rdm.ba.glossary.util.GlossaryResource;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class GlossaryResourceUtil extends CommonResourceUtil {

	/**
	 * Built on the first call to the getter and reused for every resource created afterwards.
	 */
	private static ResourceContentInitializer resourceContentInitializer;

	protected static ResourceContentInitializer getResourceContentInitializer() {
		if (resourceContentInitializer == null) {
			resourceContentInitializer = new ResourceContentInitializer() {

				public void initializeContents(Resource resource) {
					Glossary root = GlossaryFactory.eINSTANCE.createGlossary();
					root.setName(getResourceName());

					// A GlossaryResource only receives the root. A DocumentResource also gets the
					// glossary media type, both on itself and in its default save options so that
					// saves carry it. Any other resource type gets no root.
					if (resource instanceof GlossaryResource) {
						resource.getContents().add(root);					
					} else if (resource instanceof DocumentResource) {
						DocumentResource documentResource = (DocumentResource)resource;
						String contentType = MimeTypeRegistry.GLOSSARY.getMimeType();
						documentResource.setMediaType(contentType);
						documentResource.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", contentType);
						documentResource.getContents().add(root);	
					}

				}

			};
		}
		return resourceContentInitializer;
	}

	public static Resource createResource(TransactionalEditingDomainImpl editingDomain, URI resourceURI, String displayName) {
		// All creation work is delegated to the shared utility; this class only contributes the
		// glossary factory and initializer.
		return createResource(editingDomain, resourceURI, displayName, GlossaryResource.Factory.INSTANCE, getResourceContentInitializer());
	}

}

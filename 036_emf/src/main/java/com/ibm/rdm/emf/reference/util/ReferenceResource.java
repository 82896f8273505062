/*
 * Resource type for wrapper documents, tagged with the wrapper media type, with a factory
 * singleton that creates ReferenceResourceImpl instances.
 */
package com.ibm.rdm.emf.reference.util;

import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.ecore.resource.Resource;

public interface ReferenceResource extends CommonResource {
	public static final String MEDIA_TYPE = MimeTypeRegistry.WRAPPER.getMimeType();
	
	public interface Factory extends Resource.Factory {
		public static final Factory INSTANCE = new ReferenceResourceFactoryImpl();
	}
}

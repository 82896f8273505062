package com.ibm.rdm.ba.usecase.resource;

import com.ibm.rdm.emf.resource.common.CommonResourceImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;

/**
 * The resource of a usecase document, of the usecase media type.
 */
public class UsecaseResourceImpl extends CommonResourceImpl implements UsecaseResource {

	public UsecaseResourceImpl(URI uri) {
		super(uri);
	}

	/**
	 * The media type is looked up on each call and never stored in the resource.
	 */
	public String getMediaType() {
		return MimeTypeRegistry.USECASE.getMimeType();
	}
}

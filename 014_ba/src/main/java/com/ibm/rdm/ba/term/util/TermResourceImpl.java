/*
 * Resource for term documents that adds to the common resource only a media type, read from the
 * registry's term entry on each call.
 */
package com.ibm.rdm.ba.term.util;

import com.ibm.rdm.emf.resource.common.CommonResourceImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;

public class TermResourceImpl extends CommonResourceImpl implements TermResource {

	public TermResourceImpl(URI uri) {
		super(uri);
	}

	public String getMediaType() {
		return MimeTypeRegistry.TERM.getMimeType();
	}
}

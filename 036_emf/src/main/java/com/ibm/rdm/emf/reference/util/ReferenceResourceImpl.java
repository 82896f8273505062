/*
 * Wrapper-document resource that reports the wrapper media type and otherwise relies on
 * CommonResourceImpl.
 */
package com.ibm.rdm.emf.reference.util;

import com.ibm.rdm.emf.resource.common.CommonResourceImpl;

import org.eclipse.emf.common.util.URI;

public class ReferenceResourceImpl extends CommonResourceImpl implements ReferenceResource {

	public ReferenceResourceImpl(URI uri) {
		super(uri);
	}

	@Override
	public String getMediaType() {
		return MEDIA_TYPE;
	}
	
}

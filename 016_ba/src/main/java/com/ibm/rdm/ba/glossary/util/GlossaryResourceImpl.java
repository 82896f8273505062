/*
 * A glossary resource, built by GlossaryResourceFactoryImpl for a URI, whose media type comes from
 * the registry's glossary entry.
 */
package com.ibm.rdm.ba.glossary.util;

import com.ibm.rdm.emf.resource.common.CommonResourceImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;

public class GlossaryResourceImpl extends CommonResourceImpl implements GlossaryResource {

	public GlossaryResourceImpl(URI uri) {
		super(uri);
	}

	public String getMediaType() {
		return MimeTypeRegistry.GLOSSARY.getMimeType();
	}
}

package com.ibm.rdm.ba.actor.resource;

import com.ibm.rdm.emf.resource.common.CommonResourceImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;

/**
 * The resource of a actor document, of the actor media type.
 */
public class ActorResourceImpl extends CommonResourceImpl implements ActorResource {

	public ActorResourceImpl(URI uri) {
		super(uri);
	}

	/**
	 * The media type is looked up on each call and never stored in the resource.
	 */
	public String getMediaType() {
		return MimeTypeRegistry.ACTOR.getMimeType();
	}
}

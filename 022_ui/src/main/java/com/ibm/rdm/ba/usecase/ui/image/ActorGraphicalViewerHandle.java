/*
 * Supplies an actor's rich text for image rendering. The inherited handle logic calls getResource
 * to load the model from a URI, then getBody to take the actor's details body out of that
 * resource.
 */
package com.ibm.rdm.ba.usecase.ui.image;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.ex.image.RichTextGraphicalViewerHandle;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class ActorGraphicalViewerHandle extends RichTextGraphicalViewerHandle  {

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.richtext.ex.image.RichTextGraphicalViewerHandle#getResource(org.eclipse.emf.common.util.URI, com.ibm.rdm.repository.client.utils.URLRedirector)
	 */
	protected Resource getResource(URI uri, URLRedirector redirector) {
		// Each call builds a fresh editing domain, so the resource loads into a new resource set
		// of its own.
		RDMEditingDomainFactory factory = new RDMEditingDomainFactory();
		TransactionalEditingDomainImpl domain = factory.createEditingDomain();
		// Passing true loads the resource on demand if the resource set does not hold it yet.
		return domain.getResourceSet().getResource(uri, true);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.richtext.ex.image.RichTextGraphicalViewerHandle#getBody(org.eclipse.emf.ecore.resource.Resource)
	 */
	protected Body getBody(Resource resource) {
		// Expects the actor as the first root object; an empty resource fails at get(0), and
		// another root type fails the cast.
		Actor actor = (Actor) resource.getContents().get(0);
		return actor.getDetails();
	}
}

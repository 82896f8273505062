/*
 * Supplies an actor's details body as the rich text to export to Word. The actor is the first root
 * object of the entry's resource, which is loaded through a new editing domain.
 */
package com.ibm.rdm.ba.ui.export.word;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.export.word.RichTextDocWriter;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class ActorDocWriter extends RichTextDocWriter {

	/**
	 * Each call creates a new editing domain, so the resource is loaded into that domain's own
	 * resource set; passing true loads it on demand.
	 */
	protected Resource createResource(URI uri) {
		// load the resource through its own editing domain
		RDMEditingDomainFactory factory = new RDMEditingDomainFactory();
		TransactionalEditingDomainImpl domain = factory
				.createEditingDomain();
		return domain.getResourceSet().getResource(uri, true);
	}
	
	protected Body getRichTextBody(Entry entry) {
		return getElement(entry).getDetails();
	}

	@Override
	public Actor getElement(Entry entry) {
		Resource resource = getResource(getURI(entry));
		// Expects the first root object to be an Actor.
		return (Actor) resource
				.getContents().get(0);
	}	
	
}

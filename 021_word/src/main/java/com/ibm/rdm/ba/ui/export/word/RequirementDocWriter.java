/*
 * Exports a requirement's rich text body to Word and extends the outgoing links with those the
 * requirement holds. The requirement is the first root object of the entry's resource.
 */
package com.ibm.rdm.ba.ui.export.word;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.linking.RequirementOutgoingHelper;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.export.word.RichTextDocWriter;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class RequirementDocWriter extends RichTextDocWriter {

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

	@Override
	protected Body getRichTextBody(Entry entry) {
		return getElement(entry).getRichTextBody();
	}

	@Override
	public Requirement getElement(Entry entry) {
		Resource resource = getResource(getURI(entry));
		// Expects the first root object to be a Requirement.
		return (Requirement) resource
				.getContents().get(0);
	}

	@Override
	public List<ILink> getOutgoingLinks(Entry entry) {
		// The helper adds the requirement's own links into this list, after the links from the
		// superclass.
		List<ILink> list = super.getOutgoingLinks(entry);
		RequirementOutgoingHelper.gatherLinks(getElement(entry), list);
		return list;
	}
}

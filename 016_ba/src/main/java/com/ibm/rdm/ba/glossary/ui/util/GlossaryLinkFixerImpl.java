/*
 * Converts glossary term membership to and from term-reference links kept in the glossary's link
 * list. processLinksOnDownload adds one RDM_TERM_REFERENCE link per term entry, with the entry's
 * URI resolved against the glossary resource. fixLinks later consumes those links: it re-adds each
 * mapped term to the glossary through the repository client, then deletes every term-reference
 * link before the inherited link fixing runs.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.linking.adapter.LinkFixerImpl;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Handles project scoped links for glossary entries.
 */
public class GlossaryLinkFixerImpl extends LinkFixerImpl {

	private static final String TERM_REFERENCE_RELATION = "RDM_TERM_REFERENCE";
	
	public GlossaryLinkFixerImpl() {
	}

	@Override
	public void fixLinks(Map<String, URI> map, Manifest manifest, EObject modelObject) {
		// the checked URL exception is rethrown as an IllegalArgumentException
		try {
			if (modelObject instanceof Glossary) {
				Glossary glossary = (Glossary) modelObject;
				URI uri = glossary.eResource().getURI();
				String glossaryResourceUrl = uri.toString();

				if (!glossary.getLinks().isEmpty()) {
					// The repository is derived from the glossary's own resource URL; a malformed
					// URL ends in the IllegalArgumentException below.
					IRequirementsRepository repository = GlossaryUtil.getRequirementsRepository(new URL(
							glossaryResourceUrl));
					Iterator<Link> iter = (Iterator) glossary.getLinks().listIterator();
					
					while (iter.hasNext()) {
						Link link = iter.next();

						if (TERM_REFERENCE_RELATION.equals(link.getRelationship()) && link.getHref() != null) {
							// Links whose target has no mapping are dropped without being
							// re-added.
							if (hasURIMapping(link.getHref(), map, manifest)) {
								// Add a reference from the glossary to the copied term.
								URI newURI = getNewURI(link.getHref(), map, manifest);

								GlossaryClient.addTermToGlossary(repository, glossaryResourceUrl, newURI.toString());
							}

							// remove the term reference link
							iter.remove();
						}
					}
				}
			}

			// Runs for every model object, glossary or not, after the term references have been
			// stripped.
			super.fixLinks(map, manifest, modelObject);
		} catch (MalformedURLException e) {
			IllegalArgumentException iae = new IllegalArgumentException();
			iae.initCause(e);
			throw iae;
		}
	}

	private boolean hasURIMapping(URI uri, Map<String, URI> map, Manifest manifest) {
		// only the last segment of the link is looked up in the map
		String key = uri.lastSegment();
		// The manifest is not consulted, so a link ending in terms/t1 matches only the map key t1.
		return map.containsKey(key);
	}

	public void processLinksOnDownload(EObject object) {
		// only update links for glossaries
		if (object instanceof Glossary) {
			URI uri = object.eResource().getURI();

			List<TermEntry> termEntries = GlossaryUtil.getGlossaryTermEntries((Glossary) object);

			// fix the glossary terms
			for (TermEntry e : termEntries) {
				URI resourceURI = URI.createURI(e.getResourceURI());

				Link link = RichtextFactory.eINSTANCE.createLink();
				// Makes relative entry URIs absolute, so t1 resolved against a/b/g gives a/b/t1.
				URI resolvedURI = resourceURI.resolve(uri);
				link.setHref(resolvedURI);
				link.setRelationship(TERM_REFERENCE_RELATION);

				((Glossary) object).getLinks().add(link);
			}
		}
	}
}

/*
 * Collects the outgoing links shown for a glossary: the links stored on the Glossary root plus,
 * for each term the glossary client reports for the glossary's URI, that term's links, related
 * terms and synonyms. gatherLinks refills a shared link-to-container map under its lock, recording
 * for each ILink whether the glossary or a term owns it, so later lookups by link find the owning
 * object. getElementId turns a link owned by a term into that term's resource URI, and every link
 * gets the same term icon.
 */
package com.ibm.rdm.ba.glossary.ui.linking.ui;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.adapter.ILinkImpl;
import com.ibm.rdm.repository.client.query.TermLinkObject;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.resource.ImageDescriptor;

public class GlossaryOutgoingLinksHelper extends OutgoingLinksHelper {
	/**
	 * Presents a repository TermLinkObject as an ILink, taking its title as the alternative text,
	 * its rel as the relation, and the term URI as the ID.
	 */
	private static class TermLinkObjectILinkAdapter<T extends TermLinkObject> extends ILinkImpl<T> {

		public TermLinkObjectILinkAdapter(T termLinkObject, URI termURI) {
			super(termLinkObject);

			setAlternative(termLinkObject.getTitle());
			// A relative href is resolved against the term URI; without an href none is set.
			if (termLinkObject.getHref() != null) {
				URI uri = URI.createURI(termLinkObject.getHref()).resolve(termURI);
				setHref(uri);
			}
			setID(termURI.toString());
			setRelation(termLinkObject.getRel());

		}

	}

	/**
	 * Created on the first icon request and then reused for every link.
	 */
	private ImageDescriptor termImageDescriptor;

	public GlossaryOutgoingLinksHelper(EMFGlossaryEditor part, Element element, String mimeType) {
		super(part, element, mimeType);
	}

	@Override
	public List<ILink> getOutgoingLinks() {
		return gatherLinks(getResource(), linkToContainer);
	}

	/**
	 * Returns an empty list, leaving the map untouched, when the resource holds no glossary.
	 */
	public static List<ILink> gatherLinks(Resource resource, Map<ILink, EObject> linkToContainer2) {
		Glossary glossary = GlossaryUtil.getGlossary(resource);
		if (glossary == null)
			return Collections.emptyList();
		List<ILink> ret = AbstractLinksHelper.toILinks(glossary.getLinks());

		// The map is cleared and refilled while holding its lock, so callers that also lock on it
		// see either the old or the new entries, not a partial mix.
		synchronized (linkToContainer2) {
			linkToContainer2.clear();
			for (ILink link : ret) {
				linkToContainer2.put(link, glossary);
			}
			ResourceSet resourceSet = resource.getResourceSet();
			List<String> termURIs = GlossaryClient.getGlossaryTerms(resource.getURI().toString());
			for (String uri : termURIs) {
				URI termURI = URI.createURI(uri);

				Resource res;
				// A term whose loading throws is treated like one that did not load and is
				// skipped.
				try {
					res = resourceSet.getResource(termURI, true);
				} catch (RuntimeException e) {
					res = null;
				}
				if (res != null && res.isLoaded() && !res.getContents().isEmpty()) {
					// The first root object of a loaded, non-empty term resource is taken as the
					// Term.
					Term term = (Term) res.getContents().get(0);
					// Plain links, related terms and synonyms are merged so each one is adapted
					// and mapped to its owning term in the same way.
					List<Link> links = new ArrayList<Link>(term.getLinks());
					links.addAll(term.getRelatedTerms());
					links.addAll(term.getSynonyms());
					for (Link link : links) {
						ILink iLink = ILinkAdapterFactory.INSTANCE.adapt(link);
						linkToContainer2.put(iLink, term);
						ret.add(iLink);
					}
				}
			}

			return ret;
		}
	}

	private static ILink adapt(TermLinkObject termLinkObject, URI termURI) {
		return new TermLinkObjectILinkAdapter<TermLinkObject>(termLinkObject, termURI);
	}

	public String getElementId(ILink link) {
		EObject eObj = getEObject(link);
		if (eObj instanceof Term) {
			Term element = (Term) eObj;
			Resource resource = element.eResource();
			// A term outside any resource has no ID; links owned by anything other than a term
			// also return null.
			return resource != null ? resource.getURI().toString() : null;
		}
		return null;
	}

	public ImageDescriptor getSourceImageDescriptor(ILink link) {
		if (termImageDescriptor == null)
			termImageDescriptor = LinkUtil.getImageDescriptor(null, MimeTypeRegistry.TERM);
		return termImageDescriptor;
	}

}

/*
 * Holds a list of client links plus two flags that mark a link result as partial or capped at the
 * maximum link count. toModel turns the links into an RDF model. It groups the links by their
 * first target URL, then writes one anonymous link resource per link under a single resource of
 * the links class. Each link resource carries its sources, its target, an optional title and its
 * link type.
 */
package com.ibm.rdm.fronting.server.common.link;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLink;

import java.util.ArrayList;
import java.util.List;

public class ClientLinkList extends ArrayList<ClientLink> {


	private static final long serialVersionUID = 1L;
	/**
	 * Only stored and returned here; toModel does not read either flag, so the flags are not
	 * carried into the RDF model.
	 */
	private boolean partialResults = false;
	private boolean maxLinksResults = false;
	
	public void setPartialResults(boolean partialResults) {
		this.partialResults=partialResults;
	}
	
	public boolean getPartialResults() {
		return partialResults;
	}

    public void setMaxLinksResults(boolean maxLinksResults) {
        this.maxLinksResults=maxLinksResults;
    }
    
    public boolean isMaxLinksResults() {
        return maxLinksResults;
    }


	/**
	 * Return a model with RRM data in the client links 
	 */
	public Model toModel() {
		// The grouping key is getTargetURLs().get(0), so a link with an empty target list makes
		// this throw. Any further target URLs of a link are never written to the model. Links that
		// share a first target stay in list order under one key.
		ImmutableListMultimap<String, ClientLink> indexed = Multimaps.index(this, new Function<ClientLink, String>() {

			@Override
			public String apply(ClientLink input) {
				return input.getTargetURLs().get(0);
			}});
		Model rrmModel = OSLCLink.initialiseRRMModel();
		Resource requirementResource = rrmModel.createResource(OSLCLink.linksClass);
		for (String target : indexed.keySet()) {
			List<ClientLink> clientLinks = indexed.get(target);
			for (ClientLink clientLink : clientLinks) {
				// Each link becomes a fresh blank node, so two identical links still produce two
				// separate link resources.
				Resource createResource = rrmModel.createResource();
				for (String source : clientLink.getSourceURLs()) {
					createResource.addProperty(OSLCLink.linkSource, rrmModel.createResource(source));
				}
				
				createResource.addProperty(OSLCLink.linkTarget, rrmModel.createResource(target));
				// The title is added only when a label exists; the link type below is added
				// without any null check.
				if (clientLink.getLabel() != null) {
					createResource.addProperty(DCTerms.title, clientLink.getLabel());
				}
		
				createResource.addProperty(OSLCLink.hasLinkType, rrmModel.createResource(clientLink.getLinkTypeUrl()));
				// Every link node hangs off the one resource created above through the link
				// property, which the model keeps as the entry point.
				requirementResource.addProperty(OSLCLink.link, createResource);
			}
		}
				
		return rrmModel;
	}

}

/*
 * Answers type-system questions for projects. It treats four Dublin Core audit properties as
 * system attributes and asks the query service whether a link type belongs to a project. It also
 * hands out one ProjectTypeSystem per project URL, created on first request and kept in a map
 * guarded by that map's own lock.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;

import java.util.HashMap;
import java.util.Map;

public class ProjectTypeSystemProvider implements IProjectTypeSystemProvider {
	private IInternalServiceProvider serviceProvider = null;
	/**
	 * Full property URIs are the DCTerms namespace plus a local name; contributor and creator take
	 * their local names from the older DC vocabulary but still get the DCTerms namespace.
	 */
	private static final String DC_MODIFIED = DCTerms.getURI() + DCTerms.modified.getLocalName();
	private static final String DC_CREATED = DCTerms.getURI() + DCTerms.created.getLocalName();
	private static final String DC_CONTRIBUTOR = DCTerms.getURI() + DC.contributor.getLocalName();
	private static final String DC_CREATOR = DCTerms.getURI() + DC.creator.getLocalName();

	/**
	 * Entries are never removed, so the map grows with each distinct project URL seen.
	 */
	private Map<String, IProjectTypeSystem> typeSystems = new HashMap<String, IProjectTypeSystem>();

	public ProjectTypeSystemProvider(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	/**
	 * A null attributeUrl throws NullPointerException from equals.
	 */
	public boolean isSystemAttribute(String attributeUrl) {
		boolean isSystemAttribute = false;

		if (attributeUrl.equals(DC_MODIFIED) || attributeUrl.equals(DC_CREATED) || attributeUrl.equals(DC_CONTRIBUTOR) || attributeUrl.equals(DC_CREATOR)) {
			isSystemAttribute = true;
		}

		return isSystemAttribute;
	}
	
	public boolean containsLinkType(String projectUri, String linkTypeUri, IInternalHttpServiceExecutionContext context) throws Exception {
		IQueryService queryService = this.serviceProvider.getService(IQueryService.class);
		DescribeResult result = queryService.describe(linkTypeUri, null, context);
		// A null describe result means the link type could not be described, so it counts as
		// absent.
		if (result == null) {
			return false;
		}
		DescribeEntry typeEntry = result.getFirstDescribeEntryNS(RDF.type.getLocalName(), RDF.getURI());
		DescribeEntry contextEntry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), JFSFoundationVocabulary.getURI());
		// Requires both an rdf:type and a resource context, and the context value must equal
		// projectUri as an exact string; a link type with no context or from another project gives
		// false.
		if(typeEntry == null || contextEntry == null || !(contextEntry.getValue().equals(projectUri)))
			return false;
		return true;
	}

	
	public IProjectTypeSystem getProjectTypesystem(String projectUrl) {
		IProjectTypeSystem typeSystem = null;

		// The lookup and the create run under one lock, so two threads asking for the same project
		// get the same instance.
		synchronized (typeSystems) {
			typeSystem = typeSystems.get(projectUrl);
			if (typeSystem == null) {
				typeSystem = new ProjectTypeSystem(projectUrl, this.serviceProvider);
				typeSystems.put(projectUrl, typeSystem);
			}
		}
		return typeSystem;
	}
}

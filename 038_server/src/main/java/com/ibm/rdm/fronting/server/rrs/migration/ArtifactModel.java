/*
 * Holds one artifact's identifier, its Jena RDF model, its describe entries keyed by name, and a
 * revision string. The constructor stores the given references as they are, so the map and model
 * stay shared with whoever passed them in.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;

import java.util.Map;

public class ArtifactModel {
	private final ArtifactIdentifier artifactIdentifier;
	private final Model model;
	private final Map<String, DescribeEntry> describedMap;
	private final String revision;
	
	public ArtifactModel( ArtifactIdentifier artifactIdentifier, Model model, Map<String, DescribeEntry> describedMap, String revision) {
		this.artifactIdentifier = artifactIdentifier;
		this.model = model;
		this.describedMap = describedMap;
		this.revision = revision;
	}

	public ArtifactIdentifier getArtifactIdentifier() {
		return artifactIdentifier;
	}

	public Model getModel() {
		return model;
	}

	public Map<String, DescribeEntry> getDescribedMap() {
		return describedMap;
	}
	
	public String getRevision() {
		return revision;
	}
}

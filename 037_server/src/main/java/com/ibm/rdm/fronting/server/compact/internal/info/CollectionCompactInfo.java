/*
 * Artifact info for a collection, holding summaries of some of its contained artifacts and the
 * total count.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.ArrayList;
import java.util.List;

public class CollectionCompactInfo extends ArtifactCompactInfo {


	private List<ArtifactCompactInfo> containedArtifactSummary = new ArrayList<ArtifactCompactInfo>();
	private int numContainedArtifacts;
	
	
	public String getIconName() {
		return "collection.gif";
	}

public List<ArtifactCompactInfo> getContainedArtifactSummary() {
	return containedArtifactSummary;
}
public void setContainedArtifactSummary(
		List<ArtifactCompactInfo> containedArtifactSummary) {
	this.containedArtifactSummary = containedArtifactSummary;
}

/**
 * Total minus the artifacts already summarised: 12 contained and 5 in the list give 7. The total
 * stays 0 until setNumContainedArtifacts is called.
 */
public int getNumContainedArtifactsRemaining() {
	return this.numContainedArtifacts - this.containedArtifactSummary.size();
}

public void setNumContainedArtifacts(int numContainedArtifacts) {
	this.numContainedArtifacts = numContainedArtifacts;
}
}

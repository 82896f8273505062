/*
 * Holds one pending full-object fetch: the artifact URI, the variable it came from, and the
 * solutions that refer to it. The fetched ArtifactData is filled in afterwards. Solutions are
 * appended in the order they are added, and duplicates are kept.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.common.views.ArtifactData;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;

import java.util.ArrayList;
import java.util.List;

class FullFetch {

	private List<ViewQuerySolution> solutions = new ArrayList<ViewQuerySolution>();
	private String varName;
	private String uri;
	/**
	 * Stays null until it is set. BatchedFullObjectFetchTransformer leaves it null when the
	 * response has no entity.
	 */
	private ArtifactData artifactData;
	public List<ViewQuerySolution> getSolutions() {
		return solutions;
	}
	public void addSolution(ViewQuerySolution solution) {
		this.solutions.add(solution);
	}
	public String getVarName() {
		return varName;
	}
	public void setVarName(String varName) {
		this.varName = varName;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public ArtifactData getArtifactData() {
		return artifactData;
	}
	public void setArtifactData(ArtifactData artifactData) {
		this.artifactData = artifactData;
	}

}

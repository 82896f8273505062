/*
 * Holds one revision record of a versioned resource: creator, change-set title and URL, creation
 * time text, concept and revision URLs, an optional bound artifact concept and neighbor URL, and
 * links to the previous and next revision. The link fields only store references, so a caller
 * building a chain must set both sides itself. Equality and hashing rest on the concept and
 * revision URLs alone. The creation time string is parsed lazily into a cached Date, and
 * setCreationTime clears that cache.
 */
package com.ibm.rdm.fronting.server.common.history;

import com.google.common.base.Throwables;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;

import java.text.ParseException;
import java.util.Date;

public class VvcRevision implements Comparable<Object>{

	public static enum RevisionState { IN_PROGRESS, COMMITTED, COMPLETED } 
	
	private RevisionState state;
	private String creatorName;
	private String changeSetTitle;
	private String creationTime;
	private String conceptUrl;
	private String revisionUrl;
	private String changeSetUrl;
	private String boundArtifactConceptUrl;
	private String neighborOf;
	private VvcRevision predecessor;
	private VvcRevision successor;
	/**
	 * Cache for parseCreationTimeToDate. Null means either nothing has been parsed yet or there is
	 * no creation time, and setCreationTime resets it so a stale Date is not returned.
	 */
	private Date creationTimeParsedToDate;
	
	
	public VvcRevision() {
		
	}
	
	
	public VvcRevision(String creatorName, String conceptUrl,
			String boundArtifactConcept, String revisionUrl, String changeSetTitle, String creationTime, RevisionState state, VvcRevision predecessor,VvcRevision successor, String changeSetUrl) {
		this.creatorName = creatorName != null ? creatorName.replace("\\", "") : null;
		this.conceptUrl = conceptUrl != null ? conceptUrl.replace("\\", "") : null;
		this.revisionUrl = revisionUrl != null ? revisionUrl.replace("\\", "") : null;
		this.changeSetUrl = changeSetUrl != null ? changeSetUrl.replace("\\", "") : null;
		this.state=state;
		this.changeSetTitle = changeSetTitle;
		this.predecessor=predecessor;
		this.successor=successor;
		this.creationTime = creationTime;
		this.boundArtifactConceptUrl = boundArtifactConcept;
	}
	
	
	
	/**
	 * Delegates with a null bound artifact concept, so isForBinding returns false for the result.
	 */
	public VvcRevision(String creatorName, String conceptUrl, String revisionUrl, String changeSetTitle, String creationTime, RevisionState state, VvcRevision predecessor, VvcRevision successor, String changeSetUrl) {
		this(creatorName, conceptUrl, null, revisionUrl, changeSetTitle, creationTime, state, predecessor, successor, changeSetUrl);
	}
	
	public void setPredecessor(VvcRevision predecessor) {
		this.predecessor = predecessor;
	}
	
	public void setSuccessor(VvcRevision successor) {
		this.successor = successor;
	}
	
	public RevisionState getState() {
		return this.state;
	}
	
	public String getCreatorName() {
		return this.creatorName;
	}
	
	
	public String getChangeSetTitle() {
		return this.changeSetTitle;
	}
	
	public String getCreationTime() {
		return this.creationTime;
	}

	/**
	 * Parses creationTime with the XSD date format from DateFormatterUtil on the first call and
	 * returns the cached Date on later calls. It returns null while creationTime is null, and a
	 * ParseException is rethrown unchecked through Throwables.propagate.
	 */
	public Date parseCreationTimeToDate() {
		if(this.creationTimeParsedToDate == null && creationTime != null)
		try {
			this.creationTimeParsedToDate = DateFormatterUtil.getXSDDateFormat().parse(this.creationTime);
		} catch (ParseException e) {
			Throwables.propagate(e);
		}
		return this.creationTimeParsedToDate;
	}
	
	public String getConceptUrl() {
		return this.conceptUrl;
	}
	
	public String getRevisionUrl() {
		return this.revisionUrl;
	}
	
	public void setState(RevisionState state) {
		this.state = state;
	}
	
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	
	
	public void setChangeSetTitle(String changeSetTitle) {
		this.changeSetTitle = changeSetTitle;
	}
	
	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
		this.creationTimeParsedToDate = null;
	}
	
	public void setConceptUrl(String conceptUrl) {
		this.conceptUrl = conceptUrl;
	}
	
	
	public void setRevisionUrl(String revisionUrl) {
		this.revisionUrl = revisionUrl;
	}
	
	
	public void setChangeSetUrl(String changeSetUrl) {
		this.changeSetUrl = changeSetUrl;
	}
	
	public void setBoundArtifactConcept(String boundArtifactConcept) {
		this.boundArtifactConceptUrl = boundArtifactConcept;
	}
	
	public void setNeighborOf(String neighborOfUrl) {
		this.neighborOf = neighborOfUrl;
	}
	
	public VvcRevision getPredecessor() {
		return this.predecessor;
	}
	
	public VvcRevision getSuccessor() {
		return this.successor;
	}
	
	public String getChangeSetUrl() {
		return this.changeSetUrl;
	}


	public String getBoundArtifactConcept() {
		return this.boundArtifactConceptUrl;
	}


	public String getNeighborOf() {
		return neighborOf;
	}

	/**
	 * True only for a non-null, non-empty bound artifact concept URL.
	 */
	public boolean isForBinding() {
		if(boundArtifactConceptUrl != null && boundArtifactConceptUrl.length() > 0)
			return true;
		return false;
	}


	@Override
	public boolean equals(Object obj) {
		// The exact-class check means a subclass instance never equals a VvcRevision. Two
		// revisions match when their concept URLs and their revision URLs are each equal or both
		// null.
		if((obj == null) || (obj.getClass() != VvcRevision.class)) return false;
			VvcRevision vobj = (VvcRevision) obj;
			if(this.conceptUrl == null && vobj.conceptUrl != null)
				return false;
			if(this.conceptUrl != null && vobj.conceptUrl == null)
				return false;
			if(this.conceptUrl != null && !this.conceptUrl.equals(vobj.conceptUrl))
				return false;
			return this.revisionUrl == null ? vobj.revisionUrl == null : this.revisionUrl.equals(vobj.revisionUrl);
	}


	/**
	 * Returns 0 exactly when equals holds and 1 otherwise, so it reports sameness but gives no
	 * ordering.
	 */
	@Override
	public int compareTo(Object o) {
		return equals(o) ? 0 : 1;
	}


	/**
	 * Uses the same two fields that equals compares, so equal revisions share a hash. For example,
	 * with both URLs null the result is 31*(31*1+0)+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((conceptUrl == null) ? 0 : conceptUrl.hashCode());
		result = prime * result
				+ ((revisionUrl == null) ? 0 : revisionUrl.hashCode());
		return result;
	} 
}

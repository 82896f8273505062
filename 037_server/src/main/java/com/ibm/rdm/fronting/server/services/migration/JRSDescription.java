package com.ibm.rdm.fronting.server.services.migration;

/**
 * The metadata the Jazz Requirements Server describes for one revision of a resource: who
 * created it, who last changed it, and whether it is archived ("true" or "false").
 */
public class JRSDescription {

	private String creator;
	private String contributor;
	/**
	 * Kept as the text read, not parsed to a boolean; the parser fills in "false" when it is
	 * absent.
	 */
	private String archived;

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getContributor() {
		return contributor;
	}

	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	public String getArchived() {
		return archived;
	}

	public void setArchived(String archived) {
		this.archived = archived;
	}
}

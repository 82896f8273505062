package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Holds the prefix of one requirement that a Discussion is associated with; it stays null until
 * set.
 */
public class DiscReq {

	/**
	 * The ID of the the requirement related to Discussion
	 */
	private String m_sDiscReqPrefix;

	/**
	 * The GUID of the requirement related to Discussion
	 */
	private String m_sDiscReqGuid;

	/**
	 * This method gets the ID of the requirement related to Discussion
	 * 
	 * @return A String holding the ID of the requirement related to Discussion.
	 */
	public String getDiscReqPrefix() {
		return m_sDiscReqPrefix;
	}

	/**
	 * This method sets the the ID of the requirement related to Discussion
	 * 
	 * @param sDiscReqPrefix
	 */
	public void setDiscReqPrefix( String sDiscReqPrefix) {
		this.m_sDiscReqPrefix = sDiscReqPrefix;
		return;
	}

	/**
	 * The GUID is kept apart from the prefix and is set on its own. Either one may be null while
	 * the other is set.
	 */
	public String getDiscReqGuid() {
		return m_sDiscReqGuid;
	}

	public void setDiscReqGuid(String sDiscReqGuid) {
		this.m_sDiscReqGuid = sDiscReqGuid;
	}

}

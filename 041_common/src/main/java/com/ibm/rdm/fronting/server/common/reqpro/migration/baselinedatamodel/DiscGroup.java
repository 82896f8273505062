package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Holds the ID and name of one group that a Discussion is shared with; both fields are null until
 * they are set.
 */
public class DiscGroup {

	/**
	 * The ID of the Discussion group
	 */
	private String	a_sDiscGroupID;
	
	/**
	 * The Name of the Discussion group
	 */
	private String	a_sDiscGroupName;
	
	/**
	 * This method gets the ID of the Discussion group
	 * 
	 * @return A String holding the ID of the Discussion group.
	 */
	public String getDiscGroupID(){
		return a_sDiscGroupID;
	}
	
	/**
	 * This method gets the Name of the Discussion group
	 * 
	 * @return A String holding the Name of the Discussion group.
	 */
	public String getDiscGroupName(){
		return a_sDiscGroupName;
	}

	/**
	 * This method sets the ID of the Discussion group
	 * 
	 * @param sDiscGroupID
	 */
	public void setDiscGroupID( String sDiscGroupID) {
		// The ID is stored as given, including null or empty values. Nothing ties it to the name,
		// so a group can hold an ID with no name.
		this.a_sDiscGroupID = sDiscGroupID;
		return;
	}
	
	/**
	 * This method sets the Name of the Discussion group
	 * 
	 * @param sDiscGroupName
	 */
	public void setDiscGroupName( String sDiscGroupName) {
		this.a_sDiscGroupName = sDiscGroupName;
		return;
	}

}

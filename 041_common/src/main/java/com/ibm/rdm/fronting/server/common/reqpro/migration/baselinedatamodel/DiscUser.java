package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Holds the ID and name of one user or user group that a Discussion is shared with or was read by;
 * both fields are null until set.
 */
public class DiscUser {

	/**
	 * The ID of the user or user group related to Discussion
	 */
	private String	a_sDiscUserID;
	
	/**
	 * The Name of the user or user group related to Discussion
	 */
	private String	a_sDiscUserName;
	
	/**
	 * This method gets the ID of the user or user group related to Discussion
	 * 
	 * @return  A String holding the ID of the user or user group related to Discussion.
	 */
	public String getDiscUserID(){
		return a_sDiscUserID;
	}
	
	/**
	 * This method gets the Name of the user or user group related to Discussion
	 * 
	 * @return A String holding the Name of the user or user group related to Discussion.
	 */
	public String getDiscUserName(){
		return a_sDiscUserName;
	}

	/**
	 * This method sets the ID of the user or user group related to Discussion
	 * 
	 * @param sDiscUserID
	 */
	public void setDiscUserID( String sDiscUserID) {
		// One class serves both users and user groups, so nothing in an entry says which kind it
		// is. The Discussion list the entry sits in is the only thing that tells what it means.
		this.a_sDiscUserID = sDiscUserID;
		return;
	}
	
	/**
	 * This method sets the Name of the user or group related to Discussion
	 * 
	 * @param sDiscUserName
	 */
	public void setDiscUserName( String sDiscUserName) {
		// The name is stored as given, null included, and is not checked against the ID.
		this.a_sDiscUserName = sDiscUserName;
		return;
	}

	
}

/*
 * Holds a requirement ID together with an object string. Both are set once in the constructor and
 * can afterwards only be read through the getters.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

public class RequirementRRCResourceData {
	private final String requirementID;
	private final String requirementObject;
	
	public RequirementRRCResourceData(String requirementID, String requirementObject) {
		super();
		this.requirementID = requirementID;
		this.requirementObject = requirementObject;
	}
	public String getRequirementID() {
		return requirementID;
	}
	public String getRequirementObject() {
		return requirementObject;
	}
	
	
	
}

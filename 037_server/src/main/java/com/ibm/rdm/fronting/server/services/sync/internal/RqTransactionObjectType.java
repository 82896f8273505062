package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Enumeration that represents the type of data structure that can have transactions performed against it.
 */
public enum RqTransactionObjectType {

	/**
	 * Each constant carries the lower-case name that getName returns.
	 */
	PROJECTS("project"),
	REQUIREMENTS("requirement"),
	PACKAGES("package"),
	REQUIREMENT_TYPES("requirementtype"),
	ATTRIBUTES("attribute");
	
	private final String name;
	
	private RqTransactionObjectType(String objectName) {
		this.name = objectName;
	}
	
	/**
	 * Returns the name of this Rq Transaction Object Type. 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	
}

/*
 * Names two link kinds, ImplementedBy and ValidatedBy, with no further data.
 */
package com.ibm.rdm.fronting.server.common;

public enum OSLCLinkType {

	ImplementedBy,
	ValidatedBy;
	
	private OSLCLinkType() {
	}
	

}

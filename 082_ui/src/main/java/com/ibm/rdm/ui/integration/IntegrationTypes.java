/*
 * Typed constants for integration kinds, each pairing an integer code with a name; the private
 * constructor limits instances to the constants declared here.
 */
package com.ibm.rdm.ui.integration;

public class IntegrationTypes {
	private int  intCode;
	private final String name;
	
	
	public static final int REQUISITEPRO_ID = 0;
	
	private IntegrationTypes (int id, String name) {
		intCode = id;
		this.name = name;
	}

	
	/*
	 * Integrations
	 */
	public static final IntegrationTypes RequisitePro = new IntegrationTypes(REQUISITEPRO_ID, "RequisitePro");
	
	
	public int getIntCode() {
		return intCode;
	}
	
	public String getName() {
		return name;
	}
}

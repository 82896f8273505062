/*
 * Describes one filter argument: its name, whether it is required, and whether it keeps all values
 * or only the first.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

public class Parameter {
	/**
	 * Package-private fields, read directly by CALMFilterServiceInternal.
	 */
	String name;
	boolean required;
	boolean isList;
	
	public Parameter(String name, boolean required) {
		this(name, required, false);
	}
	public Parameter(String name, boolean required, boolean isList) {
		this.name = name;
		this.required = required;
		this.isList = isList;
	}
}

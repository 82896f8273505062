package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.ibm.rdm.fronting.server.common.diff.IRDFChange;

/**
 * A change that can be returned when diffing the properties of a wrapper resource.
 */
public interface IWrapperResourceValueChange extends IRDFChange{
	
	/**
	 * @return the 'From' value
	 */
	public String getFrom();
	
	/**
	 * @return the 'To' value
	 */
	public String getTo();
	
}

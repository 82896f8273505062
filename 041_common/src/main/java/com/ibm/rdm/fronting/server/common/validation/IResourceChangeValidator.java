package com.ibm.rdm.fronting.server.common.validation;

import java.util.List;

import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;

/**
 * This class will be responsible for validating changes.
 * 
 *
 */
public interface IResourceChangeValidator {
	
	/**
	 * Checks a described set of resource changes and returns one error per rejected change.
	 */
	public abstract List<ValidationError> validateChanges(IResourceDiffDescriptor diffDescriptor);

}

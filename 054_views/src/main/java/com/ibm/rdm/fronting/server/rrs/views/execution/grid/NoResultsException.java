package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

/**
 * This exception is thrown by query transformers to indicate that no results can 
 * possibly be returned and hence the transformation process should be halted.
 */
public class NoResultsException extends ViewExecutionException {

	/**
	 * NoResultsException is checked, so transformers have to declare it and callers have to handle
	 * it.
	 */
	private static final long serialVersionUID = -3027492796778309671L;

}

/*
 * Abstract checked base for the view-execution exceptions; it cannot be thrown directly.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

public abstract class ViewExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

}

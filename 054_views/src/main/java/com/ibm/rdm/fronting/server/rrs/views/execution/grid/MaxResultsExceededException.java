/*
 * Checked view-execution exception with no fields or message of its own.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

public class MaxResultsExceededException extends ViewExecutionException {

	private static final long serialVersionUID = -7577844339258767764L;

}

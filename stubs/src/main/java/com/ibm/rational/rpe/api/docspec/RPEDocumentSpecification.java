/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): a document specification, the unit the engine generates documents from.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEDocumentSpecification {

	private final RPERuntime runtime = new RPERuntime();

	public RPERuntime getRuntime() {
		return runtime;
	}
}

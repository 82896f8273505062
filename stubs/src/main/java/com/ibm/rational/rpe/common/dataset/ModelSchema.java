/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the kinds of data source a template reads (the "type" property of a data source).
 * The values are assumed from the names: no file of the program shows the engine's own values.
 */
package com.ibm.rational.rpe.common.dataset;

public class ModelSchema {

	/** A data source read as XML from a URI. */
	public static final String TYPE_GENERIC = "Generic"; //$NON-NLS-1$

	/** A data source read from a REST service. */
	public static final String TYPE_REST = "REST"; //$NON-NLS-1$

	private ModelSchema() {
	}
}

/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): a document specification, the unit the engine generates documents from.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Property;

import java.util.ArrayList;
import java.util.List;

public class RPEDocumentSpecification {

	private final RPERuntime runtime = new RPERuntime();
	private final List<Property> properties = new ArrayList<Property>();

	/**
	 * @return the specification's own properties (its name, description ...), changeable
	 */
	public List<Property> getProperties() {
		return properties;
	}

	public RPERuntime getRuntime() {
		return runtime;
	}
}

/*
 * A single no-argument hook, optimise, that implementers run to apply their own optimisation step.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution;

public interface Optimisation {
	public void optimise();
}

package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;

import java.util.List;

/**
 * this transforms a list of solutions in some way (for example adds some data
 * to it)
 */
public interface ViewQuerySolutionTransformer {
	/**
	 * Changes the given list in place rather than returning a new one.
	 */
	public void transform(List<ViewQuerySolution> solutions);
}

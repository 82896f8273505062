package com.ibm.rdm.fronting.server.services.types.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.List;

/**
 * The job of the IBaselineTypeSystemLoader is to find all the type versions in a particular baseline. 
 * This interface makes it possible to plug in an appropriate implementation. 
 */
public interface IBaselineTypeSystemLoader {

	/**
	 * Appends the fronting URL of each type revision in the baseline to typeUrls; the list is
	 * filled in place, not replaced.
	 */
	public abstract void collectProjectTypesFromBaseline(IInternalHttpServiceExecutionContext context, String baselineUrl, List<String> typeUrls) throws Exception;

}

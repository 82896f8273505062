package com.ibm.rdm.fronting.server.services.types.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * Implementations return a map from head type URL to the revision held in the baseline.
 */
public interface IBaselineTypeSystemVersionCache {

	/**
	 * Return the baseline versions for a given stream or baseline.
	 */
	public abstract BaselineTypeSystemVersionCache.BaselineVersions getBaselineVersions(IInternalHttpServiceExecutionContext context,
			String baseline);

}

/*
 * Declares the contributor lookup and a read-only view of one contributor: its item id, state id
 * and functional flag.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IContributorService {
	public interface IContributor {
		String getItemId();

		String getStateId();
		
		boolean isFunctional();
	}
	
	IContributor getContributor(IInternalHttpServiceExecutionContext context, String user, boolean functional) throws Exception;
}

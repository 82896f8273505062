/*
 * Contract for writing a compact rendering of a resource into the response for a given HTTP
 * method; implementations may throw for methods they do not support.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface ICompactRenderer {

	public void handle(String method, ICompactResourceInfo compactResourceInfo,
			IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception;

}

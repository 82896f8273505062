/*
 * Builds a filter for one request and for the project-area URL that scopes it.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface FilterFactory {
	Filter createFilter(IInternalHttpServiceExecutionContext context, String resourceContextUrl);
}

/*
 * Pairs a request test with a renderer builder: the handler calls appliesToRequest on each factory
 * in turn and calls create only on the first that accepts.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface ICompactRendererFactory {

	boolean appliesToRequest(IInternalHttpServiceExecutionContext context, String method);

    /**
     * Create a renderer for the given compact resource.
     */
    ICompactRenderer create(IInternalHttpServiceExecutionContext context,
            ICompactResourceInfo compactResourceInfo);

}

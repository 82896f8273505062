/*
 * Runs a SPARQL query within a request context; isHead flags a HEAD request, and bad syntax
 * surfaces as InvalidQuerySyntax.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;

public interface IQueryService
{
    public QueryResults querySparql(String sparql, IInternalHttpServiceExecutionContext context, boolean isHead) throws InvalidQuerySyntax, IOException;
}

/*
 * Lets an object render itself as SPARQL text for a visitor Context.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.rql.expr.visitor.Context;

public interface SparqlGenerator
{
	String toSparql(Context context);
}

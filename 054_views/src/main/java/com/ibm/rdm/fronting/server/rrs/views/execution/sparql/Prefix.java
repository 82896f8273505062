/*
 * A SparqlGenerator whose toSparql ignores the context and returns the prefix block from ViewNs.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.rql.expr.visitor.Context;

public class Prefix implements SparqlGenerator {

	public Prefix() {
	}
	
	public String toSparql(Context context) {
	    return ViewNs.getPrefixBlock();
	}
}

package com.ibm.rdm.rql.expr.visitor;

import com.ibm.rdm.rql.expr.Params;

/**
 * Used as a visitor context, often to hold state in between rql visits
 *
 */
public interface Context {
	public Params getParams();
}

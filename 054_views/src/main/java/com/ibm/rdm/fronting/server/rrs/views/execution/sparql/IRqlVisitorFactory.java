/*
 * Supplies RqlVisitor instances through a single no-argument create method.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public interface IRqlVisitorFactory {

	public RqlVisitor create();

}

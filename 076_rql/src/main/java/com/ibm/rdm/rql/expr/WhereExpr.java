/*
 * The query's filter clause, built on the compound-operator node type. It adds only visitor
 * routing and printing, so visitors and the pretty printer reach it through visitWhere.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.op.CompoundOp;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class WhereExpr extends CompoundOp {

	public WhereExpr( Model model ){
		super(model);
	}

	public WhereExpr( Model model, Resource node ){
		super(model, node);
	}

	@Override
	public Object accept( Context ctx, RqlVisitor visitor ){
		return visitor.visitWhere(ctx, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitWhere(defaultContext, this);
	}

	
}

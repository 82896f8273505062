/*
 * Represents an operator tagged "is" that carries only the operands and the negation flag
 * inherited from Op. Both constructors write the tag, and visiting or printing dispatches to
 * visitIsOp.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class IsOp extends Op {
	protected static final String OP_TYPE = "is"; 
	
	public IsOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public IsOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitIsOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitIsOp(defaultContext, this);
	}	
}

/*
 * Represents a logical "and" node stored as an RDF resource, with its operands kept in the
 * sequence managed by CompoundOp. Printing and visiting both dispatch to the visitor's
 * and-specific method.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class AndOp extends CompoundOp {
	protected static final String OP_TYPE = "and";
	
	/**
	 * A new node is tagged "and" so that Op.create can later rebuild it as an AndOp.
	 */
	public AndOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public AndOp(Model model, Resource resource) {
		super(model, resource);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitAndOp(defaultContext, this);
	}
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitAndOp(context, this);
	}
}

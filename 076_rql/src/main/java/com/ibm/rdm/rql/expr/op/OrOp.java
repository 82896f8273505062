/*
 * Represents a logical "or" node whose operands are kept in the RDF sequence managed by
 * CompoundOp. A new node is tagged "or" so that Op.create can rebuild it, and visiting dispatches
 * to visitOrOp.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class OrOp extends CompoundOp {
	protected static final String OP_TYPE = "or";
	
	public OrOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public OrOp(Model model, Resource resource) {
		super(model, resource);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitOrOp(defaultContext, this);
	}
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitOrOp(context, this);
	}
}

/*
 * Wraps an RDF resource tagged "exists" as an operator. Both constructors write that tag, so a
 * resource loaded from an existing model gets it as well. Visiting and printing route to
 * visitExistsOp.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class ExistsOp extends Op {
	protected static final String OP_TYPE = "exists";
	
	public ExistsOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public ExistsOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitExistsOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitExistsOp(defaultContext, this);
	}	
}

/*
 * Fallback operator that Op.create builds when a resource's op string matches no known subclass.
 * Neither constructor writes an op tag, so the type string the resource already holds is kept.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class GenericOp extends Op {

	public GenericOp(Model model) {
		super(model);
	}

	public GenericOp(Model model, Resource resource, String op) {
		super(model, resource);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitGenericOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitGenericOp(defaultContext, this);
	}	
}

/*
 * Represents an operator tagged "format" over an RDF resource. It adds no properties beyond those
 * inherited from Op, and visitors and the pretty printer handle it through visitFormatOp.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class FormatOp extends Op {
	protected static final String OP_TYPE = "format";
	
	public FormatOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public FormatOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitFormatOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitFormatOp(defaultContext, this);
	}
}

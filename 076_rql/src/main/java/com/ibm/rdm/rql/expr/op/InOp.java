/*
 * Represents an operator tagged "in" that carries one extra boolean flag, stored as the all
 * property. isAll treats only the exact text "true" as set. A missing property, or other text such
 * as "TRUE", reads as false.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class InOp extends Op {
	protected static final String OP_TYPE = "in"; 
	private static final String ALL_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.ALL;
	
	public InOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public InOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	public boolean isAll() {
		String all = getStringProperty(ALL_P);
		if (all != null && all.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setAll(boolean b) {
		setProperty(ALL_P, Boolean.valueOf(b));
	}
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitInOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitInOp(defaultContext, this);
	}	
	
}

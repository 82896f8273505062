/*
 * Models a conditional whose condition and consequence are each another operator, linked from this
 * resource through the if and then properties. The getters rebuild the linked resources into
 * concrete Op subclasses via Op.create, and return null when the property is absent. The two
 * model-only constructors create a new blank resource; the resource-taking constructor leaves the
 * existing op tag as it is.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class IfThenOp extends Op {
	protected static final String OP_TYPE = "ifthen";
	
	private static final String IF_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.IF;
	private static final String THEN_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.THEN;

	public IfThenOp(Model model) {
		super(model, model.createResource());
		setOp(OP_TYPE);
	}

	
	/**
	 * Tags the new node before linking the two branches, so that Op.create recognizes it as
	 * ifthen.
	 */
	public IfThenOp(Model model, Op ifExpr, Op then) {
		super(model, model.createResource());
		
		setOp(OP_TYPE);
		setIf(ifExpr);
		setThen(then);
	}

	public IfThenOp(Model model, Resource resource) {
		super(model, resource);
	}

	public Op getIf() {
		Resource resource = (Resource) getProperty(IF_P);
		return resource == null? null : Op.create(model, resource);
	}

	public void setIf(Op ifExpr) {
		setProperty(IF_P, ifExpr == null? null : ifExpr.getResource());
	}

	public void setThen(Op then) {
		setProperty(THEN_P, then.getResource());
	}
	
	public Op getThen() {
		Resource resource = (Resource) getProperty(THEN_P);
		return resource == null? null : Op.create(model, resource);
	}

	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitIfThen(defaultContext, this);
	}	

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitIfThen(context, this);
	}
}

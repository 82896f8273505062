/*
 * Models a range test as an RDF-backed operator tagged "between", with the lower and upper bounds
 * stored as two separate properties. The getters return the bounds as raw RDF nodes, while the
 * setters take strings. Visitors and the pretty printer both reach it through visitBetweenOp.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class BetweenOp extends Op {
	protected static final String OP_TYPE = "between";
	
	/**
	 * Full property URIs are built by appending the Prop names to the rql namespace prefix that
	 * every operator in this package shares.
	 */
	private static final String LOWER_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LOWER;
	private static final String UPPER_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.UPPER;
	
	public BetweenOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public BetweenOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	public RDFNode getLower() {
		return getProperty(LOWER_P);
	}
	
	public void setLower(String sv) {
		setProperty(LOWER_P,sv);
	}

	public RDFNode getUpper() {
		return getProperty(UPPER_P);
	}
	
	public void setUpper(String sv) {
		setProperty(UPPER_P,sv);
	}
	
	
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitBetweenOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitBetweenOp(defaultContext, this);
	}	
}

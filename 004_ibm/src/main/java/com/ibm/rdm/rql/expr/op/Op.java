/*
 * Base for query operators whose parts are stored as properties of a root RDF resource: the
 * operator name, a negation flag and two operands, e1 and e2, each under a fixed property URI. The
 * optional flag is the exception: it lives only in the Java object and is never written to the
 * model. create reads the stored operator name and builds the matching subclass around the same
 * resource. Names it does not know fall back to a GenericOp that carries the name.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.RqlExpr;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.List;

public abstract class Op extends RqlExpr {
	
	/**
	 * Property URIs under which each operator part is read from and written to the root resource.
	 */
	private static final String OP_P  = "http://www.ibm.com/xmlns/rdm/rql/op";
	private static final String NOT_P = "http://www.ibm.com/xmlns/rdm/rql/not";
	private static final String E1_P  = "http://www.ibm.com/xmlns/rdm/rql/e1";
	private static final String E2_P  = "http://www.ibm.com/xmlns/rdm/rql/e2";

	/**
	 * Not written to the model, unlike the other parts, so it is not carried by the RDF resource
	 * itself.
	 */
	private boolean optional;
	
	
	
	public static Op create(Model model, Resource root) {
		Op op = null;
		String o = getOp(model, root);
		// Exact, case-sensitive match: for example "AND" matches none of these and becomes a
		// GenericOp named "AND".
		if (o.equals("links"))
			op = new LinksOp(model, root);
		else if (o.equals("member"))
			op = new MemberOp(model, root);
		else if (o.equals("is"))
			op = new IsOp(model, root);
		else if (o.equals("in"))
			op = new InOp(model, root);
		else if (o.equals("matches"))
			op = new MatchesOp(model, root);
		else if (o.equals("exists"))
			op = new ExistsOp(model, root);
		else if (o.equals("unassigned"))
			op = new UnassignedOp(model, root);
		else if (o.equals("between"))
			op = new BetweenOp(model, root);
		else if (o.equals("format"))
			op = new FormatOp(model, root);
		else if (o.equals("roles"))
			op = new RolesOp(model, root);
		else if (o.equals("and"))
			op = new AndOp(model, root);
		else if (o.equals("or"))
			op = new OrOp(model, root);
		else if (o.equals("ifthen"))
			op = new IfThenOp(model, root);
		else
			op = new GenericOp(model, root, o);
		return op;
	}


	protected Op(Model model) {
		super(model);
	}
	
	
	protected Op(Model model, Resource root) {
		super(model, root);
	}

	
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	
	
	public boolean isOptional() {
		return optional;
	}
	
	
	public static String getOp(Model model, Resource root) {
		return getStringProperty(model, root, OP_P);
	}
	
	public String getOp() {
		return getStringProperty(OP_P);
	}

	
	public void setOp(String o) {
		setProperty(OP_P, o);
	}

	/**
	 * Only the exact text "true" counts; a missing value (null) or any other text reads as false.
	 */
	public boolean isNot() {
		String n = getStringProperty(NOT_P);
		return Boolean.TRUE.toString().equals(n);
	}

	public void setNot(boolean not) {
		// Stored as the text "true" or "false", which is the form isNot compares against.
		setProperty(NOT_P, String.valueOf(not));
	}
	
	/**
	 * Toggles by reading and then writing, so an operator with no stored flag ends up with "true".
	 */
	public void not() {
		setNot(!isNot());
	}
	
	/**
	 * Wraps whatever node e1 currently holds, without checking what kind of node it is.
	 */
	public FieldValue getE1AsField() {
		return new FieldValue(this.model, getE1());
	}

	public String getE1AsString() {
		return getStringProperty(E1_P);
	}

	
	public RDFNode getE1() {
		return getProperty(E1_P);
	}


	public void setE1(RDFNode e1) {
		setProperty(E1_P,  e1);
	}
	
	
	public void setE1(FieldValue fv) {
		setProperty(E1_P,  fv.getNode());
	}
	
	
	public void setE1(String e1) {
		setProperty(E1_P,  e1);
	}
	
	
	public RDFNode getE2() {
		return getProperty(E2_P);

	}

	

	public String getE2AsString() {
		return getStringProperty(E2_P);
	}

	

	public FieldValue getE2AsField() {
		return new FieldValue(this.model, getE2());
	}
	

	public void setE2(RDFNode e1) {
		setProperty(E2_P,  e1);
	}
	
	
	public void setE2(FieldValue fv) {
		setProperty(E2_P,  fv.getNode());
	}

	
	public void setE2(String e2) {
		setProperty(E2_P,  e2);
	}

	
	/**
	 * Returns a list containing just this operator
	 * @return
	 */
	public List<Op> getOps() {
		// A new one-element list is built on every call, so a caller that changes it does not
		// affect this operator.
		ArrayList<Op> ops = new ArrayList<Op>();
		ops.add(this);
		return ops;
	}
	
	public abstract String toString();


}

/*
 * Base for every RQL operator: each instance wraps an RDF resource in a Jena model and stores its
 * state as rql properties, namely an op string, a not flag and two operands, e1 and e2. The static
 * create method reads the op string from a resource and builds the matching subclass. Subclasses
 * must therefore write their OP_TYPE for this dispatch to find them again. The optional flag
 * exists only on the Java object and is not written to the model.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.RqlExpr;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.obj.Prop;

import java.util.ArrayList;
import java.util.List;

public abstract class Op extends RqlExpr {
	private static final String OP_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OP;
	private static final String NOT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.NOT;
	private static final String E1_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.E1;
	private static final String E2_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.E2;

	/**
	 * Because this flag lives only in memory, an Op rebuilt by create from the same resource
	 * starts with optional set to false.
	 */
	private boolean optional;
	
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	
	public boolean isOptional() {
		return optional;
	}
	
	/**
	 * Compares the stored op string against each known subclass tag in turn and falls back to
	 * GenericOp for any other value. For example, a resource whose op is "or" becomes an OrOp. The
	 * op string must be present, because equals is called on it directly.
	 */
	public static Op create(Model model, Resource resource) {
		Op opObj = null;
		
		String op = getOp(model, resource);

		
		if (op.equals(LinksOp.OP_TYPE)) {
			opObj = new LinksOp(model, resource);
		} else if (op.equals(MemberOp.OP_TYPE)) {
			opObj = new MemberOp(model, resource);
		} else if (op.equals(IsOp.OP_TYPE)) {
			opObj = new IsOp(model, resource);
		} else if (op.equals(InOp.OP_TYPE)) {
			opObj = new InOp(model, resource);
		} else if (op.equals(MatchesOp.OP_TYPE)) {
			opObj = new MatchesOp(model, resource);
		} else if (op.equals(ExistsOp.OP_TYPE)) {
			opObj = new ExistsOp(model, resource);
		} else if (op.equals(BetweenOp.OP_TYPE)) {
			opObj = new BetweenOp(model, resource);
		} else if (op.equals(FormatOp.OP_TYPE)) {
			opObj = new FormatOp(model, resource);
		} else if (op.equals(RolesOp.OP_TYPE)) {
			opObj = new RolesOp(model, resource);
		} else if (op.equals(AndOp.OP_TYPE)) {
			opObj = new AndOp(model, resource);
		} else if (op.equals(OrOp.OP_TYPE)) {
			opObj = new OrOp(model, resource);
		} else if (op.equals(IfThenOp.OP_TYPE)) {
			opObj = new IfThenOp(model, resource);
		} else if (op.equals(LinkOp.OP_TYPE)) {
			opObj = new LinkOp(model, resource);
		} else {
			opObj = new GenericOp(model, resource, op);
		}
		
		return opObj;
	}
	
	protected Op(Model model) {
		super(model);
	}

	protected Op(Model model, Resource resource) {
		super(model, resource);
	}

	
	public static String getOp(Model model, Resource resource) {
		return getStringProperty(model, resource, OP_P);
	} 
	
	
	public String getOp() {
		return getStringProperty(OP_P);
	} 
	
	public void setOp(String op) {
		setProperty(OP_P,op);
	} 
	
	/**
	 * Only the exact text "true" counts as negated, so a missing property reads as false. setNot
	 * stores the boolean as text, and not() toggles the flag by reading it and writing back the
	 * opposite.
	 */
	public boolean isNot() {
		String notValue = getStringProperty(NOT_P);
		return Boolean.TRUE.toString().equals(notValue);
	}
	
	public void setNot(boolean b) {
		setProperty(NOT_P, String.valueOf(b));
	}
	
	public void not() {
		setNot(!isNot());
	}	
	
	public FieldValue getE1AsField() {
		return new FieldValue(model, getE1());
	}
	
	public String getE1AsString() {
		return getStringProperty(E1_P);
	}
	
	public RDFNode getE1() {
		return getProperty(E1_P);
	} 
	
	public void setE1(RDFNode e1) {
		setProperty(E1_P, e1);
	}

	public void setE1(FieldValue fv) {
		setProperty(E1_P, fv.getNode());
	}
	
	public void setE1(String e1) {
		setProperty(E1_P, e1);
	}

	public RDFNode getE2() {
		return getProperty(E2_P);
	} 

	public String getE2AsString() {
		return getStringProperty(E2_P);
	} 
	
	public FieldValue getE2AsField() {
		return new FieldValue(model, getE2());
	} 
	
	public void setE2(RDFNode e2) {
		setProperty(E2_P, e2);
	}


	public void setE2(FieldValue fv) {
		setProperty(E2_P, fv.getNode());
	}
	
	public void setE2(String e2) {
		setProperty(E2_P, e2);
	}
	
	/**
	 * A plain operator reports itself as its only operand; CompoundOp overrides this to return its
	 * sequence members.
	 */
	public List<Op> getOps() {
		ArrayList<Op> ops = new ArrayList<Op>();
		ops.add(this);
		return ops;
	}
	
	@Override
	public abstract String toString();

	
}

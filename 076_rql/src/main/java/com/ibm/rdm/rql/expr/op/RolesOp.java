/*
 * Represents an operator tagged "roles" whose e1 operand points to an RDF sequence of role
 * resources. Role names passed as strings become RoleValue objects and then a new sequence, which
 * is stored as e1. Reading works the other way, wrapping each sequence member in a RoleValue.
 * getRoles returns null when e1 is absent.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.value.RoleValue;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

import java.util.ArrayList;
import java.util.List;

public class RolesOp extends Op {
	protected static final String OP_TYPE = "roles";
	
	public RolesOp(Model model) {
		this(model, (Resource) null);
		setOp(OP_TYPE);
	}

	public RolesOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	public RolesOp(Model model, List<String> roles) {
		super(model);
		setOp(OP_TYPE);
		// The guard means a null list leaves e1 unset.
		if (roles != null) {
			setRoles(roles);
		}
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitRolesOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitRolesOp(defaultContext, this);
	}
	
	public List<RoleValue> getRoles() {
		return fromSeq((Resource) getE1());
	}
	
	public void setRoles(List<String> roles) {
		// Each call builds a new sequence instead of editing the existing one, so two names yield
		// a new two-member sequence stored as e1.
		setE1(toSeq(toRoleValueList(roles)));
	}
	
	private List<RoleValue> toRoleValueList(List<String> roles) {
		if (roles == null) {
			return null;
		}
		
		List<RoleValue> rvs = new ArrayList<RoleValue>();
		for (String role: roles) {
			RoleValue rv = new RoleValue(model, role);
			rvs.add(rv);
		}
		
		return rvs;
	}

	private List<RoleValue> fromSeq(Resource res) {
		if (res == null) {
			return null;
		}
		
		Seq seq = null;
		// A node that is already a Seq is used directly; a plain resource is viewed as a sequence
		// through the model.
		if (res instanceof Seq) {
			seq = (Seq) res;
		} else {
			seq = model.getSeq(res);
		}
		
		List<RoleValue> rvs = new ArrayList<RoleValue>();
		for (NodeIterator it = seq.iterator(); it.hasNext();) {
			Resource roleResource = (Resource) it.next();
			RoleValue rv = new RoleValue(model, roleResource);
			rvs.add(rv);
		}
		
		return rvs;
	}

	private Seq toSeq(List<RoleValue> rvs) {
		Seq seq = model.createSeq();
		
		for (RoleValue rv: rvs) {
			seq.add(rv.getResource());
		}
		
		return seq;
	}
}

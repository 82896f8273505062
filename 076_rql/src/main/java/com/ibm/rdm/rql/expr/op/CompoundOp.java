/*
 * Base for operators whose operands form an ordered list, kept as an RDF sequence on the
 * operator's own resource. Operands can be appended one at a time or replaced as a whole. getOps
 * rebuilds each member into its concrete Op subclass through Op.create.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;

import java.util.ArrayList;
import java.util.List;

public abstract class CompoundOp extends Op {
	public CompoundOp(Model model) {
		super(model);
	}

	public CompoundOp(Model model, Resource resource) {
		super(model, resource);
	}
	
	public void addOp(Op op) {
		toSeq().add(op.getResource());
	}

	@Override
	public List<Op> getOps() {
		List<Op> ops = new ArrayList<Op>();

		// Each member is cast to Resource and passed to Op.create, so it must be a resource that
		// carries an op string.
		Seq exprs = toSeq(model, (Resource) node);
		for (NodeIterator it = exprs.iterator(); it.hasNext();) {
			Resource expr = (Resource) it.next();
			Op op = Op.create(model, expr);
			ops.add(op);
		}
		
		return ops;
	}
	
	public void setOps(List<Op> ops) {
		Seq exprs = toSeq(model, (Resource) node);
		// All statements on the sequence resource are removed first, so the call replaces the
		// operand list instead of appending to it.
		exprs.removeProperties();
		for (Op op: ops) {
			exprs.add(op.getResource());
		}		
	}
}

/*
 * Link option holding a constraint: the Op is stored as its resource in the inherited value
 * property and rebuilt through Op.create on each read, and getConstraintVars reads the variables
 * tested in the if part of an if-then constraint.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.op.IfThenOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.Op;

import java.util.HashSet;
import java.util.Set;

public class ConstraintLinkOption extends LinkOption {
	
	public static final String TYPE = "constraintLinkOption";

	public ConstraintLinkOption(Model model, Resource resource) {
		super(model, resource);
	}
	
	public ConstraintLinkOption(Model model, Op constraint) {
		super(model, TYPE);
		setConstraint(constraint);
	}

	public Op getConstraint() {
		Resource res = (Resource)getValue();
		return res == null ? null : Op.create(model, res);
	}
	
	public void setConstraint(Op op) {
		setValue(op == null ? null : op.getResource());
	}

	@Override
	public String getOptionValueString() {
		Op op = getConstraint();
		// With no constraint the option renders as an empty string rather than a "constrain"
		// clause.
		return op == null ? "" : "constrain " + op.toString(); 
	}
	
	/**
	 * @return
	 *   first operands of the IsOps in the if part of an if-then constraint
	 */
	public Set<String> getConstraintVars() {
		Set<String> vars = new HashSet<String>();
		Op op = getConstraint();
		if (op instanceof IfThenOp) {
			IfThenOp ifThen = (IfThenOp)op; 
			Op ifOp = ifThen.getIf();
			if (ifOp != null) {
				// Only direct operands of the if part are scanned, so deeper IsOps are missed;
				// repeated variables collapse in the set.
				for (Op o : ifOp.getOps()) {
					if (o instanceof IsOp) {
						IsOp isOp = (IsOp)o;
						String var = isOp.getE1AsString();
						vars.add(var);
					}
				}
				return vars;
			}
		}
		return vars;
	}
}

/*
 * Represents a pattern-match operator tagged "matches" that carries a free-form flags string.
 * isTextMatch is true when the flags contain the letter t in either case. For example, "iT" or "t"
 * give true, while null or "i" give false.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class MatchesOp extends Op {
	public static final String MATCHES_OP_TYPE = "http://www.ibm.com/xmlns/rdm/rql/MatchesOp";
	
	protected static final String OP_TYPE = "matches";
	private static final String FLAGS_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.FLAGS;

	public MatchesOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public MatchesOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	public String getFlags() {
		return getStringProperty(FLAGS_P);
	}
	
	public void setFlags(String sv) {
		setProperty(FLAGS_P,sv);
	}
	
	public boolean isTextMatch() {
		String flags = getFlags();
		// The null test keeps a missing flags property from throwing, and lowercasing makes the
		// check ignore case.
		if (flags != null && flags.toLowerCase().contains("t")) {
			return true;
		}
		return false;
	}
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitMatchesOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitMatchesOp(defaultContext, this);
	}	
}

/*
 * Represents the where clause as an RDF sequence of operation resources and rebuilds typed Op
 * objects from them in sequence order. New operations are appended to the end of the sequence.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;

import java.util.ArrayList;
import java.util.List;

import jalvetec.com.ibm.rdm.rql.expr.op.Op;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class WhereExpr extends RqlExpr {
	public WhereExpr(Model model) {
		super(model);
	}

	public WhereExpr(Model model, Resource resource) {
		super(model, resource);
	}

	public void addOp(Op op) {
		toSeq().add(op.getResource());
	}

	public List<Op> getOps() {
		List<Op> ops = new ArrayList<Op>();
		// Reads the sequence straight from this expression's node, which must be a resource or the
		// cast fails.
		Seq exprs = toSeq(model, (Resource)node);
		NodeIterator it = exprs.iterator();
		while (it.hasNext()) {
			Resource expr = (Resource)it.next();
			// Op.create builds a separate Op object for each member resource, and these are
			// returned in the sequence's own order.
			Op op = Op.create(model, expr);
			ops.add(op);
		}
		return ops;
	}
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitWhere(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitWhere(defaultContext, this);
	}
}

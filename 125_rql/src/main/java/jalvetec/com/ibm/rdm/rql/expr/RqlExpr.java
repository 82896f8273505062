/*
 * Base of the RQL expression types, which are RDF-backed objects dispatched to visitors through
 * accept. Every subclass prints itself with one shared pretty printer and a default context that
 * has no parameters.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlPrettyPrinter;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.RdfObj;

public abstract class RqlExpr extends RdfObj {
	/**
	 * Static, so all expressions in the process share a single printer instance.
	 */
	private static RqlVisitor prettyPrinter = new RqlPrettyPrinter();
	/**
	 * Reports no parameters, so toString output is produced without parameter values.
	 */
	protected static Context defaultContext = new Context() {
			@Override
			public Params getParams() {
				return null;
			}
	};

	public RqlExpr() {
		super();
	}

	public RqlExpr(Model model, RDFNode node) {
		super(model, node);
	}

	public RqlExpr(Model model) {
		super(model);
	}

	public abstract Object accept(Context context, RqlVisitor visitor);

	protected RqlVisitor getPrettyPrinter() {
		return prettyPrinter;
	}
}

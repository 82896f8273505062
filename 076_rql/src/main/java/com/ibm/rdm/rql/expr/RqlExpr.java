/*
 * Base for query expression nodes stored in a Jena model. Each subclass routes accept to its own
 * visitor method, and their toString methods share one static pretty printer.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlPrettyPrinter;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.RdfObj;

public abstract class RqlExpr extends RdfObj {

	private static RqlVisitor prettyPrinter = new RqlPrettyPrinter();
	
	/**
	 * Its getParams returns null, so printing through toString runs with no parameter set.
	 */
	protected static Context defaultContext = new Context() {

		@Override
		public Params getParams() {
			return null;
		}
	};

	public RqlExpr(){
		super();
	}
	
	public RqlExpr( Model model, RDFNode node ){
		super(model, node);
	}
	
	public RqlExpr( Model model ){
		super(model);
	}
	
	public abstract Object accept( Context ctx, RqlVisitor visitor );
	
	protected RqlVisitor getPrettyPrinter(){
		return prettyPrinter;
	}
}

/*
 * Holds a query's parameter block as an RDF sequence in a Jena model, one parameter resource per
 * entry. addParam appends entries and getParams reads them back in sequence order as a Params
 * collection. Traversal and printing go through the visitor's visitParamBlock, and the block
 * itself adds no SPARQL text.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

/** e.g.
 * [: 
     $param1: "http://open-services.net/ns/core#title"^^xsd:anyURI;
     $param3: "New York"^^xsd:string;
     $param4: "2010"^^xsd:int;
     $param5: "Max Speed"^^xsd:string;
 * :]
 */
public class ParamBlockExpr extends RqlExpr {
	
	public ParamBlockExpr( Model model ){
		super(model);
	}
	
	public ParamBlockExpr( Model model, Resource node ){
		super(model, node);
	}
	
	/**
	 * Returns empty text, so a parameter block contributes nothing to generated SPARQL.
	 */
	public String toSparql(Context ctx) {
		return "";
	}

	public void addParam( Param param ){
		toSeq().add(param.getResource());
	}
	
	public Params getParams(){
		Params params = new Params(model);
		// With no backing node there is no sequence to read, so an empty Params on the same model
		// is returned.
		if (node==null) return( params );
		for(NodeIterator i = toSeq().iterator(); i.hasNext(); ){
			// Each member is cast to Resource, so a literal in the sequence would throw
			// ClassCastException.
			Resource sub = (Resource)i.next();
			params.add(new Param(model, sub));
		}
		return( params );
	}
	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ){
		return visitor.visitParamBlock(ctx, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitParamBlock(defaultContext, this);
	}

}

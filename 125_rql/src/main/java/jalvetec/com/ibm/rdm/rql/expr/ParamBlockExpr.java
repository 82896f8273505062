/*
 * Models a parameter block as an RDF sequence of parameter resources and turns it back into a
 * Params collection on request. It adds nothing to generated SPARQL and, like the other
 * expressions, prints itself through the shared pretty printer.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.value.Param;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class ParamBlockExpr extends RqlExpr {
	public ParamBlockExpr(Model model) {
		super(model);
	}

	public ParamBlockExpr(Model model, Resource resource) {
		super(model, resource);
	}

	/**
	 * Parameters only supply values to other parts of the query, so the block itself contributes
	 * no SPARQL text.
	 */
	public String toSparql(Context context) {
		return "";
	}

	public void addParam(Param param) {
		toSeq().add(param.getResource());
	}

	public Params getParams() {
		Params params = new Params();
		// A block without an RDF node yields an empty Params rather than failing.
		if (node == null)
			return params;

		NodeIterator it = toSeq().iterator();
		while (it.hasNext()) {
			// Each sequence member must be a resource; a literal member would fail this cast.
			Resource paramResource = (Resource) it.next();
			params.add(new Param(model, paramResource));
		}
		return params;
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitParamBlock(context, this);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitParamBlock(defaultContext, this);
	}
}

/*
 * Fallback wrapper that Op.create builds for any op string it does not match. Neither constructor
 * calls setOp, unlike the other operator classes, so the node keeps whatever op value it already
 * carries.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class GenericOp extends Op {

	public GenericOp(Model model) {
		super(model);
	}

	public GenericOp(Model model, Resource node, String op) {
		super(model, node);
	}

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitGenericOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitGenericOp(defaultContext, this);
    }
}

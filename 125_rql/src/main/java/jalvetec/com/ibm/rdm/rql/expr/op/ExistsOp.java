/*
 * Wraps an "exists" operator node and adds no properties beyond the operands and negation
 * inherited from Op. Each constructor stamps the op string after the base constructor runs, and
 * accept dispatches to the visitor's exists case.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class ExistsOp extends Op {

	protected static final String OP_TYPE = "exists"; //$NON-NLS-1$
	

    public ExistsOp(Model model) {
        super(model);
        setOp(ExistsOp.OP_TYPE);
    }
    
    public ExistsOp(Model model, Resource node) {
        super(model, node);
        setOp(ExistsOp.OP_TYPE);
    }

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitExistsOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitExistsOp(defaultContext, this);
    }
}

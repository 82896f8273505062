/*
 * Wraps an "is" operator node and adds nothing beyond the operands and negation inherited from Op.
 * Each constructor stamps the op string after the base constructor, and accept dispatches to the
 * visitor's is case.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class IsOp extends Op {

	protected static final String OP_TYPE = "is"; //$NON-NLS-1$
	

    public IsOp(Model model) {
        super(model);
        setOp(IsOp.OP_TYPE);
    }
    
    public IsOp(Model model, Resource node) {
        super(model, node);
        setOp(IsOp.OP_TYPE);
    }

	
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitIsOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitIsOp(defaultContext, this);
    }
}

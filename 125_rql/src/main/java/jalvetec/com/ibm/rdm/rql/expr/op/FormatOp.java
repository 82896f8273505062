/*
 * Wraps a "format" operator node and adds no properties beyond those inherited from Op. Each
 * constructor stamps the op string after the base constructor runs, and accept dispatches to the
 * visitor's format case.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class FormatOp extends Op {

	protected static final String OP_TYPE = "format"; //$NON-NLS-1$
	

    public FormatOp(Model model) {
        super(model);
        setOp(FormatOp.OP_TYPE);
    }
    
    public FormatOp(Model model, Resource node) {
        super(model, node);
        setOp(FormatOp.OP_TYPE);
    }

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitFormatOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitFormatOp(defaultContext, this);
    }
}

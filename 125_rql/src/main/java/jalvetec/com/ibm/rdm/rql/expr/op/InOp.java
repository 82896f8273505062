/*
 * Wraps an "in" operator node and adds an "all" flag that is stored on the node. Each constructor
 * stamps the op string after the base constructor, and accept routes to the visitor's in case.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class InOp extends Op {

	protected static final String OP_TYPE = "in"; //$NON-NLS-1$
	
    private static final String ALL_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.ALL;
    

    public InOp(Model model) {
        super(model);
        setOp(InOp.OP_TYPE);
    }
    
    public InOp(Model model, Resource node) {
        super(model, node);
        setOp(InOp.OP_TYPE);
    }

	/**
	 * Only the exact string "true" counts. A missing value, "false" or "TRUE" each give false,
	 * which is stricter than Op.isNot.
	 */
	public boolean isAll() {
		String all = getStringProperty(ALL_P);
		if(all != null && all.equals("true")) { 
			return true;
		} else {
			return false;
		}
	}

	public void setAll(boolean b) {
		setProperty(ALL_P, Boolean.valueOf(b));
	}

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitInOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitInOp(defaultContext, this);
    }
}

/*
 * Wraps a "between" operator node in a Jena RDF model and keeps its lower and upper bounds as
 * properties of that node, each under an rql-namespace property URI. Both constructors run the
 * base constructor before stamping the op string, which lets Op.create recognise a stored node as
 * a between operator. accept routes to the visitor's between case, and toString renders through
 * the shared pretty printer.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class BetweenOp extends Op {

	protected static final String OP_TYPE = "between"; //$NON-NLS-1$
	
    private static final String LOWER_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LOWER;
    
    private static final String UPPER_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.UPPER;
    

    public BetweenOp(Model model) {
        super(model);
        setOp(BetweenOp.OP_TYPE);
    }
    
    public BetweenOp(Model model, Resource node) {
        super(model, node);
        setOp(BetweenOp.OP_TYPE);
    }

	public RDFNode getLower() {
		return getProperty(LOWER_P);
	}

	/**
	 * Bounds are written as strings but read back as RDFNode, so readers take the literal from the
	 * returned node.
	 */
	public void setLower(String sv) {
		setProperty(LOWER_P, sv);
	}
	
	public RDFNode getUpper() {
		return getProperty(UPPER_P);
	}

	public void setUpper(String sv) {
		setProperty(UPPER_P, sv);
	}

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitBetweenOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitBetweenOp(defaultContext, this);
    }
}

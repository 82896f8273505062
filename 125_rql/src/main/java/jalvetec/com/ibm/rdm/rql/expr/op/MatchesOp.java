/*
 * Wraps a "matches" operator node and adds a flags string that is stored on the node. Each
 * constructor stamps the short op string "matches" after the base constructor, and Op.create
 * compares against that string.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class MatchesOp extends Op {

	/**
	 * A full URI built from the rql namespace and "MatchesOp". It is distinct from OP_TYPE, the
	 * short string that is stored as the op value.
	 */
	public static final String MATCHES_OP_TYPE= "http://www.ibm.com/xmlns/rdm/rql/" + "MatchesOp";
	
	protected static final String OP_TYPE = "matches"; //$NON-NLS-1$
	
    private static final String FLAGS_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.FLAGS;
    

    public MatchesOp(Model model) {
        super(model);
        setOp(MatchesOp.OP_TYPE);
    }
    
    public MatchesOp(Model model, Resource node) {
        super(model, node);
        setOp(MatchesOp.OP_TYPE);
    }

	public String getFlags() {
		return getStringProperty(FLAGS_P);
	}

	public void setFlags(String sv) {
		setProperty(FLAGS_P, sv);
	}

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitMatchesOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitMatchesOp(defaultContext, this);
    }
}

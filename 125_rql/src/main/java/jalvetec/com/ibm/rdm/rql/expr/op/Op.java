/*
 * Base for RQL operator expressions that are backed by a node in a Jena RDF model. Each operator
 * keeps its op string, its negation flag and two operands, E1 and E2, as properties of that node
 * under rql-namespace URIs, and subclasses add their own properties the same way. create reads the
 * op string from an existing node and picks the matching subclass, falling back to GenericOp. The
 * optional flag is the exception, because it lives only in the Java object.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.RqlExpr;
import jalvetec.com.ibm.rdm.rql.expr.value.FieldValue;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

/**
 * Represents a general operator.
 * Note that it contains the generic factory method create which can return an instance of an RQL expression class representing the operation.
 *
 */
public abstract class Op extends RqlExpr {

    private static final String OP_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OP;
    
    private static final String NOT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.NOT;
    
    private static final String E1_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.E1;
    
    private static final String E2_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.E2;
    
    /**
     * Held only in memory and never written to the model, so a wrapper rebuilt by create starts
     * with optional set to false.
     */
    private boolean optional;

    /**
     * Mark the operation as optional.
     * @param optional
     */
    public void setOptional(boolean optional) {
    	this.optional = optional;
    }
    
    /**
     * Returns true if this operation is marked as optional.
     * 
     * @return
     */
    public boolean isOptional() {
    	return optional;
    }
    
    /**
	 * Generic factory for all operator types.
	 * 
	 * @param model
	 * @param node
	 */
	public static Op create(Model model, Resource node) {
		Op opObj = null;
		// A null op string would fail on the equals call. Matching is exact and case-sensitive, so
		// a stored "Link" falls through to GenericOp.
		String op = getOp(model, node);
		if(op.equals (LinkOp.OP_TYPE)) {
			opObj = new LinkOp(model, node);
		} else if(op.equals (MemberOp.OP_TYPE)) {
			opObj = new MemberOp(model, node);
		} else if(op.equals (IsOp.OP_TYPE)) {
			opObj = new IsOp(model, node);
		} else if(op.equals (InOp.OP_TYPE)) {
			opObj = new InOp(model, node);
		} else if(op.equals (MatchesOp.OP_TYPE)) {
			opObj = new MatchesOp(model, node);
		} else if(op.equals (ExistsOp.OP_TYPE)) {
			opObj = new ExistsOp(model, node);
		} else if(op.equals (BetweenOp.OP_TYPE)) {
			opObj = new BetweenOp(model, node);
		} else if(op.equals (FormatOp.OP_TYPE)) {
			opObj = new FormatOp(model, node);
		} else {
			opObj = new GenericOp(model, node, op);
		}
		return opObj;
	}
    
	protected Op(Model model) {
        super(model);
    }

    protected Op(Model model, Resource node) {
        super(model, node);
    }

	/**
	 * Static form that reads the op string of any node without building a wrapper. create needs it
	 * before it knows which subclass to instantiate.
	 */
	public static String getOp(Model model, Resource node) {
        return getStringProperty(model, node, Op.OP_P);
    }
    
    public String getOp() {
        return getStringProperty(Op.OP_P);
    }

    public void setOp(String op) {
        setProperty(Op.OP_P, op);
    }
       
    /**
     * Any stored value other than "false" counts as negated.
     */
    public boolean isNot() {
    	String not = getStringProperty(Op.NOT_P);
    	if(not != null && !"false".equals(not)) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * Stores "true" or "false". A missing value reads back as not negated.
     */
    public void setNot(boolean b) {
        setProperty(Op.NOT_P, String.valueOf(b));
    }
    
    /**
     * The three E1 getters read the same property, returning it as a raw node, as its string
     * value, or wrapped in a new FieldValue on each call.
     */
    public FieldValue getE1AsField() {
        return new FieldValue(this.model, getE1());
    }
    
    public String getE1AsString() {
    	return getStringProperty(Op.E1_P);
    }

    public RDFNode getE1() {
    	return getProperty(Op.E1_P);
    }

    public void setE1(RDFNode e1) {
        setProperty(Op.E1_P, e1);
    }  
    
	/**
	 * Stores the FieldValue's underlying node. Reading it back through getE1AsField therefore
	 * gives a new wrapper around that node, not the same object.
	 */
	public void setE1(FieldValue fv) {
        setProperty(Op.E1_P, fv.getNode());
    }

    public void setE1(String e1) {
		setProperty(Op.E1_P, e1);
	}
    
    public RDFNode getE2() {
        return getProperty(Op.E2_P);
    }    

    public String getE2AsString() {
    	return getStringProperty(Op.E2_P);
    }

    public FieldValue getE2AsField() {
        return new FieldValue(this.model, getE2());
    }
 
    public void setE2(RDFNode e2) {
        setProperty(Op.E2_P, e2);
    }  
    
	public void setE2(FieldValue fv) {
        setProperty(Op.E2_P, fv.getNode());
    }
	
    public void setE2(String e2) {
		setProperty(Op.E2_P, e2);
	}
	
    public abstract String toString();
}

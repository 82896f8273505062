/*
 * Wraps a "member" operator node that holds an object and a collection. Each constructor stamps
 * the op string after the base constructor, so Op.create maps stored member nodes back to this
 * class. accept dispatches to the visitor's member case.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.value.UriValue;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class MemberOp extends Op {

	protected static final String OP_TYPE = "member"; //$NON-NLS-1$
	
    private static final String OBJECT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OBJECT;
    
    private static final String COLLECTION_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.COLLECTION;
    

    public MemberOp(Model model) {
        super(model);
        setOp(MemberOp.OP_TYPE);
    }
    
    public MemberOp(Model model, Resource node) {
        super(model, node);
        setOp(MemberOp.OP_TYPE);
    }

	public String getObject() {
		return getStringProperty(OBJECT_P);
	}

	public void setObject(String sv) {
		setProperty(OBJECT_P, sv);
	}
	
	/**
	 * The collection goes through setUri and getUri and comes back as a UriValue. The object, by
	 * contrast, is kept as a plain string property.
	 */
	public UriValue getCollection() {
		return getUri(COLLECTION_P);
	}

	public void setCollection(String sv) {
		setUri(COLLECTION_P, sv);
	}

	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitMemberOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitMemberOp(defaultContext, this);
    }
}

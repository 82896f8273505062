/*
 * Wraps a "link" operator node that holds from, link and to strings plus an optional depth, each
 * stored under its own rql-namespace property URI. Each constructor stamps the op string after the
 * base constructor, so Op.create can rebuild a LinkOp from a stored node. accept dispatches to the
 * visitor's link case.
 */
package jalvetec.com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class LinkOp extends Op {

	protected static final String OP_TYPE = "link"; //$NON-NLS-1$
	
    
    private static final String FROM_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.FROM;
    
    private static final String LINK_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LINK;
    
    private static final String TO_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.TO;
    
    private static final String DEPTH_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.DEPTH;
    

    public LinkOp(Model model) {
        super(model);
        setOp(LinkOp.OP_TYPE);
    }
    
    public LinkOp(Model model, Resource node) {
        super(model, node);
        setOp(LinkOp.OP_TYPE);
    }

	public String getFrom() {
		return getStringProperty(FROM_P);
	}

	public void setFrom(String sv) {
		setProperty(FROM_P, sv);
	}
	
	public String getLink() {
		return getStringProperty(LINK_P);
	}

	public void setLink(String sv) {
		setProperty(LINK_P, sv);
	}
	
	public String getTo() {
		return getStringProperty(TO_P);
	}

	public void setTo(String sv) {
		setProperty(TO_P, sv);
	}
	
	/**
	 * Depth is kept as a string, so setDepth(3) stores "3" and this returns 3. An absent value
	 * returns null, and a stored string that is not an integer makes new Integer throw
	 * NumberFormatException.
	 */
	public Integer getDepth() {
		String depthStr = getStringProperty(DEPTH_P);
		return depthStr == null ? null : new Integer(depthStr);
	}

	public void setDepth(Integer depth) {
		setProperty(DEPTH_P, depth == null ? null : depth.toString());
	}
	
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitLinkOp(context, this);
	}

    public String toString() {
        return (String) getPrettyPrinter().visitLinkOp(defaultContext, this);
    }
}

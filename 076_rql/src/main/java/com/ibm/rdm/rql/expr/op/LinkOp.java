package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.obj.Prop;

/**
 * Operator node of the older "link" op (from, link and to as plain strings), kept so that views
 * stored with it can be read and migrated to LinksOp. Visitors see it as a generic op.
 */
public class LinkOp extends GenericOp {

	protected static final String OP_TYPE = "link"; //$NON-NLS-1$

	/**
	 * Property URIs are the RQL namespace plus the Prop name; they must match what stored views
	 * use, or the values are not found.
	 */
	private static final String FROM_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.FROM;

	private static final String LINK_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LINK;

	private static final String TO_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.TO;

	public LinkOp(Model model, Resource node) {
		super(model, node, OP_TYPE);
	}

	public String getFrom() {
		return getStringProperty(FROM_P);
	}

	public String getLink() {
		return getStringProperty(LINK_P);
	}

	public String getTo() {
		return getStringProperty(TO_P);
	}
}

/*
 * Models a membership test between an object and a collection, each stored as its own property on
 * this operator's resource. The object can be read as plain text or wrapped as a FieldValue around
 * the raw node. The collection is written and read through the inherited URI helpers, which return
 * a UriValue.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class MemberOp extends Op {
	protected static final String OP_TYPE = "member";
	private static final String OBJECT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OBJECT;
	private static final String COLLECTION_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.COLLECTION;
	
	public MemberOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public MemberOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	/**
	 * Wraps the stored node itself, the same node that getObject reads as text.
	 */
	public FieldValue getObjectAsField() {
		return new FieldValue(model, getProperty(OBJECT_P));
	}
	
	public String getObject() {
		return getStringProperty(OBJECT_P);
	}

	public void setObject(String sv) {
		setProperty(OBJECT_P,sv);
	}

	public UriValue getCollection() {
		return getUri(COLLECTION_P);
	}

	public void setCollection(String sv) {
		setUri(COLLECTION_P,sv);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitMemberOp(context, this);
	}

	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitMemberOp(defaultContext, this);
	}	
}

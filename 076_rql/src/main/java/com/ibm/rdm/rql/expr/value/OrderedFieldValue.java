/*
 * Keeps a field reference, a sort order and a negation flag as properties of the wrapped RDF
 * resource. The predicate URIs are the rql namespace followed by Prop constants. Every getter
 * reads back from the model, so values written by any wrapper of the same resource are visible
 * here.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class OrderedFieldValue extends Value
{
	private static final String	FIELD_P	= "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OBJ_FIELD;
	private static final String	ORDER_P	= "http://www.ibm.com/xmlns/rdm/rql/" + Prop.ORDER;
	private static final String	NOT_P	= "http://www.ibm.com/xmlns/rdm/rql/" + Prop.NOT;

	public OrderedFieldValue(Model model) {
		super(model);
	}

	public OrderedFieldValue(Model model, Resource res) {
		super(model, res);
	}

	public void setField(FieldValue field) {
		// Only the field's resource is stored, not the FieldValue object itself.
		setProperty(FIELD_P, field.getResource());
	}

	public FieldValue getField() {
		Resource res = (Resource) getProperty(FIELD_P);
		// Builds a new FieldValue over the stored resource on each call, so the object passed to
		// setField is not what comes back.
		return new FieldValue(model, res);
	}

	public String getOrder() {
		return getStringProperty(ORDER_P);
	}

	public void setOrder(String order) {
		setProperty(ORDER_P, order);
	}

	public String getNot() {
		return getStringProperty(NOT_P);
	}

	public void setNot(String not) {
		setProperty(NOT_P, not);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitOrderedFieldValue(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitOrderedFieldValue(context,this);
	}
}

/*
 * Presents an RDF Seq in a Jena model as the ordered list of fields a query selects. getFields
 * wraps each Seq member, in Seq order, as a FieldValue. setFields clears the Seq and then appends
 * the given fields. accept and toString hand the object to a visitor.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.IRqlVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * select ::= Seq( fields )
 */
public class SelectExpr extends RqlExpr {

	public SelectExpr(Model model) {
		super(model);
	}

	public SelectExpr(Model model, Resource root) {
		super(model, root);
	}

	/**
	 * Keyed by field name, so when two fields share a name only the later one in Seq order is
	 * kept; the HashMap also drops the field order.
	 */
	public Map<String,FieldValue> getFieldsAsMap() {
		Map<String,FieldValue> map = new HashMap<String, FieldValue>();
		for (FieldValue el : getFields()) {
			String by = el.getName();
			map.put(by, el);
		}
		return map;
	}

	public List<FieldValue> getFields() {
		List<FieldValue> list = new ArrayList<FieldValue>();
		Seq s = toSeq();
		NodeIterator i = s.iterator();
		while (i.hasNext()) {
			RDFNode n = (RDFNode) i.next();
			FieldValue e = new FieldValue(model, n);
			list.add(e);
		}
		return list;
	}

	public void setFields(List<FieldValue> es) {
		// Clearing first makes this a replace rather than an append; an empty list leaves the Seq
		// with no members.
		removeFields();
		for (FieldValue e: es) {
			addField(e);
		}
	}

	public void addField(FieldValue e) {
		toSeq().add(e.getResource());
	}

	public void removeFields() {
		// Jena removes every statement that has the Seq resource as subject, and this takes its
		// numbered members with it.
		toSeq().removeProperties(); 
	}

	@Override
	public Object accept(Context ctx, IRqlVisitor v) {
		return v.visitSelect(ctx, this);
	}

	public String toString() {
		// The cast relies on the pretty printer's visitSelect returning a String.
		return (String) getPrettyPrinter().visitSelect(defaultContext, this);
	}

							
}

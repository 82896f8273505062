/*
 * The sort list of a query, held as an RDF sequence whose members are ordered-field resources.
 * getFields wraps each member as an OrderedFieldValue in sequence order, and getFieldsAsMap keys
 * those entries by the name of the field each one wraps. setFields calls removeFields and then
 * appends each entry with addField, so the order of the given list becomes the sequence order.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Intentionally very similar to SelectExpr
 */
public class SortExpr extends RqlExpr {
	
	public SortExpr( Model model ){
		super(model);
	}
	
	public SortExpr( Model model, Resource node ){
		super(model, node);
	}
	
	public Map<String, OrderedFieldValue> getFieldsAsMap(){
		Map<String, OrderedFieldValue> map = new HashMap<String, OrderedFieldValue>();
		for( OrderedFieldValue field : getFields() ){
			// The key comes from the inner field, not the ordered wrapper, so two sort entries on
			// the same field collapse to the last one in sequence order.
			FieldValue fv = field.getField();
			map.put(fv.getName(), field);
		}
		return map;
	}
	
	public List<OrderedFieldValue> getFields(){
		List<OrderedFieldValue> fields = new ArrayList<OrderedFieldValue>();
		Seq fieldsSeq = this.toSeq();
		for( NodeIterator it = fieldsSeq.iterator(); it.hasNext(); ){
			// Each member is cast to Resource, so a literal in the sequence would throw
			// ClassCastException.
			Resource fieldNode = (Resource) it.next();
			OrderedFieldValue field = new OrderedFieldValue(model, fieldNode);
			fields.add(field);
		}
		return fields;
	}

	public void setFields( List<OrderedFieldValue> fields ){
		removeFields();
		for( OrderedFieldValue field : fields ){
			addField(field);
		}
	}

	public void addField( OrderedFieldValue field ){
		// Appends at the end of the sequence, so entries stay in the order they were added.
		toSeq().add(field.getResource());
	}

	public void removeFields(){
		toSeq().removeProperties(); //TODO: probably wrong
	}
	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ){
		return visitor.visitSort(ctx, this);
	}


	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitSort(defaultContext, this);
	}
}

/*
 * The selection list of a query, held as an RDF sequence of field resources. getFields wraps each
 * member as a FieldValue in sequence order, and getFieldsAsMap indexes that list by field name.
 * setFields calls removeFields first and then appends each given field with addField.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectExpr extends RqlExpr {
	
	public SelectExpr( Model model ){
		super(model);
	}
	
	public SelectExpr( Model model, Resource node ){
		super(model, node);
	}
	
	public Map<String, FieldValue> getFieldsAsMap(){
		Map<String, FieldValue> map = new HashMap<String, FieldValue>();
		// Later fields overwrite earlier ones with the same name, so for duplicates the map keeps
		// the last in sequence order.
		for( FieldValue field : getFields() ){
			String name = field.getName();
			map.put(name, field);
		}
		return map;
	}
	
	public List<FieldValue> getFields(){
		List<FieldValue> fields = new ArrayList<FieldValue>();
		Seq fieldsSeq = this.toSeq();
		for( NodeIterator it = fieldsSeq.iterator(); it.hasNext(); ){
			// Members are passed on as RDFNode without a cast, so no resource check happens here.
			RDFNode fieldNode = it.next();
			FieldValue field = new FieldValue(model, fieldNode);
			fields.add(field);
		}
		return fields;
	}

	public void setFields( List<FieldValue> fields ){
		// removeFields runs before the appends, so new fields are not added after the current
		// ones.
		removeFields();
		for( FieldValue field : fields ){
			addField(field);
		}
	}

	public void addField( FieldValue field ){
		// Appends at the end, so the order of calls becomes the field order.
		toSeq().add(field.getResource());
	}

	public void removeFields(){
		toSeq().removeProperties(); //TODO: probably wrong
	}
	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ){
		return visitor.visitSelect(ctx, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitSelect(defaultContext, this);
	}

}

/*
 * Represents the select clause as an RDF sequence of field resources, kept in sequence order.
 * Fields are read back as FieldValue wrappers, as a list or keyed by name, and can be appended or
 * replaced as a whole.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.rql.expr.value.FieldValue;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class SelectExpr extends RqlExpr {
	public SelectExpr(Model model) {
		super(model);
	}

	public SelectExpr(Model model, Resource resource) {
		super(model, resource);
	}

	public Map<String, FieldValue> getFieldsAsMap() {
		Map<String, FieldValue> map = new HashMap<String, FieldValue>();
		for (FieldValue field : getFields()) {
			String name = field.getName();
			// When two fields share a name, the later one overwrites the earlier in the map.
			map.put(name, field);
		}
		return map;
	}

	public List<FieldValue> getFields() {
		List<FieldValue> fields = new ArrayList<FieldValue>();
		Seq seq = toSeq();
		NodeIterator it = seq.iterator();
		while (it.hasNext()) {
			// Members are not cast to Resource here, so any node kind in the sequence is wrapped.
			RDFNode fieldResource = it.next();
			FieldValue field = new FieldValue(model, fieldResource);
			fields.add(field);
		}
		return fields;
	}

	public void setFields(List<FieldValue> fields) {
		// Clearing first makes this a full replacement rather than an append; passing an empty
		// list leaves no fields.
		removeFields();
		for (FieldValue field : fields) {
			addField(field);
		}
	}

	public void addField(FieldValue field) {
		toSeq().add(field.getResource());
	}

	public void removeFields() {
		// Removes the sequence's own properties, which hold its members, so later adds start from
		// an empty sequence.
		toSeq().removeProperties();
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitSelect(context, this);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitSelect(defaultContext, this);
	}
}

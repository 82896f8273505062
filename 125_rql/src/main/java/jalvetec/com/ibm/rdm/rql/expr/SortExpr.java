/*
 * Represents the sort clause as an RDF sequence of ordered-field resources, where sequence order
 * gives sort priority. Entries are read back as OrderedFieldValue wrappers or keyed by the name of
 * the field each one wraps. Setting the fields clears the sequence and then appends the new
 * entries in list order.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.rql.expr.value.FieldValue;
import jalvetec.com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class SortExpr extends RqlExpr {
	public SortExpr(Model model) {
		super(model);
	}

	public SortExpr(Model model, Resource resource) {
		super(model, resource);
	}

	public Map<String, OrderedFieldValue> getFieldsAsMap() {
		Map<String, OrderedFieldValue> map = new HashMap<String, OrderedFieldValue>();
		for (OrderedFieldValue field : getFields()) {
			FieldValue fv = field.getField();
			// The map key is the underlying field's name, so two sort entries on the same field
			// keep only the later one.
			map.put(fv.getName(), field);
		}
		return map;
	}

	public List<OrderedFieldValue> getFields() {
		List<OrderedFieldValue> fields = new ArrayList<OrderedFieldValue>();
		Seq seq = toSeq();
		NodeIterator it = seq.iterator();
		while (it.hasNext()) {
			// Every member must be a resource; a literal in the sequence would fail this cast.
			Resource fieldResource = (Resource) it.next();
			OrderedFieldValue field = new OrderedFieldValue(model, fieldResource);
			fields.add(field);
		}
		return fields;
	}

	public void setFields(List<OrderedFieldValue> fields) {
		// The whole sequence is emptied before re-adding, so the given list fully defines the sort
		// order afterward.
		removeFields();
		for (OrderedFieldValue field : fields) {
			addField(field);
		}
	}

	public void addField(OrderedFieldValue field) {
		toSeq().add(field.getResource());
	}

	public void removeFields() {
		toSeq().removeProperties();
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitSort(context, this);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitSort(defaultContext, this);
	}
}

/*
 * Represents a named query parameter stored as name, description and value properties on an RDF
 * resource. A value is either a single node, or a Seq of strings when set from an array. The
 * string getters read the value back in either shape: getValueAsString returns only the first Seq
 * entry, and getValuesAsString returns every entry. fromString recognises the ${name} placeholder
 * syntax.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.RqlExpr;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class Param extends RqlExpr
{
	private static final String	NAME_P			= "http://purl.org/dc/terms/name";
	private static final String	DESCRIPTION_P	= "http://purl.org/dc/terms/description";
	private static final String	VALUE_P			= "http://www.w3.org/1999/02/22-rdf-syntax-ns#value";

	public static Param fromString(Model model, String str) {
		// Only the full ${...} form matches; for example "${count}" gives a Param named count. Any
		// other string yields null.
		if (str.startsWith("${") && str.endsWith("}")) {
			Param param = new Param(model);
			param.setName(str.substring(2, str.length() - 1));
			return param;
		}
		return null;
	}

	public Param(Model model) {
		super(model);
	}

	public Param(Model model, Resource res) {
		super(model, res);
	}

	public Param(Model model, String name, Resource value) {
		super(model);
		setName(name);
		setValue(value);
	}

	public Param(Model model, String name, String value) {
		super(model);
		setName(name);
		setValue(value);
	}

	public Param(Model model, String name, String[] value) {
		super(model);
		setName(name);
		setValue(value);
	}

	public String getName() {
		// Passes the stored name through StringValue, which strips one pair of enclosing double
		// quotes, so a stored "\"a\"" reads back as a.
		String value = getStringProperty(NAME_P);
		return new StringValue(value).toString();
	}

	public void setName(String name) {
		setProperty(NAME_P, name);
	}

	public String getDescription() {
		String desc = getStringProperty(DESCRIPTION_P);
		if (desc == null) {
			return null;
		}
		return new StringValue(desc).toString();

	}

	public void setDescription(String description) {
		setProperty(DESCRIPTION_P, description);
	}

	public RDFNode getValue() {
		return getProperty(VALUE_P);
	}

	public String getValueAsString() {
		Object obj = getProperty(VALUE_P);
		if (obj == null) {
			return null;
		}
		// A resource value is read as a Seq and only its first entry is returned. An empty Seq
		// gives null.
		if (obj instanceof Resource) {
			Seq seq = model.getSeq((Resource) obj);
			if (seq.size() < 1) {
				return null;
			}
			return String.valueOf(seq.iterator().next());
		} else {
			return String.valueOf(obj);
		}
	}

	public String[] getValuesAsString() {
		Object obj = getProperty(VALUE_P);
		if (obj == null) {
			return null;
		}

		Seq seq = null;
		// A Seq is used directly. Any other resource is viewed as a Seq through the model. Only a
		// non-resource value becomes a one-element array.
		if (obj instanceof Seq) {
			seq = (Seq) obj;
		} else if (obj instanceof Resource) {
			Resource res = (Resource) obj;
			seq = model.getSeq(res);
		}

		if (seq != null) {
			String[] results = new String[seq.size()];
			int i = 0;
			for (NodeIterator it = seq.iterator(); it.hasNext();) {
				RDFNode node = it.next();
				results[i++] = String.valueOf(node);
			}

			return results;
		}

		return new String[] { String.valueOf(obj) };
	}

	public void setValue(Resource value) {
		setProperty(VALUE_P, value);
	}

	public void setValue(String value) {
		setProperty(VALUE_P, value);
	}

	public void setValue(String[] values) {
		Seq seq = model.createSeq();
		for (String value : values) {
			// Null entries are stored as empty strings, so {"a", null} reads back from
			// getValuesAsString as two entries, a and an empty string, in the same order.
			seq.add(value == null ? "" : value);
		}
		setProperty(VALUE_P, seq);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitParam(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitParam(context,this);
	}

}

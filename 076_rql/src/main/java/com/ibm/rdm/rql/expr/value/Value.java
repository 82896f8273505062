/*
 * Base class for query values, with a factory that turns an RDF node into a typed Value. A literal
 * is first checked against the context's parameters. If no parameter matches, it is tested against
 * each value type's recogniser in a fixed order. URI resources become UriValue, and any other node
 * becomes a MapValue, which converts its own children through create again.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlExpr;
import com.ibm.rdm.rql.expr.visitor.Context;

public abstract class Value extends RqlExpr
{
	public Value() {
		super();
	}

	public Value(Model model) {
		super(model);
	}

	public Value(Model model, RDFNode node) {
		super(model, node);
	}

	public static Value create(Context context, Model model, RDFNode node) {
		Value v;

		if (node.isLiteral()) {
			String str = node.toString();

			// Parameter matching comes before any type test, so a literal that matches a parameter
			// is replaced by that parameter's node.
			v = matchesParam(model, context, str);
			if (v != null) {
				return v;
			}

			// The first test that matches wins, so this order decides the type when a string fits
			// several tests. A string that fits none becomes a StringValue.
			if (FloatValue.isFloatValue(str)) {
				v = new FloatValue(str);
			} else if (IntegerValue.isIntegerValue(str)) {
				v = new IntegerValue(str);
			} else if (BooleanValue.isBooleanValue(str)) {
				v = new BooleanValue(str);
			} else if (DateValue.isDateValue(str)) {
				v = new DateValue(str);
			} else if (TimeValue.isTimeValue(str)) {
				v = new TimeValue(str);
			} else if (DateTimeValue.isDateTimeValue(str)) {
				v = new DateTimeValue(str);
			} else if (DurationValue.isDurationValue(str)) {
				v = new DurationValue(str);
			} else if (RoleValue.isRoleValue(str)) {
				v = new RoleValue(model, str);
			} else if (UriValue.isUriValue(str)) {
				v = new UriValue(str);
			} else {
				v = new StringValue(str);
			}
		} else if (node.isURIResource()) {
			v = new UriValue(node.asNode().getURI());
		} else {
			// A node that is neither a literal nor a URI resource is cast to Resource and expanded
			// into a map.
			v = new MapValue(context, model, (Resource) node);
		}
		return v;
	}

	private static Value matchesParam(Model model, Context context, String str) {
		Params params = context.getParams();
		if (params == null) {
			return null;
		}
		RDFNode res = params.matchesParam(str);
		if (res == null) {
			return null;
		}
		
		// The matched node goes through create again, so the replacement is typed by the same
		// rules, including matching another parameter if it is itself a literal.
		return create(context, model, res);
	}

}

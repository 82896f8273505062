/*
 * Renders a parsed RQL query back into readable query text, one String per node. visitRqlQuery
 * assembles the select, where, order-by and parameters sections. Each operator is prefixed with
 * "not " when negated, then printed in its own syntax. List-valued right-hand sides are built by
 * wrapping the operator's model and E2 node in a MapValue and flattening it. Some children are
 * printed by visiting them with this same printer and others through their own toString, so
 * changing a node's toString changes this output too. The class has no fields, so one instance
 * holds no state between calls.
 */
package jalvetec.com.ibm.rdm.rql.expr.visitor;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Iterator;
import java.util.List;

import jalvetec.com.ibm.rdm.rql.expr.ParamBlockExpr;
import jalvetec.com.ibm.rdm.rql.expr.Params;
import jalvetec.com.ibm.rdm.rql.expr.RqlQuery;
import jalvetec.com.ibm.rdm.rql.expr.SelectExpr;
import jalvetec.com.ibm.rdm.rql.expr.SortExpr;
import jalvetec.com.ibm.rdm.rql.expr.WhereExpr;
import jalvetec.com.ibm.rdm.rql.expr.op.BetweenOp;
import jalvetec.com.ibm.rdm.rql.expr.op.ExistsOp;
import jalvetec.com.ibm.rdm.rql.expr.op.FormatOp;
import jalvetec.com.ibm.rdm.rql.expr.op.GenericOp;
import jalvetec.com.ibm.rdm.rql.expr.op.InOp;
import jalvetec.com.ibm.rdm.rql.expr.op.IsOp;
import jalvetec.com.ibm.rdm.rql.expr.op.LinkOp;
import jalvetec.com.ibm.rdm.rql.expr.op.MatchesOp;
import jalvetec.com.ibm.rdm.rql.expr.op.MemberOp;
import jalvetec.com.ibm.rdm.rql.expr.op.Op;
import jalvetec.com.ibm.rdm.rql.expr.value.BooleanValue;
import jalvetec.com.ibm.rdm.rql.expr.value.DateTimeValue;
import jalvetec.com.ibm.rdm.rql.expr.value.DateValue;
import jalvetec.com.ibm.rdm.rql.expr.value.DurationValue;
import jalvetec.com.ibm.rdm.rql.expr.value.FieldValue;
import jalvetec.com.ibm.rdm.rql.expr.value.FloatValue;
import jalvetec.com.ibm.rdm.rql.expr.value.IntegerValue;
import jalvetec.com.ibm.rdm.rql.expr.value.MapValue;
import jalvetec.com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import jalvetec.com.ibm.rdm.rql.expr.value.Param;
import jalvetec.com.ibm.rdm.rql.expr.value.StringValue;
import jalvetec.com.ibm.rdm.rql.expr.value.TimeValue;
import jalvetec.com.ibm.rdm.rql.expr.value.UriValue;
import jalvetec.com.ibm.rdm.rql.expr.value.Value;

public class RqlPrettyPrinter implements RqlVisitor {

	public Object visitBooleanValue(Context context, BooleanValue booleanValue) {
		return String.valueOf(booleanValue.getValue());
	}

	/**
	 * Returns the text between the first and second T of the time's string form, so a form like
	 * xT10:30:00 yields 10:30:00. A form with no T leaves fields with one element, and index 1
	 * then throws ArrayIndexOutOfBoundsException.
	 */
	public Object visitTimeValue(Context context, TimeValue timeValue) {
		String dateTime = String.valueOf(timeValue.getTime());
		String[] fields = dateTime.split("T");
		return fields[1];
	}

	public Object visitDurationValue(Context context, DurationValue durationValue) {
		return String.valueOf(durationValue.getDuration());
	}

	public Object visitDateTimeValue(Context context, DateTimeValue dateTimeValue) {
		return String.valueOf(dateTimeValue.getDateTime());
	}

	public Object visitDateValue(Context context, DateValue dateValue) {
		return String.valueOf(dateValue.getDate());
	}

	/**
	 * Joins object and field as object.<field>: object r and field dc:title give r.<dc:title>. A
	 * null object leaves just .<dc:title>, and both null give an empty string.
	 */
	public Object visitFieldValue(Context context, FieldValue fieldValue) {
		String qname = fieldValue.getField();
		String var = fieldValue.getObject();
		StringBuilder buf = new StringBuilder();
		if(var!=null) buf.append(var);
		if(qname!=null) {
			buf.append(".<").append(qname).append(">");
		}
		return buf.toString();
	}

	public Object visitBetweenOp(Context context, BetweenOp betweenOp) {
		StringBuilder buf = new StringBuilder();
		if(betweenOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// The field and both bounds are printed through their toString, giving for example
		// between(f, 1, 5).
		buf.append(new StringBuilder().append("between(").append(betweenOp.getE1AsField()).append(", ").append(betweenOp.getLower()).append(", ").append(betweenOp.getUpper()).append(")").toString());
		return buf.toString();
	}

	public Object visitGenericOp(Context context, GenericOp genericOp) {
		StringBuilder buf = new StringBuilder();
		if(genericOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// String concatenation prints any null part as the word null.
		buf.append(genericOp.getE1AsField()+" "+genericOp.getOp()+" "+genericOp.getE2());
		return buf.toString();
	}

	public Object visitInOp(Context context, InOp inOp) {
		StringBuilder buf = new StringBuilder();
		if(inOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		buf.append(inOp.getE1AsField()+" "+"in ");
		// E2 must be an RDF Resource holding the list. Any other node type fails this cast with
		// ClassCastException.
		MapValue e2 = new MapValue(inOp.getModel(),(Resource)inOp.getE2());
		List<Value> vals = e2.flatten();
		int i=0;
		// Each member is printed by visiting it, and members are joined by comma-space with no
		// brackets, so values 1 and 2 give x in 1, 2.
		for(Value v : vals) {
			if(i++>0) {
				buf.append(", ");
			}
			buf.append(v.accept(context, this));
		}
		return buf.toString();
	}

	public Object visitIntegerValue(Context context, IntegerValue integerValue) {
		return String.valueOf(integerValue.getValue());
	}

	public Object visitFloatValue(Context context, FloatValue floatValue) {
		return String.valueOf(floatValue.getValue());
	}

	public Object visitIsOp(Context context, IsOp isOp) {
		StringBuilder buf = new StringBuilder();
		if(isOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// Unlike visitInOp, the left side is taken as a string, and members are appended with
		// their own toString rather than visited.
		buf.append(new StringBuilder().append(isOp.getE1AsString()).append(" is ").toString());
		MapValue values = new MapValue(isOp.getModel(),(Resource)isOp.getE2());
		List<Value> vals = values.flatten();
		int i=0;
		for(Value v : vals) {
			if(i++>0) {
				buf.append(", ");
			}
			buf.append(v);
		}
		return buf.toString();
	}

	public Object visitLinkOp(Context context, LinkOp linkOp) {
		StringBuilder buf = new StringBuilder();
		if(linkOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// The separator after from has no space while the later ones do. This gives link(a,b, c),
		// or link(a,b, c, 2) when a depth is set.
		buf.append("link(").append(linkOp.getFrom()).append(",").append(linkOp.getLink()).append(", ").append(linkOp.getTo()) ;
		if(linkOp.getDepth()!=null) {
			buf.append(", ").append(linkOp.getDepth());
		}
		buf.append(")");

		return buf.toString();
	}

	public Object visitMemberOp(Context context, MemberOp memberOp) {
		StringBuilder buf = new StringBuilder();
		if(memberOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// Prints member(object,collection) with no space after the comma.
		buf.append(new StringBuilder().append("member(").append(memberOp.getObject()).append(",").append(memberOp.getCollection()).append(")").toString());
		return buf.toString();
	}

	public Object visitMatchesOp(Context context, MatchesOp matchesOp) {
		StringBuilder buf = new StringBuilder();
		if(matchesOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// The field is printed by visiting it, then the pattern and the optional flags follow, as
		// in f matches(p, i).
		buf.append(matchesOp.getE1AsField().accept(context, this)).append(" matches(").append(matchesOp.getE2AsString());
		String flags = matchesOp.getFlags();
		if(flags!=null) {
			buf.append(", "); //$NON-NLS-1$
			buf.append(flags);
		}
		buf.append(")"); //$NON-NLS-1$

		return buf.toString();
	}

	public Object visitExistsOp(Context context, ExistsOp existsOp) {
		StringBuilder buf = new StringBuilder();
		if(existsOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		// The field is printed by visiting it, then placed after the word exists.
		buf.append(new StringBuilder().append("exists ").append(existsOp.getE1AsField().accept(context, this)).toString());
		return buf.toString();
	}

	public Object visitFormatOp(Context context, FormatOp formatOp) {
		StringBuilder buf = new StringBuilder();
		if(formatOp.isNot()) {
			buf.append("not "); //$NON-NLS-1$
		}
		buf.append(new StringBuilder().append(formatOp.getE1AsString()).append(" format ").toString());
		MapValue values = new MapValue(formatOp.getModel(),(Resource)formatOp.getE2());
		List<Value> vals = values.flatten();
		int i=0;
		for(Value v : vals) {
			if(i++>0) {
				buf.append(", ");
			}
			// Each member is wrapped in double quotes and the members are comma separated, as in f
			// format "a", "b".
			buf.append("\"").append(v).append("\"");
		}
		return buf.toString();
	}

	public Object visitMapValue(Context context, MapValue mapValue) {
		// Prints the underlying map's own string form instead of visiting its values.
		return String.valueOf(mapValue.getMap());
	}

	public Object visitOrderedFieldValue(Context context, OrderedFieldValue orderedFieldValue) {
		return orderedFieldValue.getField()+" "+orderedFieldValue.getOrder();
	}

	/**
	 * Output starts with name:"n" and adds desc:"d" only when a description exists, followed by
	 * the value. Any exception, checked or not, is rethrown wrapped in a RuntimeException.
	 */
	public Object visitParam(Context context, Param param) {
		StringBuilder buf;
		try {
			buf = new StringBuilder();
			buf.append("name:\"").append(param.getName()).append("\""); //$NON-NLS-1$

			if(param.getDescription()!=null) {
				buf.append(" desc:\"").append(param.getDescription()).append("\""); //$NON-NLS-1$
			}
			RDFNode valueNode = param.getValue();
			if(valueNode!=null) {
				// A resource value is treated as a list and flattened. Only when the list is
				// non-empty are its visited members printed after default:, joined by comma-space;
				// an empty list prints nothing.
				if(valueNode.isResource()) {
					MapValue mapValue = new MapValue(param.getModel(),(Resource)param.getValue());
					List<Value> flat = mapValue.flatten();
					if(flat.size()>0) {
						buf.append(" default:");
						int i=0;
						for(Value v : flat) {
							if(i++>0) buf.append(", ");
							buf.append(v.accept(context, this));
						}
					}
				} else {
					// A literal value is converted to a typed Value and printed after a single
					// space with no default: label, as in name:"n" 5.
					Value val = Value.create(context, param.getModel(), valueNode);
					buf.append(" ");
					buf.append(val.accept(context, this));
				}
			}
			
			return buf.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Object visitParamBlock(Context context, ParamBlockExpr paramBlock) {
		StringBuilder buf = new StringBuilder();
		Params params = paramBlock.getParams();
		// A null parameter set yields an empty string. Otherwise a parameters header line is
		// followed by one line per parameter, each indented by two spaces.
		if(params!=null) {
			buf.append("parameters"+"\n");
			Iterator<Param> i = params.iterator();
			while(i.hasNext()) {
				Param p = i.next();
				buf.append("  ");
				buf.append(p.accept(context, this));
				buf.append("\n");
			}
		}
		return buf.toString();
	}

	public Object visitRqlQuery(Context context, RqlQuery query) {
		StringBuilder buf = new StringBuilder();
		SelectExpr select = query.getSelect();
		// Sections are printed in the order select, where, order by, parameters, each only when
		// present.
		if(select!=null) {
			buf.append(select.accept(context, this));
			buf.append("\n");
		}
		WhereExpr where = query.getWhere();
		// No newline is added after the where section, because visitWhere already ends each
		// operator with one.
		if(where!=null)
			buf.append(where.accept(context, this));
		SortExpr sort = query.getSort();
		if(sort!=null) {
			buf.append(sort.accept(context, this));
			buf.append("\n");
		}
		ParamBlockExpr paramBlock = query.getParamBlock();
		if(paramBlock!=null) {
			buf.append(paramBlock.accept(context, this));
			buf.append("\n");
		}
		return buf.toString();
	}

	public Object visitSelect(Context context, SelectExpr select) {
		StringBuilder buf = new StringBuilder();
		buf.append("select ");
		// Fields are printed with their own toString rather than visited, separated by
		// comma-space. An empty list leaves just select followed by a space.
		Iterator<FieldValue> i = select.getFields().iterator();
		int cnt = 0;
		while(i.hasNext()) {
			FieldValue f = i.next();
			if(cnt++!=0) buf.append(", ");
			buf.append(f.toString());
		}
		return buf.toString();
	}

	public Object visitSort(Context context, SortExpr sort) {
		StringBuilder buf = new StringBuilder();
		buf.append("order by ");
		// Uses the same layout as visitSelect, with an order by prefix.
		Iterator<OrderedFieldValue> i = sort.getFields().iterator();
		int cnt = 0;
		while(i.hasNext()) {
			OrderedFieldValue f = i.next();
			if(cnt++!=0) buf.append(", ");
			buf.append(f.toString());
		}
		return buf.toString();
	}

	public Object visitStringValue(Context context, StringValue stringValue) {
		return stringValue.toString(true);
	}

	public Object visitUriValue(Context context, UriValue uriValue) {
		return uriValue.toString();
	}

	public Object visitWhere(Context context, WhereExpr where) {
		StringBuilder buf = new StringBuilder();
		buf.append("where ");
		Iterator<Op> i = where.getOps().iterator();
		int cnt = 0;
		while(i.hasNext()) {
			Op op = i.next();
			// Every operator after the first is prefixed with and, and each one ends with a
			// newline. Two operators A and B therefore print where A, a newline, and A newline,
			// then and B and a newline.
			if(cnt++!=0) buf.append("and ");
			buf.append(op.toString());
			buf.append("\n");
		}
		return buf.toString();
	}


}

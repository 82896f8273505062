/*
 * Turns a parsed RQL query tree back into query text. It implements each visit method of
 * RqlVisitor, and each one returns a String. visitRqlQuery joins the select, where, sort and
 * parameter-block sections in that order. Some children are rendered by calling accept with the
 * same context and this printer. Others are added through toString or String.valueOf, so their
 * text depends on those classes. The printer keeps no fields and only passes the context along, so
 * one instance can be reused across queries.
 */
package com.ibm.rdm.rql.expr.visitor;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.ParamBlockExpr;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.AndOp;
import com.ibm.rdm.rql.expr.op.BetweenOp;
import com.ibm.rdm.rql.expr.op.ExistsOp;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.IfThenOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.MemberOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.OrOp;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.BooleanValue;
import com.ibm.rdm.rql.expr.value.DateTimeValue;
import com.ibm.rdm.rql.expr.value.DateValue;
import com.ibm.rdm.rql.expr.value.DurationValue;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.FloatValue;
import com.ibm.rdm.rql.expr.value.IntegerValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.expr.value.RoleValue;
import com.ibm.rdm.rql.expr.value.StringValue;
import com.ibm.rdm.rql.expr.value.TimeValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.value.Value;

import java.util.List;

public class RqlPrettyPrinter implements RqlVisitor {

	@Override
	public Object visitBooleanValue(Context context, BooleanValue v) {
		return String.valueOf(v.getValue());
	}

	@Override
	public Object visitTimeValue(Context context, TimeValue v) {
		String s = String.valueOf(v.getTime());
		// The time is the part after the first "T" in the string form. For 1970-01-01T10:30:00
		// this gives 10:30:00. A string with no "T" makes split return a single element, so index
		// 1 throws ArrayIndexOutOfBoundsException.
		return s.split("T")[1];
	}

	@Override
	public Object visitDurationValue(Context context, DurationValue v) {
		return String.valueOf(v.getDuration());
	}

	@Override
	public Object visitDateTimeValue(Context context, DateTimeValue v) {
		return String.valueOf(v.getDateTime());
	}

	@Override
	public Object visitDateValue(Context context, DateValue v) {
		return String.valueOf(v.getDate());
	}

	@Override
	public Object visitFieldValue(Context context, FieldValue v) {
		String field = v.getField();
		String object = v.getObject();
		StringBuilder buff = new StringBuilder();
		if (object != null) {
			buff.append(object);
		}

		// The field is wrapped in angle brackets unless it already starts with "<". Object "a"
		// with field "name" gives "a.<name>", and field "<name>" also gives "a.<name>". With a
		// null object the result starts with the dot, as in ".<name>".
		if (field != null) {
			if (!field.startsWith("<")) {
				buff.append(".<");
				buff.append(field);
				buff.append(">");
			}
			else {
				buff.append(".");
				buff.append(field);
			}
		}

		return buff.toString();
	}

	@Override
	public Object visitBetweenOp(Context context, BetweenOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		// The field and both bounds come from string concatenation, so they use toString rather
		// than this visitor.
		buff.append("between(" + op.getE1AsField() + ", " + op.getLower() + ", " + op.getUpper() + ")");

		return buff.toString();
	}

	@Override
	public Object visitGenericOp(Context context, GenericOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append(op.getE1AsField() + " " + op.getOp() + " " + op.getE2());

		return buff.toString();
	}

	@Override
	public Object visitInOp(Context context, InOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append(op.getE1AsField() + " in ");

		// E2 is cast to Resource, so a non-resource operand throws ClassCastException. Each
		// flattened value goes through accept, so this printer renders it. Values are joined with
		// ", " and have no brackets, as in "x in 1, 2".
		List<Value> values = new MapValue(op.getModel(), (Resource) op.getE2()).flatten();
		int index = 0;

		for (Value v: values) {
			if (index++ > 0) buff.append(", ");
			buff.append(v.accept(context, this));
		}

		return buff.toString();
	}

	@Override
	public Object visitIntegerValue(Context context, IntegerValue v) {
		return String.valueOf(v.getValue());
	}

	@Override
	public Object visitFloatValue(Context context, FloatValue v) {
		return String.valueOf(v.getValue());
	}

	@Override
	public Object visitIsOp(Context context, IsOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append(op.getE1AsString() + " is ");

		List<Value> values = new MapValue(op.getModel(), (Resource) op.getE2()).flatten();
		int index = 0;

		for (Value v: values) {
			if (index++ > 0) buff.append(", ");
			// Unlike visitInOp, each value is added through toString rather than through this
			// visitor.
			buff.append(v);
		}

		return buff.toString();
	}

	@Override
	public Object visitLinksOp(Context context, LinksOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append(op.getFrom()).append(" links ").append(op.getTo());

		int index = 0;
		List<LinkOption> opts = op.getLinkOptions();
		// The first option is set off from the target by one space, and later ones by ", ". So two
		// options give "a links b o1, o2", and none gives "a links b".
		for (LinkOption opt : opts) {
			if (index++ == 0) {
				buff.append(" ");
			}
			else {
				buff.append(", ");
			}
			buff.append(opt);
		}

		return buff.toString();
	}

	@Override
	public Object visitLinkOption(Context context, LinkOption opt) {
		return opt.getOptionValueString();
	}

	@Override
	public Object visitIfThen(Context context, IfThenOp ifthen) {
		StringBuilder buff = new StringBuilder();

		buff.append("if ");

		Op testOp = ifthen.getIf();
		// Both the test op and the then op are added through toString, not through accept.
		buff.append(testOp);

		buff.append(" then ");

		Op thenOp = ifthen.getThen();
		buff.append(thenOp);
		buff.append(" endif");

		return buff.toString();
	}

	@Override
	public Object visitAndOp(Context context, AndOp op) {
		StringBuilder buff = new StringBuilder();

		int opIndex = 0;
		// Every op is followed by a newline, and each op after the first is prefixed with "and ".
		// Ops A and B give "A\nand B\n". An empty list gives "".
		for (Op anOp : op.getOps()) {
			if (opIndex++ != 0) {
				buff.append("and ");
			}
			buff.append(anOp.toString());
			buff.append("\n");

		}
		return buff.toString();
	}

	@Override
	public Object visitOrOp(Context context, OrOp op) {
		StringBuilder buff = new StringBuilder();

		int opIndex = 0;
		// Same layout as visitAndOp, with "or " before each op after the first.
		for (Op anOp : op.getOps()) {
			if (opIndex++ != 0) {
				buff.append("or ");
			}
			buff.append(anOp.toString());
			buff.append("\n");
		}
		return buff.toString();
	}

	@Override
	public Object visitMemberOp(Context context, MemberOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append("member(" + op.getObject() + "," + op.getCollection() + ")");

		return buff.toString();
	}

	@Override
	public Object visitMatchesOp(Context context, MatchesOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		// The field goes through this visitor, while the pattern comes from getE2AsString. The
		// flags are appended only when they are not null, as in "f matches(p, i)".
		buff.append(op.getE1AsField().accept(context, this)).append(" matches(").append(op.getE2AsString());

		String flags = op.getFlags();
		if (flags != null) {
			buff.append(", ");
			buff.append(flags);
		}
		buff.append(")");

		return buff.toString();
	}

	@Override
	public Object visitExistsOp(Context context, ExistsOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append("exists ").append(op.getE1AsField().accept(context, this));

		return buff.toString();
	}

	@Override
	public Object visitFormatOp(Context context, FormatOp op) {
		StringBuilder buff = new StringBuilder();

		if (op.isNot()) {
			buff.append("not ");
		}

		buff.append(op.getE1AsString() + " format ");

		List<Value> values = new MapValue(op.getModel(), (Resource) op.getE2()).flatten();
		int index = 0;

		for (Value v: values) {
			if (index++ > 0) {
				buff.append(", ");
			}

			buff.append("\"").append(v).append("\"");
		}

		return buff.toString();
	}

	@Override
	public Object visitMapValue(Context context, MapValue v) {
		return String.valueOf(v.getMap());
	}

	@Override
	public Object visitOrderedFieldValue(Context context, OrderedFieldValue v) {
		return v.getField() + " " + v.getOrder();
	}

	@Override
	public Object visitParam(Context context, Param param) {
		// Any exception raised while building the text, including checked ones from Value.create,
		// is rethrown wrapped in a RuntimeException.
		try {
			StringBuilder buff = new StringBuilder();
			buff.append("name:\"").append(param.getName()).append("\"");
			if (param.getDescription() != null) {
				buff.append(" desc:\"").append(param.getDescription()).append("\"");				
			}

			RDFNode value = param.getValue();
			if (value != null) {
				// A resource value is flattened into a list and shown after " default:" only if
				// the list is non-empty. Name p, description d and values 1, 2 give name:"p"
				// desc:"d" default:1, 2. Any other node becomes one Value, added after a single
				// space with no "default:" label.
				if (value.isResource()) {
					List<Value> values = new MapValue(param.getModel(), (Resource) param.getValue()).flatten();
					if (values.size() > 0) {
						buff.append(" default:");

						int index = 0;
						for (Value v: values) {
							if (index++ > 0) {
								buff.append(", ");
							}
							buff.append(v.accept(context, this));
						}
					}
				}
				else {
					buff.append(" ");
					buff.append(Value.create(context, param.getModel(), value).accept(context, this));
				}
			}
			return buff.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object visitParamBlock(Context context, ParamBlockExpr expr) {
		StringBuilder buff = new StringBuilder();

		Params params = expr.getParams();
		// The "parameters" header and the two-space indented lines are written only when the block
		// has a Params object.
		if (params != null) {
			buff.append("parameters\n");
			for (Param param : params) {
				buff.append("  ");
				buff.append(param.accept(context, this));						
				buff.append("\n");
			}
		}
		return buff.toString();
	}

	@Override
	public Object visitRqlQuery(Context context, RqlQuery expr) {
		StringBuilder buff = new StringBuilder();

		SelectExpr select = expr.getSelect();
		if (select != null) {
			buff.append(select.accept(context, this));
			buff.append("\n");
		}

		WhereExpr where = expr.getWhere();
		// No newline is added after the where section, because visitAndOp already ends each
		// condition with one.
		if (where != null) {
			buff.append(where.accept(context, this));
		}

		SortExpr sort = expr.getSort();
		if (sort != null) {
			buff.append(sort.accept(context, this));
			buff.append("\n");
		}

		ParamBlockExpr paramBlock = expr.getParamBlock();
		if (paramBlock != null) {
			buff.append(paramBlock.accept(context, this));
			buff.append("\n");
		}
		return buff.toString();
	}

	@Override
	public Object visitSelect(Context context, SelectExpr select) {
		StringBuilder buff = new StringBuilder();

		buff.append("select ");

		int index = 0;
		// Fields are added through FieldValue.toString and separated by ", ", as in "select a, b".
		for (FieldValue fv : select.getFields()) {
			if (index++ != 0) {
				buff.append(", ");
			}
			buff.append(fv.toString());
		}

		return buff.toString();
	}

	@Override
	public Object visitSort(Context context, SortExpr sort) {
		StringBuilder buff = new StringBuilder();

		buff.append("order by ");

		int index = 0;
		// Sort fields are added through toString and separated by ", ". This differs from
		// visitOrderedFieldValue, which builds "field order" itself.
		for (OrderedFieldValue fv : sort.getFields()) {
			if (index++ != 0) {
				buff.append(", ");
			}
			buff.append(fv.toString());
		}
		return buff.toString();
	}

	@Override
	public Object visitStringValue(Context context, StringValue v) {
		return v.toString(true);
	}

	@Override
	public Object visitUriValue(Context context, UriValue v) {
		return v.toString();
	}

	@Override
	public Object visitRoleValue(Context context, RoleValue role) {
		return role.toString();
	}

	@Override
	public Object visitRolesOp(Context context, RolesOp op) {
		StringBuilder buff = new StringBuilder("roles(");

		List<RoleValue> roles = op.getRoles();

		int index = 0;
		for (RoleValue role : roles) {
			if (index++ > 0) {
				buff.append(", ");
			}

			buff.append(role);
		}

		buff.append(")");

		return buff.toString();
	}

	@Override
	public Object visitWhere(Context context, WhereExpr where) {
		StringBuilder buff = new StringBuilder();

		buff.append("where ");
		// The where resource is wrapped in a new AndOp, so its top-level conditions print as an
		// and-list. For example, "where A\nand B\n".
		buff.append(visitAndOp(context, new AndOp(where.getModel(), where.getResource())));

		return buff.toString();
	}
}

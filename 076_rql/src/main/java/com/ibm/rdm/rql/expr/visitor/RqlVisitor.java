/*
 * Declares one visit method for each RQL node kind: query sections, conditional operators, literal
 * values and parameters. Each method takes a Context, which is passed unchanged through nested
 * visits so an implementation can keep state between them. Each returns Object, so every
 * implementation picks its own result type; RqlPrettyPrinter returns Strings. Nodes send
 * themselves to these methods through accept(context, visitor), which is how implementations
 * recurse into child nodes.
 */
package com.ibm.rdm.rql.expr.visitor;

import com.ibm.rdm.rql.expr.ParamBlockExpr;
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

/**
 * A visitor that can be used to visit an {@link RqlQuery}.
 *
 */
public interface RqlVisitor {
	// ------------------------------------------------------------------------  
	// General expressions
	// ------------------------------------------------------------------------  
	public Object visitRqlQuery(Context context, RqlQuery expr);

	/**
	 * In the printer, a select is visited before the where, sort and parameter sections of the
	 * query.
	 */
	public Object visitSelect(Context context, SelectExpr select);

	/**
	 * The printer treats the where node's model and resource as an AndOp, so its top-level
	 * conditions are handled as a conjunction.
	 */
	public Object visitWhere(Context context, WhereExpr where);

	public Object visitSort(Context context, SortExpr sort);

	public Object visitParamBlock(Context context, ParamBlockExpr expr);

	// ------------------------------------------------------------------------  
	// Conditionals
	// ------------------------------------------------------------------------  
	public Object visitIfThen(Context context, IfThenOp op);

	/**
	 * An AndOp holds its operand ops in getOps. OrOp has the same shape, and implementations walk
	 * that list in order.
	 */
	public Object visitAndOp(Context context, AndOp op);

	public Object visitOrOp(Context context, OrOp op);

	public Object visitGenericOp(Context context, GenericOp op);

	/**
	 * The InOp, IsOp and FormatOp right-hand sides are resources that the printer flattens into
	 * value lists through MapValue.
	 */
	public Object visitInOp(Context context, InOp op);

	public Object visitIsOp(Context context, IsOp op);

	public Object visitLinksOp(Context context, LinksOp op);

	public Object visitRolesOp(Context context, RolesOp op);

	/**
	 * LinkOption has its own visit method, but the printer's visitLinksOp adds options through
	 * toString instead of calling it.
	 */
	public Object visitLinkOption(Context context, LinkOption opt);

	public Object visitMemberOp(Context context, MemberOp op);

	public Object visitMatchesOp(Context context, MatchesOp op);

	public Object visitExistsOp(Context context, ExistsOp op);

	public Object visitBetweenOp(Context context, BetweenOp op);

	public Object visitFormatOp(Context context, FormatOp op);

	// ------------------------------------------------------------------------  
	// Values
	// ------------------------------------------------------------------------  
	public Object visitIntegerValue(Context context, IntegerValue v);

	public Object visitFloatValue(Context context, FloatValue v);

	public Object visitStringValue(Context context, StringValue v);

	public Object visitBooleanValue(Context context, BooleanValue v);

	public Object visitUriValue(Context context, UriValue v);

	public Object visitRoleValue(Context context, RoleValue v);

	public Object visitDateTimeValue(Context context, DateTimeValue v);

	public Object visitDateValue(Context context, DateValue v);

	public Object visitTimeValue(Context context, TimeValue v);

	public Object visitDurationValue(Context context, DurationValue v);

	/**
	 * A MapValue built from a model and a resource can be flattened into a list of Values, which
	 * several operator renderings depend on.
	 */
	public Object visitMapValue(Context context, MapValue v);

	public Object visitFieldValue(Context context, FieldValue v);

	public Object visitOrderedFieldValue(Context context, OrderedFieldValue v);

	// ------------------------------------------------------------------------  
	// Params
	// ------------------------------------------------------------------------  
	public Object visitParam(Context context, Param param);
}

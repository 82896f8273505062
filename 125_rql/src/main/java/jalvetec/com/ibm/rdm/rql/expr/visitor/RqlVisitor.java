/*
 * Declares one handler per node type of a parsed RQL query: the query itself, its select, where,
 * sort and parameter-block parts, the operators, and the literal and field values. Each handler
 * receives the node plus a Context that callers pass along. It returns an Object whose meaning
 * belongs to the implementation: DefaultRqlVisitor returns null from most handlers, while
 * RqlPrettyPrinter returns query text. Both implementations reach child nodes by calling
 * accept(context, this) on them.
 */
package jalvetec.com.ibm.rdm.rql.expr.visitor;

import jalvetec.com.ibm.rdm.rql.expr.ParamBlockExpr;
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

public interface RqlVisitor {

	/**
	 * Entry point for a whole query. Implementations decide which of the four parts to visit and
	 * in what order.
	 */
	public Object visitRqlQuery(Context context, RqlQuery expr);

	public Object visitSelect(Context context, SelectExpr expr);

	public Object visitWhere(Context context, WhereExpr expr);

	public Object visitSort(Context context, SortExpr sortExpr);

	public Object visitParamBlock(Context context, ParamBlockExpr expr);

	
	//Operators
	public Object visitGenericOp(Context context, GenericOp op);
	
	public Object visitInOp(Context context, InOp op);
	
	public Object visitIsOp(Context context, IsOp op);

	public Object visitLinkOp(Context context, LinkOp op);

	public Object visitMemberOp(Context context, MemberOp op);

	public Object visitMatchesOp(Context context, MatchesOp op);

	public Object visitExistsOp(Context context, ExistsOp op);

	public Object visitBetweenOp(Context context, BetweenOp op);

	public Object visitFormatOp(Context context, FormatOp op);
	
	
	//Values
	public Object visitIntegerValue(Context context, IntegerValue value);

	public Object visitFloatValue(Context context, FloatValue value);

	public Object visitStringValue(Context context, StringValue value);

	public Object visitBooleanValue(Context context, BooleanValue value);

	public Object visitUriValue(Context context, UriValue value);

	public Object visitDateTimeValue(Context context, DateTimeValue value);

	public Object visitDateValue(Context context, DateValue dateValue);

	public Object visitTimeValue(Context context, TimeValue value);

	public Object visitDurationValue(Context context, DurationValue value);

	/**
	 * In RqlPrettyPrinter a flattened MapValue also represents the list operands of the in, is and
	 * format operators and the list defaults of parameters.
	 */
	public Object visitMapValue(Context context,MapValue value);
	
	public Object visitFieldValue(Context context, FieldValue value);

	/**
	 * Used for the fields of a sort clause, which carry an ordering alongside the field.
	 */
	public Object visitOrderedFieldValue(Context context, OrderedFieldValue value);

	/**
	 * RqlPrettyPrinter calls this once per entry from visitParamBlock, while DefaultRqlVisitor
	 * never descends into parameters.
	 */
	public Object visitParam(Context context, Param param);
	

}

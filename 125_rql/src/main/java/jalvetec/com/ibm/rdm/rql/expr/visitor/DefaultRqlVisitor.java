/*
 * Walks a parsed query using handlers that mostly do nothing. visitRqlQuery descends into the
 * select, where, sort and parameter-block parts. The where part descends into each of its
 * operators, a generic operator descends into its right-hand value, and a map value descends into
 * each of its values. Results from children are discarded. Every method returns null except the
 * integer and float handlers, which return the value's string form. The context object is handed
 * to each child unchanged.
 */
package jalvetec.com.ibm.rdm.rql.expr.visitor;

import java.util.List;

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

public class DefaultRqlVisitor implements RqlVisitor {

	/**
	 * The where clause must be non-null, because it is visited without the null check the other
	 * three parts get. Parts are visited in the order select, where, sort, then the parameter
	 * block.
	 */
	public Object visitRqlQuery(Context context, RqlQuery query) {
		SelectExpr select  = query.getSelect();
		WhereExpr where = query.getWhere();
		SortExpr sort = query.getSort();
		ParamBlockExpr paramBlock = query.getParamBlock();		
		if(select!=null) select.accept(context,this);
		where.accept(context,this);
		if(sort!=null) sort.accept(context,this);
		if(paramBlock!=null) paramBlock.accept(context,this);
		return null;
	}

	public Object visitSelect(Context context, SelectExpr select) {
		return null;
	}

	public Object visitSort(Context context, SortExpr sort) {
		return null;
	}

	/**
	 * Visits each operator in list order and ignores what they return.
	 */
	public Object visitWhere(Context context, WhereExpr where) {
		List<Op> ops = where.getOps();
		for(Op op : ops) {
			op.accept(context,this);
		}
		return null;
	}

	public Object visitBooleanValue(Context context, BooleanValue booleanValue) {
		return null;
	}

	public Object visitTimeValue(Context context, TimeValue timeValue) {
		return null;
	}

	public Object visitDurationValue(Context context, DurationValue durationValue) {
		return null;
	}

	public Object visitDateTimeValue(Context context, DateTimeValue dateTime) {
		return null;
	}

	public Object visitDateValue(Context context, DateValue dateValue) {
		return null;
	}
	
	public Object visitParamBlock(Context context, ParamBlockExpr paramBlock) {
		return null;
	}

	public Object visitFieldValue(Context context, FieldValue fieldValue) {
		return null;
	}

	/**
	 * Only the right-hand operand is visited here. The raw E2 node is turned into a typed Value
	 * using the context and the operator's model, then dispatched back to this visitor. The
	 * left-hand operand is never visited.
	 */
	public Object visitGenericOp(Context context, GenericOp genericOp) {
		Value e2 = Value.create(context, genericOp.getModel(), genericOp.getE2());
		e2.accept(context, this);
		return null;
	}

	public Object visitBetweenOp(Context context, BetweenOp betweenOp) {
		return null;
	}

	public Object visitInOp(Context context, InOp inOp) {
		return null;
	}

	/**
	 * Unlike the handlers around it, this one returns a non-null result: the value's toString
	 * form. The float handler does the same.
	 */
	public Object visitIntegerValue(Context context, IntegerValue integerValue) {
		return integerValue.toString();
	}

	public Object visitFloatValue(Context context, FloatValue floatValue) {
		return floatValue.toString();
	}

	public Object visitIsOp(Context context, IsOp isOp) { return null; }

	public Object visitLinkOp(Context context, LinkOp linkOp) { return null; }

	public Object visitMemberOp(Context context, MemberOp memberOp) {return null; }

	/**
	 * Visits each entry in the order orderedValues returns them, discarding the results.
	 */
	public Object visitMapValue(Context context, MapValue mapValue) {
		List<Value> values = mapValue.orderedValues();
		for(Value value : values) {
			value.accept(context, this);
		}
		return null;
	}

	public Object visitOrderedFieldValue(Context context, OrderedFieldValue orderedFieldValue) {return null; }

	public Object visitParam(Context context, Param param) {return null; }

	public Object visitStringValue(Context context, StringValue stringValue) {return null; }

	public Object visitUriValue(Context context, UriValue uriValue) { return null; }

	public Object visitMatchesOp(Context context, MatchesOp matchesOp) { return null; }

	public Object visitExistsOp(Context context, ExistsOp existsOp) {return null; }

	public Object visitFormatOp(Context context, FormatOp formatOp) { return null; }

}

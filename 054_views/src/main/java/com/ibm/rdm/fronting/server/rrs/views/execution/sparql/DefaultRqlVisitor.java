/*
 * Provides a base RQL visitor whose walk covers only a small part of the expression tree. A query
 * visits its select, where, sort and parameter block. The where clause visits each of its
 * operators. A generic operator visits a value built from its getE2 operand, and a map visits each
 * of its values in order. Every other hook stops there and returns null, except integer and float
 * values, which return their string form. Subclasses override the hooks they need and can call
 * these to keep the walk going.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.rql.expr.ParamBlockExpr;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.AndOp;
import com.ibm.rdm.rql.expr.op.BetweenOp;
import com.ibm.rdm.rql.expr.op.CompoundOp;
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
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class DefaultRqlVisitor extends BaseRqlVisitor implements RqlVisitor{

	/**
	 * Visits the parts in the fixed order select, where, sort, parameter block. Select, sort and
	 * parameter block may be absent, but the where clause must be present: it is visited without a
	 * null check, so a null would throw NullPointerException. This implementation returns null, so
	 * results must travel through the context or subclass state.
	 */
	@Override
	public Object visitRqlQuery(Context context, RqlQuery rqlQuery) {
		SelectExpr se = rqlQuery.getSelect();
		WhereExpr we = rqlQuery.getWhere();
		SortExpr sort = rqlQuery.getSort();
		ParamBlockExpr pb = rqlQuery.getParamBlock();
		
		if (se != null) se.accept(context, this);
		we.accept(context, this);
		if (sort != null) sort.accept(context, this);
		if (pb != null) pb.accept(context, this);

		return null;
	}

	@Override
	public Object visitSelect(Context context, SelectExpr select) {
		return null;
	}

	@Override
	public Object visitSort(Context context, SortExpr sort) {
		return null;
	}

	/**
	 * The where clause is handled as a compound operator, so its top-level operators are walked
	 * through visitBool.
	 */
	@Override
	public Object visitWhere(Context context, WhereExpr we) {
		return visitBool(context, we);
	}

	/**
	 * Visits each operator of the compound in list order and discards the results. Deeper
	 * operators are reached only as far as each operator's own visit method descends.
	 */
	public Object visitBool(Context context, CompoundOp bool) {
		for (Op op : bool.getOps()) {
			op.accept(context, this);
		}
		return null;
	}

	@Override
	public Object visitBooleanValue(Context context, BooleanValue booleanValue) {
		return null;
	}

	@Override
	public Object visitTimeValue(Context context, TimeValue timeValue) {
		return null;
	}
	@Override
	public Object visitDurationValue(Context context, DurationValue durationValue) {
		return null;
	}
	@Override
	public Object visitDateTimeValue(Context context, DateTimeValue dateTime) {
		return null;
	}
	@Override
	public Object visitDateValue(Context context, DateValue dateValue) {
		return null;
	}
	@Override
	public Object visitParamBlock(Context context, ParamBlockExpr paramBlock) {
		return null;
	}
	@Override
	public Object visitFieldValue(Context context, FieldValue fieldValue) {
		return null;
	}

	/**
	 * Builds a Value from getE2 against the operator's model, using the context, and visits it,
	 * discarding the result. No other operand of the operator is visited here.
	 */
	@Override
	public Object visitGenericOp(Context context, GenericOp genericOp) {
		Value e2 = Value.create(context, genericOp.getModel(), genericOp.getE2());
		e2.accept(context, this);
		return null;
	}

	@Override
	public Object visitBetweenOp(Context context, BetweenOp betweenOp) {
		return null;
	}

	@Override
	public Object visitInOp(Context context, InOp inOp) {
		return null;
	}

	/**
	 * Integer and float literals are the only leaves here that return something: their toString
	 * text, which a caller can splice into generated output.
	 */
	@Override
	public Object visitIntegerValue(Context context, IntegerValue integerValue) {
		return integerValue.toString();
	}
	@Override
	public Object visitFloatValue(Context context, FloatValue floatValue) {
		return floatValue.toString();
	}
	@Override
	public Object visitIsOp(Context context, IsOp isOp) {
		return null;
	}

	@Override
	public Object visitLinksOp(Context context, LinksOp linkOp) {
		return null;
	}

	@Override
	public Object visitMemberOp(Context context, MemberOp memberOp) {
		return null;
	}

	/**
	 * Visits the map's values in the order orderedValues gives, ignoring each result.
	 */
	@Override
	public Object visitMapValue(Context context, MapValue mapValue) {
		for (Value value : mapValue.orderedValues()) {
			value.accept(context, this);
		}
		return null;
	}

	@Override
	public Object visitOrderedFieldValue(Context context,
			OrderedFieldValue orderedFieldValue) {
		return null;
	}

	@Override
	public Object visitParam(Context context, Param param) {
		return null;
	}

	@Override
	public Object visitStringValue(Context context, StringValue stringValue) {
		return null;
	}

	@Override
	public Object visitUriValue(Context context, UriValue uriValue) {
		return null;
	}
	@Override
	public Object visitMatchesOp(Context context, MatchesOp matchesOp) {
		return null;
	}

	@Override
	public Object visitExistsOp(Context context, ExistsOp existsOp) {
		return null;
	}

	@Override
	public Object visitFormatOp(Context context, FormatOp formatOp) {
		return null;
	}

	@Override
	public Object visitRoleValue(Context context, RoleValue roleValue) {
		return null;
	}

	@Override
	public Object visitLinkOption(Context context, LinkOption option) {
		return null;
	}
	@Override
	public Object visitIfThen(Context context, IfThenOp ifThenOp) {
		return null;
	}

	/**
	 * Returns without visiting any operands, so a subclass that needs the operands of And or Or
	 * must override this.
	 */
	@Override
	public Object visitAndOp(Context context, AndOp andOp) {
		return null;
	}

	@Override
	public Object visitOrOp(Context context, OrOp orOp) {
		return null;
	}

	@Override
	public Object visitRolesOp(Context context, RolesOp rolesOp) {
		return null;
	}


}

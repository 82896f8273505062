/*
 * Reorders the top-level terms of a query's where clause. Collection membership comes first, then
 * parent-folder filters, then tag filters, then everything else. optimise reads the op list, sorts
 * it in place by a priority computed for each op, and writes the list back. A query with no where
 * clause is left alone.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.rql.optimisation;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.MemberOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TermReorderingRqlOptimisation extends RqlOptimisation {

	private final static String NAV_URI = XmlNamespaces.RRMNavigation.getURL();
	private final static String PARENT_URI = NAV_URI + "parent";
	private final static String TAG_URI = NAV_URI + "tag";

	/**
	 * Example: ops [title = x, member, parent in] get priorities 1000, 0 and 1, so the new order
	 * is member, parent in, title = x. Adding the original position to 1000 keeps unclassified ops
	 * in their old relative order.
	 */
	private Integer getPriority(int pos, Op op) {

		Integer priority;

		if (isInCollection(op))
			priority = 0;
		else if (isInFolder(op))
			priority = 1;
		else if (hasTag(op))
			priority = 2;
		else
			priority = 1000 + pos;

		return priority;
	}

	private boolean isInCollection(Op op) {
		return op instanceof MemberOp;
	}

	private boolean isInFolder(Op op) {

		boolean folder;

		// Only IN and '=' ops qualify, and the first operand's field URL must exactly equal the
		// parent URI.
		if ((op instanceof InOp) || isEqualsOp(op)) {
			FieldValue field = op.getE1AsField();
			String url = field.getField();
			folder = PARENT_URI.equals(url);
		} else
			folder = false;

		return folder;
	}
	
	private boolean hasTag(Op op) {

		boolean tagged;

		if ((op instanceof InOp) || isEqualsOp(op)) {
			FieldValue field = op.getE1AsField();
			String url = field.getField();
			tagged = TAG_URI.equals(url);
		} else
			tagged = false;

		return tagged;
	}
	
	private boolean isEqualsOp(Op op) {

		if (!(op instanceof GenericOp))
			return false;

		GenericOp genOp = (GenericOp) op;
		return genOp.getOp().equals("=");
	}

	public TermReorderingRqlOptimisation(GenContext context, RqlQuery query) {
		super(context, query);
	}
	
	@Override
	public void optimise() {
		WhereExpr where = query.getWhere();
		if (where != null) {
			optimiseWhere(where);
		}
	}
	
	private void optimiseWhere(WhereExpr where) {
		List<Op> ops = where.getOps();
		optimiseOps(ops);
		where.setOps(ops);
	}
	
	private void optimiseOps(List<Op> ops) {

		final Map<Op,Integer> pos = new HashMap<Op,Integer>();

		// Positions are recorded before sorting because the comparator needs each op's original
		// index while the list is being moved around.
		int i=0;
		for (Op op : ops) {
			pos.put(op, i++);
		}

		// Collections.sort is stable, so ops with equal priority, such as two folder filters, keep
		// their original order.
		Collections.sort(ops, new Comparator<Op>() {

			@Override
			public int compare(Op o1, Op o2) {
				return getPriority(pos.get(o1), o1).compareTo(getPriority(pos.get(o2), o2));
			}
		});
	}
}

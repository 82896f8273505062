package com.ibm.rdm.repository.client.query.model.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conditions combined with "and" or "or".
 */
public class QueryNode {

	public enum Operation {
		and, or
	}

	protected Operation operation;
	protected List<QueryNode> nodes = new ArrayList<QueryNode>();

	public QueryNode(Operation operation, QueryNode... nodes) {
		this.operation = operation;
		this.nodes.addAll(Arrays.asList(nodes));
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public void addNodes(QueryNode... nodes) {
		this.nodes.addAll(Arrays.asList(nodes));
	}

	/**
	 * Adds the conditions of this node and of the nodes below it.
	 */
	public void getAllParameters(List<QueryParameter> allParameters) {
		// A plain node has no conditions of its own, only those of its children.
		for (QueryNode node : nodes) {
			node.getAllParameters(allParameters);
		}
	}

	/**
	 * The conditions of this node as one clause of the query: a condition as itself, the
	 * conditions of a node joined with " and " or, for an "or" node, " union ", in parentheses when
	 * there are several; empty when there are none.
	 */
	public String toQueryClause() {
		// A condition is a leaf and is written as itself.
		if (this instanceof QueryParameter) {
			return toString();
		}
		List<String> clauses = new ArrayList<String>();
		for (QueryNode node : nodes) {
			String clause = node.toQueryClause();
			// Empty clauses are skipped, so a node made only of empty nodes adds nothing.
			if (clause.length() > 0) {
				clauses.add(clause);
			}
		}
		// A single clause is written without parentheses.
		if (clauses.size() == 1) {
			return clauses.get(0);
		}
		StringBuilder sb = new StringBuilder();
		for (String clause : clauses) {
			// For example, an and-node of a, b, c gives "(a and b and c)", and an or-node of a, b
			// gives "(a union b)".
			sb.append(sb.length() == 0 ? "(" : Operation.or.equals(operation) ? " union " : " and "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append(clause);
		}
		// No clauses give "".
		return sb.length() == 0 ? "" : sb.append(')').toString(); //$NON-NLS-1$
	}
}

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
		for (QueryNode node : nodes) {
			node.getAllParameters(allParameters);
		}
	}
}

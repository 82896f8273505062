package com.ibm.rdm.repository.client.query.model;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.repository.client.query.model.parameters.QueryNode;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphClauseQueryTest {

	/**
	 * Built as the resource query dialog builds its query: alternative folders in an "or" node of
	 * the graph, whose conditions are also added as the query's conditions.
	 */
	private static Query folderQuery(boolean useGraphClause) {
		// Mirrors the resource query dialog: the folder alternatives sit in an "or" node of the
		// graph, and every graph parameter is also added as a plain condition.
		Query query = new Query();
		query.addCondition(ResourceParameters.newFormatParameter("text/html"));
		QueryNode root = new QueryNode(QueryNode.Operation.and);
		root.addNodes(new QueryNode(QueryNode.Operation.or, ResourceParameters.newParentFolderParameter("http://h/f1"),
				ResourceParameters.newParentFolderParameter("http://h/f2")));
		query.setRootNode(root);
		List<QueryParameter> graphConditions = new ArrayList<QueryParameter>();
		root.getAllParameters(graphConditions);
		for (QueryParameter condition : graphConditions) {
			query.addCondition(condition);
		}
		query.setUseGraphClause(useGraphClause);
		return query;
	}

	@Test
	void theGraphClauseKeepsAlternativeFoldersAlternatives() {
		// With the graph clause, the "or" node becomes a parenthesized union after the format
		// condition, so a resource in either folder matches.
		assertEquals("dc:format=\"text/html\" and (nav:parent=<http://h/f1> union nav:parent=<http://h/f2>)",
				folderQuery(true).getStringForQueryEquals());
		// without it every condition must hold, so no resource can be in both folders
		assertEquals("dc:format=\"text/html\" and nav:parent=<http://h/f1> and nav:parent=<http://h/f2>",
				folderQuery(false).getStringForQueryEquals());
	}
}

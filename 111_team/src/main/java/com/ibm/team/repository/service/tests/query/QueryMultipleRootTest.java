/*
 * Runs queries through the query service and expects an IllegalArgumentException when a filter or
 * select comes from a different model root than the query was created on. The service comes from
 * the base test case's getService and is kept in a field that every test uses.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel.LogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel.PartyQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class QueryMultipleRootTest extends AbstractRemoteServiceTestCase {

	private IQueryService queryService; 
	
	public QueryMultipleRootTest() {
	}

	public QueryMultipleRootTest(String name) {
		super(name);
	}
	
	@Override
	protected void setUp() throws Exception {
		// JUnit calls setUp before each test method, so every test gets the service looked up
		// here.
		queryService = getService(IQueryService.class);
	
		super.setUp();
	}
	
    public void testMultipleRoot() throws Exception {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IItemQuery query = IItemQuery.FACTORY.newInstance(t);
    	LogContributorQueryModel c = LogContributorQueryModel.ROOT;
    	// The filter uses the log contributor root's name, but the query was created on the team
    	// root.
    	query.filter(c.name()._eq("Test"));
    	try {
    		// This call passes an empty parameter array; reaching fail means the service accepted
    		// the mixed roots.
    		queryService.queryItems(query, new Object[0], 1);
    		fail("query elements must belong to the same root item type");
    	} catch(IllegalArgumentException e) {
    		// pass test
    	}
    }

    public void testMultipleRoot2() throws Exception {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery query = IDataQuery.FACTORY.newInstance(t);
    	LogContributorQueryModel c = LogContributorQueryModel.ROOT;
    	query.select(c.name());
    	try {
    		queryService.queryData(query, new Object[0], 1);
    		fail("query elements must belong to the same root item type");
    	} catch(IllegalArgumentException e) {
    		// pass test
    	}
    }

    public void testMultipleRoot3() throws Exception {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery query = IDataQuery.FACTORY.newInstance(t);
    	PartyQueryModel p = PartyQueryModel.ROOT;
    	// The mismatch is the same as in the previous test, but the selected field comes from the
    	// party model.
    	query.select(p.name());
    	try {
    		queryService.queryData(query, new Object[0], 1);
    		fail("query elements must belong to the same root item type");
    	} catch(IllegalArgumentException e) {
    		// pass test
    	}
    }
    
    // this one should pass
    public void testMultipleRoot4() throws Exception {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	// The query starts at the members traversal of the team root, and the select also comes
    	// from the team root, so no exception is expected; any exception thrown fails the test.
    	IDataQuery query = IDataQuery.FACTORY.newInstance(t.members());
    	query.select(TeamQueryModel.ROOT.name());
    	queryService.queryData(query, new Object[0], 1);
    }
}

/*
 * Saves a fresh team item, runs a data query that selects the item id of teams whose id matches
 * the saved one, checks that the first returned row carries that id, and then deletes the team.
 * The tests differ in how the UUID reaches the filter: as a constant inside the expression, as a
 * placeholder bound at query time on either side of the equality, or as one member of an in-list.
 * Both queryData helpers call the query service looked up in setUp, passing the same fixed value,
 * 100, as the last argument.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

public class QueryUUIDTest extends AbstractRemoteServiceTestCase {


	/**
	 * Used by both queryData helpers and assigned in setUp, so setUp must run before any test.
	 */
	private IQueryService queryService;
	/**
	 * Saves and deletes the team items that each test queries.
	 */
	private ILogService logService;

	public QueryUUIDTest()
	{
		super();
	}


	public QueryUUIDTest(String test_name) {
        super(test_name);
    }

    /**
     * Both services are looked up here, and the tests use them without null checks.
     */
    protected void setUp() throws Exception
    {
        queryService = (IQueryService) getService(IQueryService.class);
        logService = (ILogService)getService(ILogService.class);
        super.setUp();

    }

  


	/**
	 * Supplies values for placeholders created with newUUIDArg; the tests that use this overload
	 * pass exactly one UUID for their single placeholder.
	 */
	protected IDataQueryPage queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException
    {
    	return queryService.queryData(query,  parameters, 100);
    }
    

    /**
     * Overload for queries that have no placeholders; it passes the service's empty parameter
     * constant.
     */
    protected IDataQueryPage queryData(IDataQuery query)
            throws TeamRepositoryException
    {
        return queryService.queryData(query, IQueryService.EMPTY_PARAMETERS,  100);
    }
    
    
    public void testEqConstant() throws TeamRepositoryException
    {


    	// The team gets a unique name and the public context before it is saved, which gives it an
    	// item id the query can match; the finally block deletes it even when an assertion fails.
    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    		TeamQueryModel t = TeamQueryModel.ROOT;
    		IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    		// itemId is the only selected column, so getUUID(0) below reads it from column 0.
    		qc.select(t.itemId());
    		qc.filter(t.itemId()._eq(newTeam.getItemId()));
    		IDataQueryPage data = queryData(qc);

    		assertNotNull(newTeam.getItemId());

    		// Only row 0 is checked; because the filter matches the saved team's own id, that row
    		// must belong to it.
    		assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}

    }

    public void testEqArg() throws TeamRepositoryException
    {

    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    		TeamQueryModel t = TeamQueryModel.ROOT;
    		IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    		qc.select(t.itemId());
    		// The filter holds a placeholder instead of the id, and the id is supplied as the one
    		// parameter when the query runs.
    		qc.filter(t.itemId()._eq(qc.newUUIDArg()));

    		IDataQueryPage data = queryData(qc, new Object[] {newTeam.getItemId()});
 
    		assertNotNull(newTeam.getItemId());
    		assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}

    } 

    public void testEqArgOnLeft() throws TeamRepositoryException
    {

    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    	qc.select(t.itemId());
    	// The placeholder is the left operand of _eq, which checks that operand order does not
    	// change the result.
    	qc.filter(qc.newUUIDArg()._eq(t.itemId()));

    	IDataQueryPage data = queryData(qc, new Object[] {newTeam.getItemId()});
 
    	assertNotNull(newTeam.getItemId());
    	assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}
	 } 	


    public void testEqLiteral() throws TeamRepositoryException
    {

    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    	qc.select(t.itemId());
    	// The id is embedded directly in the filter, so queryData is called without parameters.
    	qc.filter(t.itemId()._eq(newTeam.getItemId()));

    	IDataQueryPage data = queryData(qc);
 
    	assertNotNull(newTeam.getItemId());
    	assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}
	 } 	


    public void testEqLiteralOnLeft() throws TeamRepositoryException
    {

    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    	qc.select(t.itemId());
    	qc.filter(t.itemId()._eq(newTeam.getItemId()));

    	IDataQueryPage data = queryData(qc);
 
    	assertNotNull(newTeam.getItemId());
    	assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}
	 } 	


    public void testInConstant() throws TeamRepositoryException
    {

    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    	qc.select(t.itemId());
    	// The second UUID is newly generated and belongs to no saved item, so only the saved team
    	// can match the in-list and row 0 must be that team.
    	UUID list[] = { newTeam.getItemId(), UUID.generate()};
    	qc.filter(t.itemId()._in(list));

    	IDataQueryPage data = queryData(qc);
 
    	assertNotNull(newTeam.getItemId());
    	assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}
	 } 	

    
    public void testInLiteral() throws TeamRepositoryException
    {

    	ITeam newTeam = (ITeam)ITeam.ITEM_TYPE.createItem();
    	newTeam.setName(uniqueName("testTeam"));
    	newTeam.setContextId(IContext.PUBLIC);
    	logService.save(newTeam);
    	try {
    	TeamQueryModel t = TeamQueryModel.ROOT;
    	IDataQuery qc = (IDataQuery) IDataQuery.FACTORY.newInstance(t);
    	qc.select(t.itemId());
    	// The in-list again holds the saved id plus a fresh random UUID.
    	UUID list[] = { newTeam.getItemId(), UUID.generate()};
    	qc.filter(t.itemId()._in(list));

    	IDataQueryPage data = queryData(qc);
 
    	assertNotNull(newTeam.getItemId());
    	assertEquals(newTeam.getItemId(), data.getRow(0).getUUID(0));
    	} finally {
    		logService.delete(newTeam);
    	}
	 } 	

    
}

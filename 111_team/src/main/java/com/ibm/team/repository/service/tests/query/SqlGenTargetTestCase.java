/*
 * Builds queries over the change-event and party models that retype a reference or a root with
 * _target, prints the query paths, the generated SQL and the query, then runs each query against
 * the repository and times it. Tests 1, 2 and 7 expect the query to run. Tests 3, 4 and 6 expect
 * an UnsupportedOperationException with an exact message, and test 5 accepts any Exception. The
 * inherited start and stop fields bracket only the query call, and row counts and timing are
 * printed only when isShowingData returns true.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel;

import java.util.List;

/**
 * This class requires that a valid team repository be fully initialized in the
 * database before a connection can be established for the purpose of issuing
 * queries. Queries will most likely throw exceptions if there is no database
 * available, even if its well-formed.
 */
public class SqlGenTargetTestCase extends AbstractSqlGenTestCase {

	public SqlGenTargetTestCase(String name) {
		super(name);
	}	
	
	/**
	 * Filters change events by the email address of their event process area, viewed as a log
	 * contributor. Because this is an IItemQuery, queryItems returns a List of items.
	 */
	public void testCastQuery1() 
		throws TeamRepositoryException {
		
		BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT; 
		AstQuery q =
			(AstQuery) IItemQuery.FACTORY.newInstance(c); 
		
		// The result of _target is cast to the log-contributor model so that emailAddress can be
		// called on the retyped reference.
		q.filter(((BaseLogContributorQueryModel.LogContributorQueryModel) c.eventProcessArea()
			._target(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT))
			.emailAddress()._eq("SDFSDF"));

        // Paths, SQL and query text are printed before execution, so the generated SQL is visible
        // even if running the query fails.
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q); 
		
        // Only queryItems lies between start and stop, so SQL generation and printing are not part
        // of the measured interval.
        start = now();
        List aList = queryItems(q);
        stop = now();  
		
		
        if (isShowingData()) {
        	print(q.getQueryString()); 
        	print(" returned => "+aList.size());
        	showTime();  
        }

	}
	
	/**
	 * Uses the same cast as testCastQuery1, but as a selected column of a data query, so the
	 * result is an IDataQueryPage whose getResultSize is printed.
	 */
	public void testCastQuery2()
		throws TeamRepositoryException {
		
		BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT; 
		AstQuery q =
			(AstQuery) IDataQuery.FACTORY.newInstance(c);
		
		q.select(((BaseLogContributorQueryModel.LogContributorQueryModel) c.eventProcessArea()
			._target(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT))
			.emailAddress());		
		
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q); 
		
        start = now();
        IDataQueryPage dataQueryPage = queryData(q);
        stop = now();  
		
		
        if (isShowingData()) {
        	print(q.getQueryString()); 
        	print(" returned => "+dataQueryPage.getResultSize());
        	showTime();  
        }

	}
	
	/**
	 * Casts modifiedBy to the contributor model and expects the query to be rejected. The
	 * assertTrue(false) runs only if nothing was thrown, and its assertion error is not an
	 * UnsupportedOperationException, so the catch below does not swallow it.
	 */
	public void testCastQuery3()
	throws TeamRepositoryException {
    try {

    BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT; 
    AstQuery q =
        (AstQuery) IDataQuery.FACTORY.newInstance(c);
    
    q.select(((BaseContributorQueryModel.ContributorQueryModel) c.modifiedBy()
        ._target(BaseContributorQueryModel.ContributorQueryModel.ROOT))
        .emailAddress());   
    
    print(q.allPaths());
    print(sqlGenerator(q).generate());
    print(q); 
    
    start = now();
    IDataQueryPage dataQueryPage = queryData(q);
    stop = now();  
    
    
    if (isShowingData()) {
        print(q.getQueryString()); 
        print(" returned => "+dataQueryPage.getResultSize());
        showTime();  
    }
    
    assertTrue("should not have gotten here", false);
    } catch (UnsupportedOperationException uoe) {
           // Compares the message with equals, so any change to its wording fails this test.
           assertTrue(uoe.getMessage().equals("must be of generic type: ItemHandle, Item, Auditable, SimpleItem or target item must be a proper subclass!"));
    }

	}
	
	/**
	 * Like testCastQuery3, but retypes modifiedBy as a log and selects its name. It expects the
	 * same message.
	 */
	public void testCastQuery4()
	throws TeamRepositoryException {
    try {

    BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT; 
    AstQuery q =
        (AstQuery) IDataQuery.FACTORY.newInstance(c);
    
    q.select(((BaseLogQueryModel.LogQueryModel) c.modifiedBy()
        ._target(BaseLogQueryModel.LogQueryModel.ROOT))
        .name());   
    
    print(q.allPaths());
    print(sqlGenerator(q).generate());
    print(q); 
    
    start = now();
    IDataQueryPage dataQueryPage = queryData(q);
    stop = now();  
    
    
    if (isShowingData()) {
        print(q.getQueryString()); 
        print(" returned => "+dataQueryPage.getResultSize());
        showTime();  
    }
    
    assertFalse("should not have gotten here", true);
    } catch (UnsupportedOperationException uoe) {
           assertTrue(uoe.getMessage().equals("must be of generic type: ItemHandle, Item, Auditable, SimpleItem or target item must be a proper subclass!"));
    }

	}
	
	/**
	 * Chains two casts, from log and then to contributor. Catching Exception also covers the
	 * checked TeamRepositoryException, so no throws clause is needed. The assertion in the catch
	 * always passes, which means the test fails only if no exception is raised.
	 */
	public void testCastQuery5() {
    try {

    BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT; 
    AstQuery q =
        (AstQuery) IDataQuery.FACTORY.newInstance(c);
    
    q.select(((BaseContributorQueryModel.ContributorQueryModel) ((BaseLogQueryModel.LogQueryModel) c.modifiedBy()
        ._target(BaseLogQueryModel.LogQueryModel.ROOT))
        ._target(BaseContributorQueryModel.ContributorQueryModel.ROOT))
        .itemId());   
    
    print(q.allPaths());
    print(sqlGenerator(q).generate());
    print(q); 
    
    start = now();
    IDataQueryPage dataQueryPage = queryData(q);
    stop = now();  
    
    
    if (isShowingData()) {
        print(q.getQueryString()); 
        print(" returned => "+dataQueryPage.getResultSize());
        showTime();  
    }
    
    assertFalse("should not have gotten here", true);
    } catch (Exception me) {
           assertTrue("expected an exception", true);
    }

	}
	
	/**
	 * Applies _target to the party root itself rather than to a reference, which is expected to
	 * fail with "illegal target operation!".
	 */
	public void testCastQuery6()	
		throws TeamRepositoryException {
    try {

    	BasePartyQueryModel.PartyQueryModel p = BasePartyQueryModel.PartyQueryModel.ROOT; 
    	AstQuery q =
    		(AstQuery) IDataQuery.FACTORY.newInstance(p);
    	
    	q.select(((BaseLogContributorQueryModel.LogContributorQueryModel) p._target(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT))
    		.emailAddress());
    	
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q); 
    	
    	start = now();
        IDataQueryPage dataQueryPage = queryData(q);
        stop = now();  
    	
    	
        if (isShowingData()) {
        	print(q.getQueryString()); 
        	print(" returned => "+dataQueryPage.getResultSize());
        	showTime();  
        }
    	
    	assertFalse("this should not have worked!", true);
    } catch (UnsupportedOperationException mte) {
    	assertTrue(mte.getMessage().equals("illegal target operation!"));
    } 
				
	}	
	
	/**
	 * Same query as testCastQuery1 with a different literal in the equality filter.
	 */
	public void testCastQuery7()
		throws TeamRepositoryException {
		
		BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT; 
		AstQuery q =
			(AstQuery) IItemQuery.FACTORY.newInstance(c);
		
		q.filter(((BaseLogContributorQueryModel.LogContributorQueryModel) c.eventProcessArea()
			._target(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT))
			.emailAddress()._eq("person@mail.example"));

        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q); 
		
        start = now();
        List aList = queryItems(q);
        stop = now();  
		
		
        if (isShowingData()) {
        	print(q.getQueryString()); 
        	print(" returned => "+aList.size());
        	showTime();  
        }

	}

}

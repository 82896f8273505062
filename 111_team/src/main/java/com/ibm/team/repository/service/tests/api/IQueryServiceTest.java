package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.applicationmanagedtest.query.BaseApplicationManagedTestStructQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.readaccess.tests.util.ReadAccessControlUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.tests.common.service.IApplicationManagedTestStructService;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests for the Query service, including code snippets showing how to
 * build item and data queries on the fly and how to page through results.
 */

public class IQueryServiceTest extends AbstractRepositoryServiceTest {
	/** The Query Service under test * */
	private IQueryService queryService;	
	
	private IRepositoryItemService itemService;
	
	private IContributorService contributorService;
	
	/**
	 * Default constructor
	 * 
	 * @param name
	 *            the name of the tests
	 */
	public IQueryServiceTest(String name) {
		super(name);
	}
	
	/**
	 * Sets up any resources needed for the tests
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		this.queryService = getQueryService();
		itemService = this.getRepoItemService();
		contributorService = getService(IContributorService.class);
		assertNotNull("Cannot continue without a Query service", this.queryService);
		assertNotNull("Cannot continue without an Item service", this.itemService);
		assertNotNull("Cannot continue without a contributor service", this.contributorService);
	}

	/**
	 * Snippet SnippetOnTheFlyQuerySimple
	 * <code>
	 * <br/>
	 * This is a snippet that shows how to query contributors 
	 * with a query crafted on the fly. 
	 * <br/>
	 * It also shows how to use a parameter in the query 
	 * and how to get next pages. 
	 * <br/>	
	 * </code>
	 */
	public void testSnippetOnTheFlyQuerySimple() throws Exception {
		//--------------- Create an on-the-fly query --------------
		// Retrieve the query from the factory
		IItemQuery ccifiSnapshotQuery = createContributorByNameQuery();
		// specify that we only want to see contributors whose name starts with John
		final String pattern = "John%";
		// Ask the query service to do the query
		// passing in pattern as the parameter
		// get the first 7 results of the page
		IItemQueryPage result = queryService.queryItems(ccifiSnapshotQuery, new Object[] { pattern }, 7);

		//iterate through the individual results
		while (true) {
			// Gather the references 
			List contribs = result.getItemHandles();
			// Stop after the last page, otherwise go to the next page
			if (!result.hasNext())
				break;
			// Each fetch reuses the token of the previous page and its next start position, and it
			// keeps the page size it was given, so all later pages come back in blocks of 7.
			result = (IItemQueryPage) queryService.fetchPage(result.getToken(), result.getNextStartPosition(),
					result.getSize());
		}
	}
	
	/**
	 * Returns an on-the-fly ItemQuery that is equivalent to this query in
	 * 'ContributorQueryModel':
	 * 
	 * <code>select ID from ContributorQueryModel CON where CON.name like ?<code>
	 */
	private static IItemQuery createContributorByNameQuery() {
		BaseContributorQueryModel.ContributorQueryModel model = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		// No select is added, so the item query returns handles for the root model, which are
		// contributors.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// The single string argument means every call must pass exactly one parameter, the like
		// pattern, in the parameters array.
		query.filter(model.name()._like(query.newStringArg()));
		return query;
	}

	/**
	 * Snippet OnTheFlyAggregateQuerySnippet
	 * This snippet shows how to create on the fly aggregate queries.
	 */
	public void testSnippetDataQuery() throws Exception {
		//------------ Create an on-the-fly data query using direct navigation ------------
		// get the query model root
		BaseTeamQueryModel.TeamQueryModel model = BaseTeamQueryModel.TeamQueryModel.ROOT;
		// create an empty IDataQuery based on the TeamQueryModel model
		IDataQuery teamsPerContribQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		// Add the projections and aggregates
		teamsPerContribQuery.select(model.name(),
									teamsPerContribQuery.count(model.members().itemId()));
		// add group-by clause
		teamsPerContribQuery.groupBy(model.name());

		// Fetch the first 7 rows using the query
		IDataQueryPage resultPage = queryService.queryData(teamsPerContribQuery, IQueryService.EMPTY_PARAMETERS, 7);
		//run through the rows of every page
		boolean hasNext = false;
		do{
			// Process the results
			for (int j = 0; j < resultPage.getSize(); j++) {
				// Column order follows the select list: index 0 is the team name and index 1 is
				// the member count.
				IDataRow row = resultPage.getRow(j);
				// Using direct index field access for performance
				String name = row.getString(0);
				int count = row.getInt(1);
			}
			// The flag is read before the page is replaced, so the loop condition reflects the
			// page that was just processed.
			hasNext = resultPage.hasNext();
			// if there are a further pages, then position the iterator for the next call
			if (hasNext)
				resultPage = (IDataQueryPage)queryService.fetchPage(resultPage.getToken(), resultPage.getNextStartPosition(), 7);
		}while (hasNext);
	}
	
	public void testItemQueryWithDeletedResults() throws Exception {
		IContributor savedContributor = getNewContrib();
		// A page size of 512 still goes through fetchAllHandles, so the check also holds when more
		// contributors exist than fit on one page.
		IItemQueryPage page = queryService.queryItems(createAllContributorsQuery(), new Object[]{}, 512);
		assertTrue(isInResult(page, savedContributor));
		
		// After deletion the same query must no longer return the handle, which shows that deleted
		// items are filtered out of item query results.
		contributorService.deleteContributor(savedContributor);
		page = queryService.queryItems(createAllContributorsQuery(), new Object[]{}, 512);
		assertFalse(isInResult(page, savedContributor));
	}
	
	/**
	 * A match needs both the same item type and the same item id, because item ids alone are
	 * compared only within a type here.
	 */
	private boolean isInResult(IItemQueryPage itemQueryPage, IItemHandle handle) throws TeamRepositoryException {
		List<IItemHandle> allHandles = fetchAllHandles(itemQueryPage);
		IItemType theType = handle.getItemType();
		for (IItemHandle itemHandle : allHandles) {
			if(itemHandle.getItemType().equals(theType) && handle.sameItemId(itemHandle)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This follows hasNext until the last page. An initial null page gives an empty list.
	 */
	private List<IItemHandle> fetchAllHandles(IItemQueryPage itemQueryPage)
			throws TeamRepositoryException {
		List<IItemHandle> retval = new ArrayList<IItemHandle>();
		while(itemQueryPage != null) {
			retval.addAll(itemQueryPage.getItemHandles());
			if(itemQueryPage.hasNext()) {
				itemQueryPage = (IItemQueryPage)
					queryService.fetchPage(itemQueryPage.getToken(),
						itemQueryPage.getNextStartPosition(),
						itemQueryPage.getSize());
			} else {
				itemQueryPage = null;
			}
		}
		return retval;
	}
	
	/**
	 * With no filter, the query matches every contributor, so membership tests depend only on
	 * whether the item still exists.
	 */
	private static IItemQuery createAllContributorsQuery() {
		BaseContributorQueryModel.ContributorQueryModel model = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		return (IItemQuery) IItemQuery.FACTORY.newInstance(model);
	}

	public void testDataQueryWithDeletedResults() throws Exception {
		IContributor contrib1 = getUnsavedNewContrib();
				
		// The contributor is unsaved, so no stored contributor should carry its name yet.
		assertEquals(0, countContributorsWithName(contrib1.getName()));
		
		IContributor savedContributor = contributorService.saveContributor(contrib1);
		assertEquals(1, countContributorsWithName(contrib1.getName()));
		
		contributorService.deleteContributor(savedContributor);
		assertEquals(0, countContributorsWithName(contrib1.getName()));
	}

	/**
	 * This returns 0 when the query yields no rows at all. Otherwise it returns the single
	 * aggregate count from row 0, column 0.
	 */
	private int countContributorsWithName(String name) throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel model = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IDataQuery q = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
		
		IStringInputArg nameVar = q.newStringArg();
		
		// This is a count with no group-by, so at most one row is expected.
		q.select(q.count());
		q.filter(model.name()._eq(nameVar));
		
		IDataQueryPage page = queryService.queryData(q, new Object[]{name}, 512);
		if(page.getResultSize() == 0) {
			return 0;
		} else {
			IDataRow row = page.getRow(0);
			return row.getInt(0);
		}
	}
	
	/**
	 * Tests that item queries on application managed items are subject to the
	 * read permission checks, and that a query within the same application
	 * managed component is allowed.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testApplicationManagedQueryEnforcement() throws TeamRepositoryException {
		// Force use of test config
		ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(Boolean.TRUE);
		
		// The try/finally keeps the read-permission override from leaking into other tests even
		// when an assertion fails.
		try {
			BaseApplicationManagedTestStructQueryModel.ApplicationManagedTestStructQueryModel model1 = BaseApplicationManagedTestStructQueryModel.ApplicationManagedTestStructQueryModel.ROOT;
			IItemQuery query1 = (IItemQuery)IItemQuery.FACTORY.newInstance(model1);
			try {
				queryService.queryItems(query1, new Object[]{}, 512);
				fail("Should have thrown PermissionDeniedException");
			} catch (PermissionDeniedException e) {
				// Default config denies all access
			}

			// Query within the same application managed component
			IApplicationManagedTestStructService svc = getService(IApplicationManagedTestStructService.class);
			// This query runs inside the application-managed component's own service, where the
			// same kind of query must succeed.
			svc.testSameComponentQuery();
		} finally {
			// Restore the read permission configuration so other tests are not affected
			ReadAccessControlUtil.getInstance().overrideReadPermissionConfiguration(null);
		}
	}
	
	public void testAvoidNegativeArraySizeException() throws TeamRepositoryException {
		// A huge start index must be rejected with an IllegalArgumentException rather than cause a negative array size.
		
		// Setup
		BaseContributorQueryModel.ContributorQueryModel contributor = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(contributor);
		// A page size of 2 keeps the first page small and yields a token that the oversized fetch
		// below can reuse.
		IDataQueryPage firstPage = this.queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 2);

		// Test
		try {
			// The start position passed here lies far past anything a two-row first page could
			// reach, so the service has to reject it with an IllegalArgumentException before
			// sizing any buffer from it.
			this.queryService.fetchPage(firstPage.getToken(), 0x186A0, 2);
			fail("humongous start index should have caused an exception.");
		} catch (IllegalArgumentException expected) {
		}
	}
}

package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableInherited;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItem;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithHelper;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPIAuditableInheritedQueryModel.JPIAuditableInheritedQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemWithHelperQueryModel.JPISimpleItemWithHelperQueryModel;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.List;

/**
 * Query URL service tests
 */
@Secure
public class QueryURLMappingTest extends AbstractJPIMappingServiceTest {

	public QueryURLMappingTest(String name) {
		super(name);
	}

	/**
	 * Test EQ literal query
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testEqLiteral_noMappings() throws TeamRepositoryException {
		// The no-mappings variants depend on starting with an empty mapping table, so the URI is
		// stored and queried unchanged by any rewriting.
		assertEquals(0, getMappingCount());
		JPISimpleItem uriItem = null;
		// A random host and artifact keep this item's URI from matching items left by other tests,
		// which the single-result check would otherwise catch.
		String artifactURL = getRandomArtifactUri(getRandomHostPublicUri()); // artifact
		// URL
		try {
			uriItem = createJPISimpleItem(artifactURL);
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryEqLiteral(uriItem);
		} finally {
			// The item stays null if creation throws, so only a created item is deleted; a failed
			// save still reaches the delete.
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test EQ literal query
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testEqLiteral_hasMappings() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPISimpleItem uriItem = null;
		try {
			// Using the mapped URL as the item URI makes the stored value go through URL-to-JPI
			// rewriting, and the literal query must still find it by the URL.
			uriItem = createJPISimpleItem(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryEqLiteral(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test EQ literal query on an annotated helper object where that object has
	 * an annotated URI
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testEqLiteral_hasMappings_HelperURI() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPISimpleItemWithHelper simpleItemWithHelper = null;
		try {
			// Here the mapped URL sits on the helper object, so rewriting has to reach the
			// annotated attribute nested inside the item.
			simpleItemWithHelper = createJPISimpleItemWithHelper(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(simpleItemWithHelper);
			doQueryEqLiteralForHelper(simpleItemWithHelper);
		} finally {
			if (simpleItemWithHelper != null) {
				getUnlockedRepositoryItemService().deleteItem(simpleItemWithHelper);
			}
		}
	}

	/**
	 * Test EQ literal query
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testEqLiteral_hasMappings_InheritedURI() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPIAuditableInherited uriItem = null;
		try {
			// The URI attribute is inherited here, so this checks that rewriting covers annotated
			// attributes declared on a supertype.
			uriItem = createJPIAuditableInherited(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryEqLiteral(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Query an item where one of its own annotated attributes matches a literal
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryEqLiteral(JPISimpleItem uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPISimpleItemQueryModel root = JPISimpleItemQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		// The literal is the URL as the client sees it; the query has to match it even when the
		// stored value differs after mapping.
		query.filter(root.uri()._eq(uriItem.getUri()));

		IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);

		doTestQueryResult(queryResult, uriItem);
	}

	/**
	 * Query an item where one of its inherited annotated attributes matches a
	 * literal
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryEqLiteral(JPIAuditableInherited uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPIAuditableInheritedQueryModel root = JPIAuditableInheritedQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		query.filter(root.uri()._eq(uriItem.getUri()));

		IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);

		doTestQueryResult(queryResult, uriItem);
	}

	/**
	 * Query an item where one of its helper objects's annotated attributes
	 * matches a literal
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryEqLiteralForHelper(JPISimpleItemWithHelper uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPISimpleItemWithHelperQueryModel root = JPISimpleItemWithHelperQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		// The filter follows the helper path, so the literal is compared against the nested
		// annotated attribute rather than a top-level one.
		query.filter(root.jpiHelper().uri()._eq(uriItem.getJpiHelper().getUri()));

		IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);

		doTestQueryResult(queryResult, uriItem);
	}	
	
	/**
	 * Performs result checking
	 * 
	 * @param queryResult
	 * @param item
	 * @throws TeamRepositoryException
	 */
	private void doTestQueryResult(IItemQueryResult queryResult, IItemHandle item) throws TeamRepositoryException {
		assertNotNull(queryResult);
		List<IItemHandle> itemHandles = queryResult.toList();
		// Exactly one match is required; a leftover item with the same URI would fail this test
		// just as a missed match would.
		assertTrue("One item should have been found", itemHandles.size() == 1);
		assertTrue("The expected item was not found",itemHandles.get(0).sameItemId(item));		
	}

	/**
	 * Test EQ query with a bound parameter
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testEqWithParam_noMappings() throws TeamRepositoryException {
		assertEquals(0, getMappingCount());
		JPISimpleItem uriItem = null;
		String artifactURL = getRandomArtifactUri(getRandomHostPublicUri()); // artifact
		// URL
		try {
			uriItem = createJPISimpleItem(artifactURL);
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryEqWithParam(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test EQ query with a bound parameter
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testEqWithParam_hasMappings() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPISimpleItem uriItem = null;
		try {
			uriItem = createJPISimpleItem(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryEqWithParam(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test querying with a query parameter
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryEqWithParam(JPISimpleItem uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPISimpleItemQueryModel root = JPISimpleItemQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		// The value is bound at execution time instead of being written into the query, so any URL
		// handling has to apply to parameters as well as literals.
		query.filter(root.uri()._eq(query.newStringArg()));

		// Argument order matches the order of the newStringArg placeholders; there is only one
		// here.
		IItemQueryResult queryResult = queryService.queryItems(query, new Object[] { uriItem.getUri() });

		try {
			assertTrue("At least one item should have been found", queryResult.hasNext());
			assertTrue("The expected item was not found", queryResult.nextHandle().sameItemId(uriItem));
			assertFalse("Only one item should have been found", queryResult.hasNext());
		} finally {
			// The result is closed in finally so it is released even when an assertion fails.
			queryResult.close();
		}

	}	
	
	
	
	/**
	 * Test quering a function with the item attribute as its base
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testFunctionBase_noMappings() throws TeamRepositoryException {
		assertEquals(0, getMappingCount());
		JPISimpleItem uriItem = null;
		String artifactURL = getRandomArtifactUri(getRandomHostPublicUri()); // artifact
		// URL
		try {
			uriItem = createJPISimpleItem(artifactURL);
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryFunctionBase(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test quering a function with the item attribute as its base
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testFunctionBase_hasMappings() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPISimpleItem uriItem = null;
		try {
			uriItem = createJPISimpleItem(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryFunctionBase(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}
	

	/**
	 * Test querying a function with the item attribute as its base
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryFunctionBase(JPISimpleItem uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPISimpleItemQueryModel root = JPISimpleItemQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		// The attribute is the base of a concat, so the comparison runs on a computed value; for a
		// URI "u" the expected string is "utest".
		query.filter(root.uri()._concat("test")._eq(uriItem.getUri() + "test")); //$NON-NLS-1$
		
		IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		
		try {
			assertTrue("At least one item should have been found", queryResult.hasNext());
			assertTrue("The expected item was not found", queryResult.nextHandle().sameItemId(uriItem));
			assertFalse("Only one item should have been found", queryResult.hasNext());
		} finally {
			queryResult.close();
		}
	}
	
	
	
	/**
	 * Test quering a function with the item attribute as its argument
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testFunctionArgument_noMappings() throws TeamRepositoryException {
		assertEquals(0, getMappingCount());
		JPISimpleItem uriItem = null;
		String artifactURL = getRandomArtifactUri(getRandomHostPublicUri()); // artifact
		// URL
		try {
			uriItem = createJPISimpleItem(artifactURL);
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryFunctionArgument(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test quering a function with the item attribute as its argument
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testFunctionArgument_hasMappings() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPISimpleItem uriItem = null;
		try {
			uriItem = createJPISimpleItem(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryFunctionArgument(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test querying a function with the item attribute as its argument
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryFunctionArgument(JPISimpleItem uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPISimpleItemQueryModel root = JPISimpleItemQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		// The attribute is both base and argument of concat; for a URI "u" the expected value is
		// "uu".
		query.filter(root.uri()._concat(root.uri())._eq(uriItem.getUri() + uriItem.getUri()));
		
		IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		
		try {
			assertTrue("At least one item should have been found", queryResult.hasNext());
			assertTrue("The expected item was not found", queryResult.nextHandle().sameItemId(uriItem));
			assertFalse("Only one item should have been found", queryResult.hasNext());
		} finally {
			queryResult.close();
		}
	}	
	
	
	
	
	/**
	 * Test selecting an attribute with a data query
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testDataQuerySelect_noMappings() throws TeamRepositoryException {
		assertEquals(0, getMappingCount());
		JPISimpleItem uriItem = null;
		String artifactURL = getRandomArtifactUri(getRandomHostPublicUri()); // artifact
		// URL
		try {
			uriItem = createJPISimpleItem(artifactURL);
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryDataQuerySelect(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Test selecting an attribute with a data query
	 * 
	 * @throws TeamRepositoryException
	 */
	public void testDataQuerySelect_hasMappings() throws TeamRepositoryException {
		// create a URL mapping
		JPIMapping mapping = createMapping();
		JPISimpleItem uriItem = null;
		try {
			uriItem = createJPISimpleItem(mapping.getUrl());
			getUnlockedRepositoryItemService().saveItem(uriItem);
			doQueryDataQuerySelect(uriItem);
		} finally {
			if (uriItem != null) {
				getUnlockedRepositoryItemService().deleteItem(uriItem);
			}
		}
	}

	/**
	 * Selects the uri attribute of the given item with a data query
	 * 
	 * @param uriItem
	 * @throws TeamRepositoryException 
	 */
	private void doQueryDataQuerySelect(JPISimpleItem uriItem) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);

		JPISimpleItemQueryModel root = JPISimpleItemQueryModel.ROOT;

		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(root);
		// The filter matches on the item itself, so the test checks only what the selected column
		// returns.
		query.filter(root._eq(uriItem));
		query.select(root.uri());

		IDataQueryResult queryResult = queryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS);
		
		try {
			assertTrue("At least one item should have been found", queryResult.hasNext());
			// The selected uri column has to come back as the URL the item was saved with, whether
			// or not a mapping applies.
			assertEquals("The expected item was not found", uriItem.getUri(), queryResult.nextDataRow().getString(0));
			assertFalse("Only one item should have been found", queryResult.hasNext());
		} finally {
			queryResult.close();
		}
	}	
	

}

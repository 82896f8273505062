/*
 * Base class for query tests on PrimitiveItem. setUp looks up the query service and the unlocked
 * item service, so subclasses must call super.setUp before using them. createIntItem saves items
 * and records them so that tearDown deletes them. The assertSingleResult variants run a query with
 * a page size of 10 and require exactly one result that contains the expected item id.
 * NumericFilterFactory lets a subclass attach filters to a query that shares a single integer
 * argument, and the tested value is always put first in the argument array.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumeric;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveItem;
import com.ibm.team.repository.internal.tests.primitiveattributes.query.BasePrimitiveItemQueryModel;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractQueryPrimitiveTest extends AbstractRepositoryServiceTest {
	protected IQueryService queryService;
	protected IUnlockedRepositoryItemService unlockedItemService;

	/**
	 * Every item saved through createIntItem is added here, and tearDown deletes each one after
	 * the test.
	 */
	private List<PrimitiveItem> itemsToDelete = new ArrayList<PrimitiveItem>();

	public AbstractQueryPrimitiveTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		queryService = getService(IQueryService.class);
		unlockedItemService = getService(IUnlockedRepositoryItemService.class);
	}

	@Override
	protected void tearDown() throws Exception {
		// The finally block makes super.tearDown run even if a delete throws, but a delete that
		// throws stops deletion of the items after it.
		try {
			final Iterator<PrimitiveItem> iter = itemsToDelete.iterator();
			while (iter.hasNext()) {
				final PrimitiveItem item = iter.next();
				unlockedItemService.deleteItem(item);
			}
		} 
		finally {
			super.tearDown();
		}
	}

	/**
	 * Queries every PrimitiveItem in pages of 10. While the page reports hasNext, it fetches the
	 * next page using the page's token and next start position, and the loop ends when a page has
	 * no successor.
	 */
	protected void deleteAllPrimitiveItems() throws TeamRepositoryException {
		BasePrimitiveItemQueryModel.PrimitiveItemQueryModel root = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
		while (page != null) {
			for (int i = 0; i < page.getSize(); i++) {
				for (IItemHandle item : page.handlesAsArray()) {
					unlockedItemService.deleteItem(item);
				}
			}
			if (page.hasNext())
				page = (IItemQueryPage) queryService.fetchPage(page
						.getToken(), page.getNextStartPosition(), page.getSize());
			else
				page = null;
		}
	}

	protected PrimitiveItem createIntItem(int value) throws TeamRepositoryException {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		item.setIntAttr(value);
		// The item returned by saveItem is the one recorded for deletion and returned to the
		// caller, not the unsaved local instance.
		item = (PrimitiveItem) unlockedItemService.saveItem(item);
		itemsToDelete.add(item);
		return item;
	}

	/**
	 * Matches by item id, so a different handle to the same item counts as found. An empty list
	 * always fails the assertion.
	 */
	protected void assertContains(String name, List<IItemHandle> list, IItemHandle item) {
		boolean contains = false;
		for (IItemHandle element : list) {
			if (element.getItemId().equals(item.getItemId())) {
				contains = true;
			}
		}
		assertTrue(name, contains);
	}

	protected void assertSingleResult(IItemQuery query, IItemHandle expected) throws TeamRepositoryException {
		assertSingleResult(query, QueryService.EMPTY_PARAMETERS, expected);
	}

	protected void assertSingleResult(IItemQuery query, Object[] args, IItemHandle expected) throws TeamRepositoryException {
		IItemQueryPage page = queryService.queryItems(query, args, 10);
		// getResultSize is the total match count, not the page's size, so more than one match
		// fails even if it would spill past the first page of 10.
		assertEquals("result size", 1, page.getResultSize()); //$NON-NLS-1$	
		assertContains("item returned", page.getItemHandles(), expected); //$NON-NLS-1$
	}

	protected interface NumericFilterFactory {
		/**
		 * Construct arguments for query terminals, after the root argument which
		 * will already be set to the filter value.
		 * 
		 * @param query
		 * @param arg
		 *            the shared argument to be used between root and this
		 *            filter.
		 * @return any necessary extra arguments for the query.
		 */
		Object[] applyFilter(IItemQuery query, INumeric arg);
	}

	protected void assertSingleResult(IItemQueryModel root, NumericFilterFactory filterFactory, int value, IItemHandle expectedItem) throws TeamRepositoryException {
		assertSingleResultWithInputArg(root, filterFactory, value, expectedItem);
	}

	/**
	 * The integer argument is created before the factory adds any of its own arguments, and the
	 * tested value fills slot 0. For example, value 5 with a factory returning {"a"} gives {5,
	 * "a"}, and a factory returning null gives {5}.
	 */
	private void assertSingleResultWithInputArg(IItemQueryModel root, NumericFilterFactory filterFactory, int value, IItemHandle expectedItem)
			throws TeamRepositoryException {
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		INumeric numeric = query.newIntegerArg();
		Object[] args = filterFactory.applyFilter(query, numeric);
		Object[] allArgs;
		if (args == null) {
			allArgs = new Object[] { value };
		} else {
			allArgs = new Object[args.length + 1];
			allArgs[0] = value;
			System.arraycopy(args, 0, allArgs, 1, args.length);
		}
		assertSingleResult(query, allArgs, expectedItem);
	}
}

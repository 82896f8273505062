/*
 * Integration tests for numeric attributes in repository queries: each test saves primitive items,
 * builds a data or item query over the primitive item model, runs it through the query service,
 * and checks the rows that come back. The round-trip tests store a boundary value, filter by the
 * item's id, and compare the one selected column with what was saved, deleting the item in a
 * finally block. The comparison tests create two items chosen so that only one satisfies the
 * operator. Each comparison case is run twice: once with the bound passed as an INumeric through a
 * NumericFilterFactory, and once with the number written straight into the filter.
 */
package com.ibm.team.repository.service.tests.query;

import static com.ibm.team.repository.internal.tests.primitiveattributes.query.BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.INumeric;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveItem;
import com.ibm.team.repository.internal.tests.primitiveattributes.query.BasePrimitiveItemQueryModel.PrimitiveItemQueryModel;

import java.math.BigDecimal;

public class QueryNumericTest extends AbstractQueryPrimitiveTest {

	public QueryNumericTest(String name) {
		super(name);
	}

	/**
	 * super.setUp runs first so the base fixture is ready before the cleanup call that starts each
	 * test.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		deleteAllPrimitiveItems();
	}

	/**
	 * Both overloads ask the query service for at most 100 rows; every query here expects one row,
	 * so that limit is never reached.
	 */
	protected IDataQueryPage queryData(IDataQuery query, Object[] parameters)
			throws TeamRepositoryException {
		return queryService.queryData(query, parameters, 100);
	}

	/**
	 * Same as the two-argument overload, but sends IQueryService.EMPTY_PARAMETERS for queries that
	 * have no parameters.
	 */
	protected IDataQueryPage queryData(IDataQuery query)
	throws TeamRepositoryException {
		return queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 100);
	}

	public void testLong() throws TeamRepositoryException {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		// Integer.MAX_VALUE + 1L is 2147483648, one past the int range, so the test only passes if
		// the full long value survives storage and the query.
		item.setLongAttr(Integer.MAX_VALUE + 1L);
		// The saved copy returned by the service replaces the local item, and the later id filter
		// and delete use that copy.
		item = (PrimitiveItem) unlockedItemService.saveItem(item);

		try {
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(PrimitiveItemQueryModel.ROOT);
			query.select(ROOT.longAttr());
			// Filtering on the new item's id keeps other items from adding rows, so the page size
			// of 1 is exact.
			query.filter(ROOT.itemId()._eq(item.getItemId()));
			IDataQueryPage page = queryData(query);
			assertEquals("page size", 1, page.getSize());
			assertEquals("value", item.getLongAttr(), page.getRow(0).getObject(0));
		} finally {
			unlockedItemService.deleteItem(item);
		}
	}

	public void testLongObject() throws TeamRepositoryException {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		// Same 2147483648 boundary as testLong, here through the boxed long attribute.
		item.setLongObjectAttr(Integer.MAX_VALUE + 1L);
		item = (PrimitiveItem) unlockedItemService.saveItem(item);

		try {
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(PrimitiveItemQueryModel.ROOT);
			query.select(ROOT.longObjectAttr());
			query.filter(ROOT.itemId()._eq(item.getItemId()));
			IDataQueryPage page = queryData(query);
			assertEquals("page size", 1, page.getSize());
			assertEquals("value", item.getLongObjectAttr(), page.getRow(0).getObject(0));
		} finally {
			unlockedItemService.deleteItem(item);
		}
	}

	public void testInt() throws TeamRepositoryException {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		// Integer.MAX_VALUE, 2147483647, is the largest int, so the stored column must keep the
		// top of the int range.
		item.setIntAttr(Integer.MAX_VALUE);
		item = (PrimitiveItem) unlockedItemService.saveItem(item);

		try {
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(PrimitiveItemQueryModel.ROOT);
			query.select(ROOT.intAttr());
			query.filter(ROOT.itemId()._eq(item.getItemId()));
			IDataQueryPage page = queryData(query);
			assertEquals("page size", 1, page.getSize());
			assertEquals("value", item.getIntAttr(), page.getRow(0).getObject(0));
		} finally {
			unlockedItemService.deleteItem(item);
		}
	}

	public void testIntObject() throws TeamRepositoryException {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		item.setIntObjectAttr(Integer.MAX_VALUE);
		item = (PrimitiveItem) unlockedItemService.saveItem(item);

		try {
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(PrimitiveItemQueryModel.ROOT);
			query.select(ROOT.intObjectAttr());
			query.filter(ROOT.itemId()._eq(item.getItemId()));
			IDataQueryPage page = queryData(query);
			assertEquals("page size", 1, page.getSize());
			assertEquals("value", item.getIntObjectAttr(), page.getRow(0).getObject(0));
		} finally {
			unlockedItemService.deleteItem(item);
		}
	}

	public void testBigDecimal() throws TeamRepositoryException {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		item.setBigDecimalAttr(BigDecimal.TEN);
		item = (PrimitiveItem) unlockedItemService.saveItem(item);

		try {
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(PrimitiveItemQueryModel.ROOT);
			query.select(ROOT.bigDecimalAttr());
			query.filter(ROOT.itemId()._eq(item.getItemId()));
			IDataQueryPage page = queryData(query);
			assertEquals("page size", 1, page.getSize());
			// The class check makes sure the query returns a BigDecimal and not a double or other
			// Number.
			assertEquals("correct class", BigDecimal.class, page.getRow(0).getObject(0).getClass());
			// compareTo is used instead of equals because BigDecimal.equals also compares scale,
			// so 10 and 10.0 would not be equal even though they are the same number.
			assertEquals("value", 0, BigDecimal.TEN.compareTo((BigDecimal) page.getRow(0).getObject(0)));
		} finally {
			unlockedItemService.deleteItem(item);
		}
	}

	public void testIntCompare() throws TeamRepositoryException {
		// Each entry is the value 10 as a different Number type (byte, short, Float, Double,
		// Long), checking that an int attribute matches a bound of any of these types.
		Number[] numbersToTry = new Number[] {(byte) 10, (short) 10, new Float(10), new Double(10), (long) 10};
		for (Number num : numbersToTry) {
			// Each loop pass creates, queries and deletes its own item, so one failing type never
			// leaves an item behind for the next pass.
			PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
			item.setIntObjectAttr(10);
			item = (PrimitiveItem) unlockedItemService.saveItem(item);

			try {
				final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
				IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
				query.select(r.itemId());
				// The id condition limits the result to this pass's item; the value condition is
				// the part under test, so one row means 10 matched the given type.
				query.filter(query.and(
						r.itemId()._eq(item.getItemId()),
						r.intObjectAttr()._eq(num)
					));
				IDataQueryPage page = queryData(query);
				assertEquals(num.getClass().getName() + ": page size", 1, page.getSize());
				assertEquals(num.getClass().getName() + ": value", item.getItemId(), page.getRow(0).getObject(0));
			} finally {
				unlockedItemService.deleteItem(item);
			}
		}
	}

	public void testBigDecimalCompare() throws TeamRepositoryException {
		// 2.5 is exactly representable in binary, so the Float, the Double and new BigDecimal(2.5)
		// all hold exactly 2.5, and an exact equality match is expected for each.
		Number[] numbersToTry = new Number[] {new Float(2.5), new Double(2.5), new BigDecimal(2.5)};
		for (Number num : numbersToTry) {
			PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
			// The stored value is built the same way as the last bound, which is exactly 2.5 with
			// no rounding.
			item.setBigDecimalAttr(new BigDecimal(2.5));
			item = (PrimitiveItem) unlockedItemService.saveItem(item);

			try {
				final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
				IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
				query.select(r.itemId());
				query.filter(query.and(
						r.itemId()._eq(item.getItemId()),
						r.bigDecimalAttr()._eq(num)
					));
				IDataQueryPage page = queryData(query);
				assertEquals(num.getClass().getName() + ": page size", 1, page.getSize());
				assertEquals(num.getClass().getName() + ": value", item.getItemId(), page.getRow(0).getObject(0));
			} finally {
				unlockedItemService.deleteItem(item);
			}
		}
	}

	public void testLtNumeric() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(4);
		createIntItem(5);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// Of the values 4 and 5, only 4 is below the bound 5, so the item created from 4 is the
		// one expected match.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._lt(value));
				return null;
			}
		}, 5, insideItem);
	}

	public void testLtOrEqNumeric() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(4);
		createIntItem(5);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// With bound 4 and values 4 and 5, only 4 satisfies <= 4; this also checks that the equal
		// value is included.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._ltOrEq(value));
				return null;
			}
		}, 4, insideItem);
	}

	public void testGtNumeric() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(5);
		createIntItem(4);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// With bound 4, only 5 is greater; 4 is excluded because the comparison is strict.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._gt(value));
				return null;
			}
		}, 4, insideItem);
	}

	public void testGtOrEqNumeric() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(5);
		createIntItem(4);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// With bound 5, 5 satisfies >= 5 and 4 does not, so equality at the bound counts as a
		// match.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._gtOrEq(value));
				return null;
			}
		}, 5, insideItem);
	}

	public void testLtLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(4);
		createIntItem(5);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// Literal form of testLtNumeric: 4 < 5 matches, 5 < 5 does not.
		query.filter(r.intAttr()._lt(5));
		assertSingleResult(query, insideItem);
	}

	public void testLtOrEqLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(4);
		createIntItem(5);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// Literal form: 4 <= 4 matches, 5 <= 4 does not.
		query.filter(r.intAttr()._ltOrEq(4));
		assertSingleResult(query, insideItem);
	}

	public void testGtLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(5);
		createIntItem(4);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// Literal form: 5 > 4 matches, 4 > 4 does not.
		query.filter(r.intAttr()._gt(4));
		assertSingleResult(query, insideItem);
	}

	public void testGtOrEqLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(5);
		createIntItem(4);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// Literal form: 5 >= 5 matches, 4 >= 5 does not.
		query.filter(r.intAttr()._gtOrEq(5));
		assertSingleResult(query, insideItem);
	}

	public void testMod() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(6);
		createIntItem(7);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// The divisor is 3: 6 mod 3 is 0 and 7 mod 3 is 1, so only the item created from 6 passes
		// the _eq(0) test on the remainder.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._mod(value)._eq(0));
				return null;
			}
		}, 3, insideItem);
	}

	public void testModLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(6);
		createIntItem(7);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// The same 6 and 7 against divisor 3, with the divisor written as a literal.
		query.filter(r.intAttr()._mod(3)._eq(0));
		assertSingleResult(query, insideItem);
	}

	public void testSqrt() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(9);
		createIntItem(8);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// sqrt(9) is exactly 3, while sqrt(8) is about 2.83, so only the item created from 9
		// equals 3.
		query.filter(r.intAttr()._sqrt()._eq(3));
		assertSingleResult(query, insideItem);
	}

	public void testAbs() throws TeamRepositoryException {
		// A negative value is used so the test only passes if the absolute value is taken: |-9| is
		// 9 and |8| is 8.
		PrimitiveItem insideItem = createIntItem(-9);
		createIntItem(8);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		query.filter(r.intAttr()._abs()._eq(9));
		assertSingleResult(query, insideItem);
	}

	public void testNotEq() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(6);
		createIntItem(7);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// With bound 7, the item created from 6 differs and matches, and the item created from 7
		// is excluded.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._notEq(value));
				return null;
			}
		}, 7, insideItem);
	}

	public void testNotEqLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(6);
		createIntItem(7);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// Literal form: 6 != 7 matches, and the item created from 7 is filtered out.
		query.filter(r.intAttr()._notEq(7));
		assertSingleResult(query, insideItem);
	}

	public void testIn() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(6);
		createIntItem(7);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		// A one-element INumeric array holding the bound 6 makes the set {6}, so only the item
		// created from 6 is in it.
		assertSingleResult(r, new NumericFilterFactory() {
			@Override
			public Object[] applyFilter(IItemQuery query, INumeric value) {
				query.filter(r.intAttr()._in(new INumeric[] { value }));
				return null;
			}
		}, 6, insideItem);
	}

	public void testInLiteral() throws TeamRepositoryException {
		PrimitiveItem insideItem = createIntItem(6);
		createIntItem(7);

		final PrimitiveItemQueryModel r = PrimitiveItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		// Literal form of testIn, using a Number array with the single element 6.
		query.filter(r.intAttr()._in(new Number[] { 6 }));
		assertSingleResult(query, insideItem);
	}

}

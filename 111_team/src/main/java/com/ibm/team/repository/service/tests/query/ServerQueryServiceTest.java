/*
 * Exercises the server query service against a live repository, covering item queries that return
 * handles and data queries that return rows, both outside and inside transactions run through
 * runInTransaction. Each test builds an AstQuery from a query model and may bind a string
 * argument. It runs the query through the non-caching service via queryItemsNoCaching or
 * queryDataNoCaching. It then drains the result by iteration, toHandleArray, toDataRowArray,
 * toList or nextHandles. Most tests finish with checkItemQueryResultExhausted or
 * checkDataQueryResultExhausted, which expect an already drained result, close it, and expect
 * every further read to throw. Tests that need exact counts first create contributors whose names
 * share a fresh UUID prefix and filter on that prefix, so rows left by other tests cannot change
 * the counts.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on the superclass for the timing fields start and stop, the show-data flag, print, now,
 * NO_PARAMS, runInTransaction, getNewContrib, allPathModels and the service accessors; the tests
 * declare no fields of their own.
 */
public class ServerQueryServiceTest extends AbstractSqlGenTestCase {
	
	public ServerQueryServiceTest(String name) {
		super(name);
	}
	
	/**
	 * Asserts nothing; its only effect is setting the inherited fShowDataFlag to true on this test
	 * instance.
	 */
	public void testFirstTimeSetup() {
		fShowDataFlag = true;
	}
	
	/**
	 * Runs singleGenericItemQuery once per model from allPathModels(false), outside any
	 * transaction; a failure on one model ends the loop, so the models after it are not tried in
	 * that run.
	 */
	public void testGenericItemQuery() throws TeamRepositoryException {
		Iterator it = allPathModels(false).iterator();
		while(it.hasNext()) {
			IItemQueryModel m = (IItemQueryModel) it.next();
			singleGenericItemQuery(m);
		}
	}
	
	/**
	 * Same loop as testGenericItemQuery, but each model runs in its own runInTransaction call with
	 * true as the first argument, so there is one transaction per model rather than one for all of
	 * them.
	 */
	public void testGenericItemQueryInTx() throws TeamRepositoryException {
		Iterator it = allPathModels(false).iterator();
		while(it.hasNext()) {
			// m is final because the anonymous runnable captures it; a new runnable is built on
			// each pass, so each one sees its own model.
			final IItemQueryModel m = (IItemQueryModel) it.next();
			runInTransaction(true, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					singleGenericItemQuery(m);
					return null;
				}
			});
		}
	}

	/**
	 * Passes false where testGenericItemQueryInTx passes true, so the same per-model queries run
	 * under the other transaction mode that runInTransaction offers.
	 */
	public void testGenericItemQueryInWriteTx() throws TeamRepositoryException {
		Iterator it = allPathModels(false).iterator();
		while(it.hasNext()) {
			final IItemQueryModel m = (IItemQueryModel) it.next();
			runInTransaction(false, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					singleGenericItemQuery(m);
					return null;
				}
			});
		}
	}

	/**
	 * Creates ten contributors whose names all start with a fresh prefix. Then, in a transaction,
	 * it selects the names that carry that prefix at position 1 and expects exactly those ten
	 * back.
	 */
	public void testDataQuerySanityCheckInTxn() throws TeamRepositoryException {
		// A fresh UUID prefix keeps contributors created by earlier runs or other tests out of the
		// filter's matches.
		String contribBasename = UUID.generate().getUuidValue();
		final HashSet names = new HashSet();
		for (int i=0; i<10; i++) {
			// Each name is the prefix plus a second UUID, so the ten names are distinct and the
			// set ends with ten entries.
			String aString = contribBasename + UUID.generate().getUuidValue();
			getNewContrib(aString);
			names.add(aString);
		}
		// The runnable captures names and contribBasename; contribBasename is not declared final,
		// so it must stay effectively final for the capture to compile.
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				ContributorQueryModel r = ContributorQueryModel.ROOT;
				IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(r);
				query.select(r.name());
				IStringInputArg arg = query.newStringArg();
				// The count of 10 asserted below depends on _indexOf reporting a match at the very
				// start of the name as 1.
				query.filter(r.name()._indexOf(arg)._eq(1));
				// contribBasename is bound to the single string argument created by newStringArg
				// just above.
				IDataQueryResult aResult = queryDataNoCaching(query, contribBasename);
				int i=0;
				HashSet namesInDb = new HashSet();
				while(aResult.hasNext()) {
					namesInDb.add(aResult.nextDataRow().getString(0));
					i++;
				}
				// i counts rows, not distinct names; together with every created name being
				// present in namesInDb, ten rows can only be the ten created names, each returned
				// once.
				assertTrue(i == 10);
				Iterator it = names.iterator();
				while (it.hasNext()) {
					assertTrue(namesInDb.contains(it.next()));
				}
				// Reached only after the loop has drained the result, which
				// checkDataQueryResultExhausted requires since it first asserts hasNext is false.
				checkDataQueryResultExhausted(aResult);
				return null;
			}
		});
		
	}

	/**
	 * Same steps as singleGenericItemQuery, inlined into one transaction per model, but without
	 * the assertion that the fresh query has no paths.
	 */
	public void testGenericItemQueryInTxUsingSize() throws TeamRepositoryException {
		Iterator it = allPathModels(false).iterator();
		while(it.hasNext()) {
			final IItemQueryModel m = (IItemQueryModel) it.next();
			runInTransaction(true, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
					AstQuery q = (AstQuery) itemQuery;
					print(q);
					// start and stop bracket only the query call, so the measured span excludes
					// fetching the items.
					start = now();
					IItemQueryResult aResult = queryItemsNoCaching(q);
					stop = now();
					assertFalse(aResult.isClosed());
					while (aResult.hasNext()) {
						IItemHandle aHandle = aResult.nextHandle();
						assertFalse(aResult.isClosed());
						assertTrue(aHandle != null);
						// Each handle is fetched in full through the item service, checking that
						// every handle the query returns resolves to a non-null item.
						IItem anItem = itemService().fetchItem(aHandle, null);
						assertTrue(anItem != null);
					}
					checkItemQueryResultExhausted(aResult);
					return null;
				}
			});
		}
	}

	/**
	 * Builds an unfiltered item query for the model and runs it. It fetches every returned item,
	 * then finishes with the exhaustion check, which closes the result.
	 */
	private void singleGenericItemQuery(IItemQueryModel m) throws TeamRepositoryException {
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
		AstQuery q = (AstQuery) itemQuery;
		// A query fresh from the factory, with no filter or selection added, is expected to hold
		// no paths.
		assertTrue(q.allPaths().isEmpty());
		print(q);
		start = now();
		IItemQueryResult aResult = queryItemsNoCaching(q);
		stop = now();
		// The result must be open straight after the query returns and must stay open while rows
		// remain.
		assertFalse(aResult.isClosed());
		while (aResult.hasNext()) {
			IItemHandle aHandle = aResult.nextHandle();
			assertFalse(aResult.isClosed());
			assertTrue(aHandle != null);
			IItem anItem = itemService().fetchItem(aHandle, null);
			assertTrue(anItem != null);
		};
		checkItemQueryResultExhausted(aResult);
	}

	/**
	 * Runs a count query for every model from allPathModels(false), outside any transaction.
	 */
	public void testGenericCount() throws TeamRepositoryException {
		Iterator it = allPathModels(false).iterator();
		while(it.hasNext()) {
			IItemQueryModel m = (IItemQueryModel) it.next();
			singleGenericCountQuery(m);
		}
	}
	
	/**
	 * Per-model count query, each in its own transaction opened with true as the first argument.
	 */
	public void testGenericCountQueryInTx() throws TeamRepositoryException {
		Iterator it = allPathModels(false).iterator();
		while(it.hasNext()) {
			final IItemQueryModel m = (IItemQueryModel) it.next();
			runInTransaction(true, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					singleGenericCountQuery(m);
					return null;
				}
			});
		}
	}
	
	/**
	 * Turns the model into a data query whose only selection is count, so the result must have
	 * exactly one data field. Each row's count is read from column 0 and printed only when data
	 * display is on.
	 */
	private void singleGenericCountQuery(IItemQueryModel m) throws TeamRepositoryException {
		IDataQuery itemQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(m);
		AstQuery q = (AstQuery) itemQuery;
		// Selecting count gives the query a single column, which the size check below pins to one
		// field.
		q.select(q.count());
		print(q);
		start = now();
		IDataQueryResult aResult = queryDataNoCaching(q);
		stop = now();
		aResult.getDataFields();
		// Guards the single-column shape before getInt(0) is read in the loop.
		assertTrue(aResult.getDataFields().size() == 1);
		assertFalse(aResult.isClosed());
		while(aResult.hasNext()) {
			IDataRow aRow = aResult.nextDataRow();
			assertFalse(aResult.isClosed());
			assertTrue(aRow != null);
			int aCount = aRow.getInt(0);
			// The count value itself is not asserted, only that it can be read as an int; printing
			// and timing output are optional.
			if (isShowingData()) {
				print(m, " returned => " + aCount);
				showTime();
			}
		};
		checkDataQueryResultExhausted(aResult);
	}

	/**
	 * Precondition: the result has been fully drained. Checks that reading past the end throws
	 * TeamRepositoryException, then closes the result and expects nextDataRow, toDataRowArray and
	 * toList all to throw once closed.
	 */
	private void checkDataQueryResultExhausted(IDataQueryResult aResult) throws TeamRepositoryException {
		assertFalse(aResult.hasNext());
		try {
			aResult.nextDataRow();
			// If nextDataRow returns instead of throwing, assertFalse(true) raises a JUnit
			// assertion error, which is not a TeamRepositoryException, so it escapes the catch and
			// fails the test.
			assertFalse(true);
		} catch (TeamRepositoryException e) {
			assertTrue(true);
		}
		// Closing here is what makes the later checks test closed behaviour rather than exhausted
		// behaviour; callers must not read from the result after this method returns.
		aResult.close();
		assertTrue(aResult.isClosed());
		try {
			aResult.nextDataRow();
			assertFalse(true);
		} catch (TeamRepositoryException e1) {
			assertTrue(true);
		}
		// a and later aList start as null and must still be null after the catch, showing that the
		// conversion threw before any value was assigned.
		IDataRow[] a = null;
		try {
			a = aResult.toDataRowArray();
			assertTrue(false);
		} catch (TeamRepositoryException e) {
			assertTrue(true);
		}
		assertTrue(a == null);
		List aList = null;
		try {
			aList = aResult.toList();
			assertTrue(false);
		} catch (TeamRepositoryException e) {
			assertTrue(true);
		}
		assertTrue(aList == null);
	}

	/**
	 * Item counterpart of checkDataQueryResultExhausted, with the same drained precondition and
	 * close, plus a final check that nextHandles also throws once the result is closed.
	 */
	private void checkItemQueryResultExhausted(IItemQueryResult aResult) throws TeamRepositoryException {
		assertFalse(aResult.hasNext());
		try {
			aResult.nextHandle();
			assertFalse(true);
		} catch (TeamRepositoryException e) {
			assertTrue(true);
		}
		aResult.close();
		assertTrue(aResult.isClosed());
		try {
			aResult.nextHandle();
			assertFalse(true);
		} catch (TeamRepositoryException e1) {
			assertTrue(true);
		}
		IItemHandle[] a = null;
		try {
			a = aResult.toHandleArray();
			assertTrue(false);
		} catch (TeamRepositoryException e) {
			assertTrue(true);
		}
		assertTrue(a == null);
		List aList = null;
		try {
			aList = aResult.toList();
			assertTrue(false);
		} catch (TeamRepositoryException e) {
			assertTrue(true);
		}
		assertTrue(aList == null);
		try {
			// A batch request of 50 on a closed result must throw; the value assigned to a is not
			// checked afterwards.
			a = aResult.nextHandles(50);
			assertTrue(false);
		} catch (TeamRepositoryException e3) {
			assertTrue(true);
		}
	}

	/**
	 * Selects id, name and email of every team member through the members path inside a
	 * transaction. It pins the result's column type codes, checks each row's values and ends with
	 * the exhaustion check.
	 */
	public void testDataQueryInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				q.select(
					TeamQueryModel.ROOT.members().itemId(),
					TeamQueryModel.ROOT.members().name(),
					TeamQueryModel.ROOT.members().emailAddress()
					);
				start = now();
				IDataQueryResult aResult = queryDataNoCaching(q);
				stop = now();
				print(q);
				aResult.getDataFields();
				assertFalse(aResult.isClosed());
				// Three columns in selection order: column 0 comes from itemId, columns 1 and 2
				// from name and emailAddress.
				assertTrue(aResult.getDataFields().size() == 3);
				// Expected type codes are 4 for column 0 and 2 for columns 1 and 2; the loop below
				// reads those same indexes with getUUID and getString.
				assertTrue(((DataField)aResult.getDataFields().get(0)).getFieldType() == 4);
				assertTrue(((DataField)aResult.getDataFields().get(1)).getFieldType() == 2);
				assertTrue(((DataField)aResult.getDataFields().get(2)).getFieldType() == 2);
				while (aResult.hasNext()) {
					IDataRow aRow = aResult.nextDataRow();
					assertFalse(aResult.isClosed());
					assertTrue(aRow != null);
					// A null id, name or email in any member row fails the test, so every member
					// in the repository must have all three set.
					assertTrue(aRow.getUUID(0) != null);
					assertTrue(aRow.getString(1) != null);
					assertTrue(aRow.getString(2) != null);
				};
				checkDataQueryResultExhausted(aResult);
				return null;
			}
		});
	}

	/**
	 * Same query and row checks as testDataQueryInTxn, outside a transaction; after the loop it
	 * asserts only that hasNext stays false.
	 */
	public void testDataQuery() throws TeamRepositoryException {
		AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.select(
			TeamQueryModel.ROOT.members().itemId(),
			TeamQueryModel.ROOT.members().name(),
			TeamQueryModel.ROOT.members().emailAddress()
			);
		start = now();
		IDataQueryResult aResult = queryDataNoCaching(q);
		stop = now();
		print(q);
		aResult.getDataFields();
		assertTrue(aResult.getDataFields().size() == 3);
		assertTrue(((DataField)aResult.getDataFields().get(0)).getFieldType() == 4);
		assertTrue(((DataField)aResult.getDataFields().get(1)).getFieldType() == 2);
		assertTrue(((DataField)aResult.getDataFields().get(2)).getFieldType() == 2);
		while (aResult.hasNext()) {
			IDataRow aRow = aResult.nextDataRow();
			assertTrue(aRow != null);
			assertTrue(aRow.getUUID(0) != null);
			assertTrue(aRow.getString(1) != null);
			assertTrue(aRow.getString(2) != null);
		};
		assertFalse(aResult.hasNext());
	}

	public void testDataQueryToArray() throws TeamRepositoryException {
		AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.select(
			TeamQueryModel.ROOT.members().itemId(),
			TeamQueryModel.ROOT.members().name(),
			TeamQueryModel.ROOT.members().emailAddress()
			);
		IDataQueryResult aResult = queryDataNoCaching(q);
		// toDataRowArray drains every remaining row at once, so the exhaustion check right after
		// it finds nothing left to read.
		IDataRow[] a = aResult.toDataRowArray();
		for (int i = 0; i < a.length; i++) {
			assertTrue(a[i] != null);
		}
		checkDataQueryResultExhausted(aResult);
	}

	/**
	 * Transaction variant of testDataQueryToArray, with the same drain-then-check order.
	 */
	public void testDataQueryToArrayInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				q.select(
					TeamQueryModel.ROOT.members().itemId(),
					TeamQueryModel.ROOT.members().name(),
					TeamQueryModel.ROOT.members().emailAddress()
					);
				IDataQueryResult aResult = queryDataNoCaching(q);
				IDataRow[] a = aResult.toDataRowArray();
				for (int i = 0; i < a.length; i++) {
					assertTrue(a[i] != null);
				}
				checkDataQueryResultExhausted(aResult);
				return null;
			}
		});
	}

	public void testDataQueryNoResult() throws TeamRepositoryException {
		TeamQueryModel m = TeamQueryModel.ROOT;
		AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(m);
		q.select(
			m.members().itemId(),
			m.members().name(),
			m.members().emailAddress()
			);
		// The exhaustion check asserts hasNext is false straight away, so this itemId-is-null
		// filter must match no team.
		q.filter(m.itemId()._isNull());
		IDataQueryResult aResult = queryDataNoCaching(q);
		checkDataQueryResultExhausted(aResult);
	}

	/**
	 * Transaction variant of testDataQueryNoResult.
	 */
	public void testDataQueryNoResultInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				TeamQueryModel m = TeamQueryModel.ROOT;
				AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(m);
				q.select(
					m.members().itemId(),
					m.members().name(),
					m.members().emailAddress()
					);
				q.filter(m.itemId()._isNull());
				IDataQueryResult aResult = queryDataNoCaching(q);
				checkDataQueryResultExhausted(aResult);
				return null;
			}
		});
	}

	/**
	 * Item version of the empty-result test: the query comes from IDataQuery.FACTORY, but cast to
	 * AstQuery it is accepted by queryItemsNoCaching, which takes an IItemQuery.
	 */
	public void testItemQueryNoResult() throws TeamRepositoryException {
		TeamQueryModel m = TeamQueryModel.ROOT;
		AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(m);
		q.filter(m.itemId()._isNull());
		IItemQueryResult aResult = queryItemsNoCaching(q);
		checkItemQueryResultExhausted(aResult);
	}

	public void testItemQueryNoResultInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				TeamQueryModel m = TeamQueryModel.ROOT;
				AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(m);
				q.filter(m.itemId()._isNull());
				IItemQueryResult aResult = queryItemsNoCaching(q);
				checkItemQueryResultExhausted(aResult);
				return null;
			}
		});
	}

	/**
	 * Drains all team handles with toHandleArray; the array stays readable after the exhaustion
	 * check has closed the result, which the null checks after it rely on.
	 */
	public void testItemQueryToArray() throws TeamRepositoryException {
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		IItemQueryResult aResult = queryItemsNoCaching(q);
		IItemHandle[] a = aResult.toHandleArray();
		checkItemQueryResultExhausted(aResult);
		for (int i = 0; i < a.length; i++) {
			assertTrue(a[i] != null);
		}
	}

	/**
	 * The filter compares team names with a freshly generated UUID string, which no team is
	 * expected to carry, so toHandleArray must return a zero-length array rather than null.
	 */
	public void testItemQueryToEmptyArray() throws TeamRepositoryException {
		TeamQueryModel r = TeamQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.filter(r.name()._eq(
				UUID.generate().getUuidValue()));
		IItemQueryResult aResult = queryItemsNoCaching(q);
		IItemHandle[] a = aResult.toHandleArray();
		checkItemQueryResultExhausted(aResult);
		assertTrue(a.length == 0);
		// With a length of 0 asserted just above, this loop never runs.
		for (int i = 0; i < a.length; i++) {
			assertTrue(a[i] != null);
		}
	}

	/**
	 * Transaction variant of testItemQueryToEmptyArray.
	 */
	public void testItemQueryToEmptyArrayInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				TeamQueryModel r = TeamQueryModel.ROOT;
				AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				q.filter(r.name()._eq(
						UUID.generate().getUuidValue()));
				IItemQueryResult aResult = queryItemsNoCaching(q);
				IItemHandle[] a = aResult.toHandleArray();
				checkItemQueryResultExhausted(aResult);
				assertTrue(a.length == 0);
				for (int i = 0; i < a.length; i++) {
					assertTrue(a[i] != null);
				}
				return null;
			}
		});
	}

	/**
	 * Data counterpart of the empty-array test. The query comes from IItemQuery.FACTORY, gains a
	 * single itemId selection and is run as a data query, so toDataRowArray must return a
	 * zero-length array.
	 */
	public void testDataQueryToEmptyArrayInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				TeamQueryModel r = TeamQueryModel.ROOT;
				AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				q.select(r.itemId());
				q.filter(r.name()._eq(
						UUID.generate().getUuidValue()));
				IDataQueryResult aResult = queryDataNoCaching(q);
				IDataRow[] a = aResult.toDataRowArray();
				checkDataQueryResultExhausted(aResult);
				assertTrue(a.length == 0);
				for (int i = 0; i < a.length; i++) {
					assertTrue(a[i] != null);
				}
				return null;
			}
		});
	}

	/**
	 * Same as testDataQueryToEmptyArrayInTxn, without the transaction.
	 */
	public void testDataQueryToEmptyArray() throws TeamRepositoryException {
		TeamQueryModel r = TeamQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.select(r.itemId());
		q.filter(r.name()._eq(
				UUID.generate().getUuidValue()));
		IDataQueryResult aResult = queryDataNoCaching(q);
		IDataRow[] a = aResult.toDataRowArray();
		checkDataQueryResultExhausted(aResult);
		assertTrue(a.length == 0);
		for (int i = 0; i < a.length; i++) {
			assertTrue(a[i] != null);
		}
	}

	/**
	 * toList on a result with no rows must return an empty list, not null, and leave the result
	 * exhausted for the check that follows.
	 */
	public void testDataQueryToEmptyListInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				TeamQueryModel r = TeamQueryModel.ROOT;
				AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				q.select(r.itemId());
				q.filter(r.name()._eq(
						UUID.generate().getUuidValue()));
				IDataQueryResult aResult = queryDataNoCaching(q);
				List aList = aResult.toList();
				checkDataQueryResultExhausted(aResult);
				assertTrue(aList.isEmpty());
				return null;
			}
		});
	}

	/**
	 * Same as testDataQueryToEmptyListInTxn, outside a transaction.
	 */
	public void testDataQueryToEmptyList() throws TeamRepositoryException {
		TeamQueryModel r = TeamQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.select(r.itemId());
		q.filter(r.name()._eq(
				UUID.generate().getUuidValue()));
		IDataQueryResult aResult = queryDataNoCaching(q);
		List aList = aResult.toList();
		checkDataQueryResultExhausted(aResult);
		assertTrue(aList.isEmpty());
	}

	/**
	 * Creates seven contributors sharing a fresh prefix and consumes two handles with nextHandle.
	 * It expects toHandleArray to return only what remains: 7 - 2 = 5.
	 */
	public void testItemQueryToPartialArray() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		ContributorQueryModel r = ContributorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		IStringInputArg arg = query.newStringArg();
		query.filter(r.name()._indexOf(arg)._eq(1));
		// The prefix binds to the string argument, limiting the query to the seven contributors
		// made above.
		IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
		aResult.nextHandle();
		aResult.nextHandle();
		// toHandleArray starts from the current position rather than the first row, which is why
		// the two handles already read are not in the array.
		IItemHandle[] a = aResult.toHandleArray();
		checkItemQueryResultExhausted(aResult);
		assertTrue(a.length == 5);
		for (int i = 0; i < a.length; i++) {
			assertTrue(a[i] != null);
		}
	}

	/**
	 * Two matching contributors, one handle consumed: 2 - 1 = 1 left for toHandleArray.
	 */
	public void testItemQueryToPartialArrayOfOne() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		ContributorQueryModel r = ContributorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		IStringInputArg arg = query.newStringArg();
		query.filter(r.name()._indexOf(arg)._eq(1));
		IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
		aResult.nextHandle();
		IItemHandle[] a = aResult.toHandleArray();
		checkItemQueryResultExhausted(aResult);
		assertTrue(a.length == 1);
		for (int i = 0; i < a.length; i++) {
			assertTrue(a[i] != null);
		}
	}

	/**
	 * List form of the partial test: seven matches, two read by nextHandle, so toList returns 5.
	 */
	public void testItemQueryToPartialList() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		ContributorQueryModel r = ContributorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		IStringInputArg arg = query.newStringArg();
		query.filter(r.name()._indexOf(arg)._eq(1));
		IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
		aResult.nextHandle();
		aResult.nextHandle();
		List aList = aResult.toList();
		checkItemQueryResultExhausted(aResult);
		assertTrue(aList.size() == 5);
	}

	/**
	 * Two matches, one read by nextHandle, so toList returns the remaining 1.
	 */
	public void testItemQueryToPartialListOfOne() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		ContributorQueryModel r = ContributorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		IStringInputArg arg = query.newStringArg();
		query.filter(r.name()._indexOf(arg)._eq(1));
		IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
		aResult.nextHandle();
		List aList = aResult.toList();
		checkItemQueryResultExhausted(aResult);
		assertTrue(aList.size() == 1);
	}

	/**
	 * Transaction variant of testItemQueryToArray.
	 */
	public void testItemQueryToArrayInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				IItemQueryResult aResult = queryItemsNoCaching(q);
				IItemHandle[] a = aResult.toHandleArray();
				checkItemQueryResultExhausted(aResult);
				for (int i = 0; i < a.length; i++) {
					assertTrue(a[i] != null);
				}
				return null;
			}
		});
	}

	/**
	 * Contributors are created outside the transaction and queried inside it. hasNext is asserted
	 * before reading, so an empty match set fails early, and 7 - 2 = 5 handles remain for
	 * toHandleArray.
	 */
	public void testItemQueryToPartialArrayInTxn() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				ContributorQueryModel r = ContributorQueryModel.ROOT;
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
				IStringInputArg arg = query.newStringArg();
				query.filter(r.name()._indexOf(arg)._eq(1));
				IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
				assertTrue(aResult.hasNext());
				aResult.nextHandle();
				aResult.nextHandle();
				IItemHandle[] a = aResult.toHandleArray();
				checkItemQueryResultExhausted(aResult);
				assertEquals("result size", 5, a.length);
				for (int i = 0; i < a.length; i++) {
					assertTrue(a[i] != null);
				}
				return null;
			}
		});
	}

	/**
	 * Same pattern with two contributors inside a transaction: 2 - 1 = 1 handle left.
	 */
	public void testItemQueryToPartialArrayOfOneInTxn() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				ContributorQueryModel r = ContributorQueryModel.ROOT;
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
				IStringInputArg arg = query.newStringArg();
				query.filter(r.name()._indexOf(arg)._eq(1));
				IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
				assertTrue(aResult.hasNext());
				aResult.nextHandle();
				IItemHandle[] a = aResult.toHandleArray();
				checkItemQueryResultExhausted(aResult);
				assertEquals("result size", 1, a.length);
				for (int i = 0; i < a.length; i++) {
					assertTrue(a[i] != null);
				}
				return null;
			}
		});
	}

	/**
	 * Drains all team member rows with toList, closes the result through the exhaustion check, and
	 * then checks that no list element is null.
	 */
	public void testDataQueryToList() throws TeamRepositoryException {
		AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.select(
			TeamQueryModel.ROOT.members().itemId(),
			TeamQueryModel.ROOT.members().name(),
			TeamQueryModel.ROOT.members().emailAddress()
			);
		IDataQueryResult aResult = queryDataNoCaching(q);
		List aList = aResult.toList();
		checkDataQueryResultExhausted(aResult);
		Iterator it = aList.iterator();
		while (it.hasNext()) {
			assertTrue(it.next() != null);
		}
	}

	/**
	 * Asserts that the list is non-empty, so the repository must hold at least one team with a
	 * member for this test to pass.
	 */
	public void testDataQueryToListInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				q.select(
					TeamQueryModel.ROOT.members().itemId(),
					TeamQueryModel.ROOT.members().name(),
					TeamQueryModel.ROOT.members().emailAddress()
					);
				IDataQueryResult aResult = queryDataNoCaching(q);
				List aList = aResult.toList();
				checkDataQueryResultExhausted(aResult);
				assertTrue(aList.size() > 0);
				return null;
			}
		});
	}

	/**
	 * Item list counterpart of testDataQueryToList: every team handle is returned, and none may be
	 * null.
	 */
	public void testItemQueryToList() throws TeamRepositoryException {
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		IItemQueryResult aResult = queryItemsNoCaching(q);
		List aList = aResult.toList();
		checkItemQueryResultExhausted(aResult);
		Iterator it = aList.iterator();
		while (it.hasNext()) {
			assertTrue(it.next() != null);
		}
	}

	/**
	 * Asserts that the list is non-empty, so at least one team must exist in the repository.
	 */
	public void testItemQueryToListInTxn() throws TeamRepositoryException {
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
				IItemQueryResult aResult = queryItemsNoCaching(q);
				List aList = aResult.toList();
				checkItemQueryResultExhausted(aResult);
				assertFalse(aList.isEmpty());
				return null;
			}
		});
	}

	/**
	 * A name equal to a fresh UUID matches no team, so toList returns an empty list and the
	 * iteration below never runs.
	 */
	public void testItemQueryToEmptyList() throws TeamRepositoryException {
		TeamQueryModel r = TeamQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.filter(r.name()._eq(
				UUID.generate().getUuidValue()));
		IItemQueryResult aResult = queryItemsNoCaching(q);
		List aList = aResult.toList();
		checkItemQueryResultExhausted(aResult);
		assertTrue(aList.isEmpty());
		Iterator it = aList.iterator();
		while (it.hasNext()) {
			assertTrue(it.next() != null);
		}
	}

	/**
	 * Seven matches inside a transaction, two read with nextHandle, so toList returns the
	 * remaining 5.
	 */
	public void testItemQueryToPartialListInTxn() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				ContributorQueryModel r = ContributorQueryModel.ROOT;
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
				IStringInputArg arg = query.newStringArg();
				query.filter(r.name()._indexOf(arg)._eq(1));
				IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
				assertTrue(aResult.hasNext());
				aResult.nextHandle();
				aResult.nextHandle();
				List aList = aResult.toList();
				checkItemQueryResultExhausted(aResult);
				assertEquals("result size", 5, aList.size());
				return null;
			}
		});
	}

	/**
	 * Two matches inside a transaction, one read, so toList returns 1.
	 */
	public void testItemQueryToPartialListOfOneInTxn() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				ContributorQueryModel r = ContributorQueryModel.ROOT;
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
				IStringInputArg arg = query.newStringArg();
				query.filter(r.name()._indexOf(arg)._eq(1));
				IItemQueryResult aResult = queryItemsNoCaching(query, contribBasename);
				assertTrue(aResult.hasNext());
				aResult.nextHandle();
				List aList = aResult.toList();
				checkItemQueryResultExhausted(aResult);
				assertEquals("result size", 1, aList.size());
				return null;
			}
		});
	}

	/**
	 * Reads seven matching handles in batches of five. The first call returns 5 and the second the
	 * remaining 2. A third returns an empty array rather than throwing, because the result is
	 * drained but still open.
	 */
	public void testItemQueryNextHandles() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		ContributorQueryModel r = ContributorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
		IStringInputArg arg = query.newStringArg();
		query.filter(r.name()._indexOf(arg)._eq(1));
		IItemQueryResult results = queryItemsNoCaching(query, contribBasename);
		// The finally closes the result even when an assertion fails partway through the batches.
		try {
			IItemHandle[] handles = results.nextHandles(5);
			assertEquals("Handles fetched", 5, handles.length);
			for (IItemHandle handle : handles) {
				assertNotNull("Not null", handle);
			}
			
			handles = results.nextHandles(5);
			assertEquals("Handles fetched", 2, handles.length);
			for (IItemHandle handle : handles) {
				assertNotNull("Not null", handle);
			}
			
			handles = results.nextHandles(5);
			// checkItemQueryResultExhausted expects nextHandles to throw only after close; on an
			// open but drained result it yields zero handles instead.
			assertEquals("Handles fetched", 0, handles.length);
		} finally {
			results.close();
		}
	}

	/**
	 * Transaction variant: the contributors are created before the transaction opens and are read
	 * inside it in batches of 5, 2 and 0.
	 */
	public void testItemQueryNextHandlesInTxn() throws TeamRepositoryException {
		String contribBasename = UUID.generate().getUuidValue();
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		getNewContrib(contribBasename + UUID.generate().getUuidValue());
		runInTransaction(true, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				ContributorQueryModel r = ContributorQueryModel.ROOT;
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(r);
				IStringInputArg arg = query.newStringArg();
				query.filter(r.name()._indexOf(arg)._eq(1));
				IItemQueryResult results = queryItemsNoCaching(query, contribBasename);
				try {
					IItemHandle[] handles = results.nextHandles(5);
					assertEquals("Handles fetched", 5, handles.length);
					for (IItemHandle handle : handles) {
						assertNotNull("Not null", handle);
					}
					
					handles = results.nextHandles(5);
					assertEquals("Handles fetched", 2, handles.length);
					for (IItemHandle handle : handles) {
						assertNotNull("Not null", handle);
					}
					
					handles = results.nextHandles(5);
					assertEquals("Handles fetched", 0, handles.length);
				} finally {
					results.close();
				}
				
				return null;
			}
		});
	}

	/**
	 * Runs an item query with no bound parameters by passing the inherited NO_PARAMS to the
	 * varargs overload.
	 */
	protected IItemQueryResult queryItemsNoCaching(IItemQuery query) throws TeamRepositoryException {
		return queryItemsNoCaching(query, NO_PARAMS);
	}
	
	/**
	 * The tests here pass either NO_PARAMS or one prefix string for the single newStringArg
	 * argument; the query and parameters go to queryItems on the non-caching query service.
	 */
	protected IItemQueryResult queryItemsNoCaching(IItemQuery query, Object... parameters) throws TeamRepositoryException {
		return noCachingQueryService().queryItems(query, parameters);
	}
	
	/**
	 * Takes AstQuery, so a call with an AstQuery and no further arguments picks this overload
	 * ahead of the varargs one; it forwards NO_PARAMS.
	 */
	protected IDataQueryResult queryDataNoCaching(AstQuery astQuery) throws TeamRepositoryException {
		return queryDataNoCaching(astQuery, NO_PARAMS);
	}
	
	/**
	 * Data counterpart of the item overload, forwarding the query and parameters to queryData on
	 * the non-caching service.
	 */
	protected IDataQueryResult queryDataNoCaching(IDataQuery query, Object... parameters) throws TeamRepositoryException {
		return noCachingQueryService().queryData(query, parameters);
	}
	
	/**
	 * Drains the result into a handle array, then fetches the items with fetchItemsPermissionAware
	 * in chunks of blockSize, appending each chunk's retrieved items in chunk order. For 7 handles
	 * and blockSize 3, n = 2 full blocks cover indexes 0-2 and 3-5, i ends at 6, and rem = 1 goes
	 * in a last block of one.
	 */
	protected List fetchItemsInBlocks(IItemQueryResult aResult, int blockSize) throws TeamRepositoryException {
		IItemHandle[] anArray = aResult.toHandleArray();
		// Fewer handles than one block, including an empty result, go in a single fetch of the
		// whole array. blockSize must be positive: with zero this test is false and the division
		// below throws ArithmeticException.
		if (anArray.length < blockSize) {
			return itemService().fetchItemsPermissionAware(anArray, null).getRetrievedItems();
		}
		List aList = new ArrayList(anArray.length);
		int i = 0;
		int n = anArray.length / blockSize;
		// The full-size block array is allocated once and overwritten on each pass of the loop.
		IItemHandle[] block = new IItemHandle[blockSize];
		for (int j = 0; j < n; j++) {
			System.arraycopy(anArray, i, block, 0, blockSize);
			aList.addAll(itemService().fetchItemsPermissionAware(block, null).getRetrievedItems());
			i += blockSize;
		}
		// rem is the tail that did not fill a whole block; it gets its own exactly sized array so
		// that no handles left from the previous block are sent again.
		int rem = anArray.length - i;
		if (rem > 0) {
			block = new IItemHandle[rem];
			System.arraycopy(anArray, i, block, 0, rem);
			aList.addAll(itemService().fetchItemsPermissionAware(block, null).getRetrievedItems());
		}
		return aList;
	}
	
	/**
	 * Looks up the transaction service through the inherited getService.
	 */
	protected ITransactionService getTxService() {
		return getService(ITransactionService.class);
	}
	
}

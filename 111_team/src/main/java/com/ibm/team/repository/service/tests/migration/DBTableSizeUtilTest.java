/*
 * Exercises IDBTableSizeService, which counts the unique items and the stored item states for an
 * item type. One test checks that both counting methods reject a null type with
 * IllegalArgumentException. The other checks that the ILogContributor counts are positive and that
 * states are never fewer than unique items. It then creates and renames one contributor and
 * recounts. An unexpected unique count is not asserted, but it prints contributor ids read by SQL
 * from REPOSITORY.ITEM_STATES and user ids read through the item query service, taken both before
 * and after the change.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.migration.internal.stats.IDBTableSizeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.ILogContributor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DBTableSizeUtilTest extends AbstractRepositoryServiceTest {

	public DBTableSizeUtilTest(String name) {
		super(name);
	}

	public void testDBTableSizeUtilWithNullItemType() throws Exception {
		IDBTableSizeService sizeService = getService(IDBTableSizeService.class);
		try {
			// Each call has its own try block, so a missing exception from either method fails the
			// test separately.
			sizeService.getNumberOfUniqueItemsForType(null);
			fail("should have thrown a illegal argument exception with null item type");
		} catch (IllegalArgumentException e) {
			// expected path
		}
		try {
			sizeService.getNumberOfItemStatesForType(null);
			fail("should have thrown a illegal argument exception with null item type");
		} catch (IllegalArgumentException e) {
			// expected path
		}
	}

	public void testDBTableSizeUtil() throws Exception {
		IDBTableSizeService sizeService = getService(IDBTableSizeService.class);
		long numberOfUniqueContributors = sizeService.getNumberOfUniqueItemsForType(ILogContributor.ITEM_TYPE);
		long numberOfContributorStates = sizeService.getNumberOfItemStatesForType(ILogContributor.ITEM_TYPE);
		assertTrue("Number of contributors must be greater than 0", numberOfUniqueContributors > 0);
		assertTrue("Number of contributors must be greater than 0", numberOfContributorStates > 0);
		// Every item has at least one state: for example, 5 unique contributors with 7 states
		// passes, while 7 unique with 5 states fails.
		assertTrue(String.format("Item States(%d) must be greater than or equal to Unique items(%d)", numberOfContributorStates, numberOfUniqueContributors),
				numberOfContributorStates >= numberOfUniqueContributors);

		System.out.println("Debug code enabled for com.ibm.team.repository.service.tests.migration.DBTableSizeUtilTest.testDBTableSizeUtil().  See work item 110483.");

		// The snapshots are taken before the new contributor exists, so the dump can show the
		// before and after lists side by side.
		String uuidsBefore = getContribUUIDs();
		String contribNamesBefore = getAllContribNames();

		ILogContributor contributor = getNewLogContrib();
		// Renaming saves an updated state of the new contributor. The returned saved copy is not
		// used.
		doUpdateContributorName( contributor);

		long newNumberOfUniqueContributors = sizeService.getNumberOfUniqueItemsForType(ILogContributor.ITEM_TYPE);
		long newNumberOfContributorStates = sizeService.getNumberOfItemStatesForType(ILogContributor.ITEM_TYPE);

		// unexpected count: only dump diagnostic data, no assertion
		if (newNumberOfUniqueContributors != numberOfUniqueContributors+1) {
			System.out.println("New contributor:  " + contributor.getUserId());
			System.out.println("New contributor UUID:  " + contributor.getItemId());
			System.out.println("=== User UUIDs before:\n" + uuidsBefore);
			System.out.println("=== User ids before:\n" + contribNamesBefore);
			System.out.println("=== User UUIDs after:\n" + getContribUUIDs());
			System.out.println("=== User ids after:\n" + getAllContribNames());
			System.out.println("Contrib states before: " + numberOfContributorStates + ", after: " + newNumberOfContributorStates);
			// Querying a second time shows whether the count differs between back-to-back calls.
			long newValue = sizeService.getNumberOfUniqueItemsForType(ILogContributor.ITEM_TYPE);
			System.out.println("calling getNumberOfUniqueItemsForType again returns " + newValue);
		}

	}

	private String getAllContribNames() {
		try {
			BaseLogContributorQueryModel.LogContributorQueryModel cqm = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(cqm);
			// The first page holds up to 256 handles. Later pages are requested with
			// Integer.MAX_VALUE as their size.
			IItemQueryPage page = getQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS, 256);

			StringBuffer sb = new StringBuffer(10000);
			while (true) {
                List<IItemHandle> handles = page.getItemHandles();
                for (IItemHandle handle : handles) {
                    // Each handle is fetched in full to read its user id, which costs one fetch
                    // per contributor.
                    ILogContributor contrib = (ILogContributor) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
                    sb.append(contrib.getUserId()).append(' ').append(contrib.getItemId()).append('\n');
                }
                if (!page.hasNext())
                    break;
                page = (IItemQueryPage) getQueryService().fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
            }
			return sb.toString();
		} catch (Throwable e) {
			System.out.println("getAllContribNames failed:");
			e.printStackTrace();
			return "ERROR in getAllContribNames()";
		}
	}

	private String getContribUUIDs() {
		try {
	        // The JDBC query runs on the transaction's own connection, which is reached by casting
	        // the mediator to RdbRepositoryDataMediator.
	        String str = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<String>() {
				@Override
				public String run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
					// dbid is the integer type key for LogContributor, and it is concatenated
					// directly into the SQL text.
					int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(TestsPackage.eINSTANCE.getLogContributor());
					try {
						// The rows come from ITEM_STATES, so an item id can appear once per stored
						// state rather than once per item.
						PreparedStatement stmt = connection.prepareStatement("select ITEM_UUID from REPOSITORY.ITEM_STATES where ITEM_TYPE_DBID = " + dbid);
						try {
							ResultSet rs = stmt.executeQuery();
							try {
								StringBuffer sb = new StringBuffer(5000);
								while (rs.next())
									sb.append(rs.getString(1)).append('\n');
								return sb.toString();
							} finally {
								// The nested finally blocks close the result set before the
								// statement, even when reading fails.
								rs.close();
							}
						} finally {
							stmt.close();
						}
					} catch (SQLException exp) {
						// The SQLException is wrapped so it can leave run(), which declares only
						// TeamRepositoryException.
						throw TeamRepositoryExceptionHelper.wrapException("Failed to get contributor UUIDs", exp);
					}
				}
			});
	        return str;
		} catch (Throwable e) {
			System.out.println("getContribUUIDs failed:");
			e.printStackTrace();
			return "ERROR in getContribUUIDs()";
		}
    }

	private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

	/**
	 * Saves a working copy with "Updated" appended to the current name, which records a new state
	 * for the same item.
	 */
	private ILogContributor doUpdateContributorName(ILogContributor contributor) throws TeamRepositoryException {
		ILogContributor contributorWorkingCopy = (ILogContributor) contributor.getWorkingCopy();
		contributorWorkingCopy.setName(contributor.getName() + "Updated");
		return (ILogContributor) getLogService().save(contributorWorkingCopy);
	}
}

/*
 * Tests Defect140238Repairer against a live repository. Each repair test saves a RefItem whose
 * helper sits one, two or three levels deep, then nulls that helper's optional attribute column
 * with a direct SQL UPDATE. It checks that a query on the helper's internal ID plus the value
 * "default" no longer finds the item. It then clears the repairer's done marker, calls
 * repairItems(-1) and expects the same query to return exactly that item. A timing test keeps
 * adding corrupted items until runs reach their 500 millisecond budget; setUp builds the repairer
 * from the services it needs and suspends scheduled tasks, and tearDown resumes them.
 */
package com.ibm.team.repository.service.tests.internal.repair;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.internal.tests.refpatterns.NoRefs;
import com.ibm.team.repository.internal.tests.refpatterns.RefHelper;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsPackage;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel.RefItemQueryModel;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.repair.Defect140238Repairer;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Tests that save items delete them in a finally block, so an assertion failure does not leave
 * corrupted test items in the repository.
 */
public class Defect140238RepairerTests extends AbstractRepositoryServiceTest {
	
	/**
	 * Built fresh in every setUp from the services looked up there.
	 */
	private Defect140238Repairer repairer;
	/**
	 * Kept as fields because the corrupt helpers and assertQueriedItems use these services after
	 * setUp has returned.
	 */
	private IMappingService mappingService;
	private IInternalTransactionService transactionService;
	private IServerQueryService queryService;
	
	/**
	 * Only used for the debug timing output in testMaximumRepairTime.
	 */
	private final Log log = LogFactory.getLog(this.getClass());
	
	public Defect140238RepairerTests(String name) {
		super(name);
	}
	
	/**
	 * Saves and deletes every test item in this class.
	 */
	IUnlockedRepositoryItemService getUnlockedRepositoryItemService() {
		return getService(IUnlockedRepositoryItemService.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Scheduled task execution stays suspended for the whole test and is resumed in tearDown,
		// so the suspend and resume calls must stay paired.
		IInternalAsynchronousTaskSchedulerService svc = super.getService(IInternalAsynchronousTaskSchedulerService.class);
		svc.suspendScheduledTaskExecution();
		transactionService = getService(IInternalTransactionService.class);
		queryService = getService(IServerQueryService.class);
		IComponentService componentService = getService(IComponentService.class);
		IInternalContextManagerService internalContextService = getService(IInternalContextManagerService.class);
		mappingService = getService(IMappingService.class);
		IPersistentMappingService persistentMappingService = getService(IPersistentMappingService.class);
		// The repairer gets the same transaction, query and mapping service instances that the
		// tests use to corrupt and query rows.
		this.repairer = new Defect140238Repairer(transactionService, queryService, componentService, internalContextService, mappingService, persistentMappingService);
	}
	
	@Override
	protected void tearDown() throws Exception {
		IInternalAsynchronousTaskSchedulerService svc = super.getService(IInternalAsynchronousTaskSchedulerService.class);
		// JUnit calls tearDown even when a test method fails, so scheduled tasks are resumed after
		// a failed test as well.
		svc.resumeScheduledTaskExecution();
		super.tearDown();
	}
	
	/**
	 * Checks that hasRepairBeenDone reflects the latest markRepairDone call, including the change
	 * from true back to false that each repair test makes before calling repairItems.
	 */
	public void testRepariedMarker() throws TeamRepositoryException {
		this.repairer.markRepairDone(true);
		assertEquals("Repair done", true, this.repairer.hasRepairBeenDone());
		this.repairer.markRepairDone(false);
		assertEquals("Repair not done", false, this.repairer.hasRepairBeenDone());
		this.repairer.markRepairDone(true);
		assertEquals("Repair done again", true, this.repairer.hasRepairBeenDone());
	}
	
	public void testRepairFirstLevelHelper() throws TeamRepositoryException {
		// createCorruptedItem already nulls this attribute; the second corruption runs the same
		// UPDATE and leaves the column null, so the precondition holds either way.
		RefItem savedItem = createCorruptedItem();
		try {
			corruptFirstLevelHelper(savedItem, savedItem.getSingleHelper());
			// With the attribute null, the filter on "default" matches nothing, so null is passed
			// as the expected item.
			assertQueriedItems(null, savedItem.getSingleHelper(), RefItemQueryModel.ROOT.singleHelper().internalId(), RefItemQueryModel.ROOT.singleHelper().optionalAttributeWithDefault());
			// The marker is cleared before repairItems(-1); after that call the query must find
			// exactly savedItem, meaning the attribute compares equal to "default" again.
			this.repairer.markRepairDone(false);
			this.repairer.repairItems(-1);
			assertQueriedItems(savedItem, savedItem.getSingleHelper(), RefItemQueryModel.ROOT.singleHelper().internalId(), RefItemQueryModel.ROOT.singleHelper().optionalAttributeWithDefault());
		} finally {
			// Runs even when an assertion fails, so the corrupted item is always removed.
			getUnlockedRepositoryItemService().deleteItem(savedItem);
		}
	}
	
	public void testRepairSecondLevelHelper() throws TeamRepositoryException {
		// Here the helper goes into the manyHelpers list, so the corrupted row is in that
		// feature's helper table rather than the one for singleHelper.
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.setContextId(IContext.PUBLIC);
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		item.getManyHelpers().add(helper);
		RefItem savedItem = (RefItem) getUnlockedRepositoryItemService().saveItem(item);
		try {
			// The helper is read back from the saved item, so the UPDATE and the query both use
			// the internal ID that the saved copy carries.
			RefHelper savedHelper = (RefHelper) savedItem.getManyHelpers().get(0);
			corruptSecondLevelHelper(savedItem, savedHelper);
			assertQueriedItems(null, savedHelper, RefItemQueryModel.ROOT.manyHelpers().internalId(), RefItemQueryModel.ROOT.manyHelpers().optionalAttributeWithDefault());
			this.repairer.markRepairDone(false);
			this.repairer.repairItems(-1);
			assertQueriedItems(savedItem, savedHelper, RefItemQueryModel.ROOT.manyHelpers().internalId(), RefItemQueryModel.ROOT.manyHelpers().optionalAttributeWithDefault());
		} finally {
			getUnlockedRepositoryItemService().deleteItem(savedItem);
		}
	}
	
	public void testRepairThirdLevelHelper() throws TeamRepositoryException {
		// Builds item, then RefHelper, then NoRefs, so the corrupted attribute sits on a helper
		// nested inside another helper's manyHelpers.
		NoRefs helper = RefpatternsFactory.eINSTANCE.createNoRefs();
		RefHelper middleHelper = RefpatternsFactory.eINSTANCE.createRefHelper();
		middleHelper.getManyHelpers().add(helper);
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.setContextId(IContext.PUBLIC);
		item.getManyHelpers().add(middleHelper);
		RefItem savedItem = (RefItem) getUnlockedRepositoryItemService().saveItem(item);
		try {
			NoRefs savedHelper = (NoRefs) ((RefHelper) savedItem.getManyHelpers().get(0)).getManyHelpers().get(0);
			corruptThirdLevelHelper(savedItem, savedHelper);
			// The query path manyHelpers().manyHelpers() mirrors that two-step nesting.
			assertQueriedItems(null, savedHelper, RefItemQueryModel.ROOT.manyHelpers().manyHelpers().internalId(), RefItemQueryModel.ROOT.manyHelpers().manyHelpers().optionalAttributeWithDefault());
			this.repairer.markRepairDone(false);
			this.repairer.repairItems(-1);
			assertQueriedItems(savedItem, savedHelper, RefItemQueryModel.ROOT.manyHelpers().manyHelpers().internalId(), RefItemQueryModel.ROOT.manyHelpers().manyHelpers().optionalAttributeWithDefault());
		} finally {
			getUnlockedRepositoryItemService().deleteItem(savedItem);
		}
	}
	
	/**
	 * Queries RefItems whose helper field equals the helper's internal ID and whose attribute
	 * equals "default". A null item means no result is expected; otherwise exactly one result is
	 * required, and it must pass sameStateId against item. fail throws, so the null case never
	 * reaches item.sameStateId. The result is closed in finally on every path, including a failed
	 * assertion.
	 */
	private void assertQueriedItems(RefItem item, Helper helper, IUUIDField field, IStringField attributeField) throws TeamRepositoryException {
		IItemQuery query;
		query = IItemQuery.FACTORY.newInstance(RefItemQueryModel.ROOT);
		IUUIDInputArg arg = query.newUUIDArg();
		query.filter(field._eq(arg)._and(attributeField._eq("default")));
		// The single UUID argument is bound by position to the helper's internal ID.
		IItemQueryResult results = queryService.queryItems(query, new Object[] { helper.getInternalId() });
		try {
			if (results.hasNext()) {
				if (item == null) {
					fail("The item was unexpectedly null");
				}
				IItemHandle nextHandle = results.nextHandle();
				if (!item.sameStateId(nextHandle)) {
					fail(NLS.bind("The item {0} was found, but the item {1} was expected", nextHandle, item.getItemHandle()));
				}
				// A second hasNext after reading one handle catches duplicate matches.
				if (results.hasNext()) {
					fail("More than one item was found, but only one was expected");
				}
			} else {
				if (item != null) {
					fail(NLS.bind("No results were found, but one was expected: {0}", item.getItemHandle()));
				}
			}
		} finally {
			results.close();
		}
	}
	
	/**
	 * Walks the feature maps from RefItem.manyHelpers to RefHelper.manyHelpers to the NoRefs
	 * attribute. The inner manyHelpers map, not the outer one, is passed as the helper feature, so
	 * the UPDATE targets the table holding the NoRefs rows and that table's internal ID column.
	 */
	private void corruptThirdLevelHelper(final IItemHandle handle, final NoRefs helper) throws TeamRepositoryException {
		ItemTableMap tableMap = (ItemTableMap)mappingService.getTableMapFor(RefItem.ITEM_TYPE);
		FeatureMap manyHelpersFeature = tableMap.getFeatureMap(RefpatternsPackage.eINSTANCE.getRefItem_ManyHelpers());
		final FeatureMap refHelperManyHelpersFeature = manyHelpersFeature.getFeatureMap(RefpatternsPackage.eINSTANCE.getRefHelper_ManyHelpers());
		final FeatureMap optionalAttributeFeature = refHelperManyHelpersFeature.getFeatureMap(RefpatternsPackage.eINSTANCE.getNoRefs_OptionalAttributeWithDefault());
		// The UPDATE runs in its own transaction through the row receiver for that transaction's
		// connection, writing the row directly instead of saving the item.
		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());
				rowReceiver.receiveUpdate(new CorruptHelperRow(((ItemHandle)handle), helper, refHelperManyHelpersFeature, optionalAttributeFeature));
				return null;
			}
		});
	}
	
	/**
	 * Works like corruptThirdLevelHelper one level up: the outer manyHelpers map supplies the
	 * table and ID column.
	 */
	private void corruptSecondLevelHelper(final IItemHandle handle, final RefHelper helper) throws TeamRepositoryException {
		ItemTableMap tableMap = (ItemTableMap)mappingService.getTableMapFor(RefItem.ITEM_TYPE);
		final FeatureMap manyHelpersFeature = tableMap.getFeatureMap(RefpatternsPackage.eINSTANCE.getRefItem_ManyHelpers());
		final FeatureMap optionalAttributeFeature = manyHelpersFeature.getFeatureMap(RefpatternsPackage.eINSTANCE.getRefHelper_OptionalAttributeWithDefault());
		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());
				rowReceiver.receiveUpdate(new CorruptHelperRow(((ItemHandle)handle), helper, manyHelpersFeature, optionalAttributeFeature));
				return null;
			}
		});
	}
	
	/**
	 * For singleHelper, the helper feature map comes straight from the item table map.
	 */
	private void corruptFirstLevelHelper(final IItemHandle handle, final RefHelper helper) throws TeamRepositoryException {
		ItemTableMap tableMap = (ItemTableMap)mappingService.getTableMapFor(RefItem.ITEM_TYPE);
		final FeatureMap singleHelperFeature = tableMap.getFeatureMap(RefpatternsPackage.eINSTANCE.getRefItem_SingleHelper());
		final FeatureMap optionalAttributeFeature = singleHelperFeature.getFeatureMap(RefpatternsPackage.eINSTANCE.getRefHelper_OptionalAttributeWithDefault());
		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(), mediator.getDependencies());
				rowReceiver.receiveUpdate(new CorruptHelperRow(((ItemHandle)handle), helper, singleHelperFeature, optionalAttributeFeature));
				return null;
			}
		});
	}
	
	/**
	 * Doubles the number of new corrupted items after each run that finishes in under 500 ms or
	 * returns true, and stops after five runs in a row that take at least 500 ms and return false.
	 * For example, runs of 20, 60 and 180 ms create 1, 2 and 4 items (7 in total); if the next
	 * run, with 8 more items, takes 600 ms and returns false, the following run creates 8 again.
	 * Any run over 5000 ms fails the test.
	 */
	public void testMaximumRepairTime() throws TeamRepositoryException
	{
		this.repairer.markRepairDone(false);
		
		int itemsToCreate = 1;
		int timesAtMax = 0;
		// Holds the last repairItems result; when it is true, the next iteration clears the marker
		// before creating more items.
		boolean restartRepair = false;
		// Collects every item created in all iterations, so the list only grows and all of these
		// items are deleted at the end.
		List<RefItem> itemsToDelete = new ArrayList<RefItem>();
		try {
			while (timesAtMax < 5)
			{
				if (restartRepair)
				{
					// Mark the repair as not done so the next run starts over
					this.repairer.markRepairDone(false);
				}
				log.debug(NLS.bind("Creating {0} corrupted items", itemsToCreate));
				for (int i = 0; i < itemsToCreate; i++) {
					RefItem savedItem = createCorruptedItem();
					itemsToDelete.add(savedItem);
				}
				// Reset the repair start time before each timed run
				this.repairer.setRepairStarted(new Timestamp(System.currentTimeMillis()));
				long start = System.currentTimeMillis();
				restartRepair = repairer.repairItems(500);
				long end = System.currentTimeMillis();
				long time = end - start;
				log.debug(NLS.bind("Repair ran for {0} milliseconds", time));					
				// 5000 ms is ten times the 500 passed in, a loose ceiling that tolerates overrun
				// past the budget.
				if (time > 5000)
				{
					fail(NLS.bind("The time given to repairs should have taken ~500 milliseconds, but it took {0} milliseconds", time));
				}
				// itemsToCreate only doubles on this branch; a run that reaches the budget keeps
				// the same count for the next iteration.
				if (time < 500 || restartRepair)
				{
					timesAtMax = 0;
					itemsToCreate *= 2;
					continue;
				}
				timesAtMax++;
			}
			// The final call with -1 is only timed and logged; no assertion checks its duration.
			long start = System.currentTimeMillis();
			repairer.repairItems(-1);
			long end = System.currentTimeMillis();
			long time = end - start;
			log.debug(NLS.bind("Final repair ran for {0} milliseconds", time));
		} finally {
			for (RefItem item : itemsToDelete) {
				// Each delete has its own try, so one failing delete does not stop the remaining
				// ones.
				try {
					getUnlockedRepositoryItemService().deleteItem(item);
				} catch (Throwable t) {
					//Cleanup shouldn't fail the test if it doesn't succeed
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Saves a public RefItem with one singleHelper and nulls that helper's attribute; callers get
	 * back the saved copy, which is also what they delete.
	 */
	private RefItem createCorruptedItem() throws TeamRepositoryException {
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.setContextId(IContext.PUBLIC);
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		item.setSingleHelper(helper);
		RefItem savedItem = (RefItem) getUnlockedRepositoryItemService().saveItem(item);
		corruptFirstLevelHelper(savedItem, savedItem.getSingleHelper());
		return savedItem;
	}
	
	/**
	 * Row update that sets one attribute column of one helper row to null. helperFeature selects
	 * the table and its internal ID column, and attributeFeature selects the column that is
	 * cleared. Null arguments are rejected in the constructor, so a bad argument fails there
	 * rather than later in getSQL.
	 */
	private class CorruptHelperRow extends AbstractRow {
		private final Helper helper;
		private final FeatureMap helperFeature;
		private final FeatureMap attributeFeature;
		
		CorruptHelperRow(ItemHandle itemHandle, Helper helper, FeatureMap helperFeature, FeatureMap attributeFeature) {
			super(itemHandle);
			if (helper == null) {
				throw new IllegalArgumentException("The helper argument must not be null");
			}
			if (helperFeature == null) {
				throw new IllegalArgumentException("The helperFeature argument must not be null");
			}
			if (attributeFeature == null) {
				throw new IllegalArgumentException("The attributeFeature argument must not be null");
			}
			this.helper = helper;
			this.helperFeature = helperFeature;
			this.attributeFeature = attributeFeature;
		}

		public String getSQL() {
			String helperTableName = helperFeature.getTableMap().getQualifiedName();
			String attributeColName = attributeFeature.getFirstAttributeColumn().getDbName();
			String helperIdColName = helperFeature.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId()).getFirstAttributeColumn().getDbName();
			// The table name is schema-qualified, and the single placeholder is filled in by
			// setParameters.
			return String.format("UPDATE %s SET %s = null WHERE %s = ?", helperTableName, attributeColName, helperIdColName);
		}

		public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
			// Binds the helper's internal ID to parameter 1, the only placeholder in getSQL.
			setUUID(ps, "helperId", 1, helper.getInternalId());
		}
	}

}

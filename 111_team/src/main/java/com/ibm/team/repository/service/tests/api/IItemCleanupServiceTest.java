package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Tests that scrubbing purges deleted items only once their deletion time is older than
 * DEFAULT_THRESHOLD days, by backdating deletion times directly in the deleted-items table.
 */
public class IItemCleanupServiceTest extends AbstractRepositoryServiceTest {

	static final IItemType ITEM_TYPE = IContributorDetails.ITEM_TYPE;
	
	/**
	 * Retention threshold in days that the assertions below assume scrubDeletedItems uses; an item
	 * backdated by more than this many days is expected to be scrubbed.
	 */
	static final int DEFAULT_THRESHOLD = 90;
	
	public IItemCleanupServiceTest(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}


	class DeletedItemHolder {
		IContributorDetails item;
		long expirationTime;
		
		public DeletedItemHolder(IContributorDetails item,
				long expirationTime) {
			this.item = item;
			this.expirationTime = expirationTime;
		}
	}
	
    public void testScrubDeletedItems_test1() throws Exception {
    	// Values on both sides of the 90-day threshold; none equals 90, so every item falls
    	// clearly inside or outside it.
    	long[] EXPIRATION_TIME_DAYS = {
    			5,
    			120,
    			91,
    			60,
    			89,
    			200,
    	};
    	int itemCount = EXPIRATION_TIME_DAYS.length;
    	List<DeletedItemHolder> deletedItems = new ArrayList<DeletedItemHolder>(itemCount);

    	for (int i = 0; i < itemCount; i++) {
    		IContributorDetails details = getNewDetails();
    		deletedItems.add(new DeletedItemHolder(details, EXPIRATION_TIME_DAYS[i]));
    	}
    	
    	testScrubDeletedItems(deletedItems);
    }
    

    public void testScrubDeletedItems_test2() throws Exception {
    	Random random = new Random();
    	// Between 150 and 349 items, so the run covers a large, varied batch.
    	int itemCount = 150 + random.nextInt(200);

    	List<DeletedItemHolder> deletedItems = new ArrayList<DeletedItemHolder>(itemCount);
    	for (int i = 0; i < itemCount; i++) {
    		IContributorDetails details = getNewDetails();
    		long expirationTime = random.nextInt(1000);
    		// Zero would backdate nothing, placing the deletion time at roughly "now" and blurring
    		// the before/after timestamp checks.
    		if (expirationTime == 0) {
    			expirationTime = 1;
    		}
    		// A value equal to DEFAULT_THRESHOLD is pushed one day past it so no item sits on the
    		// threshold boundary, where timing drift could decide the outcome either way.
    		if (expirationTime == DEFAULT_THRESHOLD) {
    			expirationTime = DEFAULT_THRESHOLD + 1;
    		}
    		deletedItems.add(new DeletedItemHolder(details, expirationTime));
    	}

    	testScrubDeletedItems(deletedItems);
	
	}

	

	/**
	 * Counts are always measured relative to the deleted items already in the repository before
	 * the test, so leftovers from other tests do not affect the expected numbers.
	 */
	private void testScrubDeletedItems(List<DeletedItemHolder> deletedItems)
			throws Exception {
		
		IItemType itemType = ITEM_TYPE;
		int itemCount = deletedItems.size();
		
    	// "Most recent" is the smallest day offset and "least recent" the largest, because a
    	// larger offset means an older deletion time.
    	long mostRecent = getMostRecentDeletionTime(deletedItems);
    	long leastRecent = getLeastRecentDeletionTime(deletedItems);
	
		java.sql.Timestamp deletedBefore = now();
		int originalCountDeletedBefore = getOriginalNumberOfDeletedItems(itemType, deletedBefore);
		int originalCountDeletedAfter = originalCountDeletedBefore;
		// Baselines for the backdated windows are taken now, before any deletion, so that later
		// counts minus these baselines isolate this test's items.
		int originalCountDeletedBeforeMostRecent = getOriginalNumberOfDeletedItems(itemType, getDeletedBeforeMostRecentTimestamp(mostRecent));
		int originalCountDeletedBeforeLeastRecent = getOriginalNumberOfDeletedItems(itemType, getDeletedBeforeLeastRecentTimestamp(leastRecent));
    	
		// Wait to ensure we delete the items after one second
		Thread.sleep(1100);
    	for (DeletedItemHolder deletedItem : deletedItems) {
    		// Deletion must come after deletedBefore; the sleep above guarantees a strictly later
    		// deletion timestamp even at one-second database precision.
    		getUnlockedItemService().deleteItem(toItemHandle(deletedItem.item));
    	}
		java.sql.Timestamp deletedAfter = now();
		

		// Nothing of ours was deleted before deletedBefore, but all of it was deleted before
		// deletedAfter.
		assertCorrectNumberOfDeletedItems(itemType, deletedBefore, 0, originalCountDeletedBefore);

		assertCorrectNumberOfDeletedItems(itemType, deletedAfter, itemCount, originalCountDeletedAfter);

		//OK, last major part of this test. We need to move the expiration dates back so that
		//we can delete some of them.
		updateExpirationDates(deletedItems);

		// After backdating, no item is older than leastRecent + 1 days, yet every item is older
		// than mostRecent - 1 days; e.g. offsets 5..200 give cutoffs of 201 and 4 days.
		assertCorrectNumberOfDeletedItems(itemType, getDeletedBeforeLeastRecentTimestamp(leastRecent), 0, originalCountDeletedBeforeLeastRecent);

		assertCorrectNumberOfDeletedItems(itemType, getDeletedBeforeMostRecentTimestamp(mostRecent), itemCount, originalCountDeletedBeforeMostRecent);

		//ok, we also haven't touched the items that haven't expired yet, which is really
		//the bulk of the deleted items, so let's verify that those are still there.
		assertCorrectNumberOfDeletedItems(itemType, deletedAfter, itemCount, originalCountDeletedAfter);
				
		// Expected to remove only items whose backdated offset exceeds DEFAULT_THRESHOLD; the rest
		// stay deleted but unscrubbed.
		getItemCleanupService().scrubDeletedItems();

		//We have a buffer defined, so let's ensure the buffer is respected
		//Change the expiration dates of all of the items that have valid expiration dates still
		
		List<DeletedItemHolder> newDeletedItems = new ArrayList<DeletedItemHolder>();
		
		for (DeletedItemHolder holder : deletedItems) {
			// Items at or below the threshold survived the first scrub; moving them to threshold +
			// 1 days must make the next scrub remove them.
			if (holder.expirationTime <= DEFAULT_THRESHOLD) {
				holder.expirationTime = DEFAULT_THRESHOLD + 1;
				newDeletedItems.add(holder);
			}
		}
		// Checks that the first scrub removed exactly the over-threshold items and kept the
		// others.
		assertCorrectNumberOfDeletedItems(itemType, deletedAfter, newDeletedItems.size(), originalCountDeletedAfter);
		
		updateExpirationDates(newDeletedItems);
		
		//Now all of the remaining items are past the threshold and should be scrubbed
		getItemCleanupService().scrubDeletedItems();
		assertCorrectNumberOfDeletedItems(itemType, deletedAfter, 0, originalCountDeletedAfter);
	}
	
	/**
	 * Rewrites each item's deletion time to now minus its expirationTime days, one transaction per
	 * item; the time is computed once per item before the transaction runs.
	 */
	private void updateExpirationDates(List<DeletedItemHolder> deletedItemHolder) throws Exception {
		for (DeletedItemHolder holder : deletedItemHolder) {
			final UUID itemUUID = holder.item.getItemId();
	    	final Timestamp deletedWhen = getExpirationTimestamp(holder.expirationTime);
	    	IRepositoryRunnable block = new IRepositoryRunnable(){
				public Object run(IRepositoryDataMediator txMediator)
						throws TeamRepositoryException {
					//Horrible hack required to change deletion information in the repository
					//Dangerous. We're not supposed to be touching the database like this
					//I'm trying to simulate items that were deleted before and remain undeleted
					//because they were deleted outside the delete threshold.
	    	    	IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
	    	    	Connection conn = rdbMediator.getTxConnection();
	    	    	UpdateDeletedWhenRow deleteRow = new UpdateDeletedWhenRow(deletedWhen, itemUUID);
	    	    	IRowReceiver rr = IRowReceiver.Locator.getRowReceiver(conn, rdbMediator.getDependencies());
	    	    	// Goes through the row receiver's delete path only to execute the UPDATE
	    	    	// statement that UpdateDeletedWhenRow supplies.
	    	    	rr.receiveDelete(deleteRow, 0, false);
	    	    	
	    			return null;
				}
	    	};
	    	
	    	//You don't actually have to be in a transaction to do this (nor should you!)
	    	//but other internal calls require information that's stored in the context
	    	//which is stored in the transaction so we need
	    	//to do this so the sub-calls can find their data
	    	getInternalTransactionService().runInTransaction(false, block);
		}
	}

	private IContributorDetails getNewDetails() throws TeamRepositoryException {
		IContributorDetails newDetails = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
    	return saveDetails(newDetails);
	}

	private IContributorDetails saveDetails(final IContributorDetails newDetails)
			throws TeamRepositoryException {
		IContributorDetails result = (IContributorDetails) runInTransaction(false, new ITransactionRunnable() {
			@Override
			public Object run() throws TeamRepositoryException {
				return getUnlockedItemService().saveItem(newDetails);
			}	
		});
		return result;
	}
	
	/**
	 * Expects exactly expectedCount more deleted items of itemType deleted before the cutoff than
	 * the originalCount baseline; the result is always closed.
	 */
	private void assertCorrectNumberOfDeletedItems(final IItemType itemType,
			final java.sql.Timestamp deletedBefore,
			final int expectedCount, final int originalCount) throws TeamRepositoryException {
		getService(IPrimitiveTransactionService.class).runInTransaction(true, new ITransactionRunnable<Object>(){

			@Override
			public Object run() throws TeamRepositoryException {
				IItemQueryResult result = getRepoItemService().fetchDeletedItems(itemType, null, deletedBefore);
		    	assertNotNull(result);
		    	int count = 0;
		    	try {
			    	while (result.hasNext()) {
			    		result.nextHandle();
			    		count++;
			    	}
			    	assertEquals(expectedCount, count - originalCount);
		    	} finally {
		    		result.close();
		    	}
				return null;
			}
		});
	}

	private java.sql.Timestamp getExpirationTimestamp(long expirationTimeDays) {
		java.sql.Timestamp deletedWhen;
		// Days to milliseconds, e.g. 91 days = 91 * 86,400,000 = 7,862,400,000 ms; the first
		// factor is a long, so the product does not overflow int.
		long expirationMillis = expirationTimeDays * 24 * 60 * 60 * 1000;
		long expirationTime = (System.currentTimeMillis() - expirationMillis);
		deletedWhen = new java.sql.Timestamp(expirationTime);
		return deletedWhen;
	}
	
	
	/**
	 * Returns the smallest offset (the newest deletion), or -1 for an empty list; -1 also serves
	 * as the "unset" marker, which holds because offsets are always positive.
	 */
	private long getMostRecentDeletionTime(List<DeletedItemHolder> deletedItems) {
		long mostRecent = -1;
    	for (DeletedItemHolder deletedItem : deletedItems) {
    		long expiration = deletedItem.expirationTime;
    		if (mostRecent == -1) {
    			mostRecent = expiration;
    		} else {
    			if (expiration < mostRecent) {
    				mostRecent = expiration;
    			}
    		}
    	}
    	return mostRecent;
	}
	
	/**
	 * Returns the largest offset (the oldest deletion), or -1 for an empty list.
	 */
	private long getLeastRecentDeletionTime(List<DeletedItemHolder> deletedItems) {
		long leastRecent = -1;
    	for (DeletedItemHolder deletedItem : deletedItems) {
    		long expiration = deletedItem.expirationTime;
    		if (leastRecent == -1) {
    			leastRecent = expiration;
    		} else {
    			if (expiration > leastRecent) {
    				leastRecent = expiration;
    			}
    		}
    	}
    	return leastRecent;
	}

	private Timestamp getDeletedBeforeMostRecentTimestamp(long mostRecent) {
		// One day newer than the newest item, so every item's deletion time falls before this
		// cutoff.
		return getExpirationTimestamp(mostRecent - 1);
	}
	
	private Timestamp getDeletedBeforeLeastRecentTimestamp(long leastRecent) {
		// One day older than the oldest item, so no item's deletion time falls before this cutoff.
		return getExpirationTimestamp(leastRecent + 1);
	}

	private int getOriginalNumberOfDeletedItems(final IItemType itemType,
			final java.sql.Timestamp deletedBefore) throws TeamRepositoryException {
		Integer result = getService(IPrimitiveTransactionService.class).runInTransaction(true, new ITransactionRunnable<Integer>(){

			@Override
			public Integer run() throws TeamRepositoryException {
				IItemQueryResult result = getRepoItemService().fetchDeletedItems(itemType, null, deletedBefore);
		    	assertNotNull(result);
		    	int count = 0;
		    	try {
			    	while (result.hasNext()) {
			    		result.nextHandle();
			    		count++;
			    	}
		    	} finally {
		    		result.close();
		    	}
				return count;
			}
		});
		return result;
	}

	protected IRepositoryItemService getUnlockedItemService() {
		return getService(IUnlockedRepositoryItemService.class);
	}
	protected IInternalRepositoryItemService getInternalRepositoryItemService() {
		return getService(IInternalRepositoryItemService.class);
	}
	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}
	private IItemCleanupService getItemCleanupService() {
		return getService(IItemCleanupService.class);
	}
	/**
	 * Sets a deleted item's deletion time and marks its states and content as deleted; parameter 1
	 * is the timestamp and parameter 2 the item UUID, matching the order of the ? marks.
	 */
	class UpdateDeletedWhenRow extends AbstractRow {
		
	    static final String UPDATE_DELETED_WHEN_SQL = 
	    		"UPDATE {REPOSITORY.DELETED_ITEMS}  SET {STATES_DELETED} = 1, {CONTENT_DELETED} = 1, {DELETED_WHEN} = ? WHERE {item_uuid} = ?";
	    
	    private final Timestamp deletedWhen;
		private final UUID uuid;

	    public UpdateDeletedWhenRow(Timestamp deletedWhen, UUID uuid) {
	    	super(null);
	    	this.deletedWhen = deletedWhen;
	    	this.uuid = uuid;
	    }
	    
		public String getSQL() {
			return UPDATE_DELETED_WHEN_SQL;
		}
		public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
	        setTimestamp(ps, "whenDeleted", 1, deletedWhen);
	        setUUID(ps, "uuid", 2, uuid);
		}
		public void validateResult(int result) throws TeamRepositoryException {
			//nothing to do here
		}
		public boolean needsRewrite() {
			//the SQL uses placeholder names that have to be rewritten
			return true;
		}
	}

}

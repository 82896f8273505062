package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.cm.IConfigurationAwareItemChange;
import com.ibm.team.repository.service.cm.internal.ConfigurationAwareItemChange;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.ecore.EClass;

public class VersionTable {

    public static final UUID NULL_DEFAULT_VALUE_OBJECT = UUID.valueOf("__________________NULLA");
    public static final UUID DELETE_MARKER = UUID.valueOf("_m1Ht8C4bEeSKoLkWde670w");    //$NON-NLS-1$
    
    static final String UNABLE_TO_BUILD_TEMP_TABLE_MSG = Messages.getServerString("VersionTable.unableToBuildTempTable"); //$NON-NLS-1$
    static final String UNABLE_TO_DROP_TEMP_TABLE_MSG = Messages.getServerString("VersionTable.unableToDropTempTable"); //$NON-NLS-1$
    
    private final IDbProvider provider;
    private final ICounterService counterService;
    private Integer maxChangeSetsAllowed;

    public enum ChangesCoverage { CHANGE_SET, PARENT_CHANGES, STATE_BASED }

    /**
     * Load changes from change sets.
     * 
     * If itemHandles is not null, limit the changes to the given items; an empty itemHandles yields an empty result.
     * 
     * If includePrevious is true, also load the previous change for each item.
     * 
     * returns a Collection of all of the changes
     * 
     * @throws IllegalArgumentException if changeSetHandles is empty or null, or holds more than the allowed number of change sets
     */
    public Collection<IConfigurationAwareItemChange> getChangesInChangeSets(final Connection connection,
    		final Collection<? extends IChangeSetHandle> changeSetHandles, final Collection<? extends IConfigurationAwareItemHandle> itemHandles, final IChangeSetService.ChangesScope scope, final boolean includePrevious,
    		final Collection<IConfigurationAwareItemHandle> missingStates, final ChangesCoverage coverage) throws InternalRepositoryException
    {
        Preconditions.checkArgument(connection != null, "Connection must not be null");

        return CounterHelper.call(counterService, "VersionTable", "getChangesInChangeSets", //$NON-NLS-1$ //$NON-NLS-2$
                new CounterHelper.Callable<Collection<IConfigurationAwareItemChange>, InternalRepositoryException>() {
            @Override
			public Collection<IConfigurationAwareItemChange> call(CounterHelper helper) throws InternalRepositoryException
			{
                String tempTable = null;
                boolean isReadOnlyFlag = false;

                try
				{                 
                    debug(" VT.getChangesInChangeSets total change set allowed = %s", maxChangeSetsAllowed);  //$NON-NLS-1$
					int itemHandleCount = 0;

                    validateChangeSetHandles(changeSetHandles);

                    if (itemHandles != null) {
                        itemHandleCount = itemHandles.size();
                        // An empty but non-null item list means no items are requested, so nothing
                        // is queried; null means no item restriction.
                        if (itemHandleCount == 0)
                            return Collections.emptyList();
                    }
                   
					helper.setValueSize("changeSetHandles", changeSetHandles); //$NON-NLS-1$
					helper.setValueSize("itemHandles", itemHandles); //$NON-NLS-1$
					
				    String tempTableIdColumnData = null;
                    // From 1000 change sets upward the ids go into a temp table instead of being
                    // bound one by one as in-list parameters; below that tempTable stays null and
                    // the SQL uses bound values.
                    if (changeSetHandles.size() >= 1000) {
                        // use larger temp table
                        // prepare the connection
                        isReadOnlyFlag = provider.prepareConnectionForLargeInListValueTempTable(connection);
                        try {
                            // create the table
                            tempTable = provider.newLargeInListValueTempTable(IDbProvider.IN_LIST_SOURCE_TYPE.UUID,
                                    23, connection);
                            // A fresh id is written beside every row, so the query reads back only
                            // this call's rows through a single bound parameter.
                            tempTableIdColumnData = UUID.generate().getUuidValue();

                            // insert data in to it
                            int rowsInsertedInTempTable = 0;
                            if (provider.supportsBatchUpdates(connection)) {
                                // use batch update whenever we can
                                rowsInsertedInTempTable = loadTableBatch(tempTable, changeSetHandles, connection, tempTableIdColumnData);
                            } else {
                                rowsInsertedInTempTable = loadTableNonBatch(tempTable, changeSetHandles, connection, tempTableIdColumnData);
                            }
                            debug(" VT.getChangesInChangeSets total change set data inserted in temp table = %s", rowsInsertedInTempTable);  //$NON-NLS-1$
                        } catch (SQLException e) {
                            throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_BUILD_TEMP_TABLE_MSG, e);
                        } catch (TeamRepositoryException e) {
                            throw new InternalRepositoryException(e);
                        }
                    }
					
                    List<IConfigurationAwareItemChange> changes;
					if (itemHandles!=null) {
					    changes = new ArrayList<IConfigurationAwareItemChange>();
					    List<IConfigurationAwareItemHandle> itemHandleList = new ArrayList<IConfigurationAwareItemHandle>(itemHandles);
					    int startIndex = 0;
					    // Item handles are queried in slices of at most 1000, e.g. 2500 handles
					    // run three queries of 1000, 1000 and 500 rows, and their results are
					    // joined in order.
					    while (startIndex < itemHandleCount) {
					        int end = startIndex + 1000;
                            if (end > itemHandleCount) {
                                end = itemHandleCount;
                            }
					        // The full itemHandleCount is passed, not the slice size, so it must
					        // be only a non-zero flag for building the SQL; the slice itself is
					        // bound below.
					        changes.addAll(doGetChangesInChangeSets(connection, changeSetHandles, itemHandleList.subList(startIndex, end), scope, 
					                includePrevious, missingStates, itemHandleCount, coverage, tempTable, tempTableIdColumnData));
					        startIndex = end;
					    }
					} else {
	                    changes = doGetChangesInChangeSets(connection, changeSetHandles, null, scope, includePrevious, missingStates, 
	                            itemHandleCount, coverage, tempTable, tempTableIdColumnData);

					}
                    return changes;
                }
				catch (SQLException ex)
				{
                    throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
                }
                finally
                {
					// The temp table is dropped and the connection restored even when the query
					// fails; a failure during cleanup replaces any exception already in flight.
					if (tempTable != null) {
						try {
							provider.dropTempTable(tempTable, connection);
							provider.resetConnectionForLargeInListValueTempTable(connection, isReadOnlyFlag);
						} catch (TeamRepositoryException e) {
							throw new InternalRepositoryException(e);
                        } catch (SQLException e) {
                            throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_DROP_TEMP_TABLE_MSG, e);
                        }
					}
                }
            }
        });
    }

    private void validateChangeSetHandles(Collection<? extends IChangeSetHandle> changeSetHandles) {
        if (changeSetHandles == null || (changeSetHandles != null && changeSetHandles.size() == 0))
            throw new IllegalArgumentException("changeSetHandles must not be null or empty"); //$NON-NLS-1$
        // maxChangeSetsAllowed is unboxed here, so it must be set before any call or this throws
        // NullPointerException.
        if (changeSetHandles.size() > maxChangeSetsAllowed)
            throw new IllegalArgumentException("changeSetHandles size should not be more than " + maxChangeSetsAllowed); //$NON-NLS-1$
    }

    /**
     * Used by getChangesInChangeSets() to execute the SQL query, with the change sets either bound as in-list values or read from the temp table
     * @param connection Database connection to use
     * @param changeSetHandles the change sets to read changes from
     * @param itemHandles the 1000 or less in-list entries
     * @param scope the change set data SQL scope parameter
     * @param includePrevious true if caller wants to include previous change data in the results
     * @param missingStates receives the handles of states that do not exist
     * @param itemHandleCount total count of itemHandles size
     * @param tempTable The name of the temp table to use in the in-list, or null
     * @param tempTableIdColumnData the id marking this call's rows in the temp table
     * @return the changes requested 
     * @throws InternalRepositoryException
     */
    private List<IConfigurationAwareItemChange> doGetChangesInChangeSets(Connection connection, Collection<? extends IChangeSetHandle> changeSetHandles,
            Collection<? extends IConfigurationAwareItemHandle> itemHandles, final IChangeSetService.ChangesScope scope, final boolean includePrevious,
            Collection<IConfigurationAwareItemHandle> missingStates, int itemHandleCount, ChangesCoverage coverage
            , String tempTable, String tempTableIdColumnData) throws InternalRepositoryException
    {
        try
        {
            List<IConfigurationAwareItemChange> changes = new ArrayList<IConfigurationAwareItemChange>();
            String sqlString = getSqlGetChangesInChangeSets(changeSetHandles.size(), itemHandleCount, scope, includePrevious, coverage, tempTable);
            
        	try (PreparedStatement ps= connection.prepareStatement(sqlString))
        	{
                int i=1;
                if (tempTable == null) {
    				// For the earliest and latest scopes the SQL holds the change set in-list
    				// twice, once in the min/max subquery and once in the outer where clause, so
    				// the ids are bound twice in the same order.
    				if (scope == IChangeSetService.ChangesScope.earliest || scope == IChangeSetService.ChangesScope.latest) {
    				    // once for the min/max subquery
        				for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                            if (changeSetHandle == null) {
                            	throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                        	}
    					    ps.setString(i++, changeSetHandle.getItemId().getUuidValue());  
        				}
    				}
    				
                    for (IChangeSetHandle changeSetHandle : changeSetHandles) {
            			if (changeSetHandle == null) {
                        	throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                    	}
                        ps.setString(i++, changeSetHandle.getItemId().getUuidValue());               
                    }
                } else {
                    // TempTable version
                    if (scope == IChangeSetService.ChangesScope.earliest || scope == IChangeSetService.ChangesScope.latest) {
                        //in-list appears twice
                        ps.setString(i++, tempTableIdColumnData);
                    }
                    //final where in-list
                    ps.setString(i++, tempTableIdColumnData);
                }

                // Item ids are bound last, after all change set parameters, matching their place
                // in the SQL.
                if (itemHandleCount > 0)
                {
                    for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
                    	if (itemHandle == null) {
                        	throw new IllegalArgumentException("itemHandles must not contain null"); //$NON-NLS-1$
                    	}
                    	ps.setString(i++, itemHandle.getItemId().getUuidValue());               
                    }
                }
                
				try (ResultSet rs = ps.executeQuery())
				{
					while(rs.next()) {
						// The item type DB id sits after the selected change columns: column 10
						// when only the change is read, column 19 when the nine previous-change
						// columns are appended as well.
						int dbid = rs.getInt(includePrevious ? 19 : 10);
						ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(dbid);
						EClass concreteItemHandleClass = ItemUtil.getHandleEClass(itemType);
						changes.add(getChange(rs, concreteItemHandleClass, includePrevious, missingStates));
					}
				}
						
            }
        	catch (SQLException ex)
        	{
        		throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
            }
            return changes;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    
    /*
     * Loads the change set data into the temp table, sending the inserts in batches of up to 5000 rows.
     */
    private int loadTableBatch(String tableName, Collection<? extends IChangeSetHandle> changeSetHandles, Connection c,
           String tempTableIdColumnData) throws SQLException {
       PreparedStatement ps = null;
       int count = 0;
       int batchCount = 0;
       int maxBatchSize = 5000;
       
       try {
           // insert statement
           ps = c.prepareStatement(provider.createInsertForInLargeListTempTable(tableName));
           
           for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                if (changeSetHandle == null) {
                    throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                }
                // set the parameter values
                ps.setString(1, changeSetHandle.getItemId().getUuidValue());
                ps.setString(2, tempTableIdColumnData);
                ps.addBatch();
               count++;
               batchCount++;

               // Inserts are sent in batches of 5000; e.g. 12000 change sets give batches of 5000,
               // 5000 and a final 2000.
               if (batchCount == maxBatchSize) {
                    ps.executeBatch();
                    batchCount = 0;
                }
            }
            // Sends the remaining partial batch; batchCount is always below maxBatchSize here, so
            // only the non-zero check matters.
            if (batchCount != 0 && batchCount < maxBatchSize) {
                ps.executeBatch();
            }
       } finally {
           if (ps != null) {
                ps.close();
            }
       }
       // The count is the number of rows added to the batch, not the update counts the driver
       // reports.
       return count;
    }

	private int loadTableNonBatch(String tableName, Collection<? extends IChangeSetHandle> changeSetHandles, Connection c,
			String tempTableIdColumnData) throws SQLException {
		int numInserts = 0;
		
		try (PreparedStatement ps = c.prepareStatement(provider.createInsertForInLargeListTempTable(tableName))) {
           // insert one row at a time
           for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                if (changeSetHandle == null) {
                    throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                }
                // set the parameter values
                ps.setString(1, changeSetHandle.getItemId().getUuidValue());
                ps.setString(2, tempTableIdColumnData);
                
                // Adds up the update counts the provider returns, so the total is the rows
                // actually inserted.
                int rc = provider.executeUpdate(ps);
                numInserts += rc;
                
            }
       } 
       return numInserts;
    }

    private IConfigurationAwareItemChange getChange(ResultSet rs, EClass itemHandleClass, boolean includePrevious, Collection<IConfigurationAwareItemHandle> missingStates) throws SQLException {
        // next() already called
        int i = 1;
        // Column order is fixed by the query: item, state, configuration, change set, contributor,
        // timestamp, isCurrent, isIgnored, isInternal; the previous change, when requested,
        // repeats the same nine columns.
        UUID itemId = UUID.valueOf(rs.getString(i++));
        UUID stateId = UUID.valueOf(rs.getString(i++));
        UUID configId = UUID.valueOf(rs.getString(i++));
        UUID changeSetId = UUID.valueOf(rs.getString(i++));
        UUID contributorId = UUID.valueOf(rs.getString(i++));
        Timestamp timestamp = provider.getTimestamp(rs, i++);
        int isCurrentInt = rs.getInt(i++);
        boolean isIgnored = rs.getBoolean(i++);
        boolean isInternal = rs.getBoolean(i++);
        // wasNull reports on the isInternal column just read; a null there is taken to mean the
        // state row is absent, so the handle is later reported in missingStates.
        boolean isStateMissing = rs.wasNull();
                    
        IConfigurationAwareItemChange previous;
        if (includePrevious) {
            // A null previous item id means the item has no earlier change, so previous stays null
            // rather than PREVIOUS_NOT_SET, and the remaining eight previous columns are not read.
            String previousItemIdUuidString = rs.getString(i++);
            if (previousItemIdUuidString == null) {
                previous = null;
            } else {                             
                UUID previousItemId = UUID.valueOf(previousItemIdUuidString);
                UUID previousStateId = UUID.valueOf(rs.getString(i++));
                UUID previousConfigId = UUID.valueOf(rs.getString(i++));
                UUID previousChangeSetId = UUID.valueOf(rs.getString(i++));
                UUID previousContributorId = UUID.valueOf(rs.getString(i++));
                Timestamp previousTimestamp = provider.getTimestamp(rs, i++);
                int previousIsCurrentInt = rs.getInt(i++);
                boolean previousIsIgnored = rs.getBoolean(i++);
                boolean previousIsInternal = rs.getBoolean(i++);
                boolean isPreviousStateMissing = rs.wasNull();
                
                assert previousItemId.equals(itemId);
                // The previous change must be for the same item in the same configuration, come
                // from a different change set, be strictly older, and not both rows can be marked
                // current (isCurrent value 1).
                assert previousConfigId.equals(configId);
                assert !previousChangeSetId.equals(changeSetId);
                assert previousTimestamp.before(timestamp);
                assert !(previousIsCurrentInt == 1 && isCurrentInt == 1);
                previous = newChange(itemHandleClass, itemId, previousStateId, configId, 
                                     previousChangeSetId, 
                                     previousContributorId, 
                                     previousTimestamp,
                                     previousIsCurrentInt,
                                     previousIsIgnored,
                                     previousIsInternal,
                                     ConfigurationAwareItemChange.PREVIOUS_NOT_SET);
                // Only handles that carry a state id are reported missing; a deletion has no state
                // id and is never reported.
                if (isPreviousStateMissing && previous.getStateHandle().hasStateId()) {
                    missingStates.add(previous.getStateHandle());
                }
            }
        } else {
            previous = ConfigurationAwareItemChange.PREVIOUS_NOT_SET;
        }

        IConfigurationAwareItemChange change = newChange(itemHandleClass, itemId, stateId, configId, changeSetId, contributorId, timestamp, 
                isCurrentInt, isIgnored, isInternal, previous);
        if (isStateMissing && change.getStateHandle().hasStateId()) {
            missingStates.add(change.getStateHandle());
        }
        return change;
    }
    
    private IConfigurationAwareItemChange newChange(EClass itemHandleClass, UUID itemId, UUID stateId, UUID configId, UUID changeSetId, UUID contributorId, Timestamp timestamp, 
            int isCurrentInt, boolean isIgnored, boolean isInternal, IConfigurationAwareItemChange previous) {
        // A DELETE_MARKER state id becomes a handle with no state id, which marks the change as a
        // deletion of the item.
        IConfigurationAwareItemHandle itemStateHandle = (IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemHandleClass, itemId, stateId.equals(DELETE_MARKER) ? null : stateId);
        // NULL_DEFAULT_VALUE_OBJECT is stored in place of SQL null, so it maps back to a null
        // change set or contributor handle.
        IChangeSetHandle changeSetHandle = changeSetId.equals(NULL_DEFAULT_VALUE_OBJECT) ? null : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeSetId, null);
        IContributorHandle contributorHandle = ((contributorId.equals(NULL_DEFAULT_VALUE_OBJECT))?null:(IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorId, null));
        IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configId, null);
        // isCurrent column encoding: 1 means current, 2 means deleted, any other value means
        // neither.
        boolean isCurrent = isCurrentInt == 1;
        boolean isDeleted = isCurrentInt == 2;
        IConfigurationAwareItemChange change = new ConfigurationAwareItemChange(itemStateHandle, configurationHandle, changeSetHandle, 
                contributorHandle, timestamp, isCurrent, isDeleted, isIgnored, isInternal, previous);
        
        return change;
    }

}

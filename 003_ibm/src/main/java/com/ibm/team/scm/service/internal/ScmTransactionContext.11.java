package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.CustomAttributeHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.HierarchyBaselineHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.query.BaseHierarchyBaselineQueryModel;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;

/**
 * A transaction context.  The main purpose is to provide caching for the duration of a
 * transaction.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {

	private final IRdbRepositoryDataMediator txMediator;
	
	/**
	 * Maintains a set of uuid for the items we have already locked. This is used to prevent us from locking
	 * rows again within the same transaction
	 */
	private final Set<String> lockedItems = new HashSet<String>();

	/**
	 * Map of version identifiers assigned in this transaction, keyed by state id.
	 */
	private final Map<UUID, IVersionableIdentifier> versionIds;
	
	/**
	 * Map of custom attributes
	 */
	private final Map<UUID, ICustomAttribute> customAttributes;
	
	/**
	 * Map of hierarchy baselines
	 */
	private final Map<UUID, HierarchyBaseline> hierarchyBaselines;
	
	/**
	 * This map contains state ids that have had their version assigned in this
	 * transaction.  This allows a map from the item id to any state ids that are assigned a version in this transaction
	 * and then map those to their assigned version data.
	 */
	private final Map<UUID,Map<UUID,IVersionableIdentifier>> stateIds;

    /**
     * Table and column names used to build the version identifier locking statement.
     */
    private final String VERSION_IDENTIFIERS_ITEM_ID_COL;
    private final String VERSION_IDENTIFIERS_REPOSITORY_ID_COL; 
    private final String VERSION_IDENTIFIERS_TABLE;
    /**
     * These flags pick the locking syntax appended in lockVersionIdentifierRows. The isolation and
     * keep-locks flags apply only when lockingPerTable is false.
     */
    private final boolean needsIsolationLevelChangeForLocking;
    private final boolean needsLockStatementToLock;
    private final boolean lockingPerTable;
	
	private Log traceLog;

	private final IAbstractScmService serviceCalled;

	
	public <T extends IVersionableHandle> void lockVersionIdentifierRows(Collection<T> versionables) throws TeamRepositoryException {
	    // Lock the rows of the given items in the version identifiers table for the rest of the transaction
	    Assert.isNotNull(versionables);

	    // Remove all items that we have already locked so far
	    if (!lockedItems.isEmpty()) {
    	    List<T> toLock = new ArrayList<T>(versionables.size());
    	    
    	    for (T versionable : versionables) {
    	        if (!lockedItems.contains(versionable.getItemId().getUuidValue())) {
    	            toLock.add(versionable);
    	        }
    	    }
    	    
    	    versionables = toLock;
	    }
	    
	    // If we have already locked everything, no reason to make the query
	    if (versionables.isEmpty()) {
	        return;
	    }	    

	    // Generate the pre statement without the UUIDs
	    StringBuilder lockVersionIdentifiersPreStm = new StringBuilder(new StringBuilder("select w.").append(VERSION_IDENTIFIERS_ITEM_ID_COL).append(" from ").append(VERSION_IDENTIFIERS_TABLE).append(" w ").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    // With per-table locking the lock hint has to come right after the table alias, before the
	    // where clause. Otherwise the locking clause is appended after the IN list instead.
	    if (lockingPerTable) {
	    	lockVersionIdentifiersPreStm.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
	    }
	    lockVersionIdentifiersPreStm.append(new StringBuilder("where ").append(VERSION_IDENTIFIERS_REPOSITORY_ID_COL).append(" = ? and").append(" w.").append(VERSION_IDENTIFIERS_ITEM_ID_COL).append(" in (?").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    
	    List<T> sortedVersionables = new LinkedList<T>(versionables);
        
	    int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
        
        // Sorting happens only when the items span more than one statement, so every caller issues
        // the batches in the same item id order. A single statement locks its rows together, so
        // its order is left alone.
        if (sortedVersionables.size() > maxParmForInOperation) {
            // Sort items so that we always lock them in the same order. This will help reduce deadlocking
            Collections.sort(sortedVersionables, new Comparator<T>() {
                public int compare(T arg0, T arg1) {
                    return arg0.getItemId().compareTo(arg1.getItemId());
                }            
            });   
        }
	    
	    for (int i = 0; i < sortedVersionables.size();) {
	        StringBuilder lockVersionIdentifiers = new StringBuilder(lockVersionIdentifiersPreStm);
	             
	        List<T> lockVersionables = null;
	                
	        // Strictly less-than: when exactly maxParmForInOperation items remain, the else branch
	        // takes them all and sets i to the size, so no empty batch follows. For example, 2500
	        // items with a limit of 1000 give batches of 1000, 1000 and 500.
	        if (sortedVersionables.size() - i < maxParmForInOperation) {
	            lockVersionables = sortedVersionables.subList(i, sortedVersionables.size());
	            
	            i = sortedVersionables.size();
	        } else {
                lockVersionables = sortedVersionables.subList(i, i + maxParmForInOperation);
                
                i += maxParmForInOperation;	            
	        }
	        	        	      
            // The batch always holds at least one item because the outer loop runs only while i is
            // below the size. The statement already ends in "(?", so a batch of n items needs n-1
            // more placeholders, and a batch of one gets none.
            for (int count = lockVersionables.size() - 1; count != 0; --count) {
                lockVersionIdentifiers.append(", ?"); //$NON-NLS-1$
            }
            lockVersionIdentifiers.append(")"); //$NON-NLS-1$
    	    // These clauses are used only when locking is not per table. The isolation and
    	    // keep-locks suffixes are added only when both flags call for them.
    	    if (!lockingPerTable) {
	            lockVersionIdentifiers.append(new StringBuilder(" for update of ").append(VERSION_IDENTIFIERS_ITEM_ID_COL).toString()); //$NON-NLS-1$
	            if (needsIsolationLevelChangeForLocking) {
	            	lockVersionIdentifiers.append(" with rs"); //$NON-NLS-1$
	            	if (needsLockStatementToLock) {
	            		lockVersionIdentifiers.append(" use and keep update locks"); //$NON-NLS-1$
	            	}
	            }
    	    }
    	    PreparedStatement stmt;
    	    try {
    	        Connection conn = txMediator.getTxConnection();
    	        stmt = conn.prepareStatement(lockVersionIdentifiers.toString());
        	    try {
	        	    // Parameter 1 is the repository id and the item ids follow from 2, matching
	        	    // the placeholder order built above.
	        	    int i1 = 1;
	        	    
	                // Get the repository id
 	                IRepositoryItemService itemService = (IRepositoryItemService)getServiceCalled().getService(IRepositoryItemService.class);
                    UUID repositoryId = itemService.getRepositoryRoot().getItemId();	        	    
	        	    stmt.setString(i1++, repositoryId.getUuidValue());
	        	    
	        	    for (IVersionableHandle v : lockVersionables) {
                        String id = v.getItemId().getUuidValue();
	
                        stmt.setString(i1++, id);
                    }
            
	        	    ResultSet rs = stmt.executeQuery();
	        	    try {
	        	        while (rs.next()) {
	        	            String id = rs.getString(1);
	       	            
                            // Only ids the select returns are recorded. An item with no row in the
                            // table is never marked as locked, so it is queried again on the next
                            // call.
                            lockedItems.add(id);
                        }
	        	        // Setting the result set to null after a normal close stops the finally
	        	        // block from closing it twice. Close failures in finally are only logged,
	        	        // so they never hide an earlier exception.
	        	        rs.close();
	        	        rs = null;
	        	    } finally {
	        	        if (rs != null) {
	        	            try {
	        	                rs.close();
	        	            } catch (SQLException sqle) {
	        	                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
	        	            }
	        	        }
	        	    }
        	        stmt.close();
                    stmt = null;
        	    } finally {
        	        if (stmt != null) {
        	            try {
        	                stmt.close();
        	            } catch (SQLException sqle) {
        	                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
        	            }
        	        }
        	    }    
    	    } catch (SQLException ex) {
    	        serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
    	        // The failed SQL is followed by its parameter values in the message. The opening
    	        // quote comes from the "Exception for query" prefix added below.
    	        lockVersionIdentifiers.append("\" parameters ["); //$NON-NLS-1$
    	        boolean first = true;
    	        for (IVersionableHandle v : lockVersionables) {
                    String id = v.getItemId().getUuidValue();        	                

                    if (first) {
                        first = false;
                    } else {
                        lockVersionIdentifiers.append(", "); //$NON-NLS-1$
                    }
                    lockVersionIdentifiers.append(id);
                }
    	        lockVersionIdentifiers.append("]"); //$NON-NLS-1$
    	        InternalRepositoryException ex1 = new InternalRepositoryException(new StringBuilder("Exception for query \"").append(lockVersionIdentifiers.toString()).toString(), ex); //$NON-NLS-1$
    	        // Retryable SQL failures are rethrown as a lock timeout, so callers can retry the
    	        // transaction. Any other failure is thrown as an internal repository error.
    	        if (txMediator.getProvider().isRetryable(ex)) {
    	            throw createLockTimeoutException(ex1);
    	        } else {
    	            throw ex1;
    	        }
    	    }
	    }
	}

    /** 
     * Assign an explicit version ID to a version of a given item.  
     * @param itemId
     * @param itemStateId
     * @param versionId the versionID to assign
     * @throws TeamRepositoryException
     */
    public void assignVersionIdentifier(UUID itemId, UUID itemStateId, String versionId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(itemStateId);
        Assert.isNotNull(versionId);
        IRepositoryItemService itemService = (IRepositoryItemService)getServiceCalled().getService(IRepositoryItemService.class);
        UUID repositoryId = itemService.getRepositoryRoot().getItemId();
        // The identifier is written through the mediator first. It is cached only after that call
        // returns, so a failed write leaves the caches unchanged.
        getScmMediator().assignVersionIdentifier(itemId, itemStateId, versionId, repositoryId, false, false);
        VersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionId, repositoryId);
        versionIds.put(itemStateId, identifier);
        
        // The per-item map is created on the first assignment for an item. getState, getStates and
        // getLargestVersionNumber rely on it to see versions assigned in this transaction.
        Map<UUID,IVersionableIdentifier> idStates = stateIds.get(itemId);
        
        if (idStates == null) {
            idStates = new HashMap<UUID, IVersionableIdentifier>();
            stateIds.put(itemId, idStates);
        }
        
        idStates.put(itemStateId, identifier);
    }

    /** 
     * Retrieve the versionID associated with a given state.  See also 
     * assignVersionIdentifier()
     * @param itemStateId the stateId to check
     * @return the versionable identifier assigned to this version or null
     * @throws TeamRepositoryException
     */
    public IVersionableIdentifier getVersionableIdentifier(UUID itemStateId) throws TeamRepositoryException {
        Assert.isNotNull(itemStateId);

        // First check to see if this is a newly assigned version identifier
        IVersionableIdentifier versionId = versionIds.get(itemStateId);
        
        if (versionId != null) {
        	return versionId;
        }
        
        // Wasn't a new version, see if we can find it in the existing system
        return getScmMediator().getVersionableIdentifier(itemStateId);
    }
    
    public IVersionableIdentifier[] getVersionableIdentifiers(UUID[] itemStateIds) throws TeamRepositoryException {
    	Assert.isNotNull(itemStateIds);
    	
    	for (UUID itemStateId: itemStateIds) {
    		Assert.isNotNull(itemStateId);
    	}
    	
        // The result array lines up index by index with itemStateIds. Entries the mediator returns
        // as null are filled from identifiers assigned in this transaction, and stay null if there
        // is none.
        IVersionableIdentifier[] identifiers = getScmMediator().getVersionableIdentifiers(itemStateIds);
        
        for (int i=0; i<identifiers.length; i++) {
            if (identifiers[i] == null) {
                identifiers[i] = versionIds.get(itemStateIds[i]);
            }
        }
        
        return identifiers;
    }

    public UUID getState(UUID itemId, String versionId, UUID repositoryId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        Assert.isNotNull(repositoryId);
        Map<UUID,IVersionableIdentifier> stateIdMap = this.stateIds.get(itemId);
        
        // Versions assigned in this transaction are checked before the mediator is asked.
        if (stateIdMap != null) {
            Iterator iterator = stateIdMap.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<UUID,IVersionableIdentifier> entry = (Map.Entry<UUID, IVersionableIdentifier>) iterator.next();
                UUID uuid = entry.getKey();
                IVersionableIdentifier identifier = stateIdMap.get(uuid);
                
                if (versionId.equals(identifier.getShortVersionId()) && repositoryId.equals(identifier.getLongVersionId())) {
                    return uuid;
                }
            }
            
        }
        
        return getScmMediator().getState(itemId, versionId, repositoryId);
    }
    
    public UUID[] getStates(UUID itemId, String versionId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        // A set, so a state found both in this transaction and through the mediator is returned
        // once. The order of the returned array is not defined.
        Set<UUID> result = new HashSet<UUID>();        
        Map<UUID,IVersionableIdentifier> stateIdMap = this.stateIds.get(itemId);
        
        if (stateIdMap != null) {
            Iterator iterator = stateIdMap.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<UUID,IVersionableIdentifier> entry = (Map.Entry<UUID, IVersionableIdentifier>) iterator.next();
                UUID uuid = entry.getKey();
                IVersionableIdentifier identifier = stateIdMap.get(uuid);
                if (versionId.equals(identifier.getShortVersionId())) {
                    result.add(uuid);
                }
            }
        }
        
        for (UUID uuid: getScmMediator().getStates(itemId, versionId)) {
            result.add(uuid);
        }
        
        return result.toArray(new UUID[result.size()]);
    }	    
	    
    /**
     * Return the largest version number assigned to the given item.  This
     * will also include any assigned in this transaction.
     * @param itemId UUID  The ID of the item.
     * @return the largest version number used so far
     * @throws TeamRepositoryException 
     */
    public int getLargestVersionNumber(UUID itemId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        IRepositoryItemService itemService = (IRepositoryItemService)getServiceCalled().getService(IRepositoryItemService.class);
        int result = getScmMediator().getLargestVersionNumber(itemId, itemService.getRepositoryRoot().getItemId());
        
        Map<UUID,IVersionableIdentifier> baselineMap = this.stateIds.get(itemId);      
        
        if (baselineMap != null) {   
            for (IVersionableIdentifier identifier : baselineMap.values()) {
                // The short version id is expected to be a decimal number, since Integer.parseInt
                // throws NumberFormatException otherwise. For example, a stored maximum of 3 and
                // an id "5" assigned here give 5.
                int value = Integer.parseInt(identifier.getShortVersionId());
                if (result < value) {
                    result = value;
                }            
            }
            
            return result;
        } else {
            return result;            
        }
    }
    
    @SuppressWarnings("unchecked")
    public CustomAttribute createCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        Assert.isNotNull(versionableHandle);

        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        
        // One attribute per state id for the transaction: a second call returns the one already
        // created instead of adding another. Only this cache is checked, not stored attributes.
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }
        ca = ScmFactory.eINSTANCE.createCustomAttribute();
        initAndAddNewItem(ca);
        ExtendAttributesOperationsUtil.initCustomAttribute(ca, versionableHandle);
        customAttributes.put(vsuid, ca);
        return ca;
    }
    
    @SuppressWarnings("unchecked")
    public CustomAttribute getCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        Assert.isNotNull(versionableHandle);

        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        
        // Attributes created in this transaction win over stored ones. The method returns null
        // when the state has no attribute at all.
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }

		IServerQueryService serverQueryService = service(IServerQueryService.class);
		CustomAttributeHandle handle = ExtendAttributesOperationsUtil.getCustomAttribute(versionableHandle, serverQueryService);
		if (handle == null) {
			ca = null;		
		} else {
			ca = (CustomAttribute) fetchLatest(handle);
		}
		
		return ca;
	}

    public Map<StateId<IVersionable>, CustomAttribute> getCustomAttributes(Collection<? extends VersionableHandle> handles) throws TeamRepositoryException {
        Assert.isNotNull(handles);

        Map<StateId<IVersionable>, CustomAttribute> result = NewCollection.hashMap(handles.size()*2);

        IServerQueryService serverQueryService = service(IServerQueryService.class);
        List<CustomAttributeHandle> attributeHandles = NewCollection.arrayList(ExtendAttributesOperationsUtil.getCustomAttributes(handles, serverQueryService));
        
        while (!attributeHandles.isEmpty()) {
            int maxIndex = Math.min(attributeHandles.size(), 2048);
            List<CustomAttributeHandle> handlesForIteration = attributeHandles.subList(0, maxIndex);
            Collection<CustomAttribute> attributes = fetchLatest(handlesForIteration);
           
            for (CustomAttribute a : attributes) {
                StateId<IVersionable> key = getStateForAttribute(a);
                result.put(key, a);
            }
            
            // Clearing the sublist view removes those handles from the backing list, which is what
            // moves the loop forward; without it the same first batch would be fetched forever.
            // For example, 5000 handles are fetched as 2048, 2048 and 904.
            handlesForIteration.clear();
        }
        return result;
    }
    
    private StateId<IVersionable> getStateForAttribute(CustomAttribute attribute) {
        IVersionableHandle v = SCMItemUtil.createVersionableHandle(attribute);
        return new StateId<IVersionable>(v);
    }

        
    public HierarchyBaseline createHierarchyBaseline(IBaselineHandle baseline, List<IBaselineHandle> children) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        Assert.isNotNull(children);

        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);
        
        // Fails if a hierarchy baseline for this parent exists, either created in this transaction
        // or found by the query below.
        HierarchyBaseline hierarchyBaseline = getHierarchyBaseline(baseline);
        if (hierarchyBaseline != null) {
            throw new TeamRepositoryException("Internal error: object already exists");  //$NON-NLS-1$
        }
        
        hierarchyBaseline = ScmFactory.eINSTANCE.createHierarchyBaseline();
        initAndAddNewItem(hierarchyBaseline);

        hierarchyBaseline.setParent(baseline);
        hierarchyBaseline.getChildren().addAll(children);

        hierarchyBaselines.put(baselineUuid, hierarchyBaseline);
        
        return hierarchyBaseline;
    }
    
    public HierarchyBaseline getHierarchyBaseline(IBaselineHandle baseline) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        
        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);
        
        HierarchyBaseline hierarchyBaseline = hierarchyBaselines.get(baselineUuid);
        if (hierarchyBaseline != null) {
            return hierarchyBaseline;
        }

      BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel m = BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel.ROOT;
      IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
      q.filter(m.parent()._eq(baseline));
      List<HierarchyBaselineHandle> items = (List<HierarchyBaselineHandle>)QueryUtils.queryItemHandles(this, q);
      // If the query finds several hierarchy baselines for the parent, only the first one is
      // returned.
      if (items != null && items.size() >= 1) {
          hierarchyBaseline = (HierarchyBaseline) fetchLatest((ISimpleItemHandle) items.get(0));
      } else {
          hierarchyBaseline = null;
      }
      return hierarchyBaseline;
    }
    
    /**
     * Helper class for executing select statements to lock
     */
    private abstract class LockingHandler<T extends IItemHandle> {
        private final String preStatement, postStatement;
        private final int maxBatchSize;
        
        public LockingHandler(String preStatement, String postStatement, int batchSize) {
            this.preStatement = preStatement;
            this.postStatement = postStatement;
            this.maxBatchSize = batchSize;
        }
        
        protected abstract T createHandle(UUID id);

        /**
         * Null or empty input does nothing. Larger inputs are split into batches of at most
         * maxBatchSize; for example, 250 handles with a batch size of 100 give 100, 100 and 50.
         */
        public void lock(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws TeamRepositoryException {
            if (handles == null || handles.isEmpty()) {
                return;
            }
            
            if (handles.size() > maxBatchSize) {
                List<T> list = new ArrayList <T>(handles);
                for (int i = 0; i < handles.size(); i += maxBatchSize) {
                    // When i plus the batch size equals the size, the else branch takes the same
                    // range, so the last batch is never empty.
                    if (i + maxBatchSize < handles.size()) {
                        lockBatch(txMediator, list.subList(i, i+maxBatchSize), locksReceived);
                    } else {
                        lockBatch(txMediator, list.subList(i, list.size()), locksReceived);
                    }
                }
            } else {                
                lockBatch(txMediator, handles, locksReceived);
            }
        }
        
        private void lockBatch(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws TeamRepositoryException {
            // preStatement must end right where the parenthesised IN list goes, and postStatement
            // supplies everything after it. Each handle binds one placeholder, starting at index
            // 1.
            StringBuilder stmtQuery = new StringBuilder(preStatement);
            stmtQuery.append("(?"); //$NON-NLS-1$
            for (int i = 1; i < handles.size(); i++) {
                stmtQuery.append(", ?");  //$NON-NLS-1$
            }
            stmtQuery.append(")"); //$NON-NLS-1$
            stmtQuery.append(postStatement);

            PreparedStatement stmt;
            try {
                Connection conn = txMediator.getTxConnection();
                stmt = conn.prepareStatement(stmtQuery.toString());
                try {
                    int i1 = 1;
                    for (IItemHandle handle : handles) {
                        stmt.setString(i1++, handle.getItemId().getUuidValue());
                    }            
                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String id = rs.getString(1);                    

                            // Locks taken here go into the same lockedItems set used by
                            // lockVersionIdentifierRows. locksReceived may be null when the caller
                            // does not need the handles.
                            lockedItems.add(id);
                            
                            if (locksReceived != null) {
                                locksReceived.add(createHandle(UUID.valueOf(id)));
                            }
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException sqle) {
                                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
                            }
                        }
                    }
                    stmt.close();
                    stmt = null;
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException sqle) {
                            serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
                        }
                    }
                }    
            } catch (SQLException ex) {
                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
                stmtQuery.append("\" parameters ["); //$NON-NLS-1$
                boolean first = true;
                for (IItemHandle handle : handles) {
                    String id = handle.getItemId().getUuidValue();        	                

                    if (first) {
                        first = false;
                    } else {
                        stmtQuery.append(", "); //$NON-NLS-1$
                    }
                    stmtQuery.append(id);
                }
                stmtQuery.append("]"); //$NON-NLS-1$
                InternalRepositoryException ex1 = new InternalRepositoryException(new StringBuilder("Exception for query \"").append(stmtQuery.toString()).toString(), ex); //$NON-NLS-1$
                if (txMediator.getProvider().isRetryable(ex)) {
                    throw createLockTimeoutException(ex1);
                } else {
                    throw ex1;
                }
            }
        }
    }
    
    
    /**
     * Return true if the specified item has been modified in this transaction.
     * @param handle an item handle to test
     * @return true if the specified item has been modified in this transaction, false otherwise
     */
    public boolean isModifiedInTransaction(IItemHandle handle) {
        // A null map means no item of that type has been modified in this transaction.
        Map<UUID,? extends IItemHandle> modifications = getModifiedItems(handle.getItemType());
        
        // If modification map has not been allocated there have been no modifications
        if (modifications != null) {
            return modifications.containsKey(handle.getItemId());
        } else {
            return false;
        }
    }
    
    public Log getTraceLog() {
        // The trace log is created once per context and named "scm_trace." followed by the service
        // class and method. Any failure falls back to the context log, and that fallback is cached
        // too, so creation is never retried.
        if (traceLog == null) {
            try {
                String serviceClassName = TeamServiceContext.getCurrent().getTeamService().getServiceClass().getName();
                String method = TeamServiceContext.getCurrent().getMethod();
                String methodName = new StringBuilder(String.valueOf(serviceClassName)).append(".").append(method).toString(); //$NON-NLS-1$
                String logName = new StringBuilder("scm_trace.").append(methodName).toString(); //$NON-NLS-1$
                traceLog = LogFactory.getLog(logName);
            } catch (Throwable t) {
                // Implement safe defaults in case of issues trying to implement trace
                getLog().warn("Unable to create trace log", t); //$NON-NLS-1$
                traceLog = getLog();
            }
        }
        return traceLog;
    }
    
    public void trace(String message) {
        getTraceLog().trace(message);
    }
    
    public boolean isTraceEnabled() {
        return getTraceLog().isTraceEnabled();
    }
}

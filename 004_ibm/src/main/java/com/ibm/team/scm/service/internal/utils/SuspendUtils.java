package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.query.BaseSuspendedQueryModel;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Utilities to process info about suspended states for a given contributor in the current server
 * transaction, including modifications made in that transaction
 */
public class SuspendUtils {
    
    /**
     * Get the set of suspended records as they exist in the given context, including modifications
     * 
     * @param contributor Contributor to get suspended records for
     * @param rtc Server transaction context
     * @return resolved Suspended state records
     * @throws TeamRepositoryException is bug
     */
    public static Collection<Suspended> getSuspendedSet(IContributorHandle contributor, ScmTransactionContext rtc) throws TeamRepositoryException {
        ItemType suspendedType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getSuspended());
        Map<UUID, SuspendedHandle> pending = rtc.getModifiedItems(suspendedType);
        // Pending suspended records are passed to the mediator so the database lookup sees changes
        // already made in this transaction.
        List<SuspendedHandle> result = rtc.getScmMediator().getSuspendedSet(contributor, new PendingChangesCollector(suspendedType, pending, Collections.EMPTY_MAP));
        
        // need to re-apply modifications in this context
        Set<UUID> asSet = ConfigUtil.getItemIds(result);
        // The returned list is changed in place below, so the records the mediator returned are
        // extended and pruned directly.
        Map<UUID, ? extends IItemHandle> modifiedInContext = rtc.getItemsModifiedInContext(suspendedType);
        for (Map.Entry<UUID, ? extends IItemHandle> entry : modifiedInContext.entrySet()){
            UUID itemId = entry.getKey();
            IItemHandle h = entry.getValue();
            if (h != null) {
                Suspended e = (Suspended) h;
                // Records added in this context are appended only once and only when they belong
                // to the requested contributor, since the modified map covers every contributor.
                if (! asSet.contains(itemId) && e.getContributor().sameItemId(contributor)) {
                    result.add((SuspendedHandle) e.getItemHandle());
                    asSet.add(itemId);
                }
            } else {
                // item has been deleted in this transaction - it should be removed
                asSet.remove(itemId);
            }
        }
        
        // remove all entries that should not be there
        ListIterator<SuspendedHandle> li = result.listIterator();
        // This pass also removes records returned by the mediator that were deleted in this
        // transaction.
        while (li.hasNext()) {
            SuspendedHandle next = li.next();
            if (! asSet.contains(next.getItemId())) {
                li.remove();
            }
        }
        
        if (result.isEmpty()) {
            return Collections.emptyList();
        }
        
        // Only records still in asSet survive; an empty result returns early so no fetch is issued
        // for nothing.
        return FetchUtil.fetchAllLatest(result, rtc);
    }

    /**
     * Return the list of change set states that the contributor has in the suspended states table
     * 
     * @param contributor Contributor to get suspended states for
     * @param rtc Server context
     * @return list of Change Set states
     * @throws TeamRepositoryException is bug
     */
    public static Collection<IChangeSetHandle> getSuspendedStates(IContributorHandle contributor, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        List<IChangeSetHandle> results = new ArrayList<IChangeSetHandle>();

        ItemType suspendedType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getSuspended());
        ItemType changeSetType = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getChangeSet());
        Map<UUID, IChangeSetHandle> modifiedChangeSets = rtc.getModifiedItems(changeSetType);
        Map<UUID, SuspendedHandle> modifiedSuspended = rtc.getModifiedItems(suspendedType);
        Set<UUID> removed = new HashSet<UUID>();

        // check if suspended change sets are modified in current transaction
        for (Map.Entry<UUID, SuspendedHandle> entry : modifiedSuspended.entrySet()) {
            if (entry.getValue() == null) {
                // SuspendedHandle is null, so it has been deleted
                removed.add(entry.getKey());
            } else {
                IChangeSetHandle csHandle = ((Suspended) entry.getValue()).getChangeSet();
                // A full state on the stored handle takes precedence over a change set modified in
                // this transaction.
                if (csHandle.hasFullState()) {
                    // the change set handle carries a full state - use its state handle
                    results.add((IChangeSetHandle) csHandle.getFullState().getStateHandle());
                } else if (modifiedChangeSets.containsKey(csHandle.getItemId())) {
                    // the change set has not been persisted yet. Use the version from the
                    // modified list
                    IChangeSetHandle modified = (IChangeSetHandle) modifiedChangeSets.get(csHandle.getItemId());
                    // An unpersisted modified change set without a full state is not added to the
                    // results.
                    if(modified.hasFullState()) {
                        results.add((IChangeSetHandle) modified.getFullState().getStateHandle());
                    }
                } 
            }
        }

        // now get all suspended States from the database (those with no modifications in this context)
        BaseSuspendedQueryModel.SuspendedQueryModel queryModel = BaseSuspendedQueryModel.SuspendedQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        ISelectionElement[] selects = new ISelectionElement[] {
            queryModel.itemId(),
            queryModel.changeSet().itemId(),
            queryModel.changeSet().stateId(),
            queryModel.changeSet().component().itemId()
        };
        query.select(selects);
        query.filter(queryModel.contributor()._eq(query.newItemHandleArg()));
        Object[] queryParameter = new Object[] { contributor };

        // Read access is checked on the components, so the rows are grouped by component
        // before the handles are added to the result.
        Map<UUID, List<IChangeSetHandle>> componentToCS = new HashMap<UUID, List<IChangeSetHandle>>();
        IServerQueryService qsvc = (IServerQueryService) rtc.service(IServerQueryService.class);

        IDataQueryResult queryResult = qsvc.queryData(query, queryParameter);
        try {
            while (queryResult.hasNext()) {
                IDataRow row = queryResult.nextDataRow();
                // parse row in selects order
                UUID suspendId = UUID.valueOf(row.getString(0));
                UUID changeId = UUID.valueOf(row.getString(1));
                UUID stateId = UUID.valueOf(row.getString(2));
                UUID componentId = UUID.valueOf(row.getString(3));

                // Rows for records deleted in this transaction are skipped; records already
                // handled from the modified map are not filtered here, so they can appear twice.
                if (!removed.contains(suspendId)) {
                    // A change set modified in this transaction wins over the stored state and is
                    // added without a component read check.
                    if (modifiedChangeSets.containsKey(changeId)) {
                        IChangeSet modifiedChange = (ChangeSet) modifiedChangeSets.get(changeId);
                        results.add((IChangeSetHandle) modifiedChange.getStateHandle());
                    } else {
                        // A handle is built from the stored item id and state id, so the state
                        // recorded with the suspended record is returned, not the latest one.
                        IChangeSetHandle handle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeId, stateId);
                        List<IChangeSetHandle> changeSets = componentToCS.get(componentId);
                        if (changeSets == null) {
                            changeSets = new ArrayList<IChangeSetHandle>();
                            componentToCS.put(componentId, changeSets);
                        }
                        changeSets.add(handle);
                    }
                }
            }
        } finally {
            // The query result is closed even when parsing a row throws.
            queryResult.close();
        }

        // Filter component permissions and add to result
        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
        for (UUID id : componentToCS.keySet()) {
            componentHandles.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(id, null));
        }
        // Only change sets in components the caller may read are returned; a whole component group
        // is dropped when access is denied.
        componentHandles = ReadAccessUtils.getFactory().getValidator(rtc).filterForReadAccess(componentHandles, IComponent.ITEM_TYPE);
        for (IComponentHandle componentHandle : componentHandles) {
            // Each filtered handle comes from componentToCS keys, so the lookup never yields null
            // here.
            results.addAll(componentToCS.get(componentHandle.getItemId()));
        }

        return results;
    }


    /**
     * Return the map of UUID to change set handle of the change sets the contributor has in the given context. 
     * As with the suspended set for the contributor, this does not get the change set state from the change set itself but retrieves the change set state
     * handle stored with the change set handle. Use getFullSuspendedChangeSets to get the full change sets
     * 
     * @param contributor Contributor to get suspended change sets for
     * @param rtc Server context
     * @return map
     * @throws TeamRepositoryException bug
     */
    public static Map<UUID, IChangeSetHandle> getSuspendedChangeSets(IContributorHandle contributor, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        Collection<Suspended> suspended = getSuspendedSet(contributor, rtc);
        Map<UUID, IChangeSetHandle> result = new HashMap<UUID, IChangeSetHandle>(suspended.size(), 0.75f);
        for (Suspended s : suspended) {
            // Duplicate change sets in the suspended set collapse to one entry, the last one seen
            // winning.
            result.put(s.getChangeSet().getItemId(), s.getChangeSet());
        }
        return result;
    }

    /**
     * Get the full suspended change sets for the given contributor
     * 
     * @param contributor
     * @param rtc
     * @return Map from change set itemId to change set
     * @throws TeamRepositoryException
     */
    public static Map<UUID,IChangeSet> getFullSuspendedChangeSets(IContributorHandle contributor, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // As the list may change between the 2 fetches, try several times
        for (int i = 0; i < 3; i++) {
            Collection<Suspended> suspended = getSuspendedSet(contributor, rtc);
            List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(suspended.size());
            for (Suspended s : suspended) {
                handles.add(s.getChangeSet());
            }
            try {
                List<ChangeSet> changeSets = FetchUtil.fetchAllLatest(handles, rtc);
                // The map is keyed by change set item id.
                return ConfigUtil.tableForItems(changeSets);
            } catch (ItemNotFoundException e) {
                // an item could not be found between the fetches, so try again
            }
        }
        // Probably could not occur
        return Collections.emptyMap();
    }

    /**
     * Remove the given set of change set handles from the suspended state, closing if the items are
     * in the suspended set
     * 
     * @param contributor
     * @param changeSets
     * @param rtc
     * @param forResume Whether this is for a resume operation. If so, don't close the
     * changesets
     * @param monitor Monitor for closing (or null if no activity or for resume)
     * @throws TeamRepositoryException is bug
     */
    public static void removeSuspended(IContributorHandle contributor, IChangeSetHandle[] changeSets, ScmTransactionContext rtc, 
            boolean forResume, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        Collection<Suspended> suspendedSet = getSuspendedSet(contributor, rtc);
        Map<UUID, Suspended> toDelete = new HashMap<UUID, Suspended>(suspendedSet.size());
        // toClose are the change sets to close, originally requested
        Map<UUID, IChangeSetHandle> toClose = new HashMap<UUID, IChangeSetHandle>();

        for (int i = 0; i < changeSets.length; i++) {
            // Requested change sets that are not suspended for this contributor are silently
            // ignored, neither closed nor deleted.
            Suspended suspended = findSuspendedInSet(changeSets[i], suspendedSet);
            if (suspended != null) {
                // only change sets found in the suspended set are deleted and closed
                toDelete.put(changeSets[i].getItemId(), suspended);
                toClose.put(changeSets[i].getItemId(), changeSets[i]);
            }
        }
        
        if (! forResume) {
            // Now close in order
            Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(
                    (IChangeSetHandle[]) toClose.values().toArray(new IChangeSetHandle[toClose.size()]), rtc);
    
            for (Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();) {
                List<ChangeSet> csets = (List<ChangeSet>) iter.next();
                CloseChangeSetsOperation op = new CloseChangeSetsOperation(null, csets, rtc, false, true, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
                // Cancellation is checked before each group, so a cancel can leave earlier groups
                // closed and no records deleted.
                rtc.checkCancelled(monitor);
                op.run(monitor);
            }
        }
        // Suspended records are deleted only after every close has run, so a failed close leaves
        // them in place.
        for (Suspended s: toDelete.values()) {
            rtc.delete(s);
        }
    }

    /**
     * Find the given change set in the suspended collection
     * 
     * @param changeSetHandle
     * @param suspendedSet
     * @return The found record (or null)
     */
    public static Suspended findSuspendedInSet(IChangeSetHandle changeSetHandle, Collection<Suspended> suspendedSet) {
        for (Suspended suspended : suspendedSet) {
            // Matching is by item id only, so any state of the change set matches; the first match
            // is returned.
            if (changeSetHandle.sameItemId(suspended.getChangeSet())) {
                return suspended;
            }
        }
        return null;
    }

    /**
     * Increment the Suspend Time for the contributor
     * 
     * @param rtc
     * @throws TeamRepositoryException is bug
     */
    public static void incrementSuspendedTime(ScmTransactionContext rtc) throws TeamRepositoryException {
        ContributorSCMRecordHandle csrHandle = rtc.getContributorSCMRecordForAuthenticatedContributor();
        // Fetch the record and take a working copy of it so it can be modified
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(rtc.fetchLatest(csrHandle));
        // The new time is derived from the old one by getNextTime rather than taken from the
        // clock.
        csr.setSuspendTime(ScmTransactionContext.getNextTime(csr.getSuspendTime()));
    }

    /**
     * Create a Suspended state record for the given change set, in the requested server transaction context
     * (the caller must ensure authorization)
     * 
     * @param changeSet
     * @param rtc
     * @throws TeamRepositoryException
     */
    public static void createSuspendedRecord(IChangeSetHandle changeSet, ScmTransactionContext rtc) throws TeamRepositoryException {
        Suspended susp = ScmFactory.eINSTANCE.createSuspended();

        // The item is registered in the context before its fields are set.
        rtc.initAndAddNewItem(susp);
        // The contributor is always the logged-in one, not a passed-in contributor.
        susp.setContributor(rtc.getLoggedInContributorHandle());
        susp.setChangeSet(changeSet);
    }

}

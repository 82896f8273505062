package com.ibm.team.scm.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.util.ComponentLockData;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Server-side SCM operations that change workspaces and streams, all run through the one
 * transaction context held in rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
                                           IScmHistoryValidationService, IScmConfigurationValidationService {

    private final ScmTransactionContext rtc;

    /**
     * Replaces a workspace's accept and deliver flows and its current flows. Component current
     * flows are paired with components by index.
     */
    public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace, IFlowEntry[] acceptFlows,
                              IFlowEntry[] deliverFlows, CurrentFlows currentFlows,
                              IComponentHandle[] components, CurrentFlows[] componentCurrentFlows,
                              ISynchronizationTimes[] syncTimes,
                              IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {
        // workspace, acceptFlows and deliverFlows must all be non-null. currentFlows is checked in
        // checkCurrentFlows.
        if ((workspace != null)&&(acceptFlows != null)&&(deliverFlows != null)) {
            // components[i] pairs with componentCurrentFlows[i], so both arrays must be the same
            // length.
            if (components.length != componentCurrentFlows.length) {
                throw new TeamRepositoryException(new IllegalArgumentException("components does not " + //$NON-NLS-1$
                                                                               "match componentCurrentFlows")); //$NON-NLS-1$
            }
            // The workspace is locked before its read access is checked and its latest state is
            // fetched.
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);
            validateSyncTimes(syncTimes);
            
            checkCurrentFlows(acceptFlows, deliverFlows, currentFlows);
            
            Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
            // The flow list is rebuilt from scratch, with accept entries first and then deliver
            // entries, so earlier flows do not survive.
            copy.getFlows().clear();
            copy.getFlows().addAll(Arrays.asList(acceptFlows));
            copy.getFlows().addAll(Arrays.asList(deliverFlows));
            copy.setCurrentFlows(currentFlows);

            // Every existing component flow is cleared, then only components already listed in the
            // working copy get new values. A listed component with no existing flow is ignored. If
            // a component appears twice, the later index wins because its value is set last.
            for (ComponentFlow componentFlow : copy.getCurrentComponentFlows()) {
                //Clear the old values; only the listed components get new ones.
                componentFlow.getCurrentFlows().unsetCurrentAcceptFlow();
                componentFlow.getCurrentFlows().unsetCurrentDeliverFlow();
                componentFlow.getCurrentFlows().unsetDefaultAcceptFlow();
                componentFlow.getCurrentFlows().unsetDefaultDeliverFlow();
                for (int i = 0; i<components.length;i++) {
                    if (componentFlow.getComponent().sameItemId(components[i])) {
                        // Each component's current flows must also refer to entries in the new
                        // workspace-level accept and deliver lists.
                        checkCurrentFlows(acceptFlows, deliverFlows, componentCurrentFlows[i]);
                        componentFlow.setCurrentFlows(componentCurrentFlows[i]);
                    }
                }
            }
            
            // Constraints are checked once the whole copy is built, so a failure here leaves no
            // change notification sent.
            ValidationUtils.checkPropertyConstraints(copy);
            // Only streams raise the modification notification. Repository workspaces change
            // without one.
            if (copy.isStream()) {
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, Workspace.FLOWS_PROPERTY, null);
            }
            return copy;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }
    
    /**
     * Used by {@link #setWorkspaceFlows(IWorkspaceHandle, IFlowEntry[], IFlowEntry[], CurrentFlows, IComponentHandle[], CurrentFlows[], ISynchronizationTimes[], IRepositoryProgressMonitorHandle)} 
     * to validate that the current flows specified are in the lists of accept and deliver flows.
     * @param acceptFlows List of entries in the accept list. Can not be <code>null</code>.
     * @param deliverFlows List of entries in the deliver list. Can not be <code>null</code>.
     * @param currentFlows The current flows. Can not be <code>null</code>.
     * @throws TeamRepositoryException If the current flows are <code>null</code> or do not validate.
     */
    private void checkCurrentFlows(IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows)
    throws TeamRepositoryException {
        if (currentFlows == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        // A null current or default flow means "not set" and counts as found. So if every value is
        // null, no list is scanned and the check passes.
        boolean foundCurrentAccept = currentFlows.getCurrentAcceptFlow()==null;
        boolean foundDefaultAccept = currentFlows.getDefaultAcceptFlow()==null;
        boolean foundCurrentDeliver = currentFlows.getCurrentDeliverFlow()==null;
        boolean foundDefaultDeliver = currentFlows.getDefaultDeliverFlow()==null;
        
        if (!foundCurrentAccept || !foundDefaultAccept) {
            for (int i = 0; i<acceptFlows.length; i++) {
                // Entries must be FlowEntry instances. The flow node's item id is compared with
                // the value held in CurrentFlows. If the list is empty, any non-null value fails.
                if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentAcceptFlow())) {
                    foundCurrentAccept = true;
                }
                if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultAcceptFlow())){
                    foundDefaultAccept = true;
                }
            }
        }
        if (!foundCurrentDeliver || !foundDefaultDeliver) {
            for (int i = 0; i<deliverFlows.length; i++) {
                if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentDeliverFlow())) {
                    foundCurrentDeliver = true;
                }
                if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultDeliverFlow())){
                    foundDefaultDeliver = true;
                }
            }
        }
        // Checks run in this order, so when several values are missing, only the first failure is
        // reported.
        if (!foundCurrentAccept) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified current accept flow is not in the list of accept flows"));
        }
        if (!foundDefaultAccept) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified default accept flow is not in the list of accept flows"));
        }
        if (!foundCurrentDeliver ) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified current deliver flow is not in the list of deliver flows"));
        }
        if (!foundDefaultDeliver) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified default deliver flow is not in the list of deliver entries"));
        }
    }

    /**
     * Only the real name changes. Streams also raise a name-change notification.
     */
    public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if ((workspace != null)&&(desiredName!= null)) {
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);
            validateSyncTimes(syncTimes);
            
            Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
            copy.setRealName(desiredName);
            if (copy.isStream()) {
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.NAME_PROPERTY, null);
            }
            return copy;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }    

    /**
     * Locks each given stream for the logged-in contributor and records the owner in the stream's
     * properties. Repository workspaces are skipped and left out of the returned array, so the
     * result may be shorter than the input.
     */
    protected IWorkspaceHandle[] internalLockStreams(IWorkspaceHandle[] streams,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ArrayList<IWorkspaceHandle> result = new ArrayList<IWorkspaceHandle>();
        // The logged-in contributor goes into the lock along with the streams. That contributor's
        // SCM record has its lock time changed below.
        rtc.lock(Arrays.asList(streams), null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(rtc.getLoggedInContributorHandle()));
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            if (ws.isStream()) {
                // These three keys must match the ones removed in internalUnlockStreams.
                ws.getProperties().put("scmLockOwnerContributorID", rtc.getLoggedInContributorHandle().getItemId().getUuidValue()); //$NON-NLS-1$
                ws.getProperties().put(IWorkspace.STREAM_LOCK_OWNER_USER_NAME_PROPERTY_KEY, rtc.getLoggedInContributor().getName()); 
                ws.getProperties().put("scmLockOwnerUserID", rtc.getLoggedInContributor().getUserId()); //$NON-NLS-1$
                createLockChangeEvent(ws, true);
                result.add(stream);
            }
        }
        // The contributor's lock time advances only if at least one stream was actually locked.
        if (result.size() > 0) {
            ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
            SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
            ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
            csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
        }
        
        return result.toArray(new IWorkspaceHandle[result.size()]);
    }

    private void createLockChangeEvent(Workspace workspace, boolean lock) throws TeamRepositoryException {
        String messageStringConstant;
        String category;
        if (lock) {
            messageStringConstant = "ScmServiceInternal.Stream_Lock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.acquire"; //$NON-NLS-1$
        } else {
            messageStringConstant = "ScmServiceInternal.Stream_Unlock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.release"; //$NON-NLS-1$
        }
        IRepositoryItemService itemSvc = rtc.repositoryItemService();
        // Names are escaped into XML text before being bound into the title.
        String contributorName = XMLString.createFromPlainText(rtc.getLoggedInContributor().getName()).getXMLText();
        // The stream owner must be a process area, or this cast throws ClassCastException.
        IProcessAreaHandle processArea = (IProcessAreaHandle) workspace.getOwner();
        String titleMessageString = Messages.getProcessAreaString(messageStringConstant, processArea, itemSvc);
        String streamName = XMLString.createFromPlainText(workspace.getName()).getXMLText();
        // The title arguments are the contributor name, then the stream name.
        String title = NLS.bind(titleMessageString, contributorName, new Object[]{streamName});
        Map<String, String> extensions = new HashMap<String, String>();
        extensions.put(IWorkspace.ITEM_TYPE.getName(), workspace.getItemId().getUuidValue());
        extensions.put(IContributor.ITEM_TYPE.getName(), rtc.getLoggedInContributor().getItemId().getUuidValue());
        // The duration is in milliseconds: 182 × 86,400,000 = 15,724,800,000.
        ScmChangeEventUtils.createChangeEvent(rtc,
                workspace,
                category,
                title,
                null,
                processArea,
                15724800000L, // 182 days
                rtc.getLoggedInContributor(),
                extensions);
    }

    /**
     * Clears the lock-owner properties on each stream and raises an unlock event. Non-stream
     * entries are skipped.
     */
    protected void internalUnlockStreams(IWorkspaceHandle[] streams,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
        rtc.lock(Arrays.asList(streams), null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(currentUser));
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            if (ws.isStream()) {
                ws.getProperties().remove("scmLockOwnerContributorID"); //$NON-NLS-1$
                ws.getProperties().remove(IWorkspace.STREAM_LOCK_OWNER_USER_NAME_PROPERTY_KEY);
                ws.getProperties().remove("scmLockOwnerUserID"); //$NON-NLS-1$
                createLockChangeEvent(ws, false);
            }
        }
        // Unlike locking, the lock time advances here even when none of the handles was a stream.
        ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
        SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
        csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
    }

    /**
     * Lock components
     * 
     * @param componentsToLock
     * @throws TeamRepositoryException
     */
    protected void internalLockComponents(
            final Map<ItemId<IWorkspace>, Set<ItemId<IComponent>>> componentsToLock,
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        // The streams come from the map keys. The lookup below rebuilds an ItemId from each
        // handle, so ItemId equality has to match those keys.
        List<IWorkspaceHandle> streams = new ArrayList<IWorkspaceHandle>();
        for (ItemId<IWorkspace> ws : componentsToLock.keySet()) {
            streams.add((IWorkspaceHandle)ws.toHandle());
        }
        ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
        rtc.lock(streams, null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(currentUser));
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            // Components mapped to a repository workspace are neither locked nor reported.
            if (ws.isStream()) {
                final Set<ItemId<IComponent>> components = componentsToLock.get(ItemId.create(stream));
                ComponentLockData.lockComponents(ws, components, rtc.getLoggedInContributor());
                // One change event is raised for each component, with the component as its
                // subject. The categories are the same ones used for stream locks.
                createLockChangeEvent(ws, components, true);
            }
        }
        ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
        SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
        csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
    }

    private void createLockChangeEvent(Workspace workspace, Set<ItemId<IComponent>> components, boolean lock)
            throws TeamRepositoryException {
        String messageStringConstant;
        String category;
        if (lock) {
            messageStringConstant = "ScmServiceInternal.Component_Lock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.acquire"; //$NON-NLS-1$
        } else {
            messageStringConstant = "ScmServiceInternal.Component_Unlock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.release"; //$NON-NLS-1$
        }
        IRepositoryItemService itemSvc = rtc.repositoryItemService();
        String contributorName = XMLString.createFromPlainText(rtc.getLoggedInContributor().getName()).getXMLText();
        IProcessAreaHandle processArea = (IProcessAreaHandle) workspace.getOwner();
        String titleMessageString = Messages.getProcessAreaString(messageStringConstant, processArea, itemSvc);
        String streamName = XMLString.createFromPlainText(workspace.getName()).getXMLText();
        for (ItemId<IComponent> itemId : components) {
            // Each component id must resolve to a component, because its name is needed for the
            // title.
            IComponent component = (IComponent) rtc.fetchLatest((IItemHandle) IComponent.ITEM_TYPE.createItemHandle(itemId.getItemUUID(), null));
            final String componentName = XMLString.createFromPlainText(component.getName()).getXMLText();
            // The title arguments are the contributor name, then the component name and the stream
            // name.
            final String title = NLS.bind(titleMessageString, contributorName, new Object[]{componentName, streamName});

            Map<String, String> extensions = new HashMap<String, String>();
            extensions.put(IWorkspace.ITEM_TYPE.getName(), workspace.getItemId().getUuidValue());
            extensions.put(IComponent.ITEM_TYPE.getName(), component.getItemId().getUuidValue());
            extensions.put(IContributor.ITEM_TYPE.getName(), rtc.getLoggedInContributor().getItemId().getUuidValue());
            ScmChangeEventUtils.createChangeEvent(rtc,
                    component,
                    category,
                    title,
                    null,
                    processArea,
                    15724800000L, // 182 days
                    rtc.getLoggedInContributor(),
                    extensions);
        }
    }

    /**
     * Unlock components
     * 
     * @param workspaceHandle
     *            - the repository or stream handle
     * @param drops
     *            - the component handles for the components to unlock
     * @param monitorHandle
     * @throws TeamRepositoryException
     */
    private void internalUnlockComponents(
            IWorkspaceHandle workspaceHandle, List<IComponentHandle> drops,
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        // An empty list returns before any lookup, and the lock time is left unchanged.
        if (drops.isEmpty()) {
            return;
        }
        Map<ItemId<IWorkspace>, Set<ItemId<IComponent>>> toUnlock = new HashMap<ItemId<IWorkspace>, Set<ItemId<IComponent>>>();
        Set<ItemId<IComponent>> components = new HashSet<ItemId<IComponent>>();
        for (IComponentHandle component : drops) {
            ItemId<IComponent> componentId = ItemId.create(component);
            components.add(componentId);
        }
        ItemId<IWorkspace> workspaceId = ItemId.create(workspaceHandle);
        // A single-entry map lets the shared unlock path handle one stream.
        toUnlock.put(workspaceId, components);
        // No lock is requested on this path.
        internalUnlockComponents(toUnlock, false, monitorHandle);
    }

    /**
     * Unlock components
     * 
     * @param componentsToUnlock
     * @param acquireLock
     * @throws TeamRepositoryException
     */
    protected void internalUnlockComponents(
            final Map<ItemId<IWorkspace>, Set<ItemId<IComponent>>> componentsToUnlock,
            boolean acquireLock, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        List<IWorkspaceHandle> streams = new ArrayList<IWorkspaceHandle>();
        for (ItemId<IWorkspace> ws : componentsToUnlock.keySet()) {
            streams.add((IWorkspaceHandle)ws.toHandle());
        }
        // The streams and contributor are locked only when acquireLock is true.
        if (acquireLock) {
            ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
            rtc.lock(streams, null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(currentUser));
        }
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            if (ws.isStream()) {
                final Set<ItemId<IComponent>> components = componentsToUnlock.get(ItemId.create(stream));
                // No change event is raised when components are unlocked.
                ComponentLockData.unlockComponents(ws, components);
            }
        }
        // The lock time advances whether or not any entry was a stream.
        ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
        SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
        csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
    }

    /**
     * Stores propertyValue under propertyName on either kind of workspace. syncTimes is not
     * checked here.
     */
    public IWorkspace setWorkspaceProperty(IWorkspaceHandle workspace,
            String propertyName, String propertyValue, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if ((workspace != null)&&(propertyName != null)) {
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);

            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
            ws.getProperties().put(propertyName, propertyValue);
            return ws;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }    
    
    /**
     * Removes one property from either kind of workspace. An absent key causes no error.
     */
    public IWorkspace removeWorkspaceProperty(IWorkspaceHandle workspace, String propertyName,
        ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if ((workspace != null)&&(propertyName != null)) {
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);

            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
            ws.getProperties().remove(propertyName);
            return ws;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }
    
    /**
     * Adds and removes custom attributes on a stream only. A null attributesToAdd is passed on as
     * null.
     */
    public IWorkspace setWorkspaceCustomAttributes(IWorkspaceHandle stream, IGenericAttributes attributesToAdd, 
                                                        String[] attributesToRemove, ISynchronizationTimes[] syncTimes, 
                                                        IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The stream is fetched and checked before it is locked, so a repository workspace is
        // rejected without taking the lock.
        Assert.isNotNull(stream);
        Workspace ws = rtc.fetchLatest(stream);
        Assert.isNotNull(ws);
        if (!ws.isStream()) {
            throw new TeamRepositoryException("Custom attributes can only be set on a stream and not a repository workspace."); //$NON-NLS-1$
        }
        rtc.lock(Collections.singleton(stream), null, null,Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
        validateSyncTimes(syncTimes);
        
        ExtendAttributesOperationsUtil.setWorkspaceCustomAttributes(stream, 
                                                                    attributesToAdd == null ? null : attributesToAdd.getAttributes(), 
                                                                    attributesToRemove, 
                                                                    rtc);
        
        // The item is fetched again so the caller gets the state after the attribute update.
        return rtc.fetchLatest(stream);
    }
    
}

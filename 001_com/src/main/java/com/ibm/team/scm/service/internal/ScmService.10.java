package com.ibm.team.scm.service.internal;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.internal.process.StreamComponentChanges;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService{

    /**
     * Wraps a single add operation and delegates through updateComponents, so backup baselines are
     * created and force is off.
     */
    public WorkspaceUpdateReportResult addComponentFromBaseline(final IWorkspaceHandle workspaceHandle, IComponentHandle component, IBaselineHandle baseline, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, baseline, produceDetailedReport);
        return updateComponents(workspaceHandle, (RemoteRepoDescriptor) null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
    }

    /**
     * Wraps a single drop operation with no remote descriptor and force off.
     */
    public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.dropComponent(component, produceDetailedReport);
        return updateComponents(workspaceHandle, (RemoteRepoDescriptor) null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
    }

    
    /**
     * Validates every component operation and the caller's permissions outside the transaction,
     * then applies all operations in one write transaction so they succeed or fail together.
     */
    @Override
    public WorkspaceUpdateReportResult updateComponents2(final IWorkspaceHandle workspaceHandle,
            final RemoteRepoDescriptor remoteDescriptor, final IComponentOpDescriptor[] componentOperations,
            final boolean createBackupBaselines, final boolean force,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (workspaceHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (componentOperations == null) throw new TeamRepositoryException(new IllegalArgumentException());

        Set<UUID> components = new HashSet<UUID>(componentOperations.length);
        

        boolean remove = false,
                add = false,
                replace = false;
        
        for (int i = 0; i < componentOperations.length; i++) {
            
            IComponentOpDescriptor op = componentOperations[i];
            if (op == null) throw new TeamRepositoryException(new IllegalArgumentException());
            
            // Set.add returns false on a repeat id, so the whole request is rejected if any
            // component appears twice, before anything is fetched or changed.
            if (!components.add(op.getComponent().getItemId())) {
                // two operations on one component is not supported
                throw new TeamRepositoryException(new IllegalArgumentException("Cannot have 2 operations on 1 component"));
            }
            
            // Kinds are 1 add, 2 drop, 3 replace; any other value is rejected.
            switch (op.getKind()) {
            
            case 1: // add
                add = true;
                if (workspaceHandle.sameItemId(op.getReplaceOrAddSeed())) {
                    throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
                }
                // An add with a history reference but no seed cannot be carried across to a remote
                // repository.
                if (op.getReplaceOrAddSeed() == null && op.getHistoryReference() != null && remoteDescriptor != null) {
                    throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported"))); //$NON-NLS-1$
                }
                break;
                
            case 2: // drop
                remove = true;
                if (op.getReplaceOrAddSeed() != null) {
                    throw new TeamRepositoryException(new IllegalArgumentException("Drop does not need a seed"));
                }
                break;
                
            case 3: // replace
                replace = true;
                // A replace needs either a seed or a history reference; a history reference alone
                // is only allowed locally, with no remote descriptor.
                if (op.getReplaceOrAddSeed() == null) {
                    if (op.getHistoryReference() == null) {
                        throw new TeamRepositoryException(new IllegalArgumentException("Replace operations require a seed"));
                    }
                    if (remoteDescriptor != null) {
                        throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported"))); //$NON-NLS-1$
                    }
                } else {
                    // Replacing from the target workspace itself is rejected, as it is for add.
                    if (op.getReplaceOrAddSeed().sameItemId(workspaceHandle)) {
                        throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
                    }
                }                
                break;
                
            default:
                throw new TeamRepositoryException(new IllegalArgumentException("unknown component operation"));
            }
        }
        
        
        checkSyncTimes(syncTimes);
        // Capacity 3 matches the three possible action kinds; each kind is added once however many
        // operations share it, in the fixed order remove, add, replace.
        List<String> actions = new ArrayList<String>(3);
        if (remove) {
            actions.add("modify/stream/components/remove");
        }
        if (add) {
            actions.add("modify/stream/components/add");
        }
        if (replace) {
            actions.add("modify/stream/components/replace");
        }
        
        IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
        // The lock check needs the set of component ids collected above, so it must run after the
        // validation loop; the set is dropped right after since it is not used again.
        assertStreamAndComponentsNotLocked(targetWorkspace, components);
        components = null;
        
        String[] action = actions.toArray(new String[0]);
        
        ModifyStreamOperationData opData = null;
        // Operation data for process advice is built only for streams; for a plain workspace the
        // permission check gets null data.
        if(targetWorkspace.isStream()) {
        	opData = new ModifyStreamOperationData(workspaceHandle, 4);
        	opData.addChange(new StreamComponentChanges(remoteDescriptor, componentOperations));
        }
        assertAllPermissions(workspaceHandle, action, opData);
              
        
        LiveDataCollection supplements = null;
        // Replication is negotiated only when a remote descriptor is given and passes
        // checkDescriptor; otherwise supplements stays null and the transaction runs without live
        // data.
        if (remoteDescriptor != null && checkDescriptor(remoteDescriptor)) {
            UpdateComponentsOperationDescriptor op = ScmDtoFactory.eINSTANCE.createUpdateComponentsOperationDescriptor();
            op.getComponentOperations().addAll(Arrays.asList(componentOperations));
            supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
            
           
        }
        

        WorkspaceUpdateReportResult result;
        
        result = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmRunnable() {
            
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                // currentState is passed as null to the internal call, so the refresh parameter
                // given by the caller is not forwarded.
                WorkspaceUpdateReportResult response = internal.updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, createBackupBaselines, force, null, syncTimes, monitor);
                
                // The report is built after the save inside the same transaction, so it reflects
                // the committed component changes.
                return ScmService.getUpdateReportAfterSave(response, workspaceHandle, false);
            }
            
        }, supplements, defaultValidator, monitor);

        
        return result;
        
    }

    /**
     * Same as updateComponents2 with createBackupBaselines always true.
     */
    public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, true, force, currentState, syncTimes, monitor);
    }
    
    @Override
    public PastComponent[] getPastComponents(final IWorkspaceHandle workspaceHandle, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // check the arguments at the edge of the system
        if (workspaceHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {

            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle internalMonitor) throws TeamRepositoryException {
                PastComponent[] result = internal.getPastComponents(workspaceHandle, syncTimes, internalMonitor);
                return result;
            }
            
        }, monitor);
        
        return (PastComponent[]) finalResult;
    }

    @Override
    public HistoricBasis[] getComponentHistory(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final long start, final long max, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        // check arguments at the edge of the service layer
        if (workspaceHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // start may be 0 but max must be at least 1, so an empty page cannot be requested.
        if (start < 0) throw new TeamRepositoryException(new IllegalArgumentException());
        if (max < 1) throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {

            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                HistoricBasis[] result = internal.getComponentHistory(workspaceHandle, componentHandle, start, max, syncTimes, monitor);
                return result;
            }
            
        }, monitor);
        
        return (HistoricBasis[]) finalResult;
    }
    
    
    
    @Override
    public BaselinesInHistoryResult getBaselinesInHistory(final ServiceHistoryProvider historyProvider, final int max, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (historyProvider == null || !checkValidity(historyProvider)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // ensure argument is sane
        if (max < 1) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        // ensure time markers are sane
        checkSyncTimes(syncTimes);
        
        return runInTransaction(true, new IScmRunnable<BaselinesInHistoryResult>() {
            
            @Override
            public BaselinesInHistoryResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getBaselinesInHistory(historyProvider, max, syncTimes, monitor);
            }
        }, monitor);
    }

    @Override
    public MergedBaselineResult getMergedBaselineHistory(final IWorkspaceHandle workspace, final IComponentHandle component, final MergedBaselinePositionMarker position, final int max, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        if (workspace == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (component == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (max < 1) throw new TeamRepositoryException(new IllegalArgumentException());
        
        if (position != null) {
            // A finished history cannot also carry a baseline position, and cannot use index -1.
            if (position.isFinishedHistory() && position.getBaseline() != null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            
            // either no baseline is given, or the baseline is persisted and thus has an Id
            if (position.getBaseline() != null && position.getBaseline().getItemId() == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
    
            // -2 is still accepted
            if (position.getIndex() < -2) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            
            if (position.isFinishedHistory() && position.getIndex() == -1) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

        }
        
        
        checkSyncTimes(syncTimes);
        
        
        return runInTransaction(true, new IScmRunnable<MergedBaselineResult>() {
            @Override
            public MergedBaselineResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getMergedBaselineHistory(workspace, component, position, max, syncTimes, monitor);
            }
        }, monitor);
        
    }

    @Override
    public IChangeSetLinkSummary[] getChangeSetLinkSummaries(final IChangeSetHandle[] changeSets, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // At most 1024 change sets are accepted per call; an empty array is allowed and passed
        // through.
        if (changeSets.length > 1024) throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < changeSets.length; i++) {
            if (changeSets[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getChangeSetLinkSummaries(changeSets, syncTimes, monitor);
            }
        }, monitor);
                
        return (IChangeSetLinkSummary[]) finalResult;
        
    }
    
    @Override
    public CreateLinksResult createLinks(
            final String linkTypeId,
    		final IWorkspaceHandle workspace,
            final IChangeSetHandle changeSet,
            final String[] resourceUris,
            final String[] comments,
            final String[] extraInfos,
            final String[] contentTypes,
            final boolean doBacklink,
            final boolean force,
            final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (changeSet == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (resourceUris == null) throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < resourceUris.length; i++) {
            if (resourceUris[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Comments, extra infos and content types are optional, but when given each must line up
        // one to one with resourceUris.
        if (comments != null && comments.length != resourceUris.length) throw new TeamRepositoryException(new IllegalArgumentException());
        if (extraInfos != null && extraInfos.length != resourceUris.length) throw new TeamRepositoryException(new IllegalArgumentException());
        if (contentTypes != null && contentTypes.length != resourceUris.length) throw new TeamRepositoryException(new IllegalArgumentException());

        // The outer runnable runs under process advice; backlinks on the remote resources are
        // updated first, outside any repository transaction, and the local links are saved
        // afterwards in their own write transaction.
        RepositoryRunnable outerRunnable = new RepositoryRunnable() {
            
            @Override
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                boolean backLinksAdded = false;
                if (doBacklink) {
                    String repoURI = getRequestRepositoryURL();
                    URI changeSetURI = ChangeSetLocationFactory.createChangeSetWebURL(changeSet, workspace, repoURI, null);

                    IChangeSet cs = (IChangeSet) getRepositoryItemServiceForScm().fetchItem(changeSet, IRepositoryItemService.COMPLETE);
                    String linkedResourceComment = cs.getComment();
                    

                    IHttpClient httpAccess = getService(IHttpService.class).getHttpClient(true);
    
                    CALMBackLinkUpdater updater = new CALMBackLinkUpdater(changeSetURI.toString(), linkedResourceComment);
                    List<CALMBackLinkUpdater.BackLinkChange> changes = new ArrayList<CALMBackLinkUpdater.BackLinkChange>();
                    for (String resourceUri : resourceUris) {
                        // Each resource URI gets one ADD backlink pointing back at the change set
                        // web URL, labelled with the change set comment.
                        CALMBackLinkUpdater.BackLinkChange change = new CALMBackLinkUpdater.BackLinkChange(resourceUri, "com.ibm.team.filesystem.oslc_cm.change_request.change_set", CALMBackLinkUpdater.OperationType.ADD);
                        changes.add(change);
                    }
    
                    try {
                        IStatus status = updater.updateBacklinks(httpAccess, changes, false);
                        backLinksAdded = status.isOK();
                    } catch (NotLoggedInException ex) {
                        // not-logged-in errors always propagate, even with force
                        throw ex;
                    } catch (TeamRepositoryException e) {
                        // with force, a failed backlink update is ignored
                        if (!force) {
                            throw e;
                        }
                    }
                }
                CreateLinksResult result = ScmDtoFactory.eINSTANCE.createCreateLinksResult();
                result.setBacklinksAdded(backLinksAdded);
                
                // Links are created when forced, when no backlink was asked for, or when the
                // backlink update reported OK; a non-OK status without force returns a result with
                // backlinksAdded false and no links.
                boolean doLinks = force
                        || !doBacklink
                        || (doBacklink && backLinksAdded);

                if (doLinks) {
                    Object linksResult = runInTransaction(false, new IScmRunnable() {
                        @Override
                        public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                            return internal.createLinks(linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes, doBacklink, force, monitor);
                        }
                    }, null);
                    CreateLinksResult result2 = (CreateLinksResult) linksResult;
                    result.getLinksAdded().addAll(result2.getLinksAdded()); // copy over links added
                }

                return result;
            }
            
        };
        
        CreateLinksResult result = (CreateLinksResult) advise("com.ibm.team.scm.server.modifyChangesetChangeRequest", changeSet, SaveClosedChangeSetOperationData.ChangeType.ADD_LINK, resourceUris, outerRunnable); 
        
        return result;
    }

    @Override
    public void deleteLinks(final ILink[] links, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (links == null) throw new TeamRepositoryException(new IllegalArgumentException());

        for (int i = 0; i < links.length; i++) {
            if (links[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }

        ArrayList<String> uris = new ArrayList<String>();
        // Only URI references that yield a URI are collected for the advisor; item references and
        // null targets are skipped, so the URI list may be shorter than links.
        for (ILink curLink : links) {
            IReference iRef = curLink.getTargetRef();
            if (iRef != null && iRef.isURIReference()) {
                URI uri = iRef.createURI();
                if (uri != null) {
                    uris.add(uri.toString());
                }
            }
        }

        RepositoryRunnable outerRunnable = new RepositoryRunnable() {
            @Override
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                runInTransaction(false, new IScmRunnable() {
                    
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        internal.deleteLinks(links, monitor);
                        return null;
                    }
                }, null);
                return null;
            }
        };

        // links[0] is read unguarded, so an empty links array gets past the null checks and fails
        // here rather than with IllegalArgumentException; the first link's source is taken as the
        // change set for all links.
        advise("com.ibm.team.scm.server.modifyChangesetChangeRequest", (IChangeSetHandle) ((IItemReference) links[0].getSourceRef()).getReferencedItem(), SaveClosedChangeSetOperationData.ChangeType.REMOVE_LINK, uris.toArray(new String[uris.size()]), outerRunnable);
    }
}

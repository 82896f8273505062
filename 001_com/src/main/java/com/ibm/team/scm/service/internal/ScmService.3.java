package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Front-end SCM service: each public method checks its arguments before it opens a transaction,
 * then hands the real work to a delegate or operation running inside that transaction.
 */
public class ScmService extends AbstractScmService
                       implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    /**
     * Read-only transaction. The provider must be present and valid, and no folder handle may be
     * null. An empty array passes this check.
     */
    @Override
    public FolderEntryReport[] configurationChildEntriesMultiple(final ServiceConfigurationProvider configProvider,
                                                                 final IFolderHandle[] folderHandles,
                                                                 final ISynchronizationTimes[] syncTimes,
                                                                 IRepositoryProgressMonitorHandle monitor)
                                                                               throws TeamRepositoryException {
        if (configProvider == null || !checkValidity(configProvider)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (folderHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } else {
            for (IFolderHandle folder : folderHandles) {
                if (folder == null) {
                    throw new TeamRepositoryException(new IllegalArgumentException());
                }
            }
        }
        checkSyncTimes(syncTimes);
        FolderEntryReport[] finalResult = (FolderEntryReport[])runInTransaction(true, new IScmRunnable() {

            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                final FolderEntryReport[] result =  internal.configurationChildEntriesMultiple(configProvider, folderHandles, syncTimes, monitorHandle);
                return result;
            }

        },
        monitor);
        return finalResult;
    }

    /**
     * Read-only transaction that returns the root entries for the configuration. The provider must
     * be present and valid.
     */
    @Override
    public FolderEntryReport configurationChildEntriesForRoot(final ServiceConfigurationProvider configProvider,
                                                              final ISynchronizationTimes[] syncTimes,
                                                              IRepositoryProgressMonitorHandle monitor)
                                                                              throws TeamRepositoryException {
        if (configProvider == null || !checkValidity(configProvider)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        FolderEntryReport finalResult = (FolderEntryReport)runInTransaction(true, new IScmRunnable() {

            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                final FolderEntryReport result =  internal.configurationChildEntriesForRoot(configProvider, syncTimes, monitorHandle);
                return result;
            }

        },
        monitor);
        return finalResult;
    }

    /**
     * Commits several change sets in one write transaction. Each instruction must name a change
     * set, and every list it carries must be non-null and free of null entries. The workspace must
     * not be a stream, and the caller must own it or be an admin.
     */
    public WorkspaceUpdateReportResult batchCommit(final IWorkspaceHandle workspaceHandle,
                                                   final ICommitParameter[] instructions,
                                                   final WorkspaceRefreshParameter currentState,
                                                   final ISynchronizationTimes[] syncTimes,
                                                   IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Checked before any argument check, so a call from the wrong transaction state fails
        // first.
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Streams are refused here and only workspaces accept commits.
        assertNotStream(workspaceHandle, Messages.getString("ScmService.8")); //$NON-NLS-1$
        if (instructions == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // An empty batch is rejected rather than treated as a no-op.
        if (instructions.length == 0) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (ICommitParameter parm : instructions){
            CommitParameter param = ((CommitParameter)parm);
            if (param.getChangeSet() == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            checkInstruction(param);
        }
        checkSyncTimes(syncTimes);
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        // Filled inside the transaction body and read later by the validator, which is why it is a
        // final set rather than a local flag.
        final Set<Boolean> runValidation = new HashSet<Boolean>(2);
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                final int length = instructions.length;
                IChangeSetHandle[] changeSets = new IChangeSetHandle[length];
                int changeSetIndex = 0;
                for (ICommitParameter instruction : instructions) {
                    changeSets[changeSetIndex++] = ((CommitParameter)instruction).getChangeSet();
                }
                // Passing true locks the components of these change sets for the rest of the
                // transaction before any read, so concurrent writers can't change them meanwhile.
                List<IComponentHandle> components =
                      ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc, workspaceHandle, null, true, changeSets);
                checkReadAccess(rtc, workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
                final WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
                // Sync times are revalidated inside the transaction because the earlier check ran
                // without the locks held.
                validateSyncTimes(syncTimes);
                rtc.checkCancelled(monitor);
                Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
                long timeBefore = workspace.getTime();
                // Sizing by length/0.75 keeps the maps under the default load factor, so they
                // never rehash. For example, 6 instructions give a capacity of 8. Duplicate change
                // set ids collapse to one entry, and the later instruction wins.
                Map<UUID, IChangeSetHandle> csetsByIds = new HashMap<UUID, IChangeSetHandle>((int)(length/0.75));
                Map<UUID, ICommitParameter> parametersByCsId = new HashMap<UUID, ICommitParameter>((int)(length/0.75));
                for (ICommitParameter p : instructions) {
                    CommitParameter current = (CommitParameter) p;
                    IChangeSetHandle cs = current.getChangeSet();
                    csetsByIds.put(cs.getItemId(), cs);
                    parametersByCsId.put(cs.getItemId(), p);
                }
                // The array is sized to the instruction count, but the map holds only distinct
                // ids. If ids were duplicated, the extra trailing slots stay null.
                Map<UUID, List<ChangeSet>> byComponent = ChangeSetUtils.organizeChangeSetHandles(csetsByIds.values().toArray(new IChangeSetHandle[length]), rtc);
                List<VersionablePermissionDeniedException> pdes = new ArrayList<VersionablePermissionDeniedException>(1);
                // Write access is checked for every component before any commit runs. Each denial
                // is collected instead of thrown, so the caller sees every inaccessible item at
                // once and nothing is written if any check fails.
                for (IComponentHandle ch : components) {
                    // Assumes every locked component has an entry here. A component without one
                    // would make the loop below throw NullPointerException.
                    List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());
                    // Keyed by item id, so an item that is both saved and deleted, or named by two
                    // change sets, is checked only once.
                    Map<UUID, IVersionableHandle> versionables = new HashMap<UUID, IVersionableHandle>();
                    for (ChangeSet cs : changeSetsForComponent) {
                        ICommitParameter icp = parametersByCsId.get(cs.getItemId());
                        CommitParameter cp = ((CommitParameter)icp);
                        for (IVersionable item : cp.getItemsToSaveVersionables()) {
                            IVersionable v = (IVersionable) item;
                            versionables.put(v.getItemId(), (IVersionableHandle) v.getItemHandle());
                        }
                        for (Object item : cp.getItemsToDelete()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            versionables.put(v.getItemId(), v);
                        }
                        for (Object item : cp.getFoldersToDeleteSubtree()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            versionables.put(v.getItemId(), v);
                        }
                    }
                    try {
                        rtc.validateWriteAccess(ch, versionables.values().toArray(new IVersionableHandle[versionables.size()]));
                    } catch (VersionablePermissionDeniedException e) {
                        pdes.add(e);
                    }
                }
                // A single denial is rethrown as is, with its detail attached. Several denials are
                // wrapped in one exception tied to the repository root, so the caller gets one
                // error listing all of them.
                if (pdes.size() == 1) {
                    VersionablePermissionDeniedException e = pdes.get(0);
                    UUID repoId = e.getRepoId();
                    generateAml(rtc, workspace, parametersByCsId, byComponent, e, repoId);
                    throw e;
                } else if (!pdes.isEmpty()) {
                    VersionablePermissionDeniedException e = VersionablePermissionDeniedException.exceptionFor(
                            NLS.bind(Messages.getString("ScmService.3"), rtc.getLoggedInContributor().getName()), //$NON-NLS-1$
                                     getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), null, pdes, false);
                    UUID repoId = e.getRepoId();
                    generateAml(rtc, workspace, parametersByCsId, byComponent, e, repoId);
                    throw e;
                }
                // One CommitOperation runs per component, with only that component's instructions.
                // The per-component reports are then merged into one.
                List<UpdateReport> reports = new ArrayList<UpdateReport>(byComponent.size());
                for (List<ChangeSet> perComponent : byComponent.values()) {
                    ICommitParameter[] subset = new ICommitParameter[perComponent.size()];
                    for (int i = 0; i < perComponent.size(); i++) {
                        subset[i] = parametersByCsId.get(perComponent.get(i).getItemId());
                    }
                    CommitOperation op = new CommitOperation(workspaceHandle, subset, rtc);
                    CommitOperation.Result commitResult = op.run(monitor);
                    // Records whether any commit asked for full history validation. Because the
                    // set holds Booleans, it can only ever contain true, false, or both.
                    runValidation.add(commitResult.validateAllHistory());
                    reports.add(commitResult.getReport());
                }
                final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
                UpdateReport mergeUpdates = UpdateReportUtil.mergeUpdates(reports);
                // The merged report takes the workspace time read before any commit, so the "state
                // before" reflects the workspace prior to the whole batch.
                mergeUpdates.setStateBefore(timeBefore);
                result.setReport(mergeUpdates);
                result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
                return getUpdateReportAfterSave(result, workspaceHandle, false);
            }

            // Builds the readable detail for a denial: one bold component link and one bullet list
            // per component. The result is serialized into the exception's data before the
            // exception is thrown.
            private void generateAml(ScmTransactionContext rtc, Workspace workspace, Map<UUID, ICommitParameter> parametersByCsId,
                                     Map<UUID, List<ChangeSet>> byComponent, VersionablePermissionDeniedException e, UUID repoId) throws TeamRepositoryException {
                Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
                Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
                Text message = doc.createTextNode(e.getMessage());
                desc.appendChild(message);
                // Create the component links for each component containing inaccessible Versionables
                for (IComponentHandle ch : e.getComponents()) {
                    // Fetches each component separately just to get its display name, which means
                    // one extra read per denied component.
                    String componentName = rtc.fetchLatest(ch).getName();
                    Element compLink = AdvisorDetailConstants.makeComponentLink(doc, componentName, repoId, ch, componentName, workspace);
                    Element boldCompLink = doc.createElement("b"); //$NON-NLS-1$
                    boldCompLink.appendChild(compLink);
                    Element probPara = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
                    UnifiedProcessDescriptionUtil.xmlBind(doc, probPara, Messages.getString("ScmService.39"), new Object[]{boldCompLink}); //$NON-NLS-1$

                    Element versionableList = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);
                    List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());

                    // Collect the ids of all inaccessible versionables for this component
                    Set<UUID> inaccessible = new HashSet<UUID>();
                    for (IVersionableHandle vh : e.getVersionables(ch)) {
                        inaccessible.add(vh.getItemId());
                    }

                    for (ChangeSet cs : changeSetsForComponent) {
                        ICommitParameter icp = parametersByCsId.get(cs.getItemId());
                        CommitParameter cp = ((CommitParameter)icp);
                        // Saved items are listed only when the exception marks them inaccessible.
                        // Deletes and subtree deletes below are listed unfiltered, and they are
                        // named by UUID because the code has no name for a handle.
                        for (IVersionable item : cp.getItemsToSaveVersionables()) {
                            IVersionable v = (IVersionable) item;
                            if (inaccessible.contains(v.getItemId())) {
                                VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                                     repoId, workspace, ch, (IVersionableHandle) v.getItemHandle(), v.getName());
                            }
                        }
                        for (Object item : cp.getItemsToDelete()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                                    repoId, workspace, ch, v,
                                    NLS.bind(Messages.getString("ScmService.40"), v.getItemId().getUuidValue())); //$NON-NLS-1$
                        }
                        for (Object item : cp.getFoldersToDeleteSubtree()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                                    repoId, workspace, ch, v,
                                    NLS.bind(Messages.getString("ScmService.41"), v.getItemId().getUuidValue())); //$NON-NLS-1$
                        }
                    }
                    desc.appendChild(versionableList);
                }
                ((VersionablePermissionDeniedExceptionData) e.getData()).setAml(UnifiedProcessDescriptionUtil.serializeDoc(doc));
            }
        },
        new ITransactionValidator(){
            // Runs after the transaction body. A full validation is done if any commit requested
            // it. Otherwise only the modified change sets are checked, and any non-empty message
            // is logged and aborts with an IllegalStateException.
            public void validate(ScmTransactionContext rtc)
                            throws TeamRepositoryException {
                if (runValidation.contains(Boolean.TRUE)) {
                    defaultValidator.validate(rtc);
                } else {
                    final IScmHistoryValidationService service = (IScmHistoryValidationService) getService(IScmHistoryValidationService.class);
                    final String v = service.validateModifiedChangesets(monitor);
                    if (v.length() != 0) {
                        IllegalStateException ise = new IllegalStateException(v.toString());
                        rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                        throw new TeamRepositoryException(ise);
                    }
                }
            }

        }, monitor);
        return finalResult;
    }

    /**
     * Every list in the instruction must be non-null and contain no null element. Empty lists pass
     * this check.
     */
    private void checkInstruction(CommitParameter parm) throws TeamRepositoryException {
        List<IVersionable> itemsToSave = parm.getItemsToSaveVersionables();
        if (itemsToSave == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionable v : itemsToSave) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToDelete = parm.getItemsToDelete();
        if (itemsToDelete == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToDelete) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToRevert = parm.getItemsToRevert();
        if (itemsToRevert == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToRevert) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IFolderHandle> foldersToDeleteSubtree = parm.getFoldersToDeleteSubtree();
        if (foldersToDeleteSubtree == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IFolderHandle v : foldersToDeleteSubtree) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToUndo = parm.getItemsToUndo();
        if (itemsToUndo == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToUndo) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToMerge = parm.getItemsToMarkAsMerged();
        if (itemsToMerge == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToMerge) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<PredecessorInfo> infos = parm.getPredecessorInfos();
        if (infos == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (PredecessorInfo v : infos) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
    }

    /**
     * The three arrays are parallel. Index i moves itemsToMove[i] from sourceChangeSets[i] to
     * targetChangeSets[i]. All three must have equal length and contain no nulls, and each item
     * may appear only once.
     */
    @Override
    public WorkspaceItemListResult relocateChanges(
            final IWorkspaceHandle workspaceHandle,
            final IChangeSetHandle[] targetChangeSets,
            final IVersionableHandle[] itemsToMove,
            final IChangeSetHandle[] sourceChangeSets,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (targetChangeSets == null) {
            // Bad arrays throw a bare IllegalArgumentException, while a null workspace is wrapped
            // in TeamRepositoryException.
            throw new IllegalArgumentException();
        }
        if (itemsToMove == null) {
            throw new IllegalArgumentException();
        }
        if (sourceChangeSets == null) {
            throw new IllegalArgumentException();
        }
        if (targetChangeSets.length != sourceChangeSets.length) {
            throw new IllegalArgumentException();
        }
        int size = itemsToMove.length;
        if (size != sourceChangeSets.length) {
            throw new IllegalArgumentException();
        }
        Set<UUID> itemIds = new HashSet<UUID>();
        for (int i=0; i<size;i++) {
            IChangeSetHandle source = sourceChangeSets[i];
            IChangeSetHandle target = targetChangeSets[i];
            IVersionableHandle item = itemsToMove[i];
            if (item == null) {
                throw new IllegalArgumentException();
            }
            // HashSet.add returns false for an id already seen, so moving the same item twice is
            // rejected.
            if (!itemIds.add(item.getItemId())) {
                throw new IllegalArgumentException();
            }
            if (source == null) {
                throw new IllegalArgumentException();
            }
            if (target == null) {
                throw new IllegalArgumentException();
            }
        }
        checkSyncTimes(syncTimes);
        assertNotStream(workspaceHandle, Messages.getString("ScmService.9")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        Object finalResult = runInTransaction(false, new ScmRunnable() {

            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                final WorkspaceItemListResult result =  internal.relocateChanges(workspaceHandle,targetChangeSets, itemsToMove, sourceChangeSets,
                                                                                 currentState, syncTimes, monitorHandle);
                // The delegate's result is wrapped so that current state is refreshed after the
                // save, once the transaction completes.
                return new ItemListCurrentsResultAfterSave(result);
            }

        }, monitor);
        return (WorkspaceItemListResult)finalResult;
    }
}

package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.query.IBaseBuildEngineQueryModel;
import com.ibm.team.enterprise.automation.common.internal.summary.NodeFactory;
import com.ibm.team.enterprise.automation.common.summary.INode;
import com.ibm.team.enterprise.automation.common.summary.IWorkItemNode;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.util.PromotionBuildUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;

public class PromotionService extends AbstractService implements IPromotionService {

    public String getImpactedFiles(IWorkItemHandle[] workItemHandles,
                                   boolean includeChildren,
                                   String[] excludedImpactedFiles,
                                   IBuildDefinition promotionBuildDefinition)
                    throws TeamRepositoryException {
        try {
            if (promotionBuildDefinition != null) {
                String noPreprocessorCacheValue = promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null);
                // The cache is on unless the property parses to true; an absent property (null)
                // parses to false, so the cache is enabled by default.
                boolean initPreprocCache = ! Boolean.parseBoolean(noPreprocessorCacheValue);
                if (initPreprocCache)
                {
                    EnterpriseThreadCache.init();
                    EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
                    EnterpriseThreadCache.enableSubcache(IPromotionService.class.getName());
                }
            }
            // z/OS is the default platform, including when no build definition is given.
            PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
            if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
                platform = PromotionInfo.PromotionBuildType.ibmi;
            }
            Set<UUID> allImpactedFileUUIDs = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition, platform);

            JSONArray array = new JSONArray();
            // Skipping the query when nothing is impacted also avoids dereferencing a null build
            // definition on this path.
            if (allImpactedFileUUIDs.size() > 0) {
                String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
                String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null);

                // Paths are resolved against the source build definition named by the promotion
                // build's configuration; that property must hold a valid UUID or UUID.valueOf
                // fails here.
                IDataQueryPage results = queryForUUIDPaths(allImpactedFileUUIDs, UUID.valueOf(sourceBuildDefinitionUUID));
                // Pages through all results, 512 rows per follow-up fetch, until the query reports
                // no further page.
                while (true) {
                    for (int i = 0; i < results.getSize(); i++) {
                        UUID uuid = results.getRow(i).getUUID(0);
                        String path = results.getRow(i).getString(1);
                        // Rows with no UUID or an empty path are dropped rather than emitted as
                        // incomplete JSON entries.
                        if (uuid != null && path != null && path.length() > 0) {
                            JSONObject obj = new JSONObject();
                            obj.put("uuid", uuid.getUuidValue()); //$NON-NLS-1$
                            obj.put("path", path); //$NON-NLS-1$
                            array.add(obj);
                        }
                    }

                    if (!results.hasNext()) {
                        break;
                    }

                    results = getService(IQueryService.class).fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                }
            }

            return array.toString(false);
        } finally {
            // Always cleared, even when the cache was never initialised or an exception escapes,
            // so no state leaks to later work on this thread.
            EnterpriseThreadCache.clear();
        }
    }

    private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles,
                                            INode parentNode,
                                            Set<IWorkItemHandle> workItemHandleSet) throws TeamRepositoryException {
        // Every handle is added to the set before recursion, so the set ends up holding the whole
        // tree of work items. A cycle in the child links is not guarded against.
        for (IWorkItemHandle workItemHandle : workItemHandles) {
            workItemHandleSet.add(workItemHandle);
            IWorkItem workItem = getService(IWorkItemServer.class).getAuditableCommon().resolveAuditable(workItemHandle,
                                                                                                         IWorkItem.SMALL_PROFILE,
                                                                                                         null);
            IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(parentNode, workItem);

            for (IChangeSet changeSet : getChangeSets(workItem)) {
                NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
            }

            IWorkItemHandle[] children = findChildren(workItemHandle);
            if (children.length > 0) {
                recursivelyCollectChildren(children, workItemNode, workItemHandleSet);
            }
        }
    }

    /*
     * Find real ChangeSets
     */
    private List<IChangeSet> getChangeSets(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
        List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
        IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
        IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);

        ILink[] links = getService(ILinkService.class).findAuditableLinksByNamesByTarget(new String[] {"com.ibm.team.filesystem.workitems.change_set"}, workItemReference);
        for (ILink link : links) {
            IReference sourceReference = link.getSourceRef();
            if (sourceReference.isItemReference()) {
                IChangeSetHandle changeSetHandle = (IChangeSetHandle) ((IItemReference) sourceReference).getReferencedItem();
                changeSetHandles.add(changeSetHandle);
            }
        }

        return fetchChangeSets(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
    }

    private List<IWorkItem> getWorkItems(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
        List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
        IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
        IReference changeSetReference = referenceFactory.createReferenceToItem(changeSetHandle);
        ILink[] links = getService(ILinkService.class).findAuditableLinksByNamesBySource(new String[] {"com.ibm.team.filesystem.workitems.change_set"}, changeSetReference);
        for (ILink link : links) {
            IReference targetReference = link.getTargetRef();
            if (targetReference.isItemReference()) {
                IWorkItemHandle workItemHandle = (IWorkItemHandle) ((IItemReference) targetReference).getReferencedItem();
                workItemHandles.add(workItemHandle);
            }
        }

        return fetchWorkItems(workItemHandles.toArray(new IWorkItemHandle[workItemHandles.size()]));
    }

    private List<IChangeSet> removeDeliveredChangeSets(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream,
                                                       List<IChangeSet> deliveredChangeSets) throws TeamRepositoryException {
        List<IChangeSet> changeSetList = new ArrayList<IChangeSet>(changeSets.length);
        Collections.addAll(changeSetList, changeSets);

        // Only change sets present in the source stream are checked against the target stream;
        // those found in both are moved out of the returned list by removeDuplicatedChangeSets.
        IChangeSetHandle[] changeSetsInSource = getService(IScmService.class).changeSetsInWorkspace(sourceStream, changeSets, null, null);
        IChangeSetHandle[] existingChangeSetHandles = getService(IScmService.class).changeSetsInWorkspace(targetStream, changeSetsInSource, null, null);
        for (IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles) {
            removeDuplicatedChangeSets(changeSetList, existingChangeSetHandle, deliveredChangeSets);
        }

        return changeSetList;
    }

    private void runNoOpAdviseAndExecute(IServerProcess serverProcess,
                                         IAdditionalProcessDataParameter data,
                                         final IBuildDefinitionHandle promotionBuildDefinition,
                                         final String[] actions) throws TeamRepositoryException {
        // The operation does nothing itself; it exists so process preconditions and permissions
        // for the given actions are checked, and a denial is thrown rather than reported.
        serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems", data, getProcessArea(promotionBuildDefinition)) {
            @Override
            public IOperationReport run(IBehaviorConfiguration behaviorConfig, IProgressMonitor monitor) throws TeamRepositoryException {
                return null;
            }

            @Override
            public String[] getActions() {
                return actions;
            }

            @Override
            public boolean shouldThrowPermissionDeniedException() {
                return true;
            }
        });
    }


    private IVersionableHandle[] collectBuildableFilesFromDeliveredChangeSets(List<IChangeSet> deliveredChangeSets,
                                                                              IWorkspace targetStream, IBuildDefinitionHandle targetBuildHandle,
                                                                              IVersionableHandle[] buildableFileHandles, PromotionInfo.PromotionBuildType platform)
                    throws TeamRepositoryException {
        final String methodName = "collectBuildableFilesFromDeliveredChangeSets";
        start(methodName);
        
        // Sorts the caller's list in place by last change date, oldest first, so the caller sees
        // the new order.
        sortChangeSetsBasedOnTimeStamps (deliveredChangeSets);

        // A handle-aware set compares by item identity, so a file already in the input array is
        // not added twice.
        Set<IVersionableHandle> allBuildableFileHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet(Arrays.asList(buildableFileHandles));
        Set<IVersionableHandle> candidates = collectBuildableFiles(deliveredChangeSets.toArray(new IChangeSet[deliveredChangeSets.size()]),
                                                                   targetStream, null, null, null,
                                                                   platform);

        for (IVersionableHandle candidate : candidates) {
            IBuildMap targetBuildMap = null;
            // A candidate with no build map for the target definition has never been built there
            // and is always included.
            if ((targetBuildMap = getBuildMap(candidate,
                                              targetBuildHandle.getItemId().getUuidValue(),
                                              null)) == null) {
                if ( isMoreDebug() ) {moreDebug("(targetBuildMap == null) allBuildableFileHandles.add : " + candidate.getItemId().getUuidValue()) ;}
                allBuildableFileHandles.add(candidate);
                continue;
            }
            for (IInputBuildFileHandle input : targetBuildMap.getInputs()) {
                IInputBuildFile buildFile = (IInputBuildFile) input;
                boolean isPromotingFile = candidate.sameItemId(buildFile.getFile());
                if (!isPromotingFile) {
                    continue;
                }
                // A file is included when the state recorded in the target build map differs from
                // the candidate state; matching states are skipped as already built.
                if (!buildFile.getFileStateUUID().equals(candidate.getStateId())) {
                    if ( isMoreDebug() ) {moreDebug("allBuildableFileHandles.add : " + candidate.getItemId().getUuidValue()) ;}
                    allBuildableFileHandles.add(candidate);
                }
            }
        }

        finish(methodName);
        return allBuildableFileHandles.toArray(new IVersionableHandle[allBuildableFileHandles.size()]);
    }

    private void sortChangeSetsBasedOnTimeStamps(List<IChangeSet> changeSets) {

         // Comparison is by last change date only, so change sets with equal dates keep their
         // relative order because the sort is stable.
         Collections.sort(changeSets, new Comparator <IChangeSet>() {
                   public int compare(IChangeSet cs1, IChangeSet cs2) {
                       return cs1.getLastChangeDate().compareTo(cs2.getLastChangeDate());
                   };
         });
    }

    private IVersionableHandle getFileHandle(Collection<IVersionableHandle> fileHandles, UUID uuid) {
        try {
            for (IVersionableHandle fileHandle : fileHandles) {
                if (fileHandle.getItemId().equals(uuid)) {
                    return fileHandle;
                }
            }
        }
        catch (IllegalArgumentException e) {}

        return null;
    }

    /**
     * Latest states in the source stream take precedence over linked buildable files; null maps
     * are skipped, and null means neither map has the item.
     */
    private IVersionable getBuildableFile(IVersionableHandle buildableFileHandle,
                                          Map<UUID,IVersionable> sourceStreamLatestStateMap,
                                          Map<UUID,IVersionable> linkedBuildableFileMap ) {
        IVersionable buildableFile;
        if (sourceStreamLatestStateMap != null) {
            buildableFile = sourceStreamLatestStateMap.get(buildableFileHandle.getItemId());
            if (buildableFile != null) {
                return buildableFile;
            }
        }
        if ( linkedBuildableFileMap != null) {
            buildableFile = linkedBuildableFileMap.get(buildableFileHandle.getItemId());
            if (buildableFile != null) {
                return buildableFile;
            }
        }
        return null;
    }

    private Hashtable<String, String> fetchBuildPropertiesFromBuildDefinition(IBuildDefinition buildDefinition) {
        List<IBuildProperty> buildProperties = buildDefinition.getProperties();
        Hashtable<String, String> buildDefinitionProperties = new Hashtable<String, String>();
        // Hashtable rejects null, so a property with a null name or value throws here.
        for (IBuildProperty p : buildProperties) {
            buildDefinitionProperties.put(p.getName(), p.getValue());
        }
        return buildDefinitionProperties;
    }

    /**
     * Only properties whose kind is the dataset definition kind are kept; a repeated name keeps
     * the last value seen.
     */
    private Hashtable<String, String> fetchDSDefBuildPropertiesFromBuildDefinition(IBuildDefinition buildDefinition) {
        List<IBuildProperty> buildProperties = buildDefinition.getProperties();
        Hashtable<String, String> dsDefProperties = new Hashtable<String, String>();
        for (IBuildProperty p : buildProperties) {
            String kind = p.getKind();
            if ("com.ibm.teamz.build.property.dataset.definition".equals(kind)) {
                dsDefProperties.put(p.getName(), p.getValue());
            }
        }
        return dsDefProperties;
    }

    private boolean isDefinitionSupported(IBuildDefinition buildDefinition) throws TeamRepositoryException{
        IBaseBuildEngineQueryModel.IBuildEngineQueryModel buildEngineQueryModel = IBaseBuildEngineQueryModel.IBuildEngineQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(buildEngineQueryModel);
        query.filter(buildEngineQueryModel.active()._isTrue()._and(
                                                                  buildEngineQueryModel.supportedBuildDefinitions()._contains(query.newItemHandleArg())));
        query.select(query.count());
        // A count query always returns one row; the definition is supported when at least one
        // active engine lists it.
        IDataQueryPage page = getService(IQueryService.class).queryData(query, new Object[] {buildDefinition}, 1);
        IDataRow row = page.getRow(0);
        if (row.getInt(0) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean validateIgnoreChanges(IVersionableHandle stateHandle, IInputBuildFile buildFile,
                                          IComponentHandle component, IWorkspaceHandle sourceStreamHandle)
                    throws TeamRepositoryException {

        ITransactionService transactionService = getService(ITransactionService.class);

        final IScmService scmService = getService(IScmService.class);
        final IServerSideVersionedContentService serverSideVersionedContentService = getService(IServerSideVersionedContentService.class);
        final IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

        // A full workspace item is needed to build the configuration utility, so a bare handle is
        // fetched completely first.
        final IWorkspace sourceStream = (IWorkspace) ((sourceStreamHandle instanceof IWorkspace) ?
                                                      sourceStreamHandle
                                                      : repositoryItemService.fetchItem(sourceStreamHandle, IRepositoryItemService.COMPLETE));

        // Runs read-only in a transaction so the configuration utility can read source stream
        // history consistently; the Boolean result is unboxed below and is never null on a normal
        // return.
        Boolean stateMarkedForIgnore = transactionService.runInTransaction(true, new ITransactionRunnable<Boolean>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public Boolean run() throws TeamRepositoryException {
                IConfigurationUtility sourceStreamConfigUtil = new ConfigurationUtility(component, scmService,
                                                                                        serverSideVersionedContentService,
                                                                                        sourceStream, repositoryItemService);
                List<IVersionableHandle> stateHandlesInSourceStream = sourceStreamConfigUtil.getStateHandles(stateHandle);

                int stateInBuildMapIdIndex = getStateHandleInList(stateHandlesInSourceStream, buildFile.getFileStateUUID());
                int stateInTargetStreamIndex = getStateHandleInList(stateHandlesInSourceStream, stateHandle.getStateId());

                // The build map state is treated as already promoted when it sits at or after the
                // target state in the source stream history; which bounds are scanned below
                // depends on this.
                boolean isStatePromoted = stateInBuildMapIdIndex >= stateInTargetStreamIndex;

                boolean areAllMarkedForIgnore; 
                if (!isStatePromoted) {
                    // Scans the states strictly after the build map state up to the target stream
                    // state, excluding the target state itself, and checks that each one is marked
                    // to be ignored.
                    areAllMarkedForIgnore = areAllStatesMarkedForIgnore(stateHandlesInSourceStream, stateInTargetStreamIndex - 1, stateInBuildMapIdIndex);
                } else {
                    // Mirror of the branch above: scans from just before the build map state down
                    // to the target stream state.
                    areAllMarkedForIgnore = areAllStatesMarkedForIgnore(stateHandlesInSourceStream, stateInBuildMapIdIndex - 1, stateInTargetStreamIndex);                    
                }
                return new Boolean(areAllMarkedForIgnore);

            }
        });

        return stateMarkedForIgnore.booleanValue();

    }
    private int getStateHandleInList(List<IVersionableHandle> stateHandlesInSourceStream, UUID stateHandleId) {
        for (int i = 0; i < stateHandlesInSourceStream.size(); i++) {
            if (stateHandlesInSourceStream.get(i).getStateId().equals(stateHandleId)) {
                return i;
            }
        }
        
        // An id not found in the history maps to index 0, the same as a match on the first entry,
        // so a missing state is indistinguishable from the first one.
        return 0;
    }
    
    /**
     * Walks downward from sIndex to eIndex, both inclusive. If sIndex is below eIndex the loop
     * runs zero times and the result is true, so two equal indexes at the call site count as all
     * ignored.
     */
    private boolean areAllStatesMarkedForIgnore(List<IVersionableHandle> stateHandles, int sIndex, int eIndex) throws TeamRepositoryException{
        for (int i = sIndex; i >= eIndex; i--) {
            IVersionableHandle stateHandle = stateHandles.get(i);
            boolean markedForIgnore = validateMarkedForIgnore(stateHandle);
            if (!markedForIgnore) {
                return false;
            }
        }
        return true;
    }
    
    private boolean validateMarkedForIgnore(IVersionableHandle versionableHandle) throws
                                                                                  TeamRepositoryException {

        IScmItemService scmItemService = getService(IScmItemService.class);
        IFileItem fileItem = (IFileItem) scmItemService.fetchState(versionableHandle, null);
        Map<String, String> properties = fileItem.getUserProperties();
        String value = properties.get("team.enterprise.build.changes.ignoreForDependencyBuild");
        // A missing property counts as not ignored; only a value parsing to true marks the state.
        if (value != null && Boolean.parseBoolean(value)) {
            return true;
        }

        return false;

    }

    /**
     * The build definition is fetched in full to reach its process area, which is then fetched in
     * full too. A null handle is rejected before any fetch.
     */
    protected IProcessArea getProcessArea(IBuildDefinitionHandle buildDefinitionHandle) throws IllegalArgumentException,
                                                                                               TeamRepositoryException {
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle);
        IRepositoryItemService repoService = getService(IRepositoryItemService.class);
        IBuildDefinition buildDefinition = (IBuildDefinition) repoService.fetchItem(buildDefinitionHandle,
                                                                                    IRepositoryItemService.COMPLETE);
        return (IProcessArea) repoService.fetchItem(buildDefinition.getProcessArea(), IRepositoryItemService.COMPLETE);
    }

    /**
     * Delegates with a null second argument.
     */
    public String finalizeTargetBuildMaps3(String promotionInfoXML) throws TeamRepositoryException{
        return finalizeTargetBuildMaps4(promotionInfoXML, null);
    }
}

package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapUtil;
import com.ibm.team.enterprise.internal.promotion.common.PromotableFile;
import com.ibm.team.enterprise.internal.promotion.common.PromotableResource;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotableFile;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGapDescription;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the promotion service
 */
@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public class PromotionService extends AbstractService implements IPromotionService {

    public static Log          logger              = LogFactory.getLog(PromotionService.class);

    static IItemQuery          promotingBuildMapsQuery = null;

    // The query is built lazily and cached in a static field shared by all instances; two callers
    // racing on first use may each build one, and the last assignment wins. Its two UUID arguments
    // are the build definition and then the self file's component.
    private IItemQuery         getPromotingBuildMapsQuery() {
        if (promotingBuildMapsQuery == null) {
            BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            query.filter(model.temporary()._isFalse()._and(model.archived()._isFalse())
                    ._and(model.buildDefinition().itemId()._eq(query.newUUIDArg())
                        ._and(model.self().component().itemId()._eq(query.newUUIDArg()))));
            promotingBuildMapsQuery = query;
        }
        return promotingBuildMapsQuery;
    }

    private PromotionParameters copyBuildMaps(Map buildRequestProperties,
            IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
            List<IBuildMapHandle> sourceBuildMaps, Map<String, IPromotableResource> promotableResources,
            List<PromotionInfo.BuildMapEntry> targetBuildMaps) throws TeamRepositoryException {
        PromotionParameters params = null;
        try {
            params = createPromotionParameters(sourceBuildDefinitionHandle,
                    targetBuildDefinitionHandle, buildRequestProperties);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

        IBuildMapService buildMapService = (IBuildMapService)getService(IBuildMapService.class);

        int numThreads = 1;
        // Only a String value is parsed; any other type, a missing key, or an unparsable value
        // leaves one thread. Zero or a negative number also takes the sequential branch.
        if (buildRequestProperties.get("team.enterprise.promotion.simulationThreads") instanceof String) {
            try {
                String value = (String)buildRequestProperties.get("team.enterprise.promotion.simulationThreads");
                numThreads = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                logger.debug("Property team.enterprise.promotion.simulationThreads value \""
                        + buildRequestProperties.get("team.enterprise.promotion.simulationThreads")
                        + "\" cannot be parsed to an integer. Multithreading will not be enabled.");
            }
        }
        final String targetBuildDefinitionUuid = targetBuildDefinitionHandle.getItemId().getUuidValue();
        int count = 0;

        if (numThreads > 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using " + numThreads + " threads to copy buildmaps");
            }
            // Integer division: e.g. 10 maps over 3 threads gives 3 per thread, slices [0,3) [3,6)
            // and [6,10), the last one absorbing the remainder. With fewer maps than threads every
            // slice but the last is empty, so the last thread does all the work.
            final int mapsPerThread = sourceBuildMaps.size() / numThreads;
            final int[] totalCount = new int[1];

            final TeamRepositoryException[] caughtEx = new TeamRepositoryException[1];
            final PromotionParameters promotionParams = params;
            ExecutorService executor = Executors.newFixedThreadPool(numThreads);

            for (int i = 0; i < numThreads; i++) {
                final int threadNumber = i; // Debugging
                int listStart = mapsPerThread * i;
                int listEnd = listStart + mapsPerThread;
                // The last thread also takes the remainder of the list
                if (i == (numThreads - 1) && listEnd < sourceBuildMaps.size()) {
                    listEnd = sourceBuildMaps.size();
                }
                // Each task gets its own duplicated service context with the HTTP request cleared,
                // built here on the submitting thread, so worker threads run outside the incoming
                // request.
                TeamServiceContext tc = TeamServiceContext.duplicateContext();
                tc.setHttpServletRequest(null);
                // subList is a view over sourceBuildMaps; the list must not be structurally
                // changed until every task has finished, or the views fail.
                final List<IBuildMapHandle> slugsForThisThread = sourceBuildMaps.subList(listStart, listEnd);
                Runnable thread = new Runnable() {
                    @Override
                    public void run() {
                        // The worker installs the duplicated context for the duration of its run
                        // and restores whatever was current before, since pool threads are reused.
                        TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
                        try {
                            int count = 0;
                            for (IBuildMapHandle sourceBuildMap : slugsForThisThread) {
                                // Checked once per map, so a failure in one task stops the others
                                // only between maps; a copy already in progress still completes.
                                if (caughtEx[0] != null) {
                                    logger.debug("Thread " + threadNumber
                                            + " is exiting early due to another thread throwing an exception");
                                    return;
                                }
                                ++count;
                                // Every task appends to the same promotableResources map and
                                // targetBuildMaps list passed in by the caller, so whether those
                                // collections tolerate concurrent writes decides whether this path
                                // is sound.
                                copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, promotionParams,
                                        promotableResources, targetBuildMaps, buildMapService);
                                if (logger.isDebugEnabled() && count % 100 == 0) {
                                    logger.debug("Thread " + threadNumber + " copied " + count + " buildmaps so far.");
                                }
                            }
                            // Counts are merged under a lock on the shared array; a task that
                            // exits early or fails never adds its partial count, so the total
                            // logged covers only tasks that finished.
                            synchronized (totalCount) {
                                totalCount[0] += count;
                            }
                        } catch (TeamRepositoryException e) {
                            // Only one exception slot exists; when several tasks fail, whichever
                            // write lands last is the one rethrown. Unchecked exceptions are not
                            // captured here and do not stop the other tasks.
                            caughtEx[0] = e;
                            return;
                        } finally {
                            TeamServiceContext.setCurrent(previousContext);
                        }
                    }
                };
                executor.execute(thread);
            }
            try {
                executor.shutdown();
                // Waits until every task ends before the shared error and count are read.
                executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                throw new TeamRepositoryException(ie);
            }
            if (caughtEx[0] != null) {
                throw caughtEx[0];
            }
            count = totalCount[0];
        } else {
            for (IBuildMapHandle sourceBuildMap : sourceBuildMaps) {
                ++count;
                copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, params, promotableResources, targetBuildMaps,
                        buildMapService);
                if (logger.isDebugEnabled() && count % 100 == 0) {
                    logger.debug("Copied " + count + " buildmaps so far.");
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Copied " + count + " buildmaps total.");
        }
        return params;
    }

    private void copyBuildMap(IBuildMapHandle sourceBuildMapSlug, String targetBuildDefinitionUuid,
            PromotionParameters params, Map<String, IPromotableResource> promotableResources,
            List<PromotionInfo.BuildMapEntry> targetBuildMaps, IBuildMapService buildMapService) throws TeamRepositoryException {
        IBuildMap sourceBuildMap = buildMapService.fetchComplete(sourceBuildMapSlug);
        if (sourceBuildMap == null) {
            logger.debug("Cannot copy buildmap (" + sourceBuildMapSlug + ") because it does not exist.");
            return;
        }
        String sourceBuildMapRevisionSlug = Location.stateLocation(sourceBuildMapSlug, null).toRelativeUri().toString();

        String buildableFileUuid = sourceBuildMap.getBuildableFile().getItemId().getUuidValue();

        IBuildMapHandle targetBuildMapHandle = buildMapService.getBuildMapHandle(UUID.valueOf(buildableFileUuid),
                UUID.valueOf(targetBuildDefinitionUuid));

        IBuildMap targetBuildMap = null;
        if (targetBuildMapHandle != null) {
            targetBuildMap = (IBuildMap) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(targetBuildMapHandle, IRepositoryItemService.COMPLETE);

            String sourceBuildMapSlugInTarget = targetBuildMap.getPromotedSourceBuildMapSlug();
            // A target already promoted from this exact source revision, or from the source's V5
            // slug, is skipped, so repeating a promotion does not save the map again or add a
            // BuildMapEntry for it.
            if (sourceBuildMapSlugInTarget != null && (sourceBuildMapSlugInTarget.equals(sourceBuildMapRevisionSlug) || sourceBuildMapSlugInTarget
                        .equals(sourceBuildMap.getV5slug()))) {
                logger.debug("The buildmap ("
                        + Location.itemLocation(sourceBuildMap, null).toRelativeUri().toString()
                        + ") does not need to copy because it has already been promoted.");
                return;
            }
            // The working copy is fetched only after the skip check, so a skipped map is never
            // turned into a working copy.
            targetBuildMap = (IBuildMap) buildMapService.fetchComplete(targetBuildMapHandle).getWorkingCopy();
        } else {
            targetBuildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
        }

        // Source content is merged into the existing target (or a fresh item) before its paths are
        // rewritten below; every path change that follows applies to the merged result.
        targetBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, targetBuildMap, true);

        // getting source build file information
        IVersionableHandle selfState = getSelfWithState(sourceBuildMap);

        // getting target build path
        List<IOutputBuildFileHandle> outputs = targetBuildMap.getOutputs();
        for (IOutputBuildFileHandle output : outputs) {
            if (output instanceof IOutputBuildFile) {
                IOutputBuildFile buildFile = ((IOutputBuildFile) output);
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params,
                        targetBuildMap.getResourcePrefix());
                String sourcePDS = tempNames[0];
                String targetPDS = tempNames[1];
                String sourceMember = buildFile.getBuildFile();
                long timestamp = buildFile.getTimestamp().getTime();
                boolean isDeployable = false;
                String fileType = buildFile.getOutputType();

                buildFile.setBuildPath(targetPDS);

                // The promotion build path is reset to the target only when it does not already
                // start with it, so a longer path under the target is kept.
                if (!buildFile.getPromotionBuildPath().startsWith(targetPDS)) {
                    buildFile.setPromotionBuildPath(targetPDS);
                }

                // Resources are keyed by source dataset; several outputs sharing a source dataset
                // collect into one resource, and the first one seen fixes its target dataset.
                IPromotableResource resource = (IPromotableResource) promotableResources
                        .get(sourcePDS);
                if (resource == null) {
                    resource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
                    promotableResources.put(sourcePDS, resource);
                }

                if (buildFile.isSequential()) {
                    fileType = "sequential";
                    resource.setType("sequential");
                } else if (buildFile.isHFS()) {
                    fileType = "file";
                    // An HFS output with an empty member name is recorded as the wildcard "**".
                    if (sourceMember.isEmpty()) {
                        sourceMember = "**";
                    }
                }

                IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable,
                        timestamp, fileType, null);
                if (selfState != null) {
                    promotableFile.setVersionable(selfState);
                }
                // Duplicate files within a resource are suppressed using PromotableFile's
                // equality.
                if (!resource.getFiles().contains(promotableFile)) {
                    resource.getFiles().add(promotableFile);
                }
            }
        }


        // getting target build path
        List<IInputBuildFileHandle> inputs = targetBuildMap.getInputs();
        for (IInputBuildFileHandle input : inputs) {
            if (input instanceof IInputBuildFile) {
                IBuildFile buildFile = (IInputBuildFile) input;
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params,
                        targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];

                if (!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }

        // getting target build path
        List<IOutputBuildFileHandle> parserOutputFiles = targetBuildMap.getParserOutputs();
        for (IOutputBuildFileHandle parserOutputFile : parserOutputFiles) {
            if (parserOutputFile instanceof IOutputBuildFile) {
                IOutputBuildFile buildFile = (IOutputBuildFile) parserOutputFile;
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params,
                        targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];

                if (!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }

        // Recording the source revision slug is what lets the skip check above recognise this map
        // on a later promotion.
        targetBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapRevisionSlug);

        String datasetPrefix = getResourcePrefixPropertyName(params);
        String fetchDestination = "team.enterprise.scm.fetchDestination";
        String workspaceUUID = "team.enterprise.scm.workspaceUUID";

        // The older build type reads its fetch destination and workspace UUID from the teamz
        // property names instead.
        if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
          fetchDestination = "teamz.scm.fetchDestination";
          workspaceUUID = "teamz.scm.workspaceUUID";
        }

        String targetResPrefix = (String) params.getTargetBuildDefinitionProperties().get(datasetPrefix);
        targetBuildMap.setResourcePrefix(targetResPrefix);

        targetBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));

        targetBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
        // UUID.valueOf receives the workspace property of the target definition as it stands; an
        // absent property is passed on unchecked.
        targetBuildMap.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(
                (String) params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));

        // The result, label and snapshot are cleared so the promoted map keeps no link to the
        // source build that produced it.
        targetBuildMap.setBuildResult(null);
        targetBuildMap.setBuildLabel("");
        targetBuildMap.setSnapshot("");

        // save the target map
        String savedSlug;
        try {
            IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).save(targetBuildMap);
            savedSlug = Location.itemLocation(handle, null).toRelativeUri().toString();
        } catch (Exception e) {
            logger.info("Exception creating savedSlug", e);
            throw new TeamRepositoryException(e);
        }

        String label = generateLabelForBuildMap(targetBuildMap);
        if (logger.isDebugEnabled()) {
            logger.debug("Copy build map successful for " + label + " to new location (" + savedSlug + ")");
        }

        PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
        temp.label = label;
        // The saved item location is prefixed with a fixed relative segment to form the entry's
        // slug.
        temp.slug = "_buildableFileUUID/../" + savedSlug;
        temp.versionable = selfState;

        targetBuildMaps.add(temp);
    }

    // Falls back to the buildable file UUID when the self file cannot be read as an input file,
    // for example on a cast failure or a null path; the error is logged rather than thrown.
    private String generateLabelForBuildMap(IBuildMap buildMap) {
        String label = buildMap.getBuildableFile().getItemId().getUuidValue();
        try {
            IInputBuildFile self = (IInputBuildFile) buildMap.getSelf();
            String dataSetName = self.getPromotionBuildPath();
            String memberName = self.getBuildFile();
            String replacedString = null;
            if (dataSetName.contains("${team.enterprise.scm.resourcePrefix}")) { // Need to refactor so this is not hard-coded
                replacedString = "${team.enterprise.scm.resourcePrefix}";
            }
            if (replacedString != null) {
                // Only the resourcePrefix variable is substituted, using the map's own prefix; any
                // other variable in the path remains literal in the label.
                dataSetName = dataSetName.replace(replacedString, buildMap.getResourcePrefix());
            }
            label = dataSetName + "(" + memberName + ")";
        } catch (Exception e) {
            logger.info("Exception generating label for buildmap" + buildMap.getItemHandle() + " using label", e);
        }
        return label;
    }

    /*
     * This method determines which ChangeSet recorded actions for which work item caused a gap problem.
     */
    private ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> findChangeSetsContainingPossibleGaps(
            IChangeSet[] changeSets, GapException gapException) {
        Map<UUID, Set<UUID>> beginningStates = gapException.getBeginningStates();
        IGapDescription gapDescription = gapException.getData();
        Collection<IVersionableHandle> gapVersionableHandles = gapDescription.getItemsForWhichThereAreGaps();

        ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> changeSetVersionableMap = new ItemHandleAwareHashMap();

        // For each versionable that had a gap
        for (IVersionableHandle gapVersionableHandle : gapVersionableHandles) {
            // Check each change set
            for (IChangeSet changeSet : changeSets) {
                if (foundInChangeSet(changeSet, gapVersionableHandle,
                        beginningStates.get(gapVersionableHandle.getItemId()))) {
                    IComponentHandle componentHandle = changeSet.getComponent();
                    ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionablesMap = changeSetVersionableMap
                            .get(changeSet);
                    if (componentVersionablesMap == null) {
                        componentVersionablesMap = new ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>();
                        changeSetVersionableMap.put(changeSet, componentVersionablesMap);
                    }
                    List<IVersionableHandle> versionables = componentVersionablesMap.get(componentHandle);
                    if (versionables == null) {
                        versionables = new ArrayList<IVersionableHandle>();
                        componentVersionablesMap.put(componentHandle, versionables);
                    }
                    versionables.add(gapVersionableHandle);
                }
            }
        }
        return changeSetVersionableMap;
    }

    /*
     * This method checks that a changeset has recorded an action that begins with the specified state
     * identifier - ie - the purpose of this method is to find the changeset that introduced the state
     * into the stream which then caused the gap exception - the flaw in the delivery.
     */
    private boolean foundInChangeSet(IChangeSet changeSet, IVersionableHandle versionableHandle,
            Set<UUID> states) {
        Iterator changeIterator = changeSet.changes().iterator();
        IVersionableHandle beforeState = null;
        IChange change = null;
        while (changeIterator.hasNext()) {
            change = (IChange) changeIterator.next();
            beforeState = change.beforeState();
            // Only the first change of the versionable is checked against the states
            if ((beforeState != null) && beforeState.sameItemId(versionableHandle)) {
                // With no known beginning states, any change to the item counts as a match.
                if (states == null || states.isEmpty()) {
                    return true;
                }
                UUID changeStateId = beforeState.getStateId();
                for (UUID stateId : states) {
                    if (stateId.equals(changeStateId)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    // Builds one message naming each work item, followed by the names of its offending
    // versionables in parentheses per change set; change sets with no versionables add nothing.
    protected String composeGapExceptionMessageOnDeliver(GapException gapException, IChangeSet[] changeSets,
            IWorkspace sourceStream,
            ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap)
            throws TeamRepositoryException {

        ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = createGapErrorInfo(
                changeSets, gapException, workItemChangeSetMap, sourceStream);

        Iterator<IWorkItem> workItemIterator = workItemChangeSetVersionableMap.keySet().iterator();
        StringBuilder errorMessageBuffer = new StringBuilder();
        while (workItemIterator.hasNext()) {
            IWorkItem workItem = (IWorkItem) workItemIterator.next();
            errorMessageBuffer.append(workItem.getId());

            ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap =
                workItemChangeSetVersionableMap.get(workItem);

            for (IChangeSet errorChangeSet : changeSetVersionableMap.keySet()) {
                List<IVersionable> errorVersionables = changeSetVersionableMap.get(errorChangeSet);
                if (errorVersionables.size() > 0) {
                    Iterator<IVersionable> versionableIterator = errorVersionables.iterator();
                    errorMessageBuffer.append(" (");
                    while (versionableIterator.hasNext()) {
                        errorMessageBuffer.append(versionableIterator.next().getName());
                        if (versionableIterator.hasNext()) {
                            errorMessageBuffer.append(", ");
                        }
                    }
                    errorMessageBuffer.append(')');
                }
            }
            if (workItemIterator.hasNext()) {
                errorMessageBuffer.append(", ");
            }
        }
        // The list of work items and versionables is bound as the message argument; the empty
        // array is passed as a further argument.
        return NLS.bind(Messages.getCommonString("PromotionService_GAP_ERROR"), errorMessageBuffer, new Object[] {});
    }

    private IWorkItem findWorkItemForChangeSet(IChangeSet changeSet, List<IWorkItem> workItems,
            ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap) {
        for (IWorkItem workItem : workItems) {
            List<IChangeSetHandle> changeSetHandles = workItemChangeSetMap.get(workItem.getItemHandle());
            // Throws NullPointerException when a work item in the list has no entry in
            // workItemChangeSetMap. Returns the first work item in list order that owns the change
            // set, or null when none does.
            for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                if (changeSet.getItemHandle().sameItemId(changeSetHandle)) {
                    return workItem;
                }
            }
        }
        return null;
    }

}

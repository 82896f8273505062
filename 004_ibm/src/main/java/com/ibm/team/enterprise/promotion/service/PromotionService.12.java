package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.automation.common.internal.summary.NodeFactory;
import com.ibm.team.enterprise.automation.common.summary.IAdditionalOutputsNode;
import com.ibm.team.enterprise.automation.common.summary.INode;
import com.ibm.team.enterprise.automation.common.summary.ISummaryNode;
import com.ibm.team.enterprise.automation.common.summary.IWorkItemNode;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.InListIteratorAdapter;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.promotion.service.report.SummaryPromotionReport;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.util.PromotionBuildUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {

    public static Log logger = LogFactory.getLog(PromotionService.class);

    static final ValidationBuildMapResult SUCCESS = new ValidationBuildMapResult(true);

    /**
     * This checks a build map input against a versionable. The item ids must always match. When
     * validateState is set, the state ids must match as well, and a null state on the versionable
     * never matches. On success the shared SUCCESS instance is returned. On failure a new result
     * records the expected and actual state details.
     */
    private ValidationBuildMapResult validateInput(IInputBuildFile inputToValidate, IVersionableHandle versionableHandleToValidateAgainst, boolean validateState) throws TeamRepositoryException {

        boolean match = versionableHandleToValidateAgainst != null && inputToValidate.getFile() != null && inputToValidate.getFile().sameItemId(versionableHandleToValidateAgainst);
        match = match && (!validateState || (versionableHandleToValidateAgainst.getStateId() != null && versionableHandleToValidateAgainst.getStateId().equals(inputToValidate.getFileStateUUID())));
        if (match) {
            return SUCCESS;
        } else {
            ValidationBuildMapResult failure = new ValidationBuildMapResult(false);
            failure.setBuildFile(inputToValidate);
            failure.setExpectedStateUuid(inputToValidate.getFileStateUUID());
            if (versionableHandleToValidateAgainst != null) {
                failure.setActualStateUuid(versionableHandleToValidateAgainst.getStateId());
                List<IVersionableHandle> tempHandles = new ArrayList<IVersionableHandle>(2);
                // The expected state is looked up by pairing the versionable's item id with the
                // input's recorded state. Only this one handle is added, so stateIds[1] is set
                // only if the service returns more entries than it was asked for.
                tempHandles.add((IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(versionableHandleToValidateAgainst.getItemId(), inputToValidate.getFileStateUUID()));
                IScmService scmService = (IScmService) getService(IScmService.class);
                IVersionableIdentifier[] stateIds = scmService.getVersionableIdentifiers(tempHandles.toArray(new IVersionableHandle[0]), null);
                failure.setExpectedStateId(stateIds[0]);
                if (stateIds.length > 1) {
                    failure.setActualStateId(stateIds[1]);
                }
            }
            return failure;
        }
    }

    private IVersionable fetchLatestVersionInStream(IInputBuildFile buildFile, IComponentHandle componentHandle, IScmService scmService,
            IServerSideVersionedContentService serverSideVersionedContentService, IWorkspaceHandle streamHandle) throws TeamRepositoryException {

        // A handle with a null state lets configurationFetch return whatever version the stream
        // configuration currently holds.
        IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(buildFile.getFile().getItemId(), null);

        ServiceConfigurationProvider serverConfProvider = ServiceConfigurationProvider.FACTORY.create(streamHandle, componentHandle);
        IVersionable[] versionableInConfig = scmService.configurationFetch(serverConfProvider, new IVersionableHandle[] { fileItemHandle }, null, null, null);
        // Exactly one handle is requested, so only the first entry is read.
        return versionableInConfig[0];
    }

    private List<IChangeSet> fetchChangeSets(IChangeSetHandle[] changeSetHandles) throws TeamRepositoryException {
        List<IChangeSet> changeSets = new ArrayList<IChangeSet>(changeSetHandles.length);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The handles are fetched with the COMPLETE profile and cast to IChangeSet. The result
        // keeps the order of the returned items.
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, changeSetHandles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            changeSets.add((IChangeSet) item);
        }
        return changeSets;
    }

    private List<IWorkItem> fetchWorkItems(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
        List<IWorkItem> workItems = new ArrayList<IWorkItem>(workItemHandles.length);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, workItemHandles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            workItems.add((IWorkItem) item);
        }
        return workItems;
    }

    private IComponent[] fetchComponentNameIds(IComponentHandle[] componentHandles) throws TeamRepositoryException {
        List<IComponent> components = new ArrayList<IComponent>();

        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, componentHandles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            components.add((IComponent) item);
        }

        // This returns complete component items in the order the repository returned them.
        return components.toArray(new IComponent[components.size()]);
    }

    /**
     * This builds the summary without impacted outputs and without a promotion definition. With a
     * null definition, the linking step fails inside its catch and only the work item tree is
     * produced.
     */
    public String getWorkItemPromotionSummary(IWorkItemHandle[] workItemHandles, boolean includeChildren) throws TeamRepositoryException {
        return getWorkItemPromotionSummary2(workItemHandles, includeChildren, false, null, null);
    }

    private IDataQueryPage queryForImpactedOutputs(UUID buildDefinitionUUID, Set<UUID> impacted) throws TeamRepositoryException {
        BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.temporary()._isFalse()._and(model.archived()._isFalse())._and(model.buildDefinition().itemId()._eq(query.newUUIDArg()));
        // Sets of more than 100 UUIDs are matched with _inLargeList, fed lazily through an
        // iterator adapter. Sets of 100 or fewer are passed inline as an array to _in. Either way
        // only rows for the given source definition that are neither temporary nor archived are
        // selected.
        if (impacted.size() > 100) {
            // sets above 100 entries go through the _inLargeList predicate
            predicate = predicate._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter(impacted.iterator())));
        } else {
            predicate = predicate._and(model.buildableFile().itemId()._in(impacted.toArray(new UUID[] {})));
        }
        query.filter(predicate);
        // Ordering by buildable file item id keeps the rows stable across pages. It also groups
        // the outputs of one input file together.
        query.orderByAsc(model.buildableFile().itemId());
        // Column order matters to the caller: 0 is the build path, 1 is the build file, 2 is the
        // output type.
        query.select(model.outputs().buildPath(), model.outputs().buildFile(), model.outputs().outputType());
        // The single UUID argument fills the newUUIDArg placeholder in the predicate. Results come
        // back in pages of 512 rows, and the caller must follow hasNext/fetchPage to read them
        // all.
        IDataQueryPage results = ((IQueryService) getService(IQueryService.class)).queryData(query, new Object[] { buildDefinitionUUID }, 512);

        return results;
    }

    @SuppressWarnings("unused")
    public String getWorkItemPromotionSummary2(IWorkItemHandle[] workItemHandles, boolean includeChildren, boolean includeImpacted, String excludedImpactedFiles[],
            IBuildDefinition promotionBuildDefinition)
            throws TeamRepositoryException {
        try {
            // The thread cache is set up only when a definition is given and noPreprocessorCache
            // is not "true". A missing property parses as false, so the cache is on by default.
            // The finally block clears it on every exit, including exceptions.
            if (promotionBuildDefinition != null
                    && !Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null))) {
                EnterpriseThreadCache.init();
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.promotion.common.IPromotionService");
            }
            // Calculate impacted outputs
            ISummaryNode summaryNode = NodeFactory.getInstance().createSummaryNode();
            // Impacted outputs are gathered only when requested and when a promotion definition
            // exists. An empty impacted set adds no additional outputs node at all.
            if (includeImpacted && promotionBuildDefinition != null) {
                // The platform defaults to z/OS and switches to IBM i only when the definition is
                // recognised as an IBM i promotion build.
                PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
                if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
                    platform = PromotionInfo.PromotionBuildType.ibmi;
                }

                Set<UUID> impactedFiles = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition, platform);
                if (impactedFiles.size() > 0) {
                    // This only picks the output label format, based on the definition's template
                    // id. The platform passed to impact calculation above comes from
                    // PromotionBuildUtil instead.
                    boolean isIBMi = "com.ibm.team.enterprise.promotion.ibmi".equals(
                            promotionBuildDefinition.getPropertyValue("com.ibm.team.build.internal.template.id", ""));
                    String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build",
                            promotionBuildDefinition);
                    String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
                            "team.enterprise.promotion.sourceDefinition", null);
                    IAdditionalOutputsNode node = NodeFactory.getInstance().createAdditionalOutputsNode(summaryNode);
                    IDataQueryPage results = queryForImpactedOutputs(UUID.valueOf(sourceBuildDefinitionUUID), impactedFiles);
                    // This drains every page. A later page is requested only while hasNext is
                    // true, using the previous page's token and next start position with the same
                    // 512 page size.
                    while (true) {
                        for (int i = 0; i < results.getSize(); i++) {
                            String path = results.getRow(i).getString(0);
                            String file = results.getRow(i).getString(1);
                            String type = results.getRow(i).getString(2);
                            if (isIBMi) {
                                // IBM i outputs are labelled "path/file OBJTYPE(type)", and all
                                // others "path(file)". For example, path A.LOAD with file PGM1
                                // gives "A.LOAD(PGM1)".
                                NodeFactory.getInstance().createOutputNode(node, path + "/" + file + " OBJTYPE(" + type + ")");
                            } else {
                                NodeFactory.getInstance().createOutputNode(node, path + "(" + file + ")");
                            }
                        }
                        if (results.hasNext()) {
                            results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                        } else {
                            break;
                        }
                    }
                }
            }
            // Calculate work items
            Set<IWorkItemHandle> workItemHandleSet = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet();
            List<IWorkItem> workItems = null;
            // Without children, only the given work items are resolved, with their change sets
            // added as child nodes. The resolved list is reused further down so it is not resolved
            // a second time.
            if (!includeChildren) {
                workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE, null);
                for (IWorkItem workItem : workItems) {
                    workItemHandleSet.add(workItem);
                    IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(summaryNode, workItem);
                    for (IChangeSet changeSet : getChangeSets(workItem)) {
                        NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
                    }
                }
            } else {
                // With children, the set of handles is filled by the recursive walk, and workItems
                // stays null. It is then resolved from that full set below.
                recursivelyCollectChildren(workItemHandles, summaryNode, workItemHandleSet);
            }

            // Failures while linking buildable files are logged and swallowed, so the summary is
            // still produced. This includes a null promotion definition or a missing source
            // definition property. The work item tree built above is kept in that case.
            try {
                IWorkItemHandle[] allWorkItemHandles = workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);

                String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build",
                        promotionBuildDefinition);
                String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
                        "team.enterprise.promotion.sourceDefinition", null);
                IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                IWorkspace sourceStream = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);

                Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
                // The capacity here is always 0, since the map is still empty. The list grows as
                // collectLinkedBuildableFiles fills it.
                List<IVersionableHandle> buildableFileList = new ArrayList<IVersionableHandle>(linkedBuildableFileMap.size());

                SummaryPromotionReport summaryPromotionReport = new SummaryPromotionReport();
                if (workItems == null) {
                    workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
                }
                summaryPromotionReport.reportInputs(workItems);
                collectLinkedBuildableFiles(buildableFileList, allWorkItemHandles, sourceStream, linkedBuildableFileMap, summaryPromotionReport);

                if (linkedBuildableFileMap.size() > 0) {
                    // Linked buildable files are attached under every work item node that the
                    // report maps the file to. A work item that appears more than once in the tree
                    // gets the file under each of its nodes.
                    ItemHandleAwareHashMap<IVersionableHandle, IWorkItem> fileToWorkItemMap = summaryPromotionReport.getLinkedArtifactToWorkItem();

                    for (IVersionableHandle versionableHandle : fileToWorkItemMap.keySet()) {
                        List<IWorkItemNode> workItemNodes = summaryNode.getWorkItemNode(fileToWorkItemMap.get(versionableHandle));

                        for (IWorkItemNode workItemNode : workItemNodes) {
                            NodeFactory.getInstance().createLinkedBuildableFileNode(workItemNode, (IVersionable) versionableHandle);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }

            // The top-level children are sorted by label in place before serialisation, so the XML
            // order does not depend on the order in which they were collected.
            Collections.sort(summaryNode.getChildren(), new Comparator<INode>() {
                public int compare(INode object1, INode object2) {
                    return object1.getLabel().compareTo(object2.getLabel());
                }
            });
            String xmlContent = null;
            // Any failure while serialising to XML is rethrown as a TeamRepositoryException. This
            // is unlike the linking step above, which only logs its errors.
            try {
                xmlContent = NodeFactory.getInstance().toXML(summaryNode);
            } catch (Exception e) {
                throw new TeamRepositoryException(e);
            }
            return xmlContent;
        } finally {
            EnterpriseThreadCache.clear();
        }
    }

    /**
     * This computes the source files impacted by promoting the work items from the source
     * definition's stream to the target's. Both the source and target definition properties must
     * be set, or UUID.valueOf fails.
     */
    private Set<UUID> doGetImpactedFileUUIDs(IWorkItemHandle[] workItemHandles, boolean includeChildren, String excludedImpactedFiles[], IBuildDefinition promotionBuildDefinition,
            PromotionInfo.PromotionBuildType platform)
            throws TeamRepositoryException {
        IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeChildren);

        String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null);
        IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
        IWorkspace sourceStream = (IWorkspace) repositoryItemService.fetchItem(sourceStreamHandle, IRepositoryItemService.COMPLETE);
        String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null);
        IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID), null);

        IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
        IWorkspace targetStream = (IWorkspace) repositoryItemService.fetchItem(targetStreamHandle, IRepositoryItemService.COMPLETE);

        ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);
        IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);

        List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);
        List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();

        // remove those changes as delivered changes
        List<IChangeSet> changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream, targetStream, deliveredChangeSets);

        List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();

        Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
        collectLinkedBuildableFiles(buildableFileHandles, allWorkItemHandles, sourceStream, linkedBuildableFileMap, null);

        IChangeSet[] orderedChangeSets = syncChangeSets(changeSets.toArray(new IChangeSet[changeSets.size()]), sourceStream, targetStream);

        Map<UUID, IVersionable> sourceStreamLatestStateMap = new HashMap<UUID, IVersionable>();

        Set<IVersionableHandle> nonBuildableFileHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet();
        buildableFileHandles.addAll(collectBuildableFiles(orderedChangeSets, sourceStream, sourceStreamLatestStateMap, nonBuildableFileHandles, null, platform));
        // get all the buildableFiles to calculate impacts

        IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);
        // Buildable files from the delivered change sets, resolved against the target stream and
        // its build definition, are merged into the handle array.
        versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, targetStream, targetBuildDefinitionHandle, versionableHandles, platform);

        // Calculate the impacted files

        List<IVersionableHandle> versionableList = new ArrayList<IVersionableHandle>();
        versionableList.addAll(Arrays.asList(versionableHandles));

        Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
        // Impact is always calculated from every change set linked to the work items, including
        // the delivered ones, against the source build definition. Files found to be non-buildable
        // are passed in alongside the buildable ones.
        collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, UUID.valueOf(sourceBuildDefinitionUUID), versionableList, nonBuildableFileHandles, sourceStream,
                null);
        return allImpactedFileUUIDs;
    }
}

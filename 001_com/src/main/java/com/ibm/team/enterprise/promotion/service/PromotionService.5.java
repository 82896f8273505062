package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.InListIteratorAdapter;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.internal.promotion.service.report.WorkItemReport;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionChangeEventHelper;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.PromotionPreconditionException;
import com.ibm.team.enterprise.promotion.common.PromotionPreconditionOverruleException;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.build.PropertyParser;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.util.PromotionBuildUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

@SuppressWarnings("restriction")
public class PromotionService extends AbstractService implements IPromotionService {

    public static Log logger = LogFactory.getLog(PromotionService.class);

    /**
     * Raises an error only when the source build definition named by the promotion definition's
     * "team.enterprise.promotion.sourceDefinition" property is found and is an old dependency
     * build. A null handle does nothing.
     */
    private void checkForDeprecatedTemplate(IBuildDefinitionHandle promotionBuildDefinitionHandle)
        throws TeamRepositoryException {
        if (promotionBuildDefinitionHandle != null) {
            boolean foundDeprecated = false;
            try {
                IRepositoryItemService repositoryItemSvc = getService(IRepositoryItemService.class);
                IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(
                    promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
                String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
                    "com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
                String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition",
                    null);
                IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(sourceBuildDefinitionUUID), null);
                IBuildDefinition sourceBuildDefinition = (IBuildDefinition) repositoryItemSvc
                    .fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
                foundDeprecated = sourceBuildDefinition != null && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition);
            } catch (TeamRepositoryException e) {
            }
            if (foundDeprecated) {
                throw new TeamRepositoryException(com.ibm.team.enterprise.build.common.Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
            }
        }
    }
    /**
     * Promote work items directly without process enablement.
     * <p />
     * A Collect build is requested if binaries are promoted and there are buildable files to be promoted. The 
     * promotion properties <b>team.enterprise.promotion.promotedWorkitems</b> and
     * <b>team.enterprise.promotion.promotedWorkItemIds</b> are put into the build
     * request.
     * 
     * @param workItemHandles the handles of the work items to be promoted
     * @param workItems the work items to be promoted
     * @param promotionBuildDefinition the promotion build definition to be based on for the Collect build to be created
     * @param promoteBinary <code>true</code> if binary files are to be promoted; <code>false</code>
     *        otherwise.
     * @param includeWorkItemChildren whether child work items are included
     * @param operationData the additional process data for the operation, can be null
     * @param reporter the executor that buffers execution info which can be used to render HTML output, can be null
     * @param considerIgnoreChanges <code>true</code> if change ignore rules are to be applied to the
     *        filter, otherwise <code>false</code>
     * @param ignoreValidationErrorForImpactedFiles <code>true</code> to ignore validation errors for
     *        impacted files; <code>false</code> to fail validation when validation errors are present for impacted files
     * @param includeImpacted whether or not to promote impacted files
     * @param excludedImpactedFiles list of file names to exclude from being promoted for impacted files
     * @param newProperties if not null, build properties for the Collect build are used instead of the ones
     *        defined in the promotion build definition
     * @param deletedProperties properties to be deleted for the Collect build
     * @throws TeamRepositoryException thrown that is not handled by this method
     */
    private void doPromoteWorkItemsWithoutProcess(IWorkItemHandle[] workItemHandles,
        List<IWorkItem> workItems,
        IBuildDefinition promotionBuildDefinition,
        boolean promoteBinary,
        boolean includeWorkItemChildren,
        IAdditionalProcessDataParameter operationData,
        IPromotionReport reporter,
        boolean considerIgnoreChanges,
        boolean ignoreValidationErrorForImpactedFiles,
        boolean includeImpacted,
        String[] excludedImpactedFiles,
        IBuildProperty[] newProperties,
        IBuildProperty[] deletedProperties) throws TeamRepositoryException {

        // Promotes the change sets linked to the given work items from the source stream of the
        // promotion definition to its target stream, then requests a Collect build when binaries
        // are promoted and buildable files remain. In preflight only the report is filled and
        // nothing is delivered or built.
        String methodName = "doPromoteWorkItemsWithoutProcess";
        start(methodName);
        debug("promoteBinary: " + promoteBinary);
        debug("includeWorkItemChildren: " + includeWorkItemChildren);
        debug("considerIgnoreChanges: " + considerIgnoreChanges);
        debug("includeImpacted: " + includeImpacted);
        debug("excludedImpactedFiles length: " + (excludedImpactedFiles == null ? 0 : excludedImpactedFiles.length));
        // A null reporter always means a real run, because preflight is read from the reporter.
        boolean preflight = reporter != null && reporter.isPreflight();
        boolean isPromotionBuildNeeded = false;
        // This stays false until the try block finishes without an exception, so the change event
        // in the catch always reports an unsuccessful promotion.
        boolean isPromotionCompletedSuccessfully = false;
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

        String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
            "com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
        // Both the source and target definitions are found through UUID strings held in the
        // promotion definition's configuration, so the promotion definition must be fully fetched
        // before this point.
        String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null);
        IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
            UUID.valueOf(sourceBuildDefinitionUUID), null);
        IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
        IWorkspace sourceStream = (IWorkspace) (IWorkspace) repositoryItemService.fetchItem(sourceStreamHandle,
            IRepositoryItemService.COMPLETE);
        String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition",
            null);
        IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
            UUID.valueOf(targetBuildDefinitionUUID), null);
        IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
        IWorkspace targetStream = (IWorkspace) (IWorkspace) repositoryItemService.fetchItem(targetStreamHandle,
            IRepositoryItemService.COMPLETE);

        // The promotion build type is derived from the promotion build definition
        PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
        // The platform defaults to z/OS. Only an IBM i promotion build switches it, and the choice
        // changes how validation and delivered-file collection treat files.
        if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
            platform = PromotionInfo.PromotionBuildType.ibmi;
        }
        try {
            // The thread cache is set up unless "team.enterprise.promotion.noPreprocessorCache" is
            // "true". It is cleared on both the success and failure paths, so this step and those
            // clears must stay paired.
            if (!Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue(
                "team.enterprise.promotion.noPreprocessorCache", null))) {
                EnterpriseThreadCache.init();
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.promotion.common.IPromotionService");
            }
            // Get the map for work item -> change set
            ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(workItemHandles);
            IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);
            List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);
            debug("Total change sets: " + (totalChangeSets == null ? "NULL" : totalChangeSets.size()));

            // Get the filtered change sets
            List<IChangeSet> changeSets;
            List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();
            // Change sets already in the target stream are moved into deliveredChangeSets instead
            // of being dropped. Their buildable files are still added to the build further down.
            changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream,
                targetStream, deliveredChangeSets);
            debug("Change sets need to be promoted: " + (changeSets == null ? "NULL" : changeSets.size()));
            if (reporter != null) {
                reporter.reportInputs(workItemChangeSetMap, totalChangeSets, changeSets,targetStream);
            }
            List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>();
            List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
            Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
            // Buildable files linked directly to the work items are gathered before validation,
            // because validation and the build properties both need linkedBuildableFileMap.
            collectLinkedBuildableFiles(buildableFileHandles, workItemHandles, sourceStream, linkedBuildableFileMap, reporter);
            Set<IVersionableHandle> nonBuildableFileHandles = new ItemHandleAwareHashSet<IVersionableHandle>();
            // Validation fills orderedChangeSets and adds to buildableFileHandles and
            // nonBuildableFileHandles. Delivery and impacted-file collection below depend on those
            // outputs, so this call must run first.
            IStatus status = validatePromotion(changeSets.toArray(new IChangeSet[changeSets.size()]), orderedChangeSets, buildableFileHandles,
                sourceStream, targetStream, sourceBuildDefinitionHandle, promoteBinary, linkedBuildableFileMap, promotionBuildDefinition, workItemChangeSetMap,
                reporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, nonBuildableFileHandles, operationData, platform);
            debug("Validate promotion status: " + status.isOK());
            if (!status.isOK()) {
                boolean ignoreBuildMapValidationFailure=false;
                boolean checkBuildMap= false;

                // The process-data flags are read only for source-only promotion (promoteBinary
                // false) with the work-item-state parameter. Otherwise every validation failure
                // becomes a plain PromotionException.
                if (operationData != null && operationData instanceof RequireWorkItemStatesProcessDataParameter && !promoteBinary) {
                    ignoreBuildMapValidationFailure = ((RequireWorkItemStatesProcessDataParameter)operationData).reportValidationFailure();
                    checkBuildMap = ((RequireWorkItemStatesProcessDataParameter)operationData).isCheckBuildMap();
                }
                // The order sets precedence: an overrulable failure wins over the build-map
                // precondition, and that wins over the generic error.
                if (ignoreBuildMapValidationFailure && !promoteBinary) {
                    throw new PromotionPreconditionOverruleException(status.getMessage());
                }
                else if (checkBuildMap) {
                    throw new PromotionPreconditionException(status.getMessage());
                } else {
                    throw new PromotionException( status.getMessage());
        }

            }
            // Create the snapshot on the target stream
            IBaselineSet snapshot = null;
            // The snapshot is taken before delivery, so the target stream's state before the
            // promotion is kept. Preflight skips both steps and the snapshot stays null.
            if (!preflight) {
                snapshot = createSnapshot(targetStreamHandle, promotionBuildDefinition, workItemHandles, reporter);
                // Deliver the change sets
                deliverChangeSets(orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]), sourceStream, targetStream, workItemChangeSetMap,
                    reporter);
            }
            // Add the buildable files of the change sets already delivered to the target stream
            IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);
            // This call returns a new array, and impacted files are then added on top of it.
            // Reassign the result each time, or files will be lost.
            versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, targetStream, targetBuildDefinitionHandle,
                versionableHandles, platform);
            Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
            // Impacted files are collected only when binaries are promoted. The UUIDs gathered
            // into allImpactedFileUUIDs are later written as build properties.
            if (includeImpacted && promoteBinary) {
                versionableHandles = collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, sourceBuildDefinitionHandle.getItemId(), versionableHandles, nonBuildableFileHandles, sourceStream, reporter);
            }
            if(reporter != null){
                reporter.reportPromotingBuildableFiles(Arrays.asList(versionableHandles));
            }
            debug("Number of buildable files: " + (versionableHandles == null ? "NULL" : versionableHandles.length));
            // Without buildable files no build is requested, even when promoteBinary is true. The
            // promotion event is then raised here, since no build will raise it.
            isPromotionBuildNeeded = promoteBinary && versionableHandles.length > 0;
            if (isPromotionBuildNeeded) {
                if (preflight) {
					// Preflight builds the same linked and impacted properties as a real run, but
					// only as a map inside the PromotionInfo sent to the reporter. The reporter is
					// surely non-null here, because preflight requires it.
					Map<String, String> promotionBuildProperties = new HashMap<String, String>();
					saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap);
					Util.addBuildPropertiesToMap(
							saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap),
							promotionBuildProperties);
					if (includeImpacted) {
						Util.addBuildPropertiesToMap(
								saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs),
								promotionBuildProperties);
					}
					PromotionInfo promotionInfo = generatePromotionInfo(
							versionableHandles, sourceBuildDefinitionHandle,
							targetBuildDefinitionHandle, promotionBuildProperties);
					reporter.reportPromotingOutputs(promotionInfo);
                } else {
                // Kick off Collect build
				List<IBuildProperty> additionalProperties = new ArrayList<IBuildProperty>(20);
					// When newProperties is supplied it fully replaces the definition's own
					// properties rather than merging with them. The promotion-specific properties
					// below are always added after either source.
					if (newProperties != null) {
						for (IBuildProperty property : newProperties) {
							additionalProperties.add(property);
						}
					} else {
						additionalProperties.addAll(promotionBuildDefinition
								.getProperties());
					}
					additionalProperties.add(BuildItemFactory.createBuildProperty(
							"team.enterprise.promotion.workitemPromotion", Boolean.TRUE.toString()));
					additionalProperties.add(BuildItemFactory.createBuildProperty(
							"team.enterprise.promotion.promotedWorkitems",
							PropertyParser.toString(workItemHandles)));
					additionalProperties.add(BuildItemFactory.createBuildProperty(
							"team.enterprise.promotion.promotedWorkItemIds",
							PropertyParser.toString(workItems)));
                additionalProperties.addAll(Util.convertBuildableFilesToProperties(versionableHandles, "team.enterprise.promotion.buildableFileList"));
                additionalProperties.addAll(saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap));
                if (includeImpacted) {
                    additionalProperties.addAll(saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs));
                }
                if (reporter != null){
                    // The report data is cast to IWorkItem, so any reporter used on a real run
                    // must return the summary work item from getReportData.
                    IWorkItem summaryWorkItem = (IWorkItem)reporter.getReportData();
								additionalProperties.add(BuildItemFactory.createBuildProperty(
										"team.enterprise.promotion.summaryWorkItem", summaryWorkItem.getItemId()
												.getUuidValue()));
								additionalProperties.add(BuildItemFactory.createBuildProperty(
										"team.enterprise.promotion.summaryWorkItemId",
										String.valueOf(summaryWorkItem.getId())));
                }
							additionalProperties
									.add(BuildItemFactory.createBuildProperty(
											"team.enterprise.promotion.promotionUserUUID",
											getAuthenticatedContributor()
													.getItemId()
													.getUuidValue()));
                if (snapshot != null) {
								additionalProperties.add(BuildItemFactory.createBuildProperty(
										"team.enterprise.promotion.snapshotUUID", snapshot.getItemId()
												.getUuidValue()));
                }
                IBuildRequest request = requestBuild(promotionBuildDefinition, additionalProperties.toArray(
                    new IBuildProperty[additionalProperties.size()]), deletedProperties);
                // A null request is treated as a failure, so the catch block still clears the
                // cache and, because a build was needed, sends no change event.
                if (request == null) {
                    throw new TeamRepositoryException(Messages.PromotionService_Message_50E);
                } else if (reporter != null) {
                    ((WorkItemReport)reporter).reportOutputs(request.getBuildResult());
                }
            }
            } else if (!preflight){
                // Follow-ups are allowed only when no build is needed on a real run. This line
                // assumes operationData is non-null in that case.
                operationData.setCanRunFollowUps(true);
            }
        } catch (Throwable e) {
            EnterpriseThreadCache.clear();
            /*
             * create the event if preflight or not rebuild
             */
            try {
                // When a Collect build was requested, the event is left to that build, so none is
                // created here.
                if (preflight || !isPromotionBuildNeeded) {
                    int[] workItemIds = new int[workItems.size()];
                    for (int i = 0; i < workItems.size(); i++) {
                        workItemIds[i] = workItems.get(i).getId();
                    }
                    PromotionChangeEventHelper.createPromotionChangeEvent(promotionBuildDefinition, workItemIds,
                        preflight, isPromotionCompletedSuccessfully, true, null, getService(IChangeEventService.class));
                }
            } catch (Exception e1) {
                logger.warn("An error occurred while creating promotion change event", e1);
            }
            throw e;
        }
        isPromotionCompletedSuccessfully = true;
        EnterpriseThreadCache.clear();
        /*
         * create the event if preflight or not rebuild
         */
        try {
            // This is the success path of the same rule: the event is raised now only for
            // preflight or when no build follows.
            if (preflight || !isPromotionBuildNeeded) {
                int[] workItemIds = new int[workItems.size()];
                for (int i = 0; i < workItems.size(); i++) {
                    workItemIds[i] = workItems.get(i).getId();
                }
                PromotionChangeEventHelper.createPromotionChangeEvent(promotionBuildDefinition, workItemIds, preflight,
                    isPromotionCompletedSuccessfully, true, null, getService(IChangeEventService.class));
            }
        } catch (Exception e) {
            logger.warn("An error occurred while creating promotion change event", e);
        }
        finish(methodName);
    }

    /**
     * Query the build map for a set of UUIDs. It will return a IDataPage with two
     * columned data : UUID and SCMLocation
     *
     * @param uuids
     * the set of UUIDs for query
     *
     * @param buildDefinition
     * the build definition to query for scope
     * @return IDataPage
     * @throws TeamRepositoryException
     * when exceptions return
     */
    private IDataQueryPage queryForUUIDPaths(Set<UUID> uuids, UUID buildDefinition) throws TeamRepositoryException {
        // Returns rows of (buildable file UUID, SCM location) from build-map entries for the given
        // build definition that are neither temporary nor archived.
        BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate filter = model.temporary()._isFalse()._and(model.archived()._isFalse()._and(
            model.buildDefinition().itemId()._eq(query.newUUIDArg())));
        // More than 100 UUIDs switch to a large-list predicate fed by an iterator, so the query is
        // not limited by the size of an inline IN list. Up to 100 are passed inline.
        if (uuids.size() > 100) {
            filter = filter._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter(
                uuids.iterator())));
        } else {
            filter = filter._and(model.buildableFile().itemId()._in(uuids.toArray(new UUID[0])));
        }
        query.filter(filter);
        query.select(model.buildableFile().itemId(), model.self().SCMLocation());
        // The build definition UUID fills the single UUID argument, and the page size is 512 rows.
        return getService(IQueryService.class).queryData(query, new Object[] { buildDefinition }, 512);
    }

    /**
     * Reads the project's resultWorkItem configuration and returns a WorkItemReport, or null when
     * disable="true". If there are several matching elements, the last one wins. If there is no
     * configuration, a report is created with null type and filed-against values.
     */
    private IPromotionReport createWorkItemReport(IProjectArea projectArea) throws TeamRepositoryException{
        WorkItemReport report = null;
        boolean disable = false;
        String resultWorkItemType = null;
        String resultWorkItemFiledAgainst = null;

        IProcessServerService service = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = service.getServerProcess(projectArea);
        IProcessConfigurationData data = serverProcess.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.promotion.resultWorkItem");
        if (data != null) {
            IProcessConfigurationElement[] elements = data.getElements();
            for (int i = 0; i < elements.length; i++) {
                IProcessConfigurationElement element = elements[i];

                if ("resultWorkItem".equals(element.getName())) {
                    disable = Boolean.parseBoolean( element.getAttribute("disable"));
                    resultWorkItemType = element.getAttribute("workItemTypeId");
                    resultWorkItemFiledAgainst = element.getAttribute("workItemFiledAgainst");
                }
            }

        }

        if (!disable) {
            report = new WorkItemReport(projectArea, getService(IWorkItemServer.class), getService(ILinkService.class),
                getService(IRepositoryItemService.class), getService(IImpersonationService.class), getAuthenticatedContributor()
                , resultWorkItemType, resultWorkItemFiledAgainst, true);
        }
        return report;
    }
}

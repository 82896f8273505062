package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.InListIteratorAdapter;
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
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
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
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.net.URI;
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

/**
 * Server-side promotion service. Moves work items' change sets from a source stream to a target
 * stream and may then request a promotion build for the affected buildable files.
 */
public class PromotionService extends AbstractService implements IPromotionService {

	public static Log logger = LogFactory.getLog(PromotionService.class);

	/**
	 * Promotes work items without process checks. Validation failure is thrown as one of three
	 * exception types. On every exit it clears the thread cache. A promotion change event is
	 * recorded here only for preflight or when no build is requested; otherwise the build records
	 * it.
	 */
	private void doPromoteWorkItemsWithoutProcess(IWorkItemHandle[] workItemHandles,
			List<IWorkItem> workItems,
			IBuildDefinition promotionBuildDefinition, boolean promoteBinary,
			boolean includeWorkItemChildren,
			IAdditionalProcessDataParameter operationData,
			IPromotionReport reporter, boolean considerIgnoreChanges,
			boolean ignoreValidationErrorForImpactedFiles,
			boolean includeImpacted, String[] excludedImpactedFiles,
			String snapshotName, IBuildProperty[] newProperties,
			IBuildProperty[] deletedProperties) throws TeamRepositoryException {

		String methodName = "doPromoteWorkItemsWithoutProcess";
		start(methodName);

		debug("promoteBinary: " + promoteBinary);
		debug("includeWorkItemChildren: " + includeWorkItemChildren);
		debug("considerIgnoreChanges: " + considerIgnoreChanges);
		debug("includeImpacted: " + includeImpacted);
		debug("excludedImpactedFiles length: "
				+ (excludedImpactedFiles == null ? 0 : excludedImpactedFiles.length));

		// A null reporter is never treated as preflight, so without a reporter the snapshot and
		// delivery always happen.
		boolean preflight = reporter != null && reporter.isPreflight();
		boolean isPromotionBuildNeeded = false;
		boolean isPromotionCompletedSuccessfully = false;
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// get source stream and build definition from promotion build
		// definition
		String promotionElementId = PromotionBuildPropertyFactory
				.getInstance().resolvePropertyId(
						"com.ibm.team.enterprise.promotion.build",
						promotionBuildDefinition);
		// The source and target definition UUIDs come from the promotion build's configuration.
		// UUID.valueOf is given the value unchecked, so the definition must carry both properties.
		String sourceBuildDefinitionUUID = promotionBuildDefinition
				.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.sourceDefinition",
						null);

		IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID),
						null);
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(
				sourceBuildDefinitionUUID, repositoryItemService);

		IWorkspace sourceStream = (IWorkspace) repositoryItemService
				.fetchItem(sourceStreamHandle,
						IRepositoryItemService.COMPLETE);
		// get target stream and build definition from promotion build
		// definition
		String targetBuildDefinitionUUID = promotionBuildDefinition
				.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.targetDefinition",
						null);
		IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID),
						null);
		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(
				targetBuildDefinitionUUID, repositoryItemService);
		IWorkspace targetStream = (IWorkspace) repositoryItemService
				.fetchItem(targetStreamHandle,
						IRepositoryItemService.COMPLETE);
		/*
		 * start MORE debug if build definition needs it
		 */
		String debug = promotionBuildDefinition.getPropertyValue(
				"team.enterprise.promotion.moreDebug", null);
		// Any value for moreDebug turns on extra logging, even "false"; only the property's
		// absence leaves it off.
		if (debug != null){
			setIsMoreDebug(true);
			logger.warn("\n **** beginning of promotion **** \n");
		}
		// The platform defaults to z/OS and changes only for IBM i promotion builds. It is passed
		// to validation and to the collection of files from delivered change sets.
		PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;  // default ZOS behavior
		// This null check comes too late to matter, because the definition was already
		// dereferenced above.
		if (promotionBuildDefinition != null
				&& PromotionBuildUtil
						.isIBMiPromotionBuild(promotionBuildDefinition)) {
			/*
			 * if it is an IBMi Promotion Build, change the platform 
			 */
			platform = PromotionInfo.PromotionBuildType.ibmi;
		}
	
		try {
			// The cache is set up unless noPreprocessorCache parses as true. A missing property
			// parses as false, so the cache is on by default.
			if (!Boolean.parseBoolean(promotionBuildDefinition
					.getPropertyValue(
							"team.enterprise.promotion.noPreprocessorCache",
							null))) {
				EnterpriseThreadCache.init();
				EnterpriseThreadCache
						.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
				EnterpriseThreadCache
						.enableSubcache("com.ibm.team.enterprise.promotion.common.IPromotionService");
			}

			/*
			 * Calculate input work items and change sets
			 */
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(workItemHandles);
			IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);
			// get full change sets
			List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);
			debug("Total change sets: " + (totalChangeSets == null ? "NULL" : totalChangeSets.size()));
			// filter out all change sets that already delivered
			List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();
			// Change sets already in the target stream go into deliveredChangeSets and are left
			// out of validation and delivery. Their buildable files are still picked up after
			// delivery.
			List<IChangeSet> changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream, targetStream, deliveredChangeSets);
			debug("Change sets need to be promoted: " + (changeSets == null ? "NULL" :changeSets.size()));
			
			if ( reporter != null) {
				// set work item report inputs
				reporter.reportInputs(workItemChangeSetMap, totalChangeSets, changeSets, targetStream);
			}
			List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>();
			// collect current buildable files
			List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
			Map<UUID,IVersionable> linkedBuildableFileMap = new HashMap<UUID,IVersionable>();
			// Files linked to the work items are collected first, so validation sees them together
			// with the change-set files.
			collectLinkedBuildableFiles(buildableFileHandles,workItemHandles,sourceStream,linkedBuildableFileMap,reporter);
			Set<IVersionableHandle> nonBuildableFileHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IVersionableHandle>();
			Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
			// validate and get ordered change-sets
			IStatus status = validatePromotion(changeSets.toArray(new IChangeSet[changeSets.size()]),
															  orderedChangeSets,
															  buildableFileHandles, 
															  sourceStream, 
															  targetStream, 
															  sourceBuildDefinitionHandle, 
															  promoteBinary, 
															  linkedBuildableFileMap, 
															  promotionBuildDefinition, 
															  workItemChangeSetMap, 
															  reporter, 
															  considerIgnoreChanges,
															  ignoreValidationErrorForImpactedFiles, 
															  nonBuildableFileHandles, 
															  operationData,
															  platform, 
															  totalChangeSetHandles, 
															  allImpactedFileUUIDs,
															  excludedImpactedFiles,
															  includeImpacted);
			// Validation also fills orderedChangeSets, nonBuildableFileHandles and
			// allImpactedFileUUIDs. The later steps depend on these outputs.
			debug("Validate promotion status: " + status.isOK());
			boolean ignoreBuildMapValidationFailure=false;
			boolean checkBuildMap=false;			
			// The exception type tells the caller how to treat the failure. An overrule exception
			// is used only for source promotion when the process parameter asks to report the
			// failure. A precondition exception is used when the build map check is on. Otherwise
			// a plain PromotionException is thrown.
			if ( ! status.isOK() ) {
				if ( operationData != null ) {
					if( operationData instanceof RequireWorkItemStatesProcessDataParameter && ! promoteBinary) {
						ignoreBuildMapValidationFailure = ((RequireWorkItemStatesProcessDataParameter) operationData)
								.reportValidationFailure();
						checkBuildMap = ((RequireWorkItemStatesProcessDataParameter) operationData)
								.isCheckBuildMap();
						
					}
				}
				if ( ignoreBuildMapValidationFailure && (!promoteBinary) ) {
					throw new PromotionPreconditionOverruleException(status.getMessage());
				}
				// throw exception with the problem
				else if (checkBuildMap) {
					throw new PromotionPreconditionException(status.getMessage());
				} else {
					throw new PromotionException(status.getMessage());
				}
			}			
			IBaselineSet snapshot = null;
			// Preflight only reports. No snapshot is created and nothing is delivered, so the
			// snapshot stays null.
			if ( ! preflight ) {
				/*
				 * if not preflight, we will create snapshot and deliver change-sets to the target stream.
				 */
				snapshot = createSnapshot(targetStreamHandle, promotionBuildDefinition,
						workItemHandles, snapshotName, reporter);
				
				// deliver change-sets to the target stream
				deliverChangeSets(orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]), 
						                   sourceStream,
										            targetStream, 
										            workItemChangeSetMap, 
										            reporter);	
			}
			// add buildable files from the delivered change sets in the target stream
			IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);	
			// The method returns a new array that adds files from the already-delivered change
			// sets. Only the returned value should be used from here on.
			versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, 
																			  targetStream, 
																			  targetBuildDefinitionHandle, 
																			  versionableHandles,
																			  platform);
				
			
			
			// Only binary promotion reports a file list; source promotion reports null.
			if (reporter != null) {
				if (promoteBinary) {
					reporter.reportPromotingBuildableFiles(Arrays.asList(versionableHandles));
				} else {
					reporter.reportPromotingBuildableFiles(null);
				}
			}
			debug("Number of buildable files: "
					+ (versionableHandles == null ? "NULL" : versionableHandles.length));

			// A build is requested only for binary promotion with at least one buildable file. In
			// every other case the change event is created below instead.
			isPromotionBuildNeeded = promoteBinary
					&& versionableHandles.length > 0;

			if (isPromotionBuildNeeded) {
				if (preflight) {
					Map<String, String> promotionBuildProperties = new HashMap<String, String>();
					// The return value of this call is discarded. The same call is made again on
					// the next line, and that result is the one used.
					saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap);
					// In preflight the build properties are only gathered into a map for the
					// reported PromotionInfo. No build request is made.
					Util.addBuildPropertiesToMap(saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap),
												 promotionBuildProperties);
					if ( includeImpacted ) {
						Util.addBuildPropertiesToMap(saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs),
												 	 promotionBuildProperties);
					}
					boolean avoidUnnecessaryTemporaryBuildmaps = canAvoidUnnecessaryTemporaryBuildmaps(preflight, promotionBuildDefinition.getProperties()); 
					PromotionInfo promotionInfo = generatePromotionInfo(versionableHandles,
																	    sourceBuildDefinitionHandle, 
																	    targetBuildDefinitionHandle,
																	    promotionBuildProperties,
																	    avoidUnnecessaryTemporaryBuildmaps);
					reporter.reportPromotingOutputs(promotionInfo);

				} else {
					List<IBuildProperty> additionalProperties = new ArrayList<IBuildProperty>(20);
					
					// Caller-supplied properties replace the definition's own properties; they are
					// not merged.
					if (newProperties != null) {
						for (IBuildProperty property : newProperties) {
							additionalProperties.add(property);
						}						
					} else {
						// add build definition properties as additionalProperties
						additionalProperties.addAll(promotionBuildDefinition.getProperties());
					}
					
					// set build property to indicate this is a promotion build
					// and its workitems
					additionalProperties
							.add(BuildItemFactory.createBuildProperty(
									"team.enterprise.promotion.workitemPromotion",
									"true"));
					additionalProperties.add(BuildItemFactory
							.createBuildProperty(
									"team.enterprise.promotion.promotedWorkitems",
									PropertyParser.toString(workItemHandles)));
					additionalProperties.add(BuildItemFactory
							.createBuildProperty(
									"team.enterprise.promotion.promotedWorkItemIds",
									PropertyParser.toString(workItems)));
					additionalProperties.addAll(Util
							.convertBuildableFilesToProperties(
									versionableHandles,
									"team.enterprise.promotion.buildableFileList"));
					additionalProperties.addAll(saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap));
					if ( includeImpacted ) {
						additionalProperties.addAll(saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs));
					}
					// Set the reference of the promotion summary work item if
					// available
					if (reporter != null) {
						// This assumes the report data of a non-null reporter is a work item. A
						// different type would raise a ClassCastException here.
						IWorkItem summaryWorkItem = (IWorkItem) reporter
								.getReportData();
						additionalProperties
								.add(BuildItemFactory
										.createBuildProperty(
												"team.enterprise.promotion.summaryWorkItem",
												summaryWorkItem.getItemId()
														.getUuidValue()));
						additionalProperties
								.add(BuildItemFactory
										.createBuildProperty(
												"team.enterprise.promotion.summaryWorkItemId",
												String.valueOf(summaryWorkItem
														.getId())));
					}
					additionalProperties.add(BuildItemFactory
							.createBuildProperty(
									"team.enterprise.promotion.promotionUserUUID",
									getAuthenticatedContributor()
											.getItemId().getUuidValue()));

					// Set the reference of the promotion snapshot
					if ( snapshot != null ) {
						additionalProperties.add(BuildItemFactory
								.createBuildProperty(
										"team.enterprise.promotion.snapshotUUID", snapshot
												.getItemId().getUuidValue()));
					}

					// create build request
					IBuildRequest request = requestBuild(promotionBuildDefinition,
							additionalProperties
									.toArray(new IBuildProperty[additionalProperties
											.size()]),
							deletedProperties);
					// A null request is treated as a failure. It goes through the catch block, so
					// the change event is still attempted.
					if (request == null) {
						throw new TeamRepositoryException(
								Messages.PromotionService_Message_50E);
					}
					if (reporter != null) {
						((WorkItemReport) reporter).reportOutputs(request
								.getBuildResult());
					}
				}
			} else {
				// Follow-up operations are allowed only after a real, non-preflight promotion that
				// needs no build.
				if (!preflight && operationData != null) {
					operationData.setCanRunFollowUps(true);
				}
			}
		} catch (Throwable e) {
			EnterpriseThreadCache.clear();
			try {
				// Add a promotion change event if doing preflight or if no
				// build is started. If starting
				// a build the promotion change event will be created at the end
				// of the build
				if (preflight || !isPromotionBuildNeeded) {
					int[] workItemIds = new int[workItems.size()];

					for (int i = 0; i < workItems.size(); i++) {
						workItemIds[i] = workItems.get(i).getId();
					}
					PromotionChangeEventHelper
							.createPromotionChangeEvent(
									promotionBuildDefinition, workItemIds,
									preflight,
									isPromotionCompletedSuccessfully, 
									true,
									null,
									(IChangeEventService) getService(IChangeEventService.class));
				}
			} catch (Exception ex) {
				logger.warn("An error occurred while creating promotion change event",
						ex);
			}
			throw e;
		}
		// This is set only after the try block completes without error, so the event below reports
		// success.
		isPromotionCompletedSuccessfully = true;
		
		EnterpriseThreadCache.clear();
		try {
			// Add a promotion change event if doing preflight or if no build is
			// started. If starting
			// a build the promotion change event will be created at the end of
			// the build
			if (preflight || !isPromotionBuildNeeded) {
				int[] workItemIds = new int[workItems.size()];
				for (int i = 0; i < workItems.size(); i++) {
					workItemIds[i] = workItems.get(i).getId();
				}
				
				PromotionChangeEventHelper.createPromotionChangeEvent(
						promotionBuildDefinition, workItemIds, preflight,
						isPromotionCompletedSuccessfully, 
						true,
						null,
						(IChangeEventService) getService(IChangeEventService.class));
			}
		} catch (Exception e) {
			logger.warn(
					"An error occurred while creating promotion change event",
					e);
		}


		if ( isMoreDebug() ) {
			moreDebug("\n **** end of promotion **** \n");		
		}
		finish(methodName);
	}
	
	/**
	 * Returns the first page of buildable-file ids and SCM locations from build maps of one build
	 * definition. Temporary and archived maps are excluded. The definition UUID fills the single
	 * query argument.
	 */
	private  IDataQueryPage queryForUUIDPaths(Set<UUID> uuids, UUID buildDefinition) throws TeamRepositoryException {
	    IDataQueryPage page;
	    BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
	    IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
	    IPredicate p = model.temporary()._isFalse()._and(model.archived()._isFalse()._and(model.buildDefinition().itemId()._eq(query.newUUIDArg())));
	    // More than 100 ids use the large-list predicate fed by an iterator, and 100 or fewer use
	    // a plain IN array. An empty set goes through the IN branch with no values.
	    if ( uuids.size() > 100)
	        p = p._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter(uuids.iterator())));
	    else    
	        p = p._and(model.buildableFile().itemId()._in((UUID[])uuids.toArray(new UUID[0])));
	    query.filter(p);
	    query.select(model.buildableFile().itemId(), model.self().SCMLocation());
	    // Only the first page, with up to 512 rows, is fetched here. Later pages must be requested
	    // by the caller.
	    page = ((IQueryService)getService(IQueryService.class)).queryData(query, new Object[] { buildDefinition }, 512);
	    return page;
	}
		
	/**
	 * Creates the work item report that collects the promotion outputs,
	 * unless the result work item is disabled in the project configuration.
	 * 
	 * @param projectArea
	 *            the project area.
	 * @return the work item report to collect the outputs, or null if disabled.
	 * @throws TeamRepositoryException
	 */
	private IPromotionReport createWorkItemReport(IProjectArea projectArea)
			throws TeamRepositoryException {
		WorkItemReport workItemReport = null;
		boolean disable = false;
		String resultWorkItemType = null;
		String resultWorkItemFiledAgainst = null;
		
		IProcessServerService processServerService = (IProcessServerService)getService(IProcessServerService.class);
		IServerProcess serverProcess = processServerService.getServerProcess(projectArea);
		
		IProcessConfigurationData configPropData = serverProcess.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.promotion.resultWorkItem");
		if (configPropData != null) {
			IProcessConfigurationElement [] configElementArray = configPropData.getElements();
			// If there are several resultWorkItem elements, the last one decides all three values.
			for (int i = 0; i < configElementArray.length; ++i) {
				IProcessConfigurationElement element = configElementArray[i];
				if ("resultWorkItem".equals(element.getName())) {
					disable = Boolean.parseBoolean(element.getAttribute("disable"));
					resultWorkItemType = element.getAttribute("workItemTypeId");
					resultWorkItemFiledAgainst = element.getAttribute("workItemFiledAgainst");
				}
			}
		}
		// Without a configuration, disable stays false, so a report is created with null type and
		// filed-against values.
		if (!disable) {
			workItemReport = new WorkItemReport(projectArea,
					(IWorkItemServer) getService(IWorkItemServer.class),
					(ILinkService) getService(ILinkService.class),
					(IRepositoryItemService) getService(IRepositoryItemService.class),
					(IImpersonationService) getService(IImpersonationService.class),
					getAuthenticatedContributor(),
					resultWorkItemType, resultWorkItemFiledAgainst, true);
		}
		return workItemReport;
	}

	private void collectLinkedBuildableFiles(
			List<IVersionableHandle> buildableFileHandles,
			IWorkItemHandle[] workItemHandles, IWorkspace sourceStream, 
			Map<UUID, IVersionable> linkedBuildableFileMap, IPromotionReport reporter) throws TeamRepositoryException {
		
		String methodName = "collectLinkedBuildableFiles";
		start(methodName);
		// The set starts with the handles the caller passed in, so a file already in the list is
		// never added twice. Handle-aware equality compares item ids, not object identity.
		Set<IVersionableHandle> allVersionables = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IVersionableHandle>(buildableFileHandles);
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			IReference reference = IReferenceFactory.INSTANCE
					.createReferenceToItem(workItemHandle);
			ILink[] links = ((ILinkService) getService(ILinkService.class))
					.findAuditableLinksByNameByEndpoint(
							"com.ibm.team.workitem.linktype.relatedartifact", reference);
			List<IVersionableHandle> linkBuildableFiles = new ArrayList<IVersionableHandle>(
					links.length);
			for (ILink link : links) {
				IReference linkReference = link.getTargetRef();
				// Only URI references are followed. Links to items are ignored.
				if (linkReference.isURIReference()) {
					URI uri = ((IURIReference) linkReference).getURI();
					IVersionableHandle bf = getBuildableFileFromURI(uri, sourceStream);
					if (bf != null) {
						// add returns false for duplicates, so each file is appended and reported
						// only once. This holds even when several work items link to it.
						if ( allVersionables.add(bf)) { // unique list of files
							if ( isMoreDebug() ) moreDebug("allVersionables.add : " 
																			   + bf.getItemId().getUuidValue());
							buildableFileHandles.add(bf);
							/*
							 * Keep the linked versionables for later use when building properties.
							 */
							if ( bf instanceof IVersionable) {
								linkedBuildableFileMap
										.put(bf.getItemId(), (IVersionable) bf);
							}
							
							if ( reporter != null && reporter.isPreflight()) {
								reporter.reportBuildableFileWorkItemInfo(bf, workItemHandle);
							}							
						}
					}
				}
			}
		}
		finish(methodName);
    }

}

package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.automation.common.internal.summary.NodeFactory;
import com.ibm.team.enterprise.automation.common.summary.IAdditionalOutputsNode;
import com.ibm.team.enterprise.automation.common.summary.INode;
import com.ibm.team.enterprise.automation.common.summary.ISummaryNode;
import com.ibm.team.enterprise.automation.common.summary.IWorkItemNode;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.promotion.service.report.SummaryPromotionReport;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.util.PromotionBuildUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IScmService;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class PromotionService extends AbstractService implements IPromotionService {

	/** Logger instance */
	public static Log logger = LogFactory.getLog(PromotionService.class);

	public String getWorkItemPromotionSummary2(IWorkItemHandle[] workItemHandles, boolean includeChildren, boolean includeImpacted,
			final String[] excludedImpactedFiles, IBuildDefinition promotionBuildDefinition) throws TeamRepositoryException {
		try {
			// The thread cache is enabled unless the build definition sets noPreprocessorCache to
			// "true"; any other value, including a missing property, leaves caching on.
			if (promotionBuildDefinition != null
					&& !Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null))) { //$NON-NLS-1$
				EnterpriseThreadCache.init();
				EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService"); //$NON-NLS-1$
				EnterpriseThreadCache.enableSubcache(IPromotionService.class.getCanonicalName());
			}
			ISummaryNode summaryNode = NodeFactory.getInstance().createSummaryNode();

			// Impacted outputs are only added when requested and a build definition is present;
			// the source definition UUID is read from the promotion configuration element.
			if (includeImpacted && promotionBuildDefinition != null) {
				PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
				if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
					platform = PromotionInfo.PromotionBuildType.ibmi;
				}
				Set<UUID> impactedFiles = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition,
						platform);
				// An empty impacted set skips the query and leaves no additional outputs node in
				// the summary.
				if (impactedFiles.size() > 0) {
					// The output label format depends on the build template id, not on the
					// platform value computed above.
					boolean isIBMi = "com.ibm.team.enterprise.promotion.ibmi" //$NON-NLS-1$
							.equals(promotionBuildDefinition.getPropertyValue("com.ibm.team.build.internal.template.id", "")); //$NON-NLS-1$ //$NON-NLS-2$
					String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
							"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
					String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
							"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
					IAdditionalOutputsNode node = NodeFactory.getInstance().createAdditionalOutputsNode(summaryNode);
					IDataQueryPage results = queryForImpactedOutputs(UUID.valueOf(sourceBuildDefinitionUUID), impactedFiles);
					// page through all query results
					do {
						for (int i = 0; i < results.getSize(); i++) {
							String path = results.getRow(i).getString(0);
							String file = results.getRow(i).getString(1);
							String type = results.getRow(i).getString(2);
							if (isIBMi) {
								// IBM i outputs are shown as path/file OBJTYPE(type), for example
								// LIB/PGM1 OBJTYPE(*PGM).
								NodeFactory.getInstance().createOutputNode(node, path + '/' + file + " OBJTYPE(" + type + ')'); //$NON-NLS-1$
							} else {
								// Other outputs are shown in data set member form, for example
								// HLQ.LOAD(PGM1).
								NodeFactory.getInstance().createOutputNode(node, path + '(' + file + ')');
							}
						}
						if (!results.hasNext())
							break;
						results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(),
								results.getNextStartPosition(), 512);
					} while (true);
				}
			}

			Set<IWorkItemHandle> workItemHandleSet = new ItemHandleAwareHashSet();
			List<IWorkItem> workItems = null;

			// Without children, the work items are resolved in one batch and reused later; with
			// children, the recursion fills workItemHandleSet and workItems stays null until it is
			// resolved below.
			if (!includeChildren) {

				workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles),
						IWorkItem.SMALL_PROFILE, null);

				for (IWorkItem workItem : workItems) {
					workItemHandleSet.add(workItem);
					IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(summaryNode, workItem);

					List<IChangeSet> changeSets = getChangeSets(workItem);

					for (IChangeSet changeSet : changeSets) {
						NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
					}
				}
			} else {

				recursivelyCollectChildren(workItemHandles, summaryNode, workItemHandleSet);

			}

			// Failures while gathering linked buildable files are logged and swallowed, so the
			// summary still returns the work item and change set nodes built above.
			try {
				IWorkItemHandle[] allWorkItemHandles = workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);

				String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
						"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
				String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
				IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

				IWorkspace sourceStream = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);

				Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
				List<IVersionableHandle> buildableFileList = new ArrayList<IVersionableHandle>(linkedBuildableFileMap.size());
				SummaryPromotionReport summaryPromotionReport = new SummaryPromotionReport();

				// Resolves the full collected set, which includes descendants, when the recursive
				// branch was taken.
				if (workItems == null) {
					workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(
							Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
				}

				summaryPromotionReport.reportInputs(workItems);
				collectLinkedBuildableFiles(buildableFileList, allWorkItemHandles, sourceStream, linkedBuildableFileMap, summaryPromotionReport);

				// Each linked file is attached under every summary node for the work item it is
				// linked to, because one work item can appear in several places in the tree.
				if (linkedBuildableFileMap.size() > 0) {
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

			// Top-level nodes are ordered by label so the XML output is stable regardless of the
			// order the work items were resolved in.
			Collections.sort(summaryNode.getChildren(), new Comparator<INode>() {
				public int compare(INode o1, INode o2) {
					return o1.getLabel().compareTo(o2.getLabel());
				}
			});

			String xmlContent = null;
			try {
				xmlContent = NodeFactory.getInstance().toXML(summaryNode);
			} catch (Exception e) {
				// Any serialisation failure is rethrown as TeamRepositoryException, so callers
				// only need to handle the declared exception type.
				throw new TeamRepositoryException(e);
			}

			return xmlContent;
		} finally {
			// Runs on every exit, including exceptions, so a cache started above never outlives
			// this call; calling it when the cache was never initialised is part of the normal
			// path when preprocessor caching is turned off.
			EnterpriseThreadCache.clear();
		}
	}

	/**
	 * Computes the UUIDs of files impacted by the given work items' change sets. Change sets
	 * already present in the target stream are split off as delivered, so their files are gathered
	 * from the target side instead of the source side.
	 */
	private Set<UUID> doGetImpactedFileUUIDs(IWorkItemHandle[] workItemHandles, boolean includeChildren, final String[] excludedImpactedFiles,
			IBuildDefinition promotionBuildDefinition, final PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {
		IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeChildren);

		String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
				"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
				"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
		IWorkspace sourceStream = (IWorkspace) repositoryItemService.fetchItem(sourceStreamHandle, IRepositoryItemService.COMPLETE);

		// fetch the target stream
		String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
				"team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$
		IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
				UUID.valueOf(targetBuildDefinitionUUID), null);
		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
		IWorkspace targetStream = (IWorkspace) repositoryItemService.fetchItem(targetStreamHandle, IRepositoryItemService.COMPLETE);

		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);

		IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);

		List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);

		List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();
		// deliveredChangeSets is filled as an output parameter; the returned list holds only the
		// change sets still to promote.
		List<IChangeSet> changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream,
				targetStream, deliveredChangeSets);

		List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
		Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
		collectLinkedBuildableFiles(buildableFileHandles, allWorkItemHandles, sourceStream, linkedBuildableFileMap, null);

		// Change sets are put in an order against the source and target streams before buildable
		// files are collected, because later states of a file depend on that order.
		IChangeSet[] orderedChangeSets = syncChangeSets(changeSets.toArray(new IChangeSet[changeSets.size()]), sourceStream, targetStream);

		Map<UUID, IVersionable> sourceStreamLatestStateMap = new HashMap<UUID, IVersionable>();

		Set<IVersionableHandle> nonBuildableFileHandles = new ItemHandleAwareHashSet();
		buildableFileHandles.addAll(collectBuildableFiles(orderedChangeSets, sourceStream, sourceStreamLatestStateMap, nonBuildableFileHandles, null,
				platform));

		IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);
		// Adds buildable files from already delivered change sets, looked up in the target stream
		// and target build definition.
		versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, targetStream, targetBuildDefinitionHandle,
				versionableHandles, platform);
		Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
		collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, UUID.valueOf(sourceBuildDefinitionUUID),
				versionableHandles, nonBuildableFileHandles, sourceStream, null);
		return allImpactedFileUUIDs;
	}

	public String getImpactedFiles(IWorkItemHandle[] workItemHandles, boolean includeChildren, final String[] excludedImpactedFiles,
			IBuildDefinition promotionBuildDefinition) throws TeamRepositoryException {
		try {
			// Same caching rule as the summary method: only a property value of "true" turns the
			// thread cache off.
			if (promotionBuildDefinition != null
					&& !Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null))) { //$NON-NLS-1$
				EnterpriseThreadCache.init();
				EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService"); //$NON-NLS-1$
				EnterpriseThreadCache.enableSubcache(IPromotionService.class.getCanonicalName());
			}

			PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
			if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
				platform = PromotionInfo.PromotionBuildType.ibmi;
			}

			Set<UUID> allImpactedFileUUIDs = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition,
					platform);

			JSONArray array = new JSONArray();
			if (allImpactedFileUUIDs.size() > 0) {
				String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
						"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
				String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
				IDataQueryPage results = queryForUUIDPaths(allImpactedFileUUIDs, UUID.valueOf(sourceBuildDefinitionUUID));
				// page through all query results
				do {
					for (int i = 0; i < results.getSize(); i++) {
						UUID uuid = results.getRow(i).getUUID(0);
						String path = results.getRow(i).getString(1);
						// Rows with a missing UUID or an empty path are dropped from the JSON
						// result.
						if (uuid != null && path != null && path.length() > 0) {
							JSONObject obj = new JSONObject();
							// Each entry has the form {"uuid": ..., "path": ...}.
							obj.put("uuid", uuid.getUuidValue()); //$NON-NLS-1$
							obj.put("path", path); //$NON-NLS-1$
							array.add(obj);
						}
					}
					if (!results.hasNext())
						break;
					results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(),
							results.getNextStartPosition(), 512);
				} while (true);
			}
			// An empty impacted set yields an empty JSON array rather than null.
			return array.toString(false);
		} finally {
			// Runs on every exit, including exceptions, so a cache started for this request never
			// leaks onto the next task served by the same thread.
			EnterpriseThreadCache.clear();
		}
	}

	/**
	 * Depth first: each work item is added to the set and given a node, then its children are
	 * nested beneath that node. The set records visits but is not checked before descending, so a
	 * work item reached through two parents gets a node under each.
	 */
	private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles, INode parentNode, Set<IWorkItemHandle> workItemHandleSet)
			throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			workItemHandleSet.add(workItemHandle);
			IWorkItem workItem = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditable(workItemHandle,
					IWorkItem.SMALL_PROFILE, null);
			IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(parentNode, workItem);

			List<IChangeSet> changeSets = getChangeSets(workItem);

			for (IChangeSet changeSet : changeSets) {
				NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
			}

			IWorkItemHandle[] children = findChildren(workItemHandle);
			if (children.length > 0) {
				recursivelyCollectChildren(children, workItemNode, workItemHandleSet);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<IChangeSet> getChangeSets(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
		IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.filesystem.workitems.change_set" }, //$NON-NLS-1$
				workItemReference);
		for (ILink link : links) {
			IReference sourceReference = link.getSourceRef();
			if (sourceReference.isItemReference()) {
				IChangeSetHandle changeSetHandle = (IChangeSetHandle) ((IItemReference) sourceReference).getReferencedItem();
				changeSetHandles.add(changeSetHandle);
			}
		}
		return fetchChangeSets(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
	}

	@SuppressWarnings("unchecked")
	private List<IWorkItem> getWorkItems(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
		IReference changeSetReference = referenceFactory.createReferenceToItem(changeSetHandle);
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesBySource(new String[] { "com.ibm.team.filesystem.workitems.change_set" }, //$NON-NLS-1$
				changeSetReference);
		for (ILink link : links) {
			IReference targetReference = link.getTargetRef();
			if (targetReference.isItemReference()) {
				IWorkItemHandle workItemHandle = (IWorkItemHandle) ((IItemReference) targetReference).getReferencedItem();
				workItemHandles.add(workItemHandle);
			}
		}
		return fetchWorkItems(workItemHandles.toArray(new IWorkItemHandle[workItemHandles.size()]));
	}

	/**
	 * A change set counts as delivered only if it is in the source stream and also in the target
	 * stream; change sets absent from the source are never moved to the delivered list.
	 */
	private List<IChangeSet> removeDeliveredChangeSets(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream,
			List<IChangeSet> deliveredChangeSets) throws TeamRepositoryException {
		List<IChangeSet> changeSetList = new ArrayList<IChangeSet>(changeSets.length);
		Collections.addAll(changeSetList, changeSets);

		IChangeSetHandle[] changeSetsInSource = ((IScmService) getService(IScmService.class)).changeSetsInWorkspace(sourceStream, changeSets, null, null);
		IChangeSetHandle[] existingChangeSetHandles = ((IScmService) getService(IScmService.class)).changeSetsInWorkspace(targetStream,
				changeSetsInSource, null, null);
		for (IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles) {
			removeDuplicatedChangeSets(changeSetList, existingChangeSetHandle, deliveredChangeSets);
		}
		return changeSetList;
	}

	/**
	 * Runs the promoteWorkItems operation with an empty body so that process advisors and
	 * permission checks fire for the given actions; a denial is raised as an exception rather than
	 * reported.
	 */
	private void runNoOpAdviseAndExecute(IServerProcess serverProcess, final IAdditionalProcessDataParameter data,
			final IBuildDefinitionHandle promotionBuildDefinition, final String[] actions) throws TeamRepositoryException {
		serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems", data, getProcessArea(promotionBuildDefinition)) { //$NON-NLS-1$
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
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

}

package com.ibm.team.enterprise.promotion.service;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.BuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapUtil;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.internal.promotion.common.PromotableFile;
import com.ibm.team.enterprise.internal.promotion.common.PromotableResource;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotableFile;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionParameters;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfoUtil;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IScopedProperty;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("restriction")
public class PromotionService extends AbstractService implements IPromotionService {

	enum BuildFileType {
		INPUT, OUTPUT, PARSER_OUTPUT;
	}

	/**
	 * Check if a file is buildable, which means its language definition has
	 * translators and does not disable build maps.
	 * 
	 * @param versionable
	 * @return true if file is buildable, otherwise false if file is not
	 *         buildable
	 * @throws TeamRepositoryException
	 */
	private boolean isBuildableFile(IVersionable versionable) throws TeamRepositoryException {
		ILanguageDefinition languageDefinition = getLanguageDefinition(versionable);
		if (languageDefinition != null) {
			boolean hasTranslators = languageDefinition.getTranslators().size() > 0;
			if (!hasTranslators)
				return false;

			List<IScopedProperty> props = languageDefinition.getScopedProperties();
			for (IScopedProperty prop : props) {
				if (prop.getName().equals("team.enterprise.build.noBuildmap")) {
					String value = prop.getValue();
					if (value != null && value.equalsIgnoreCase("true")) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String generatePromotionInfoXml(IVersionableHandle[] buildableFiles,
			IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties) throws TeamRepositoryException {
		try {
			return PromotionInfoUtil
					.getXmlString(generatePromotionInfo(buildableFiles, sourceBuildDefinitionHandle,
							targetBuildDefinitionHandle, promotionBuildProperties, false));
		} catch (Exception e) {
			throw new TeamRepositoryException(Messages.getCommonString("PromotionService_5"), e);
		}
	}

	/*
	 * When avoidUnnecessaryTemporaryBuildmaps is set, the temporary build maps are
	 * not saved.
	 */
	private PromotionInfo generatePromotionInfo(IVersionableHandle[] buildableFiles,
			IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties, boolean avoidUnnecessaryTemporaryBuildmaps)
			throws TeamRepositoryException {
		final String methodName = "generatePromotionInfo"; //$NON-NLS-1$

		start(methodName);

		IPromotionParameters params = createPromotionParameters(sourceBuildDefinitionHandle,
				targetBuildDefinitionHandle, promotionBuildProperties);

		HashMap<String, String> rebuildBuildMapSlugs = new HashMap<String, String>();
		List<PromotionInfo.BuildMapEntry> temporaryBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
		HashMap<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
		for (IVersionableHandle buildableFile : buildableFiles) {

			IBuildMap sourceBuildMap = getBuildMap(buildableFile, sourceBuildDefinitionHandle.getItemId().getUuidValue(),
					rebuildBuildMapSlugs);

			if (sourceBuildMap != null) {
				// The fetched build map is replaced by its working copy before anything is
				// changed. The edits below then never touch the fetched item, and updateBuildMaps
				// can read the working-copy predecessor to build the source slug.
				sourceBuildMap = (IBuildMap) sourceBuildMap.getWorkingCopy();
				
				// This must run before updateBuildMaps, because it rewrites the build paths to the
				// target locations that the merged temporary build map then copies.
				collectPromotableResources(buildableFile, sourceBuildMap, promotableResources, params);
				updateBuildMaps(sourceBuildMap, params, temporaryBuildMaps,
						avoidUnnecessaryTemporaryBuildmaps);
			}

		}

		PromotionInfo promotionInfo = new PromotionInfo(promotableResources, temporaryBuildMaps,
				params.getPromotionBuildType(), PromotionInfo.PromotionType.workitem);
		// The source output directory is read from the source build result properties. The target
		// directory is read from the target definition properties, because no target build has run
		// yet.
		promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get(
				"team.enterprise.build.hfs.outputdir"));
		promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get(
				"team.enterprise.build.hfs.outputdir"));
		
		// Version ids are resolved only after every resource and temporary build map has been
		// collected.
		resolveVersionIDs(promotionInfo);

		debug("Number of promotable resources: " + promotionInfo.getPromotableResources().size());
		debug("Number of temporary build maps: " + promotionInfo.getTemporaryBuildMaps().size());

		finish(methodName);

		return promotionInfo;
	}

	private IBuildMap getBuildMap(IVersionableHandle buildableFile, String buildDefinitionUUID,
			HashMap<String, String> rebuildBuildMapSlugs) throws TeamRepositoryException {
		IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);
		StringBuffer slug = new StringBuffer();
		// The slug map is only read here and never filled in this class. If it has no entry for
		// the file, the buffer stays empty.
		if (rebuildBuildMapSlugs != null && rebuildBuildMapSlugs.size() > 0
				&& rebuildBuildMapSlugs.containsKey(buildableFile.getItemId().getUuidValue())) {
			slug.append(rebuildBuildMapSlugs.get(buildableFile.getItemId().getUuidValue()));
		}

		// A null handle means the file has never been built under this definition, and the caller
		// treats that as "not buildable here".
		IBuildMapHandle handle = enterpriseBuildMapService.getBuildMapHandle(buildableFile.getItemId(),
				UUID.valueOf(buildDefinitionUUID));
		if (isMoreDebug()) {
			moreDebug("get Build Map, getBuildMapHandle for " +
					buildableFile.getItemId().getUuidValue() + " answers " + handle);
		}

		if (handle == null) {
			return null;
		}
		IBuildMap bm = enterpriseBuildMapService.fetchComplete(handle);
		if (isMoreDebug()) {
			String bmText = "";
			if (bm == null) {
				bmText = "Null";
			} else {
				bmText = Util.getSelfScmLocation(bm);
			}
			moreDebug("get Build Map, fetchComplete for " +	handle.getItemId().getUuidValue() + " answers " + bmText);	
		}
		return bm;
	}

	private void collectPromotableResources(IVersionableHandle buildableFile, IBuildMap sourceBuildMap,
			HashMap<String, IPromotableResource> promotableResources, IPromotionParameters params) {
		String scmFile = Util.getSelfScmLocation(sourceBuildMap);
		IVersionableHandle selfState = getSelfWithState(sourceBuildMap);

		// Entries may be replaced in place while looping, so the index is used instead of an
		// iterator. That avoids changing the list under an active iterator.
		for (int i = 0; i < sourceBuildMap.getOutputs().size(); i++) {
			IOutputBuildFileHandle output = (IOutputBuildFileHandle) sourceBuildMap.getOutputs().get(i);
			// Only resolved IOutputBuildFile entries are processed. Bare handles are left as they
			// are and contribute no promotable file.
			if (output instanceof IOutputBuildFile) {
				IOutputBuildFile buildFile = (IOutputBuildFile) output;

				// Replace the entry with its working copy
				if (!buildFile.isWorkingCopy()) {
					buildFile = (IOutputBuildFile) buildFile.getWorkingCopy();
					// The working copy is stored back into the list so that the later merge into
					// the new build map sees the edited paths.
					sourceBuildMap.getOutputs().set(i, buildFile);
				}

				String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.OUTPUT, params,
						sourceBuildMap.getResourcePrefix());
				String sourcePDS = tempNames[0];
				String targetPDS = tempNames[1];
				String sourceMember = buildFile.getBuildFile();
				long timestamp = buildFile.getTimestamp().getTime();
				boolean isDeployable = false;
				String fileType = buildFile.getOutputType();

				// The build path is always moved to the target. The promotion build path is only
				// moved when it is not already under the target, so a more specific path below the
				// target is kept.
				buildFile.setBuildPath(targetPDS);

				/*
				 * If the promotion build path already starts with the target path don't
				 * update it.
				 */
				if (!buildFile.getPromotionBuildPath().startsWith(targetPDS)) {
					buildFile.setPromotionBuildPath(targetPDS);
				}

				// Resources are keyed by source data set. Outputs from several build maps that
				// share one source data set therefore end up in a single resource.
				IPromotableResource resource = promotableResources.get(sourcePDS);
				if (resource == null) {
					resource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
					promotableResources.put(sourcePDS, resource);
				}

				if (buildFile.isSequential()) {
					fileType = "sequential";
					// A sequential output marks the whole shared resource as sequential, whatever
					// type earlier files gave it.
					resource.setType("sequential");
				} else if (buildFile.isHFS()) {
					fileType = "file";
					if (sourceMember.isEmpty()) {
						// An HFS output with an empty member name stands for the whole directory,
						// so "**" is used as the member pattern.
						sourceMember = "**";
					}
				}

				// By default the reason is CHANGESET if not changeset
				// then impacted or linked
				IPromotableFile.Reason reason = IPromotableFile.Reason.CHANGESET;
				// LINKED takes priority over IMPACTED when a file is both. CHANGESET applies only
				// when it is neither.
				if (params.isLinkedTypePromotedFile(buildableFile)) {
					reason = IPromotableFile.Reason.LINKED;
				} else if(params.isImpactedTypePromotedFile(buildableFile)) {
					reason = IPromotableFile.Reason.IMPACTED;
				}

				IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp, fileType, null, scmFile, reason);
				

				if (selfState != null) {
					promotableFile.setVersionable(selfState);
				}
				
				
				// Add the deploy type if not null
				String deployType = buildFile.getDeployType();
				if (deployType != null) {
					promotableFile.setDeployType(deployType);
				}
				

				// This skips a file already listed under the same source data set. The check
				// relies on PromotableFile equality.
				if (!resource.getFiles().contains(promotableFile)) {
					resource.getFiles().add(promotableFile);
				}
			}
		}

		/*
		 * Fix up the build paths of the parser outputs.
		 */
		try {
			for (int i = 0; i < sourceBuildMap.getParserOutputs().size(); i++) {
				IOutputBuildFileHandle parserOutputFile = (IOutputBuildFileHandle) sourceBuildMap.getParserOutputs().get(i);
				if (parserOutputFile instanceof IOutputBuildFile) {
					IOutputBuildFile pOutput = (IOutputBuildFile) parserOutputFile;
					/*
					 * Replace the entry with its working copy
					 */
					if (!pOutput.isWorkingCopy()) {
						pOutput = (IOutputBuildFile) pOutput.getWorkingCopy();
						sourceBuildMap.getParserOutputs().set(i, pOutput);
					}
					String[] tempNames = resolveSourceAndTargetBuildPaths(pOutput, BuildFileType.PARSER_OUTPUT, params,
							sourceBuildMap.getResourcePrefix());
					pOutput.setBuildPath(tempNames[1]);
				}
			}
		} catch (Exception e) {
			error("collectPromotableResources", e); //$NON-NLS-1$
		}

		/*
		 * Fix up the inputs.
		 */
		for (int i = 0; i < sourceBuildMap.getInputs().size(); i++) {
			IInputBuildFileHandle inputHandle = (IInputBuildFileHandle) sourceBuildMap.getInputs().get(i);
			if (inputHandle instanceof IInputBuildFile) {
				IInputBuildFile input = (IInputBuildFile) inputHandle;
				// Replace the entry with its working copy
				if (!input.isWorkingCopy()) {
					input = (IInputBuildFile) input.getWorkingCopy();
					sourceBuildMap.getInputs().set(i, input);
				}

				String[] tempNames = resolveSourceAndTargetBuildPaths(input, BuildFileType.INPUT, params,
						sourceBuildMap.getResourcePrefix());
				// Inputs get the target build path (element 1 of the returned pair), the same way
				// outputs do.
				input.setBuildPath(tempNames[1]);
			}
		}
	}

	private void updateBuildMaps(IBuildMap sourceBuildMap, IPromotionParameters params,
			List<PromotionInfo.BuildMapEntry> temporaryBuildMaps, boolean avoidUnnecessaryTemporaryBuildmaps) throws PromotionException {
		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		// Track the source buildmap identifier in the target buildmap
		String sourceBuildMapSlug =
				Location.stateLocation(IBuildMap.ITEM_TYPE.createItemHandle(sourceBuildMap.getItemId(),
						((BuildMap) sourceBuildMap).getWorkingCopyPredecessor()), null).toRelativeUri().toString();
		sourceBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapSlug);

		// The old z/OS build type uses the "teamz." property names. Every other build type uses
		// "team.enterprise." names for the fetch destination and the workspace UUID.
		String datasetPrefix = getResourcePrefixPropertyName(params);
		String fetchDestination = "team.enterprise.scm.fetchDestination";
		String workspaceUUID = "team.enterprise.scm.workspaceUUID";
		// z/OS params
		if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
			fetchDestination = "teamz.scm.fetchDestination";
			workspaceUUID = "teamz.scm.workspaceUUID";
		}

		IBuildMap newBuildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
		// The source content is merged into a fresh item, and the target-specific fields are then
		// overwritten. Build result, label and snapshot are cleared because no target build exists
		// yet.
		newBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, newBuildMap);
		newBuildMap.setResourcePrefix((String) params.getTargetBuildDefinitionProperties().get(datasetPrefix));
		newBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));
		newBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
		// UUID.valueOf gets whatever the target definition holds for the workspace UUID property.
		// A missing or malformed value makes this fail before any save.
		newBuildMap.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String) params
				.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
		newBuildMap.setBuildResult(null);
		newBuildMap.setBuildLabel("");
		newBuildMap.setSnapshot("");

		try {
			newBuildMap.setTemporary(true);
			Location loc = null;
			// When saving is skipped, the entry's slug stays null, but the versionable is still
			// recorded so the entry can be matched to its source file.
			if (!avoidUnnecessaryTemporaryBuildmaps) {
				IBuildMapHandle bmh = buildMapService.save(newBuildMap);
				loc = Location.itemLocation(bmh, null);
			}
			PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
			temp.slug = (loc == null) ? null : loc.toRelativeUri().toString(); // If we skip creating the temp buildmap it gets left as null
			temp.versionable = getSelfWithState(sourceBuildMap);
			temporaryBuildMaps.add(temp);
		} catch (Exception e) {
			throw new PromotionException(Messages.getCommonString("PromotionService_4"), e); //$NON-NLS-1$
		}
	}

	private IWorkItemHandle[] collectWorkItemHandles(IWorkItemHandle[] workItemHandles,
			boolean includeWorkItemChildren) throws TeamRepositoryException {
		if (!includeWorkItemChildren) {
			return workItemHandles;
		}

		// A handle-aware set is used so that a work item reached twice, for example as a child of
		// two selected parents, is collected only once.
		Set<IWorkItemHandle> workItemHandleSet = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IWorkItemHandle>();

		recursivelyCollectChildren(workItemHandles, workItemHandleSet);

		return workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);
	}

	/**
	 * Adds the work items and, recursively, their children to the set.
	 */
	private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles, Set<IWorkItemHandle> workItemHandleSet)
			throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			workItemHandleSet.add(workItemHandle);

			IWorkItemHandle[] children = findChildren(workItemHandle);
			// No cycle check is made beyond the set, so a parent link cycle would recurse without
			// end.
			if (children.length > 0) {
				recursivelyCollectChildren(children, workItemHandleSet);
			}
		}
	}

	protected ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> getWorkItemChangeSetMap(
			IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;

		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map = new ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>>();

		for (IWorkItemHandle workItemHandle : workItemHandles) {

			List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();

			IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);
			// Change sets are found through links whose target is the work item. Only item
			// references on the source side are kept, and other reference kinds are ignored.
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
					new String[] { "com.ibm.team.filesystem.workitems.change_set" }, workItemReference);

			for (ILink link : links) {
				IReference sourceReference = link.getSourceRef();
				if (sourceReference.isItemReference()) {
					IChangeSetHandle changeSetHandle = (IChangeSetHandle) ((IItemReference) sourceReference)
							.getReferencedItem();
					changeSetHandles.add(changeSetHandle);
				}
			}

			// Every work item gets an entry, with an empty list if it has no linked change sets.
			map.put(workItemHandle, changeSetHandles);
		}

		return map;
	}

	private IChangeSetHandle[] extractChangeSets(ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map)
			throws TeamRepositoryException {

		// A change set linked from several work items appears once in the result.
		Set<IChangeSetHandle> changeSetHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IChangeSetHandle>();

		for (IWorkItemHandle workItemHandle : map.keySet()) {
			for (IChangeSetHandle changeSetHandle : map.get(workItemHandle)) {
				changeSetHandles.add(changeSetHandle);
			}
		}

		return changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]);
	}

	private IWorkItemHandle[] findChildren(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		// Children are found as link sources that point to this work item with the parent link
		// type.
		ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
				new String[] { "com.ibm.team.workitem.linktype.parentworkitem" }, reference);
		List<IWorkItemHandle> children = new ArrayList<IWorkItemHandle>(links.length);
		for (ILink link : links) {
			IReference linkReference = link.getSourceRef();
			if (linkReference.isItemReference()) {
				IItemReference itemReference = (IItemReference) linkReference;
				children.add((IWorkItemHandle) itemReference.getReferencedItem());
			}
		}

		return children.toArray(new IWorkItemHandle[children.size()]);
	}

	private void removeDuplicatedChangeSets(List<IChangeSet> changeSets, IChangeSetHandle aChangeSetHandle,
			List<IChangeSet> removedChangeSets) {
		// Only the first change set with a matching item id is removed. The list is matched by
		// item id, not by state.
		int index = 0;
		for (index = 0; index < changeSets.size(); index++) {
			IChangeSetHandle changeSetHandle = changeSets.get(index);
			if (changeSetHandle.sameItemId(aChangeSetHandle)) {
				break;
			}
		}

		if (index < changeSets.size()) {
			IChangeSet removedChangeSet = changeSets.remove(index);
			// Passing null for removedChangeSets removes the change set without recording it.
			if (removedChangeSets != null) {
				removedChangeSets.add(removedChangeSet);
			}
		}
	}


	private IWorkspace getStreamFromBuildDefinition(String buildDefinitionUUID,
			IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		if (buildDefinitionUUID == null) {
			throw new IllegalArgumentException("buildDefinitionUUID");
		}

		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);

		IBuildDefinition buildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(buildDefinitionHandle,
				IRepositoryItemService.COMPLETE);

		// The property id is resolved through the factory, so a definition that maps
		// "teamz.scm.workspaceUUID" to another name is still read correctly.
		String workspaceUUID = DependencyBuildPropertyFactory.getInstance().resolvePropertyId(
				"teamz.scm.workspaceUUID", buildDefinition);
		IBuildProperty workspaceUUIDProperty = buildDefinition.getProperty(workspaceUUID);
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
				UUID.valueOf(workspaceUUIDProperty.getValue()), null);
		IWorkspace stream = Utils.getWorkspaceStream(workspaceHandle, repositoryItemService);
		// A workspace that does not resolve to a stream is an error that names the build
		// definition, rather than a null return.
		if (stream == null) {
			throw new TeamRepositoryException(NLS.bind(
					Messages.PromotionService_Message_56E, buildDefinition.getId()));
		}
		return stream;
	}
}

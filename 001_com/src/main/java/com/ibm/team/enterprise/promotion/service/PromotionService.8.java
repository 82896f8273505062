package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.internal.common.ITeamBuildRequestService;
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
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromotionService extends AbstractService implements IPromotionService {	

	private PromotionInfo generatePromotionInfo(IVersionableHandle[] buildableFiles,
			IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties) throws TeamRepositoryException {
		final String methodName = "generatePromotionInfo"; //$NON-NLS-1$
		start(methodName);
		
		IPromotionParameters params = createPromotionParameters(sourceBuildDefinitionHandle, targetBuildDefinitionHandle, promotionBuildProperties);
		
		// maps build file item UUID to it's build map slug
		HashMap<String, String> rebuildBuildMapSlugs = new HashMap<String, String>();
		
		List<PromotionInfo.BuildMapEntry> temporaryBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
		HashMap<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
		for (IVersionableHandle buildableFile : buildableFiles) {
			
			// Looks up each file's build map for the source definition; files never built by that
			// definition have no map and are skipped.
			IBuildMap sourceBuildMap = getBuildMap(buildableFile, sourceBuildDefinitionHandle.getItemId().getUuidValue(), rebuildBuildMapSlugs);
			if (sourceBuildMap != null) {
				// enable read/write operations on build map
				sourceBuildMap = (IBuildMap)sourceBuildMap.getWorkingCopy();
				collectPromotableResources(buildableFile, sourceBuildMap, promotableResources, params);
				updateBuildMaps(sourceBuildMap, params, temporaryBuildMaps);
			}
		}
		
		PromotionInfo promotionInfo = new PromotionInfo(promotableResources, temporaryBuildMaps, params.getPromotionBuildType(), PromotionInfo.PromotionType.workitem);
		promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		// Version ids are resolved only after every build map has been processed, so all resources
		// exist in promotionInfo.
		resolveVersionIDs(promotionInfo);
		debug("Number of promotable resources: " + promotionInfo.getPromotableResources().size()); //$NON-NLS-1$
		debug("Number of temporary build maps: " + promotionInfo.getTemporaryBuildMaps().size()); //$NON-NLS-1$
		finish(methodName);
		return promotionInfo;
	}
	
	/**
	 * Get the complete Build Map of the given buildable file for the given build definition,
	 * or null if there is none.
	 */
	private IBuildMap getBuildMap(IVersionableHandle buildableFile, String buildDefinitionUUID, HashMap<String, String> rebuildBuildMapSlugs) throws TeamRepositoryException {
		IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);
	
		StringBuffer slug = new StringBuffer(); 
		// rebuildBuildMapSlugs starts empty in generatePromotionInfo and is never filled, so the
		// slug built here is not used by the lookup below.
		if(rebuildBuildMapSlugs != null && rebuildBuildMapSlugs.size() > 0
				&& rebuildBuildMapSlugs.containsKey(buildableFile.getItemId().getUuidValue())) { //build file has been rebuild
			slug.append(rebuildBuildMapSlugs.get(buildableFile.getItemId().getUuidValue()));
		}
		IBuildMapHandle handle = enterpriseBuildMapService.getBuildMapHandle(buildableFile.getItemId(), UUID.valueOf(buildDefinitionUUID));
		if (handle == null)
			return null;
		IBuildMap sourceBuildMap = enterpriseBuildMapService.fetchComplete(handle);
		return sourceBuildMap;
	}	

	/*
	 * This method contains the common logic that collects promotable resources from 
	 * one build map.
	 */
	private void collectPromotableResources(IVersionableHandle buildableFile, IBuildMap sourceBuildMap, HashMap<String, IPromotableResource> promotableResources, IPromotionParameters params) {
		/*
		 * Go through the outputs of the build map
		 */
		String scmFile = Util.getSelfScmLocation(sourceBuildMap);
		IVersionableHandle selfState = getSelfWithState(sourceBuildMap);
		for (int i = 0; i < sourceBuildMap.getOutputs().size(); i++) {	
			IOutputBuildFileHandle output = (IOutputBuildFileHandle)sourceBuildMap.getOutputs().get(i);			
			if (output instanceof IOutputBuildFile) {
				IOutputBuildFile buildFile = (IOutputBuildFile) output;
				
				// Outputs must be working copies before setBuildPath is called; the working copy
				// is written back into the same list slot so the change is seen when the build map
				// is merged and saved.
				if(!buildFile.isWorkingCopy()){
					// we may need to change the build path of the output through the original build map. To ensure we save the
					// changes on the correct output, we need to convert this item to be readable/writable and then reset the
					// results of the build map that has been modified
					buildFile = (IOutputBuildFile)buildFile.getWorkingCopy();
					// Replacing by index keeps the output's position; the loop bound is re-read
					// each pass but size is unchanged by set.
					sourceBuildMap.getOutputs().set(i, buildFile);
				}
				
				// Index 0 is the source path and index 1 the target path; sourcePDS keys the
				// promotable resource map, so outputs with the same source path share one
				// resource.
				String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params, sourceBuildMap.getResourcePrefix());
				String sourcePDS = tempNames[0];
				String targetPDS = tempNames[1];
				String sourceMember = buildFile.getBuildFile();
				long timestamp = buildFile.getTimestamp().getTime();
				boolean isDeployable = false;
				String fileType = buildFile.getOutputType();
				//update target PDS name on the build file Set this in the build map
				buildFile.setBuildPath(targetPDS);
				// only set the promotion build path when it doesn't already start with the target PDS
				if(!buildFile.getPromotionBuildPath().startsWith(targetPDS)){
					buildFile.setPromotionBuildPath(targetPDS);
				}
				IPromotableResource resource = promotableResources.get(sourcePDS);
				if (resource == null) {
					resource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
					promotableResources.put(sourcePDS, resource);
				} 
				/*
				 * If at least one file in the set is sequential, the set is marked sequential
				 */
				if (buildFile.isSequential()) {
					fileType = "sequential"; //$NON-NLS-1$
					resource.setType("sequential");	 //$NON-NLS-1$				
				} else if (buildFile.isHFS()) {
					fileType = "file";	 //$NON-NLS-1$
					// An HFS output with no member name is promoted as the whole directory via the
					// ** pattern.
					if(sourceMember.isEmpty()){
						sourceMember = "**"; //$NON-NLS-1$
					}
				}
			
				IPromotableFile.Reason reason = IPromotableFile.Reason.CHANGESET;
				// Linked takes precedence over impacted; anything else is promoted as a change set
				// file.
				if(params.isLinkedTypePromotedFile(buildableFile))
					reason = IPromotableFile.Reason.LINKED;
				else if (params.isImpactedTypePromotedFile(buildableFile))
					reason = IPromotableFile.Reason.IMPACTED;
			
				PromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp, fileType, null, scmFile, reason);
				if(selfState != null)
					promotableFile.setVersionable(selfState);
				
				// propagate the Deploy Type from build map to promotion list
				String deployType = buildFile.getDeployType();
				if (deployType != null){
					promotableFile.setDeployType(deployType);
				}
				//check to see if the member is in the promotable Member list already
				if(!resource.getFiles().contains(promotableFile))
					resource.getFiles().add(promotableFile);
			}
		}
		
		// update build paths associated to parser outputs
		try {
			for (int i = 0; i < sourceBuildMap.getParserOutputs().size(); i++) {	
				IOutputBuildFileHandle parserOutputFile = (IOutputBuildFileHandle)sourceBuildMap.getParserOutputs().get(i);
				if (parserOutputFile instanceof IOutputBuildFile) {
					IOutputBuildFile pOutput = (IOutputBuildFile) parserOutputFile;
					
					if(!pOutput.isWorkingCopy()){
						// we may need to change the build path of the output through the original build map. To ensure we save the
						// changes on the correct output, we need to convert this item to be readable/writable and then reset the
						// results of the build map that has been modified
						pOutput = (IOutputBuildFile)pOutput.getWorkingCopy();
						sourceBuildMap.getParserOutputs().set(i, pOutput);
					}
					
					String[] tempNames = resolveSourceAndTargetBuildPaths(pOutput, params, sourceBuildMap.getResourcePrefix());
					//update target PDS name on the build file Set this in the build map
					pOutput.setBuildPath(tempNames[1]);

				}
			}
		} catch (Exception e) {
			error("collectPromotableResources", e); //$NON-NLS-1$
		}
		
		// update build paths associated to inputs
		for (int i = 0; i < sourceBuildMap.getInputs().size(); i++) {	
			IInputBuildFileHandle inputHandle = (IInputBuildFileHandle)sourceBuildMap.getInputs().get(i);			
			if (inputHandle instanceof IInputBuildFile) {
				IInputBuildFile input = (IInputBuildFile) inputHandle;
				
				if(!input.isWorkingCopy()){
					// we may need to change the build path of the input through the original build map. To ensure we save the
					// changes on the correct input, we need to convert this item to be readable/writable and then reset the
					// inputs of the build map that has been modified
					input = (IInputBuildFile)input.getWorkingCopy();
					sourceBuildMap.getInputs().set(i, input);
				}
				
				String[] tempNames = resolveSourceAndTargetBuildPaths(input, params, sourceBuildMap.getResourcePrefix());
				//update target PDS name on the build file Set this in the build map
				input.setBuildPath(tempNames[1]);
			}
		}
	}
	
	/**
	 * Creates a temporary build map for the target build definition from the source build map
	 * and adds its entry to the temporary build maps.
	 */
	private void updateBuildMaps(IBuildMap sourceBuildMap, IPromotionParameters params, List<PromotionInfo.BuildMapEntry> temporaryBuildMaps) throws PromotionException {
		
		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		
		// before proceeding, set the promoted source build map slug before saving the build map
		String sourceBuildMapSlug = Location.stateLocation(IBuildMap.ITEM_TYPE.createItemHandle(sourceBuildMap.getItemId(), ((BuildMap)sourceBuildMap).getWorkingCopyPredecessor()), null).toRelativeUri().toString();
		sourceBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapSlug);

		// older z/OS promotion builds use the teamz property names
		String datasetPrefix = getResourcePrefixPropertyName(params);
		// Property names used to read the target definition; the old z/OS build type switches them
		// to the teamz names below.
		String fetchDestination = "team.enterprise.scm.fetchDestination";
		String workspaceUUID = "team.enterprise.scm.workspaceUUID";
		if(params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos){
			fetchDestination = "teamz.scm.fetchDestination";
			workspaceUUID = "teamz.scm.workspaceUUID";
		}	
	
		IBuildMap newBuildMap = (IBuildMap)IBuildMap.ITEM_TYPE.createItem();
		// The merge copies the source map, including the rewritten build paths and the promoted
		// source slug, so collectPromotableResources must run before this method.
		newBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, newBuildMap);
		// set properties from build definition
		newBuildMap.setResourcePrefix((String) params.getTargetBuildDefinitionProperties().get(datasetPrefix));
		newBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));
		newBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
		// Throws if the target definition lacks the workspace UUID property, since UUID.valueOf
		// cannot parse null; that surfaces as a failure of the whole promotion info generation.
		newBuildMap.setWorkspace((IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String) params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
		// clear out other details no longer necessary
		newBuildMap.setBuildResult(null);
		newBuildMap.setBuildLabel("");
		newBuildMap.setSnapshot("");
		
		try {
			// Marked temporary before saving; the saved item's slug is recorded so later steps can
			// locate this map.
			newBuildMap.setTemporary(true);
			IBuildMapHandle bmh = buildMapService.save(newBuildMap);
			Location loc = Location.itemLocation(bmh, null);
			PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
			temp.slug = loc.toRelativeUri().toString();
			temp.versionable = getSelfWithState(sourceBuildMap);
			temporaryBuildMaps.add(temp);
		} catch (Exception e) {
			// Any save failure is rethrown as PromotionException, so no entry is added for this
			// build map.
			throw new PromotionException(Messages.getCommonString("PromotionService_4"), e);//$NON-NLS-1$
		}
	
	}

	private IWorkItemHandle[] collectWorkItemHandles(IWorkItemHandle[] targetIds, boolean findChildren) throws TeamRepositoryException {
		
		final IWorkItemHandle[] workItemHandlesArray;
		// Without child expansion the caller's array is returned as is, duplicates included; with
		// expansion, the set removes duplicates.
		if (!findChildren) {
			workItemHandlesArray = targetIds;
		} else {
			Set<IWorkItemHandle> workItemHandleSet = new ItemHandleAwareHashSet();
			recursivelyCollectChildren(targetIds, workItemHandleSet);
			workItemHandlesArray = workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);	
		}	
		
		return workItemHandlesArray;	
	}
	
	private void recursivelyCollectChildren(IWorkItemHandle[] parents, Set<IWorkItemHandle> workItemHandleSet) throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : parents) {
			// The set dedupes handles, but children are still visited again on every path, so a
			// link cycle would recurse without end.
			workItemHandleSet.add(workItemHandle);

			// recursively collect the children
			final IWorkItemHandle[] children = findChildren(workItemHandle);
			if (children.length > 0) {
				recursivelyCollectChildren(children, workItemHandleSet);
			}
		}
	}
	
	protected ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> getWorkItemChangeSetMap(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;

		final ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map = new ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>>();
			
		for(IWorkItemHandle workItemHandle : workItemHandles) {
			
			List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
	
			IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);
			// Work items are link targets and change sets are link sources; only item references
			// are kept, and a work item with no links maps to an empty list.
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.filesystem.workitems.change_set" }, workItemReference); //$NON-NLS-1$
			for (ILink link : links) {
				IReference sourceReference = link.getSourceRef();
				if (sourceReference.isItemReference()) {
					IChangeSetHandle changeSetHandle = (IChangeSetHandle)((IItemReference) sourceReference).getReferencedItem();
					changeSetHandles.add(changeSetHandle);
				}
			}
			
			map.put(workItemHandle, changeSetHandles);
		}
		
		return map;
	}
	
	private IChangeSetHandle[] extractChangeSets(ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map) throws TeamRepositoryException {
		final Set<IChangeSetHandle> changeSetHandles = new ItemHandleAwareHashSet();
		// The handle-aware set collapses a change set linked to several work items into one entry.
		for(IWorkItemHandle workItemHandle : map.keySet() ) {
			
			for(IChangeSetHandle changeSetHandle : map.get(workItemHandle) ){
				changeSetHandles.add(changeSetHandle);
			}	
		}
		return changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]);
	}
	
	
	private IWorkItemHandle[] findChildren(final IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
		// Children are found as sources of parent links targeting this item; an item with no
		// children yields an empty array.
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.workitem.linktype.parentworkitem" }, reference); //$NON-NLS-1$
		List<IWorkItemHandle> children = new ArrayList<IWorkItemHandle>(links.length);
		for (ILink link : links) {
			IReference linkReference = link.getSourceRef();
			if (linkReference.isItemReference()) {
				children.add((IWorkItemHandle) ((IItemReference) linkReference).getReferencedItem());
			}
		}
		return children.toArray(new IWorkItemHandle[children.size()]);
	}
	
	// removes the first change set with the same item id, recording it in removedChangeSets if given
	private void removeDuplicatedChangeSets(List<IChangeSet> changeSets, IChangeSetHandle aChangeSetHandle, List<IChangeSet> removedChangeSets) {
		int index = 0;
		// Only the first matching item id is removed; further duplicates remain in the list.
		for (; index < changeSets.size(); index++) {
			IChangeSetHandle changeSetHandle = changeSets.get(index);
			if (changeSetHandle.sameItemId(aChangeSetHandle)) {
				break;
			}
		}
		if (index < changeSets.size()) {
			IChangeSet removedChangeSet = changeSets.remove(index);
			if (removedChangeSets != null) {
				removedChangeSets.add(removedChangeSet);
			}
		}
	}
		
	
	/**
	 * Returns the stream configured on the build definition with the given UUID.
	 * @throws TeamRepositoryException
	 */
	private IWorkspace getStreamFromBuildDefinition(String buildDefinitionUUID, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		if (buildDefinitionUUID == null) {
			throw new IllegalArgumentException("buildDefinitionUUID"); //$NON-NLS-1$
		}
		
		// Throws before this call if the UUID is null; a malformed UUID string fails in
		// UUID.valueOf.
		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);
		IBuildDefinition buildDefinition = (IBuildDefinition)repositoryItemService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
		
		// use the target build definition to get the stream information
		String workspaceUUID = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", buildDefinition); //$NON-NLS-1$
		IBuildProperty workspaceUUIDProperty = buildDefinition.getProperty(workspaceUUID);
	
		// Throws if the definition has no workspace UUID property, since workspaceUUIDProperty
		// would then be null.
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUIDProperty.getValue()), null);
		IWorkspace stream = Utils.getWorkspaceStream(workspaceHandle, repositoryItemService);
		// A workspace that is not a stream gives null here and is reported with the build
		// definition id.
		if (stream == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.PromotionService_Message_56E,
					buildDefinition.getId()));
		}	
		return stream;
	}
	
	
	/*
	 * This method requests a build of the given definition and returns the build request.
	 */
	private IBuildRequest requestBuild(IBuildDefinition buildDefinition, IBuildProperty[] newAndModifiedBuildProperties, IBuildProperty[] deletedProperties) throws TeamRepositoryException {
		ITeamBuildRequestService teamBuildRequestService = (ITeamBuildRequestService) getService(ITeamBuildRequestService.class);
		IItemsResponse requestResponse = teamBuildRequestService.requestBuild(buildDefinition, newAndModifiedBuildProperties, deletedProperties, true, false);
		// Only the first client item of the response is returned as the build request.
		IBuildRequest buildRequest = (IBuildRequest)requestResponse.getFirstClientItem();
		return buildRequest;
	}
	
	/**
	 * Performs change history sync between two specified streams and returns the
	 * result in order of change sets that are missing in the target stream.
	 * 
	 * @param changeSets
	 *            Array of change sets
	 * @param sourceStream
	 *            Source stream
	 * @param targetStream
	 *            Target stream
	 * @return Array of change sets sorted out by missing change sets
	 */
	private IChangeSet[] syncChangeSets(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream) throws TeamRepositoryException {
		List<IChangeSet> tempChangeSets = new ArrayList<IChangeSet>();
		Collections.addAll(tempChangeSets, changeSets);

		// get initial report
		IScmService scmService = (IScmService) getService(IScmService.class);
		IChangeHistorySyncReport syncReport = scmService.compareWorkspaces(sourceStream, targetStream, null, 0, new IComponentHandle[0], null, null);

		List<IChangeSetHandle> outgoingChangeSets = syncReport.outgoingChangeSets();
		IChangeSet NULL_CHANGE_SET = null;
		// Starts with one null slot per outgoing change set; matches are inserted at index i
		// rather than set, so each insert shifts later entries right. The nulls are dropped at the
		// end, leaving matched change sets in outgoing-report order; supplied change sets absent
		// from the report are left out of the result.
		List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>(Collections.nCopies(outgoingChangeSets.size(), NULL_CHANGE_SET));
		for (int i = 0; i < outgoingChangeSets.size(); i++) {
			// Removing the match from the working list means a change set repeated in the report
			// is only returned once.
			IChangeSet changeSet = Util.findAndRemove(tempChangeSets, outgoingChangeSets.get(i));
			if (changeSet != null) {
				// add(i, ...) inserts rather than replaces, so the list grows by one here; the
				// relative order of matched items still follows the report index i because earlier
				// inserts sit before later ones.
				orderedChangeSets.add(i, changeSet);
			}
		}

		// remove elements that are the NULL_CHANGE_SET
		orderedChangeSets.removeAll(Collections.singleton(NULL_CHANGE_SET));

		return orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]);
	}

}

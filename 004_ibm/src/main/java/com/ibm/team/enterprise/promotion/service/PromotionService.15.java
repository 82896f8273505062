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
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapUtil;
import com.ibm.team.enterprise.internal.promotion.common.PromotableFile;
import com.ibm.team.enterprise.internal.promotion.common.PromotableResource;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotableFile;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGapDescription;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {
    enum BuildFileType {INPUT, OUTPUT, PARSER_OUTPUT};
	
	public static Log logger = LogFactory.getLog(PromotionService.class);

    private void copyBuildMap(IBuildMapHandle sourceBuildMapSlug, String targetBuildDefinitionUuid, PromotionParameters params,
            Map<String, IPromotableResource> promotableResources, /* out */ List<PromotionInfo.BuildMapEntry> targetBuildMaps, IBuildMapService buildMapService) throws TeamRepositoryException {
        IBuildMap sourceBuildMap = buildMapService.fetchComplete(sourceBuildMapSlug);
        if(sourceBuildMap == null) {
            logger.debug(new StringBuilder("Cannot copy buildmap (").append(sourceBuildMapSlug).append(") because it does not exist.").toString());
            return;
        }        
        
        // The revision slug pins the source build map's current state; it is stored on the target
        // below so a later call can tell whether this exact revision was already promoted.
        String sourceBuildMapRevisionSlug = Location.stateLocation(sourceBuildMapSlug, null).toRelativeUri().toString();
        
        // Check to see if this buildmap already exist in the target definition
        String buildableFileUuid = sourceBuildMap.getBuildableFile().getItemId().getUuidValue();
        IBuildMapHandle targetBuildMapHandle = buildMapService.getBuildMapHandle(UUID.valueOf(buildableFileUuid), UUID.valueOf(targetBuildDefinitionUuid));
        IBuildMap targetBuildMap = null;
        
        if(targetBuildMapHandle != null) {
            targetBuildMap = (IBuildMap)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(targetBuildMapHandle, IRepositoryItemService.COMPLETE);

            String sourceBuildMapSlugInTarget = targetBuildMap.getPromotedSourceBuildMapSlug();
            // An existing target counts as already promoted when its recorded source slug matches
            // either the revision slug or the source's v5 slug; a null recorded slug always falls
            // through to a re-copy.
            if(sourceBuildMapSlugInTarget != null && (sourceBuildMapSlugInTarget.equals(sourceBuildMapRevisionSlug) || sourceBuildMapSlugInTarget.equals(sourceBuildMap.getV5slug()))) {
                logger.debug(new StringBuilder("The buildmap (").append(Location.itemLocation(sourceBuildMap, null).toRelativeUri().toString()).append(") does not need to copy because it has already been promoted.").toString());
                return; // We already have the build map
            }

            // This may be a case of promoting a new version of the buildmap from the source definition
            // So we should continue to update the one in the target, but get deep copy of working copy
            targetBuildMap = (IBuildMap)buildMapService.fetchComplete(targetBuildMapHandle).getWorkingCopy();            
        } else {
            // No existing buildmap found we need to create a new one
            targetBuildMap = (IBuildMap)IBuildMap.ITEM_TYPE.createItem();
        }
        
        // From here on every build file is read from the merged target map, so the path rewrites
        // below apply to the copy that gets saved, not to the source map.
        targetBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, targetBuildMap, true);
        
        IVersionableHandle selfState = getSelfWithState(sourceBuildMap);
        
        List<IOutputBuildFileHandle> outputs = targetBuildMap.getOutputs();
        for (IOutputBuildFileHandle output : outputs) {
            if(output instanceof IOutputBuildFile) {
                IOutputBuildFile buildFile = (IOutputBuildFile)output;
                // Index 0 of the result is the source dataset and index 1 the target dataset; the
                // source one keys the promotable resource map, the target one becomes the new
                // build path.
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.OUTPUT, params, targetBuildMap.getResourcePrefix());
                String sourcePDS = tempNames[0];
                String targetPDS = tempNames[1];
                
                String sourceMember = buildFile.getBuildFile();
                long timestamp = buildFile.getTimestamp().getTime();
                boolean isDeployable = false;
                String fileType = buildFile.getOutputType();
                
                // Since this build file will be promoted and stored at multiple repository locations
                // reset the main build path to keep data consistent
                buildFile.setBuildPath(targetPDS);

                // The promotion build path is reset only when it does not already start with the
                // target dataset, so a target-relative path with a suffix is kept as is.
                if(!buildFile.getPromotionBuildPath().startsWith(targetPDS)) {
                    buildFile.setPromotionBuildPath(targetPDS);
                } 

                // Resources are grouped by source dataset and the map is shared across calls, so
                // outputs from several build maps that share a source dataset end up in one
                // resource.
                IPromotableResource promotableResource = promotableResources.get(sourcePDS);
                if (promotableResource == null) {
                    promotableResource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
                    promotableResources.put(sourcePDS, promotableResource);
                }

                if(buildFile.isSequential()) {
                    fileType = "sequential";
                    // Once any sequential output hits a shared resource, that whole resource is
                    // typed sequential.
                    promotableResource.setType("sequential");
                } else if(buildFile.isHFS()) {
                    // For hfs files, the source path may not be specified, we need to manually fix that here
                    // for the promotable file to work properly
                    fileType = "file";
                    // An HFS output with an empty member name gets the "**" pattern so the
                    // promotable file still matches something; a non-empty name is kept.
                    if(sourceMember.isEmpty())
                        sourceMember = "**"; 
                }
                IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp, fileType, null);
                if (selfState != null) {
                    promotableFile.setVersionable(selfState);
                }
                // The contains check relies on how PromotableFile defines equality; it stops the
                // same output from being listed twice when several build maps feed the same
                // resource.
                if (!promotableResource.getFiles().contains(promotableFile)) { // Avoid having duplicates
                    promotableResource.getFiles().add(promotableFile);
                }               
            }
        }

        // Inputs and parser outputs only get their build path moved to the target; unlike outputs
        // they add nothing to the promotable resources.
        List<IInputBuildFileHandle> inputs = targetBuildMap.getInputs();
        for (IInputBuildFileHandle input : inputs) {
            if(input instanceof IInputBuildFile) {
                IBuildFile buildFile = (IBuildFile)input;
                
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.INPUT, params, targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];
                
                // Since this build file will be promoted and stored at multiple repository locations, dataset
                // set for the input needs to match
                if(!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }
        
        List<IOutputBuildFileHandle> parserOutputs = targetBuildMap.getParserOutputs();
        for (IOutputBuildFileHandle handle : parserOutputs) {
            if(handle instanceof IOutputBuildFile) {
                IBuildFile buildFile = (IBuildFile)handle;
                
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.PARSER_OUTPUT, params, targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];
                
                // Since this build file will be promoted and stored at multiple repository locations,
                // its build path needs to match the target
                if(!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }

        // Save this information so that next time we can validate if the work item has been promoted from a particular source build map
        targetBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapRevisionSlug);

        // Now save this one as a new build map
        String datasetPrefix = getResourcePrefixPropertyName(params);

        String fetchDestination = "team.enterprise.scm.fetchDestination";
        String workspaceUUID = "team.enterprise.scm.workspaceUUID";
        
        // Old z/OS promotion builds read the fetch destination and workspace UUID from the older
        // "teamz" property names instead of the "team.enterprise" ones.
        if(params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
            fetchDestination = "teamz.scm.fetchDestination";
            workspaceUUID = "teamz.scm.workspaceUUID";
        }
        
        // The resource prefix, fetch destination and workspace all come from the target build
        // definition's properties, so the saved map points at the target build, not the source.
        String targetResPrefix =(String)params.getTargetBuildDefinitionProperties().get(datasetPrefix);
        
        targetBuildMap.setResourcePrefix(targetResPrefix);
        targetBuildMap.setFetchDestination((String)params.getTargetBuildDefinitionProperties().get(fetchDestination));
        targetBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());

        // The workspace UUID property must hold a valid UUID string; UUID.valueOf is handed
        // whatever the target definition holds.
        targetBuildMap.setWorkspace((IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String)params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
        
        // Clear the fields that belong to the source build
        targetBuildMap.setBuildResult(null);
        // Result, label and snapshot described the source build, so they are blanked before saving
        // rather than carried over to the target.
        targetBuildMap.setBuildLabel("");
        targetBuildMap.setSnapshot("");

        String savedSlug = null;
        try {
            // Save the buildmap to get its slug
            IBuildMapHandle handle = ((IBuildMapService)getService(IBuildMapService.class)).save(targetBuildMap);
            savedSlug = Location.itemLocation(handle, null).toRelativeUri().toString();
        }
        catch (Exception e) {
            logger.info("Exception creating savedSlug", e);
            // Any save failure is logged and rethrown as TeamRepositoryException, so callers see
            // one checked exception type.
            throw new TeamRepositoryException(e);
        }
        
        String label = generateLabelForBuildMap(targetBuildMap);       
                
        if(logger.isDebugEnabled())
            logger.debug(new StringBuilder("Copy build map successful for ").append(label).append(" to new location (").append(savedSlug).append(")").toString());
        
        PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
        temp.label = label;
        // The slug is prefixed with "_buildableFileUUID/../" ahead of the saved item location;
        // consumers of BuildMapEntry get this form, not the bare slug.
        temp.slug = new StringBuilder("_buildableFileUUID/../").append(savedSlug).toString();
        temp.versionable = selfState;
        targetBuildMaps.add(temp);
    }

    /**
     * Falls back to the buildable file UUID when the label cannot be built, e.g. when getSelf is
     * not an IInputBuildFile or a field is null.
     */
    private String generateLabelForBuildMap(IBuildMap buildMap) {
        String label = buildMap.getBuildableFile().getItemId().getUuidValue();

        try {
            IInputBuildFile self = (IInputBuildFile)buildMap.getSelf();
            String dataSetName = self.getPromotionBuildPath();
            String memberName = self.getBuildFile();

            // Replace the resource prefix variable with the build map's resource prefix
            String replacedString = null;
            // Only the "${team.enterprise.scm.resourcePrefix}" variable is expanded, e.g.
            // "${team.enterprise.scm.resourcePrefix}.COBOL" with prefix "PROD" gives the label
            // "PROD.COBOL(member)".
            if(dataSetName.contains("${team.enterprise.scm.resourcePrefix}"))
                replacedString = "${team.enterprise.scm.resourcePrefix}";

            if(replacedString != null)
                dataSetName = dataSetName.replace(replacedString, buildMap.getResourcePrefix());

            label = new StringBuilder(dataSetName).append("(").append(memberName).append(")").toString();
        }
        catch(Exception e) {
            logger.info(new StringBuilder("Exception generating label for buildmap").append(buildMap.getItemHandle()).append(" using label").toString(), e);
        }
        return label;
    }
    
   
    /**
     * Builds change set -> component -> versionables with gaps; a versionable is listed under
     * every change set whose changes touch one of its beginning states.
     */
    private ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> 
		findChangeSetsContainingPossibleGaps(IChangeSet[] changeSets, GapException gapException) {

		// Beginning states are keyed by versionable item id; a missing entry means any change on
		// that item counts as a match.
		Map<UUID, Set<UUID>> beginningStates = gapException.getBeginningStates();
		IGapDescription gapDescription = gapException.getData();
		Collection<IVersionableHandle> gapVersionableHandles = gapDescription
				.getItemsForWhichThereAreGaps();
		
		ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> changeSetVersionableMap 
			= new ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle,List<IVersionableHandle>>>();
		for (IVersionableHandle gapVersionableHandle : gapVersionableHandles) {
			for (IChangeSet changeSet : changeSets) {
				if (foundInChangeSet(changeSet, gapVersionableHandle,
						beginningStates.get(gapVersionableHandle.getItemId()))) {
					IComponentHandle componentHandle = changeSet.getComponent();
					// It is likely that beginning state of the versionable is in the loaded
					// change set
					ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionablesMap 
						= changeSetVersionableMap.get(changeSet);
					if (componentVersionablesMap == null) {
						componentVersionablesMap 
							= new ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>();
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

	/**
	 * Returns on the first change whose before state is the same item, so later changes to that
	 * item in the same change set are never checked against the states.
	 */
	private boolean foundInChangeSet(IChangeSet changeSet,
			IVersionableHandle versionableHandle, Set<UUID> states) {
		// Only the first change whose before state is the versionable is checked
		for (Object changeObject : changeSet.changes()) {
			IChange change = (IChange) changeObject;
			IVersionableHandle beforeState = change.beforeState();
			if (beforeState != null
					&& beforeState.sameItemId(versionableHandle)) {
				// With a null or empty state set any before state of the item matches; otherwise
				// its state id must be one of the given states.
				if (states != null && !states.isEmpty()) {
					UUID changeStateId =  beforeState.getStateId();
					for (UUID stateId : states) {
						if (stateId.equals(changeStateId)) {
							return true;
						}
					}
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}	
    
	/**
	 * The message lists each work item id followed by the names of its gap versionables in
	 * parentheses, one group per change set, e.g. "123 (a.cbl, b.cbl), 456 (c.cbl)".
	 */
	protected String composeGapExceptionMessageOnDeliver(GapException gapException,
			IChangeSet[] changeSets, IWorkspace sourceStream, 
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap) throws TeamRepositoryException {
		ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = createGapErrorInfo(changeSets, gapException, workItemChangeSetMap, sourceStream);

		Iterator<IWorkItem> workItemIterator = workItemChangeSetVersionableMap.keySet().iterator();
		StringBuilder errorMessageBuffer = new StringBuilder();
		while (workItemIterator.hasNext()) {
			IWorkItem workItem  = workItemIterator.next();
            errorMessageBuffer.append(workItem.getId());
			ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap = workItemChangeSetVersionableMap.get(workItem);
			for (IChangeSet errorChangeSet : changeSetVersionableMap.keySet()) {
				List<IVersionable> errorVersionables = changeSetVersionableMap.get(errorChangeSet);
				// Change sets with no fetched versionables add nothing after the work item id.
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
		return NLS.bind(Messages
				.getCommonString("PromotionService_GAP_ERROR"),
				errorMessageBuffer, new Object[]{});
	}
	
	/**
	 * Returns the first work item whose change set handles include this change set, or null when
	 * none does; every work item key must have a non-null list.
	 */
	private IWorkItem findWorkItemForChangeSet(IChangeSet changeSet,
			List<IWorkItem> workItems,
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap) {
		
		for (IWorkItem workItem : workItems) {
			List<IChangeSetHandle> changeSetHandles = workItemChangeSetMap.get(workItem.getItemHandle());
			for (IChangeSetHandle changeSetHandle : changeSetHandles) {
				if (changeSet.getItemHandle().sameItemId(changeSetHandle)) {
					return workItem;
				}
			}
		}
		// Shouldn't be here
		return null;
	}
	
	private ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> 
		createGapErrorInfo(IChangeSet[] changeSets, GapException gapException, 
				ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemHandleChangeSetHandleMap, IWorkspace sourceStream) throws TeamRepositoryException {
		ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> changeSetComponentVersionableHandleMap = findChangeSetsContainingPossibleGaps(changeSets, gapException);
		
		// Resolving the map's keys in one call keeps work item lookups to a single round trip.
		List<IWorkItem> workItems = ((IWorkItemServer)getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandleChangeSetHandleMap.keySet().toArray(new IWorkItemHandle[workItemHandleChangeSetHandleMap.size()])), IWorkItem.SMALL_PROFILE, null);

		IScmService scmService = (IScmService) getService(IScmService.class);
		IServerSideVersionedContentService versionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
			
		ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = new ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>>();
		
		Set<IChangeSet> errorChangeSets = changeSetComponentVersionableHandleMap.keySet();
		for (IChangeSet errorChangeSet  : errorChangeSets) {
			IWorkItem workItem = findWorkItemForChangeSet(errorChangeSet, workItems, 
					workItemHandleChangeSetHandleMap);
			// Change sets not linked to any supplied work item are left out of the gap report.
			if (workItem != null) {
				ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap 
					= workItemChangeSetVersionableMap.get(workItem);
				if (changeSetVersionableMap == null) {
					changeSetVersionableMap 
						= new ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>();
					workItemChangeSetVersionableMap.put(workItem, changeSetVersionableMap);
				}
				ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionableHandleMap 
					= changeSetComponentVersionableHandleMap.get(errorChangeSet);
				
				List<IVersionable> versionables = new ArrayList<IVersionable>();
				for (IComponentHandle componentHandle : componentVersionableHandleMap.keySet()) {
					List<IVersionableHandle> versionableHandles = componentVersionableHandleMap
						.get(componentHandle);
					// Versionables are fetched per component because the configuration is scoped
					// to one component in the source stream.
					ConfigurationUtility configUtil = new ConfigurationUtility(componentHandle, scmService, versionedContentService, sourceStream); 
					versionables.addAll(getVersionableCacheUtility().fetchVersionables(configUtil, versionableHandles));
				}
				changeSetVersionableMap.put(errorChangeSet, versionables);
			}
		}
		return workItemChangeSetVersionableMap;
	}
    
    private void start(String method) {
    	logger.debug(new StringBuilder("START - ").append(method).toString());
    	// With extra debugging on, each message is also logged at warn so it shows without
    	// enabling debug logging.
    	if(isMoreDebug())
    	    logger.warn(new StringBuilder("START - ").append(method).toString());
    }
    
    private void finish(String method) {
    	logger.debug(new StringBuilder("FINISH - ").append(method).toString());
    	if(isMoreDebug())
            logger.warn(new StringBuilder("FINISH - ").append(method).toString());
    }
    
    private void debug(String message) {
    	logger.debug(message);
    	if(isMoreDebug())
            logger.warn(message);
    }
    
    private void debug(String message, Throwable t) {
        logger.debug(message, t);
        if(isMoreDebug())
            logger.warn(message, t);
    }
    
    private void error(String method, Throwable t) {
    	logger.debug(new StringBuilder("ERROR - ").append(method).toString(), t);
    	if(isMoreDebug())
            logger.warn(new StringBuilder("ERROR - ").append(method).toString(), t);
    }
    
	@Override
	public String promoteWorkItems3(
			IWorkItemHandle[] workItemHandles,
			IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, 
			boolean includeWorkItemChildren,
			boolean considerIgnoreChanges,
			boolean preflight) throws TeamRepositoryException {
		
		// Delegates to the threaded variant with the two extra flags and the trailing argument
		// fixed at false, false and null.
		return promoteWorkItemsInNewThread(workItemHandles, promotionBuildDefinitionHandle, 
				promoteBinary, 
				includeWorkItemChildren, considerIgnoreChanges, false, preflight, false, null);
	}
}

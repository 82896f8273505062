package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.calm.foundation.common.internal.rcp.dto.OslcDialog_DTO;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.LoadUtil;
import com.ibm.team.filesystem.client.internal.rest.util.PortsDTOUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ResourceUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ShareUtil;
import com.ibm.team.filesystem.client.internal.rest.util.VerifyOutOfSyncUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUtil;
import com.ibm.team.filesystem.client.operations.ICloseChangeSetsOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetLinkTypes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetRelatedArtifacts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGlobalConfigurationDialog;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoad;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadComponentVersionables;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadVersionable;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostValidateSandbox;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspaceFromHistoryReference;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceIncomingLinksProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceOutgoingLinksProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourcePropertyUpdates;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetChangeSetComment;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetCurrentChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShare;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShareRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncDescription;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncSameOccurrences;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnload;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnlockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsVerifyInSync;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CompleteChangeSetsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CreateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.FilesystemRestClientDTOcorruptionFactory;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.MetadataValidationResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.UnLoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockResourcesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockedResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.UnlockResourcesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FileLinkTypeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FileLinkTypeInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.RelatedArtifactsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourceIncomingLinksDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourceLinksDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcePropertyChangeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SandboxPathsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.share.ShareResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.DescriptionSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.OutOfSyncWorkspacesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SameOccurrencesSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncStatusDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.VerifyInSyncResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.EventManager;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.LockedResourcesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.OutOfSyncWorkspacesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SearchChangesUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncDescriptionUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * REST-facing client that mostly delegates to util classes; the methods with their own logic are
 * the sync view refresh and join, the load and share entry points (which register sandboxes
 * first), the change set operations and sandbox validation.
 */
public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient{

	/**
	 * Refresh the get the current state of the workspace sync view information
	 * 
	 * @param monitor
	 *            the progress monitor to track the progress of this operation
	 * @return SyncView
	 *           the result of the get current state of the workspace sync view content
	 * 
	 * @throws TeamRepositoryException
	 */
	public SyncViewDTO getRefreshSyncView(IProgressMonitor monitor) throws TeamRepositoryException {
		// 100 units in total: 80 for the model refresh and 20 for building the view afterwards.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IComponentSyncModel model =  ComponentSyncModel.getInstance();
		// With auto save on, auto check-in is re-armed before the refresh so the refreshed
		// contexts keep checking in; with it off this step is skipped and only the refresh runs.
		if (model.getLocalSynchronizationManager().getAutoSave()){
			reArmAutoCheckin(model.getComponentSyncContexts());
		}
		// The refresh must finish before getSyncView reads the model; reversing the two steps
		// would return the state from before the refresh.
		model.refresh(true, progress.newChild(80));
		
		return getSyncView(progress.newChild(20));
	}
	
	/**
	 * Get the current state of the workspace sync view content information
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return SyncView
	 *           the result of the get current state of the workspace sync view content
	 * 
	 * @throws TeamRepositoryException
	 */
	public SyncViewDTO getSyncView(IProgressMonitor progress) throws TeamRepositoryException{
		return SyncViewDTOUtil.getSyncView(ComponentSyncModel.getInstance(), progress);
	}
	
	
	/**
	 * This is called to block until any currently running SyncView updaters are completed, and then return the current state of the Sync view.
	 * 
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return SyncView
	 *           the result of the get current joined state of the workspace sync view content
	 * @throws TeamRepositoryException
	 *            
	 */
	public SyncViewDTO getJoinSyncView(IProgressMonitor progress) throws TeamRepositoryException{
		// The concrete type is needed because getEventManager is reached through
		// ComponentSyncModel rather than the IComponentSyncModel interface.
		ComponentSyncModel model = (ComponentSyncModel) ComponentSyncModel.getInstance(); // This cast is necessary for visibility.
		EventManager eventManager = model.getEventManager();
		// Polls every 100 ms until the event manager reports idle, so the returned view reflects
		// every queued update. There is no timeout, so a manager that never goes idle blocks this
		// call forever.
		while(eventManager.internalIsBusy()){
			try {
				// An interrupt is swallowed and the loop keeps polling, so interrupting the
				// calling thread does not end the wait; the interrupt flag is also left cleared.
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				// NOP
			}
		}
		// The progress argument is ignored and null is passed on, so the caller's monitor sees no
		// work for this call.
		return getSyncView(null);
	}
	
	/**
	 * Get the currently locked resources
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return LockedResourcesDTO
	 *           the currently locked resources
	 */
    public LockedResourcesDTO getLockedResources(IProgressMonitor progress){
    	return LockedResourcesDTOUtil.getLockedResources(progress);
	}

	/**
	 * Lock the desired resources.
     * @param parms
     *            which specifies the resources to lock
     * @param monitor
     *           the progress monitor to track the progress of this operation
	 * @return LockResourcesResultDTO
	 * 
	 * @throws TeamRepositoryException
	 */

   @Override
   public LockResourcesResultDTO postLockResources(ParmsLockResources parms,IProgressMonitor monitor) throws TeamRepositoryException{
	   return LockedResourcesDTOUtil.postLockResources(parms,monitor);
   }
   
   /**
    * Unlock the desired resources.
    * @param parms
    *          which specifies the resources to unlock
    * @param monitor
    *          the progress monitor to track the progress of this operation
    * @return
    *          the result of the unlock attempt
    * @throws TeamRepositoryException
    */
   @Override
   public UnlockResourcesResultDTO postUnlockResources(ParmsUnlockResources parms,IProgressMonitor monitor) throws TeamRepositoryException{
	   return LockedResourcesDTOUtil.postUnlockResources(parms,monitor);
   }
 
	/**
	 * Get the currently out of sync workspace and its info
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return OutOfSyncWorkspacesDTO
	 *           the result of the get of the currently out of sync workspaces
	 */
    public OutOfSyncWorkspacesDTO getOutOfSyncWorkspaces(IProgressMonitor progress){
    	return OutOfSyncWorkspacesDTOUtil.getOutOfSyncWorkspaces(progress);
	}

	/**
	 * requests a verification on whether the sandbox is in sync with remote.
	 *
	 * @param parms
	 *            which contains value sandbox path
	 * @param progress
	 *           the progress monitor to track the progress of this operation
	 * @return VerifyInSyncResultDTO
	 * 
	 * @throws TeamRepositoryException
	 */
	public VerifyInSyncResultDTO getVerifyInSync(ParmsVerifyInSync parms, IProgressMonitor progress) throws TeamRepositoryException {
    	return VerifyOutOfSyncUtil.verifyInSync(parms,progress);
	}
	
	
	/**
	 * requests a change sets baseline to incoming or outgoing
	 *
	 * @param parms
	 *            which contains value sandbox path and direction
	 * @param progress
	 *           the progress monitor to track the progress of this operation
	 * @return BaselineSyncDTO
	 * 
	 * @throws TeamRepositoryException
	 */
	public BaselineSyncDTO getChangeSetsBaseline(ParmsChangeSetsBaseline parms, IProgressMonitor progress) throws TeamRepositoryException {
    	return SyncViewDTOUtil.getChangeSetsBaseline(ComponentSyncModel.getInstance(),parms,progress);
	}
	
	/**
	 * provide the Changes and Artifact aspect of an incoming or outgoing change set  
	 *
	 * @param parms
	 *           which contains the description infos (item id for which selection and direction)
	 * @return DescriptionSyncDTO
	 */
	public DescriptionSyncDTO getSyncDescription(ParmsSyncDescription parms){
		   return SyncDescriptionUtil.getDescription(parms);
	}
	
   
    /**
  	 * Gets the current sync status
  	 * 
  	 * @param progress
  	 *            the progress monitor to track the progress of this operation
  	 * @return SyncStatusDTO
  	 */
    public SyncStatusDTO getSyncStatus(IProgressMonitor progress){
    	return SyncDescriptionUtil.getSyncStatus(progress);
    }
	
    /**
     * list set of changes in the incoming or outgoing sub tree which have the same content in the opposing tree.
     * @param parms
     */
    @Override
	public SameOccurrencesSyncDTO getSyncSameOccurrences(ParmsSyncSameOccurrences parms) {
		return SearchChangesUtil.getSyncSameOccurrences(parms);
	}
   
    
	/********************************************* End Sync View, Start More ******************************************/
	
	
	/**
	 * Returns the sandbox paths for the versionables described in the parameters.
	 * 
	 * @param parms
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 */

	
	public SandboxPathsResultDTO getSandboxPaths(ParmsSandboxPaths parms, IProgressMonitor progress) throws TeamRepositoryException {
	    return ResourceUtil.getSandboxPaths(parms, progress);
	}
	


	/**
	 * Same as postFetchResourceProperties.
	 * Queries the properties of a given CFA or versionableItemHandle.
	 * @param parms  the resources to query.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return properties of the resources
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public ResourcesDTO getResourceProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		// Alias of postFetchResourceProperties; both return the same result for the same parms.
		return postFetchResourceProperties(parms, progress);
	}
	
	/**
	 * Queries the properties of a given CFA or versionableItemHandle.
	 * @param parms  the resources to query.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return properties of the resources
	 * 
	 * @throws TeamRepositoryException
	 */
	@Override
	public ResourcesDTO postFetchResourceProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getResourceProperties(parms, progress);
	}
	
	/**
	 * This function is for understanding which link types are supported.
	 * 
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * 
	 * @return FileLinkTypeInfoDTO
	 *            the supported link types.
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public FileLinkTypeInfoDTO[] getSupportedLinkTypes(IProgressMonitor progress) throws TeamRepositoryException {
		// The progress monitor is not used; the supported link types are fetched without it.
		return ResourceUtil.getSupportedLinkTypes();
	}
	
	/**
	 * This function is for understanding which link types are exposed by a particular artifact.
	 * 
	 * @param versionableHandle
	 *            the artifact
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * 
	 * @return FileLinkTypeDTO
	 *           List of link types
	 * 
	 * @throws TeamRepositoryException
	 */
	@Override
	public FileLinkTypeDTO[] getLinkTypes(ParmsGetLinkTypes versionableHandle, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getAllLinkTypes(versionableHandle, progress);
	}
	
	
	/**
	 * This retrieves outgoing links from a particular file in some set of link types
	 * 
	 * @param parms
	 *           the file and the link types to traverse.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return ResourceLinksDTO
	 *           the outgoing links that could be fetched
	 * 
	 * @throws TeamRepositoryException
	 */
	
	
	@Override
	public ResourceLinksDTO[] getOutgoingLinks(ParmsResourceOutgoingLinksProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getOutgoingLinks(parms, progress);
	}
	

	/**
	 * This retrieves incoming links from a particular file in some set of link types
	 * 
	 * @param parms
	 *           the file and the link types to traverse.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return ResourceIncomingLinksDTO
	 *           the incoming links that could be fetched
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public ResourceIncomingLinksDTO[] getIncomingLinks(ParmsResourceIncomingLinksProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getIncomingLinks(parms, progress);
	}
	
	/**
	 * Grabs the related artifacts for a resource in your CFA.
	 * 
	 * @param parms
	 *           the resources
	 * @param progress
	 *            progress monitor to track the status of this operation
	 * @return RelatedArtifactsDTO
	 *           returns the Related artifacts and their relationship
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public RelatedArtifactsDTO[] getRelatedArtifacts(ParmsGetRelatedArtifacts parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getRelatedArtifacts(parms, progress);
	}
	
	/**
	 * This retrieves the global configuration dialogs
	 *  
	 * @param parms the dialogs to be fetched
	 * @param progress progress monitor to track the status of this operation
	 * 
	 * @return OslcDialog_DTO[] the supported dialogs
	 * 
	 * @throws TeamRepositoryException
	 * 
	 */
	@Override
	public OslcDialog_DTO[] getGlobalConfigurationDialogs(ParmsGlobalConfigurationDialog parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getGlobalConfigurationDialogs(parms, progress);
	}

	/**
	 *  Updates the Properties of a single or multiple 
	 *  resources in a change set.
	 *  
	 *  @param parms - the requested change to the resource property values
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return ResourcePropertyChangeResultDTO contains result details
	 * @throws TeamRepositoryException 
	 */
	@Override
	public ResourcePropertyChangeResultDTO postResourceProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor progress) throws TeamRepositoryException{
		return ResourceUtil.postResourceProperties(parms, progress);
		
	}

	/**
	 * Queries the custom properties ( those identified by 'extendedProperty') of a given CFA.  
	 * @param parms property request.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return properties of a versionable CFA
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */

	@Override
	public CustomAttributesDTO[] getExtendedProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getExtendedProperties( parms, progress );

	}
	
	/**
	 *  Updates the custom properties ( those identified by 'extendedProperty') of a single or multiple 
	 *  resources in a change set.
	 *  
	 *  @param parms - the resource(s) and custom properties requested change.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return ResourcePropertyChangeResultDTO contains result details
	 * @throws TeamRepositoryException 
	 */
	@Override
	public ResourcePropertyChangeResultDTO postExtendedProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor progress) throws TeamRepositoryException{
		return ResourceUtil.postExtendedProperties( parms, progress );
	
	}

	/**
	 * Same as postValidateLoadCFA.
	 * 
	 * Evaluates a set of file items to determine if there are any additional elements required (which have not been selected), 
	 * and/or if there are any conflicts if the provided artifacts are loaded.
	 * 
	 * @param parms
	 * 		  			the load rule, workspace and items to include in the evaluation
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return LoadEvaluationDTO
	 *      returns information regarding the load (load operation status condition)
	 * 
	 * @throws TeamRepositoryException
	 */

	@Override
	public LoadEvaluationDTO getLoadCFA(ParmsLoad parms, IProgressMonitor progress) throws TeamRepositoryException {
		// Alias of postValidateLoadCFA, so GET and POST share the same evaluation.
		return postValidateLoadCFA(parms, progress);
	}
	
	
	/**
	 * Evaluates a set of file items to determine if there are any additional elements required (which have not been selected), 
	 * and/or if there are any conflicts if the provided artifacts are loaded.
	 * 
	 * @param parms
	 * 		  			the load rule, workspace and items to include in the evaluation
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return LoadEvaluationDTO
	 *      returns information regarding the load (load operation status condition)
	 * 
	 * @throws TeamRepositoryException
	 */

	@Override
	public LoadEvaluationDTO postValidateLoadCFA(ParmsLoad parms, IProgressMonitor progress) throws TeamRepositoryException {
		return LoadUtil.evaluateLoad(parms, progress);
	}
	
	/**
	 * Registers the sandboxes named in the parameters and then runs a load operation.
	 * 
	 * @param parms
	 * 		  			the load rule, workspace and items to be loaded
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return LoadResultDTO
	 *      returns information regarding the post load (load operation result condition)
	 * 
	 * @throws TeamRepositoryException
	 */

	public LoadResultDTO postLoadCFA(ParmsLoad parms,IProgressMonitor progress) throws TeamRepositoryException{
	    // 10 units: 1 for registering sandboxes and 9 for the load itself.
	    SubMonitor monitor = SubMonitor.convert(progress, 10);
	    //register the sandboxes we think we have
	    HashSet<String> sandboxesToRegister = new HashSet<String>();
	    // Collects every sandbox path the load touches so they are registered before LoadUtil.load
	    // runs. The HashSet collapses duplicate paths, so each sandbox is registered once even
	    // when many versionables share it.
	    for(ParmsLoadComponentVersionables compVersionables : parms.componentVersionablesToLoad){
	        sandboxesToRegister.add(compVersionables.sandboxPath);
	    }
	    // The load rule is optional; when it is null only the component and versionable entries
	    // give paths.
	    if (parms.loadRule !=null){
	        sandboxesToRegister.add(parms.loadRule.sandboxPath);
	    }
	    // componentVersionablesToLoad and versionablesToLoad are iterated without a null check, so
	    // both arrays must be non-null, though they may be empty.
	    for (ParmsLoadVersionable versionable : parms.versionablesToLoad){
	        sandboxesToRegister.add(versionable.sandboxPath);
	    }
        String[] sandboxes = sandboxesToRegister.toArray(new String[sandboxesToRegister.size()]);
        ParmsSandboxes parmsRegister = new ParmsSandboxes(sandboxes);
        // Registration comes before the load. If it throws, no load is attempted.
        postRegisterSandboxes(parmsRegister, monitor.newChild(1));
	    
		return LoadUtil.load(parms, monitor.newChild(9));
	}
	

	/**
	 * Attempts to unload items provided in the parameter list based on provided versionables.
	 *   
	 * @param parms ParmsUnload contains value workspace and sandbox contain.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return result.
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	
	public UnLoadResultDTO postUnloadCFA(ParmsUnload parms,IProgressMonitor progress) throws TeamRepositoryException{
		return LoadUtil.unload(parms, progress);
	}
		
	/**
	 * Registers the sandboxes of the share requests and then shares the requested items.
	 *   
	 * @param parms ParmsShare contains mostly things related to what is being shared and to whom
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return the result of the share
	 * 
	 * @throws TeamRepositoryException
	 */

	public ShareResultDTO postShare(ParmsShare parms,IProgressMonitor progress) throws TeamRepositoryException{
	    // Same split as postLoadCFA: 1 unit to register the share sandboxes and 9 to share.
	    SubMonitor monitor = SubMonitor.convert(progress, 10);
	    //register the sandboxes we think we have
	    HashSet<String> sandboxPaths = new HashSet<String>(parms.shareRequests.length);
	    for(ParmsShareRequest req : parms.shareRequests){
	        sandboxPaths.add(req.sandboxPath);
	    }
        String[] sandboxes = sandboxPaths.toArray(new String[sandboxPaths.size()]);
        ParmsSandboxes parmsRegister = new ParmsSandboxes(sandboxes);
        // Sandboxes are registered before the share so ShareUtil.share runs against known
        // sandboxes; a failure here stops the share.
        postRegisterSandboxes(parmsRegister, monitor.newChild(1));
	    return ShareUtil.share(parms, monitor.newChild(9));
	}

	/**
	 * Will attempt to create a new change set in the given component
	 * of the workspace provided.  The current flag is passed on to
	 * the workspace when the change set is created.
	 *   
	 * @param parms contains information for created change set.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return change set UUID
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
    public CreateResultDTO postCreateChangeSet(ParmsCreateChangeSet parms,IProgressMonitor progress) throws TeamRepositoryException {
        // Converted without a total, so the newChild(10) and newChild(80) ticks are taken from an
        // unbounded amount of work.
        SubMonitor monitor = SubMonitor.convert(progress);
    
        // Opening the workspace connection comes first because the change set is created through
        // it. A missing workspace surfaces as an exception from this call.
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        //Access componentId and component
        IComponentHandle componentHandle = parms.getComponentHandle();
    
        //Access comment, current flag.
        IChangeSetHandle changeSet = wc.createChangeSet(componentHandle, parms.comment, parms.current, monitor.newChild(80));
    
        //New up a result and return it
        CreateResultDTO crDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createCreateResultDTO();
        // Only the UUID string of the new change set is returned, not the handle.
        crDTO.setChangeSetItemId(changeSet.getItemId().getUuidValue());
        return crDTO;
	}
	
	
	/**
	 * Sets a particular change set as the current change set
	 * in the specified workspace.
	 *   
	 * @param parms ParmsSetCurrentChangeSet contains change set information
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
    public void postSetCurrentChangeSet(ParmsSetCurrentChangeSet parms,IProgressMonitor progress) throws TeamRepositoryException {
	    //Get the workspace.  If it doesn't exist then that's an issue
	    SubMonitor monitor = SubMonitor.convert(progress); 
	    // The connection is opened first so the current change set is set within this workspace.
	    IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
	    
        IChangeSetHandle current = parms.getChangeSetHandle();
	    wc.setCurrentChangeSet(current, monitor.newChild(80));
	}
	
	/**
	 * Sets a comment to a particular changeset.
	 *   
	 * @param parms ParmsSetChangeSetComment
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
	public void postSetChangeSetComment(ParmsSetChangeSetComment parms, IProgressMonitor progress) throws TeamRepositoryException {
		// 100 units, of which only 90 are handed to setComment; the rest is left unreported.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		// The repository is looked up from the change set's own URL, so the comment is set on the
		// repository that owns the change set.
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.changeSet.repositoryUrl);
		IChangeSetHandle changeSetHandle = parms.changeSet.getChangeSetHandle();
		SCMPlatform.getWorkspaceManager(repo).setComment(changeSetHandle, parms.comment, monitor.newChild(90));
	}

	/**
	 * Will attempt to close the given change sets in the context of the given workspace.
	 * A cancelled operation is reported in the result.
	 *   
	 * @param parms ParmsCompleteChangeSets
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return complete change set report
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	public CompleteChangeSetsResultDTO postCompleteChangeSets(ParmsCompleteChangeSets parms,IProgressMonitor progress) throws TeamRepositoryException{
		// 100 units, with 20 for opening the connection.
		SubMonitor monitor = SubMonitor.convert(progress,100);
		CompleteChangeSetsResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createCompleteChangeSetsResultDTO();
		IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(20));
		List<IChangeSetHandle> changeSets = parms.getChangeSetHandles();
		// The dilemma handler is built with the result DTO, so the outcomes the operation reports
		// are written into the same object this method returns.
		ICloseChangeSetsOperation operation = IOperationFactory.instance.getCloseChangeSetsOperation(PortsDTOUtil.getCompleteChangeSetsDilemmaHandler(parms, result));
		operation.setContext(wc);
		// The change sets are queued on the operation here; nothing is closed until run is called.
		operation.ensureClosed(changeSets);
		try {
			// run receives the original progress monitor, not the SubMonitor, so its work is not
			// counted against the remaining 80 units.
			operation.run(progress);
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		return result;
	}
		
	
	/**
	 * Validates the metadata of a sandbox and writes the log to the given file.
	 * @param parms the sandbox path, log file path and dump flag.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return result
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
	public MetadataValidationResultDTO postValidateSandbox(ParmsPostValidateSandbox parms, IProgressMonitor progress) throws TeamRepositoryException {

		MetadataValidationResultDTO validationResultDTO = FilesystemRestClientDTOcorruptionFactory.eINSTANCE.createMetadataValidationResultDTO();
		PrintWriter writer = null;
		try {
			// Opening the log file for writing replaces any existing file at logFilePath. If the
			// file cannot be created, the IOException is rethrown below as a
			// TeamRepositoryException that names the path.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(parms.logFilePath)));
			IMetadataValidateOperation operation = IOperationFactory.instance.getMetadataValidateOperation(new PathLocation(parms.sandboxPath));
			operation.setWriter(writer);
			operation.setDump(parms.getDump);
			operation.run(progress);
			// Validity is the OK state of the operation status; the details go to the log writer,
			// not to the DTO.
			validationResultDTO.setIsValid(operation.getStatus().isOK());
			// The buffered output is flushed inside the try so that everything written is in the
			// file before the result is returned.
			writer.flush();
		} catch (IOException e) {
			// Any IOException raised within the try, not only a failure to create the file, is
			// reported with the cannot-create-log-file message.
			throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_CAN_NOT_CREATE_LOG_FILE, parms.logFilePath),e);
		} finally {
			// The writer is closed on every path, including exceptions. It stays null only when
			// the FileWriter constructor failed.
			if (writer != null){
				writer.close();
			}
		}
		return validationResultDTO;
		
	}
	
	/**
	 * Creates a workspace.
	 *   
	 * @param parms ParmsPostWorkspace contains workspace information
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
	public WorkspaceDetailsDTO postWorkspace(ParmsPostWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException{
		return WorkspaceUtil.postWorkspace(parms, progress);
	}

	/**
	 * Creates a workspace from a history reference by delegating to WorkspaceUtil.
	 */
	@Override
	public WorkspaceDetailsDTO postWorkspaceFromHistoryReference(ParmsPostWorkspaceFromHistoryReference parms,
			IProgressMonitor progress) throws TeamRepositoryException {
		return WorkspaceUtil.postWorkspaceFromHistoryReference(parms, progress);
	}

}

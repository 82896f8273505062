package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.calm.foundation.common.ServiceProvider;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.LoadUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUtil;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAssociateChangeRequestInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAssociateFileInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteContent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostAddChangeRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostRemoveChangeRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProjectPickerInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxListening;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxLoadRules;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetVersionablePermissionsRequest;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AddChangeRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AssociateChangeRequestInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AssociateFileInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.RemoveChangeRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.SandboxLoadRulesResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkPickerUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.internal.util.FileLinkTypes;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.RestUtils;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.providers.ProviderFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient{
    
    public AddChangeRequestDTO postAddChangeRequest(ParmsPostAddChangeRequest parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("postAddOslcLink"); //$NON-NLS-1$
        URI uri = null;
        // An unparsable target URI is rethrown as a TeamRepositoryException before any progress is
        // set up or any repository is touched.
        try {
            uri = new URI(parms.targetOslcResourceUri);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        // Four ticks are planned: workspace, back link and forward link take one each, and the
        // fourth is never used, so the monitor does not reach 100%.
        SubMonitor progress = SubMonitor.convert(monitor, 4);
        
        AddChangeRequestDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAddChangeRequestDTO();
        // The handles are built without a state id, so they refer to the item itself rather than
        // to a fixed state of it.
        UUID NULL_STATE = null;
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IWorkspace workspace = null;
        IChangeSetHandle changeSetHandle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.changeSetId), NULL_STATE);
        // The workspace is optional. When it is absent, workspace stays null for both link calls,
        // and the tick for this step is still consumed so the later steps report at the same
        // point.
        if(RestUtils.isSet(parms.workspaceId)){
            IWorkspaceHandle wsHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.workspaceId), NULL_STATE);
            IWorkspaceConnection connection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(wsHandle, progress.newChild(1));
            workspace = connection.getResolvedWorkspace();
        }else{
            progress.worked(1);
        }
        
        // A target URI whose repository is unknown to this client gets no back link. backLinkAdded
        // then keeps its default, so only force can still add the forward link.
        ITeamRepository targetRepo = OslcLinkUtil.findTeamRepository(uri);
        if (targetRepo != null) {
            // A rejected back link is recorded in the result rather than thrown, so the force
            // check below can still decide whether to write the forward link.
            try{
                // Try to do the back link; a failure only marks it as not added
                OslcLinkUtil.createOslcCMBacklink(repo, changeSetHandle, workspace, targetRepo, uri, progress.newChild(1));
                result.setBackLinkAdded(true);
            }catch(TeamRepositoryException e){
                result.setBackLinkAdded(false);
            }
        }else{
            progress.worked(1);
        }
        
        // The forward links are written only when the back link succeeded, or when the caller set
        // force; with force and no target repository, the links are still created, with a null
        // repo in the info.
        if (result.isBackLinkAdded() || parms.force){
            OslcLinkUtil.ResourceURIInfo info = new OslcLinkUtil.ResourceURIInfo();
            info.label = parms.targetLabel;
            info.repo = targetRepo;
            
            OslcLinkUtil.OslcRepositoryInfo repoInfo = new OslcLinkUtil.OslcRepositoryInfo();
            repoInfo.repositoryURI = parms.targetRepositoryURI;
            repoInfo.repoId = parms.targetRepoId;
            info.uri = uri;
            OslcLinkUtil.createScmOslcLinks(repo, changeSetHandle, workspace, Collections.singletonList(info), progress.newChild(1));
            result.setLinkAdded(true);
        }
        
        return result;
    }

    public RemoveChangeRequestDTO postRemoveChangeRequest(ParmsPostRemoveChangeRequest parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("postRemoveOslcLink"); //$NON-NLS-1$
        URI uri = null;
        // The URI is parsed only so that bad input fails early; the match below compares against
        // the raw string in the request, not against this URI.
        try{
            uri = new URI(parms.targetOslcResourceUri);
        }catch(URISyntaxException e){
            throw new TeamRepositoryException(e);
        }
        // Five ticks are planned, but at most three are used: the back link, the link query and
        // the delete.
        SubMonitor progress = SubMonitor.convert(monitor,5);
        
        RemoveChangeRequestDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createRemoveChangeRequestDTO();
        
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        
        IChangeSetHandle changeSetHandle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.changeSetId), null);
        ITeamRepository targetRepo = null;
        
        try{
            // When no target repository URL is given, targetRepo stays null and is passed on as
            // null to the back-link removal.
            if(parms.targetRepositoryUrl!=null){
                targetRepo = TeamPlatform.getTeamRepositoryService().getTeamRepository(parms.targetRepositoryUrl);
            }
            // Any TeamRepositoryException here, including one from the repository lookup, is
            // turned into backLinkRemoved = false instead of ending the call.
            OslcLinkUtil.removeOslcCMBacklink(repo, changeSetHandle, targetRepo, uri, progress.newChild(1));
            result.setBackLinkRemoved(true);
        }catch(TeamRepositoryException e){
            result.setBackLinkRemoved(false);
        }
        
        // The forward link is deleted only if removing the back link succeeded or force is set,
        // which mirrors the add path.
        if(result.isBackLinkRemoved() || parms.force){
            ProviderFactory providerFactory = (ProviderFactory)repo.getClientLibrary(ProviderFactory.class);


            List<ILink> links = ChangeSetLinks.findLinks(providerFactory, changeSetHandle, new String[] {"com.ibm.team.filesystem.oslc_cm.change_request.change_set"}, progress.newChild(1)); //$NON-NLS-1$
            ILink linkToRemove = null;
            // The first link whose target URI string equals the request string exactly is removed,
            // and the search stops there. Links that point at items rather than URIs are skipped,
            // and if nothing matches, linkRemoved stays at its default.
            for(ILink link : links){
                if(!link.getTargetRef().isURIReference()){
                    continue;
                }
                IURIReference targetRef = (IURIReference)link.getTargetRef();
               if(parms.targetOslcResourceUri.equals(targetRef.getURI().toString())){
                   linkToRemove = link;
                   break;
               }
            }
            
            if(linkToRemove!=null){
                OslcLinkUtil.deleteScmOslcLinks(repo, Collections.singletonList(linkToRemove), progress.newChild(1));
                result.setLinkRemoved(true);
            }
        }
        
        return result;
    }
    
    public AssociateFileInfoDTO[] getAssociateFileInfo(ParmsAssociateFileInfo parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("AssociateFileInfoDTO"); //$NON-NLS-1$           
        
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        
        String projectAreaItemId = parms.projectAreaItemId;
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
        
        List<AssociateFileInfoDTO> dtos = new ArrayList<>();
        
        // One DTO is produced per requested link type, in the same order as linkTypeIds, even when
        // no service provider is found for that type.
        for(String linkTypeId : parms.linkTypeIds){
            Collection<ServiceProvider> providers = OslcLinkPickerUtil.getServiceProviders(repo, projectAreaHandle, linkTypeId, monitor);
            
            AssociateFileInfoDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateFileInfoDTO();
            dto.setLinkTypeId(linkTypeId);
            for(ServiceProvider sp : providers){
                AssociateChangeRequestInfoDTO csDto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
                csDto.setProjectLinkLabel(sp.getProjectLink().getLabel());
                csDto.setProjectLinkTargetServiceUrl(sp.getProviderServiceUrl());
                csDto.setProjectLinkType(sp.getProjectLink().getLinkType());
                dto.getServiceProviders().add(csDto);
            }
            
            dtos.add(dto);
        }
                   
        return (AssociateFileInfoDTO[])dtos.toArray(new AssociateFileInfoDTO[dtos.size()]);
    }
    
    public AssociateChangeRequestInfoDTO[] getProjectPickerInfo(ParmsProjectPickerInfo parms, IProgressMonitor monitor) throws TeamRepositoryException{
        parms.validate("AssociateChangeRequestInfoDTO"); //$NON-NLS-1$           

        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        
        String projectAreaItemId = parms.projectAreaItemId;
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
        
        List<AssociateChangeRequestInfoDTO> dtos = NewCollection.arrayList();


        // The raw link type id is first mapped to its FileLinkTypeInfo; this method does not check
        // whether that lookup found anything.
        FileLinkTypes.FileLinkTypeInfo linkTypeInfo = FileLinkTypes.getLinkType(parms.linkTypeID);
        Collection<ServiceProvider> providers = OslcLinkPickerUtil.getServiceProviders(repo, projectAreaHandle, linkTypeInfo, monitor);
       
        for(ServiceProvider sp : providers){
            AssociateChangeRequestInfoDTO csDto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
            csDto.setProjectLinkLabel(sp.getProjectLink().getLabel());
            csDto.setProjectLinkTargetServiceUrl(sp.getProviderServiceUrl());
            csDto.setProjectLinkType(sp.getProjectLink().getLinkType());
            dtos.add(csDto);
        }                
        return (AssociateChangeRequestInfoDTO[])dtos.toArray(new AssociateChangeRequestInfoDTO[dtos.size()]);
    
    }
    
    public AssociateChangeRequestInfoDTO[] getAllAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException{
       parms.validate("getAssociateChangeRequestInfoDTO");
       
       SubMonitor progress = SubMonitor.convert(monitor,2);

       ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

       List<IProjectAreaHandle> projectAreaHandles = new ArrayList<IProjectAreaHandle>();
       for(String projectAreaItemId : parms.projectAreaItemIds){
           IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
           projectAreaHandles.add(projectAreaHandle);
       }
       
       // This call and getPickerEntries below differ only in the helper they use, selected entries
       // versus all entries; their request handling and DTO mapping are the same.
       List<OslcLinkPickerUtil.PickerEntry> entries = OslcLinkPickerUtil.getSelectedPickerEntries(repo, projectAreaHandles, false, null, progress.newChild(1));       

       // The array is sized from the entry list, and one slot is filled per entry, so its length
       // always equals entries.size().
       AssociateChangeRequestInfoDTO[] result = new AssociateChangeRequestInfoDTO[entries.size()];
       int i = 0;
       for(OslcLinkPickerUtil.PickerEntry entry : entries){
           AssociateChangeRequestInfoDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
           dto.setProjectLinkLabel(entry.label);
           dto.setProjectLinkType(entry.type);
           dto.setProjectLinkTargetServiceUrl(entry.targetServiceUrl);
           
           result[i] = dto;
           i++;
       }
       
       return result;
    }
    
    public AssociateChangeRequestInfoDTO[] getAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException{
       parms.validate("getAssociateChangeRequestInfoDTO");
       
       SubMonitor progress = SubMonitor.convert(monitor,2);

       ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

       List<IProjectAreaHandle> projectAreaHandles = new ArrayList<IProjectAreaHandle>();
       for(String projectAreaItemId : parms.projectAreaItemIds){
           IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
           projectAreaHandles.add(projectAreaHandle);
       }
       
       List<OslcLinkPickerUtil.PickerEntry> entries = OslcLinkPickerUtil.getPickerEntries(repo, projectAreaHandles, false, progress.newChild(1));       

       AssociateChangeRequestInfoDTO[] result = new AssociateChangeRequestInfoDTO[entries.size()];
       int i = 0;
       for(OslcLinkPickerUtil.PickerEntry entry : entries){
           AssociateChangeRequestInfoDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
           dto.setProjectLinkLabel(entry.label);
           dto.setProjectLinkType(entry.type);
           dto.setProjectLinkTargetServiceUrl(entry.targetServiceUrl);
           
           result[i] = dto;
           i++;
       }
       
       return result;
    }
    
    /**
     * All the work is delegated to LoadUtil with the same parameters and monitor.
     */
    public SandboxLoadRulesResultDTO getSandboxLoadRules(ParmsSandboxLoadRules parms, IProgressMonitor monitor) throws TeamRepositoryException {
       return LoadUtil.getSandboxLoadRules(parms, monitor);
    }
    
    public void postSetVersionablePermissions(ParmsSetVersionablePermissionsRequest parms, IProgressMonitor monitor) throws TeamRepositoryException{
        SubMonitor progress = SubMonitor.convert(monitor,100);

        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        // readContext is optional. When it is null, a clear permission context is used, which
        // removes the read restriction.
        IItemHandle readContext = parms.readContext == null ? null : parms.readContext.getItemHandle();
        
        IPermissionContextProvider contextProvider = asPermissionContextProvider(readContext);
        
        // Without a seed the permissions go straight through the workspace manager; with a seed,
        // WorkspaceUtil applies them using that seed.
        if (parms.seed == null){
            IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
            wm.setPermissions(parms.getVersionableHandles(repo), parms.getComponentHandle(), contextProvider, progress);
        }
        else{
            WorkspaceUtil.setVersionablePermissions(parms.getVersionableHandles(repo), parms.getComponentHandle(), parms.seed, contextProvider, progress);
        }
    }
    
    /**
     * Converts the given readContext handle to the matching {@link IPermissionContextProvider}.
     * A null handle gives a clear context; an unsupported item type throws.
     */
    private IPermissionContextProvider asPermissionContextProvider(IItemHandle readContext) throws TeamRepositoryException {
        // Contributor, process area and access group handles are the only supported contexts. Any
        // other item type throws, with that type in the message, before any permission is changed.
        if (readContext == null)
            return IPermissionContextProvider.FACTORY.createClear();
        
        if (readContext instanceof IContributorHandle) {
            IContributorHandle c = (IContributorHandle)readContext;
            return IPermissionContextProvider.FACTORY.create(c);        	
        }
        if (readContext instanceof IProcessAreaHandle) {
            IProcessAreaHandle pa = (IProcessAreaHandle)readContext;
            return IPermissionContextProvider.FACTORY.create(pa);        	
        }
        if (readContext instanceof IAccessGroupHandle) {
            IAccessGroupHandle ag = (IAccessGroupHandle)readContext;
            return IPermissionContextProvider.FACTORY.create(ag);        	
        }
        
        throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_1, readContext.getItemType().toString()));
    }
    
    public void postDeleteContent(ParmsDeleteContent parms, IProgressMonitor monitor) throws TeamRepositoryException {        
        parms.validate("postDeleteContent"); //$NON-NLS-1$
        SubMonitor progress = SubMonitor.convert(monitor,3);        
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);                

        // The first tick stands for the repository lookup, which takes no monitor of its own.
        progress.worked(1);
        
        IVersionableManager versionableManager = SCMPlatform.getWorkspaceManager(repo).versionableManager();
        // This handle has a concrete state id, so the fetch returns the exact file state whose
        // content hash is deleted. It is not the current state.
        IFileItemHandle itemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
        IFileItem item = (IFileItem)versionableManager.fetchCompleteState(itemHandle, progress.newChild(1));
        
        ContentHash hash = item.getContent().getHash();
        IFileContentManager contentManager = FileSystemCore.getContentManager(repo);        
        // parms.force is passed through unchanged to the content manager, which decides how
        // deletion proceeds.
        contentManager.deleteContent(hash, parms.force, progress.newChild(1));    
    }
    
    /**
     * This only reads the shared SharingManager setting; the monitor is not used.
     */
    @Override
    public boolean getSandboxListeningEnablement(IProgressMonitor mon) throws FileSystemException {
        return SharingManager.getInstance().isSandboxListeningEnabled();
    }

    @Override
    public void postSandboxListeningEnablement(ParmsSandboxListening parms, IProgressMonitor mon) throws FileSystemException {
        // A null request is ignored and leaves the listening setting as it is; it is not treated
        // as a validation error.
        if (parms == null)
            return;
        parms.validate("postSandboxListeningEnablement");
        // The flag is applied exactly as given, with no check of the current state, so enabling
        // when listening is already on still calls enableSandboxListening.
        if (parms.enable)
            SharingManager.getInstance().enableSandboxListening(mon);
        else
            SharingManager.getInstance().disableSandboxListening(mon);
    }
}

package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessDefinitionDeleteParticipantService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.osgi.util.NLS;

/**
 * Service for process items: project and team areas, process definitions, development lines and
 * server processes. Every delete here records the deleted item in the caller's change report.
 */
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService,
        IProjectAreaExtendedChangeService {

    private static final String[] PROJECTAREAPROPERTY;

    /**
     * Deletes the items a project area contains, then the project area itself. Each kind of
     * contained item throws when there are some and deleteContributedItems is false. With the flag
     * false, any team areas, development lines, attachments or iteration types abort the call
     * before anything is deleted.
     */
    private void deleteProjectArea(IProjectArea projectArea, boolean deleteContributedItems, IItemChangeReport changeReport)
            throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // We need to delete all items transitively related by containment
        
        // Team areas
        ITeamAreaHierarchy defaultHierarchy = projectArea.getTeamAreaHierarchy();
        List teamAreas = defaultHierarchy.getTeamAreas();
        if (!teamAreas.isEmpty()) {
            if (!deleteContributedItems) {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.74")); //$NON-NLS-1$
            }
            IItemHandle[] arrayOfTeamAreas = (IItemHandle[]) teamAreas.toArray(new IItemHandle[teamAreas.size()]);
            IItemServiceIterator childrenIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), arrayOfTeamAreas, IRepositoryItemService.COMPLETE);
            while (childrenIterator.hasNext()) {
                IItem processAreaItem = childrenIterator.next();
                // Null entries from the fetch iterator are skipped rather than cast.
                if (processAreaItem != null) {
                    // Team areas go straight to deleteProcessArea. The hierarchy is not edited
                    // here, since the project area that holds it is deleted at the end.
                    deleteProcessArea((IProcessArea)processAreaItem, changeReport);
                }
            }
        }
        
        // Development lines
        IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
        if (developmentLines.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.75")); //$NON-NLS-1$
            }
            
            for (int i=0; i<developmentLines.length; i++)
            {
            	// Each development line is fetched in full before being handed on for deletion.
            	IDevelopmentLine developmentLine = (IDevelopmentLine)repositoryItemService.fetchItem(developmentLines[i], IRepositoryItemService.COMPLETE);
            	deleteDevelopmentLine(developmentLine, deleteContributedItems, changeReport);
            }
        }
        
        // Attachments
        IProcessAttachmentHandle[] attachments = projectArea.getAttachments();
        if (attachments.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.76")); //$NON-NLS-1$
            }
            
            for (int i=0; i<attachments.length; i++)
            	repositoryItemService.deleteItem(attachments[i]);
        }
        
        // Iteration types
        IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
        if (iterationTypes.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.117")); //$NON-NLS-1$
            }
            
            for (int i=0; i<iterationTypes.length; i++)
            	repositoryItemService.deleteItem(iterationTypes[i]);
        }

        // ReadAccessList
        IReadAccessListHandle readAccessList = projectArea.getReadAccessList();
        if (readAccessList != null)
            repositoryItemService.deleteItem(readAccessList);

        // Remove context mapping
        String contextURL = computeURL(projectArea);
        IInternalContextManagerService internalContextManagerService = (IInternalContextManagerService)getService(IInternalContextManagerService.class);
        internalContextManagerService.removeContextURLMapping(contextURL);
        
        // Project links
        IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
        if (projectLinks.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.206")); //$NON-NLS-1$
            }
            
            for (int i=0; i<projectLinks.length; i++)
            	repositoryItemService.deleteItem(projectLinks[i]);
        }

        //Remove cached remote processes
        IProcessProviderCacheItemHandle cacheItemHandle= ((ProjectArea)projectArea).getRemoteProcessProvider();
        if (cacheItemHandle != null){
        	try{
        		// The cache item may be shared, so it carries a reference count. A writable
        		// working copy is decremented, then deleted once nothing references it, or saved
        		// with the lower count otherwise. A cache item that no longer exists is not an
        		// error.
        		ProcessProviderCacheItem cacheItem = (ProcessProviderCacheItem) repositoryItemService.fetchItem(cacheItemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        		cacheItem.decrementReferenceCount();
        		if (cacheItem.isNotReferenced()){
        			repositoryItemService.deleteItem(cacheItem);
        		}else{
        			repositoryItemService.saveItem(cacheItem);
        		}
        	}catch (ItemNotFoundException exc){
        	}
        }
        
        // Delete ProjectArea ProcessArea
        deleteProcessArea(projectArea, changeReport);
    }
    
    /**
     * Deletes a team area and edits one working copy of its project area's hierarchy. Every
     * recursive removal lands in that same copy, which is saved once at the end.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean deleteContributedItems, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        // Attachments
        IProcessAttachmentHandle[] attachments = teamArea.getAttachments();
        if (attachments.length > 0) {
            if (!deleteContributedItems) {
            	throw new TeamRepositoryException(Messages.getClientString("ProcessService.77")); //$NON-NLS-1$
            }
            
            for (int i=0; i<attachments.length; i++)
            	repositoryService.deleteItem(attachments[i]);
        }
        
        // Adjust the team area hierarchy
        IProjectArea editedProjectArea = (IProjectArea) repositoryService.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = (IProjectArea) editedProjectArea.getWorkingCopy();
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        ITeamAreaHandle parent = hierarchy.getParent(teamArea);
        deleteTeamArea(teamArea, deleteContributedItems, parent, hierarchy, projectArea, changeReport);
        // The updated project area is reported as well as the deleted team areas.
        changeReport.addUpdated(repositoryService.saveItem(projectArea));    
    }

    /**
     * Without deleteContributedItems, or when there are no children, the children survive and move
     * up a level. Otherwise the whole subtree is deleted, deepest first.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean deleteContributedItems, ITeamAreaHandle parent,
            ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        
        Set childMembers = hierarchy.getChildren((ITeamAreaHandle)teamArea.getItemHandle());
        if (!deleteContributedItems || childMembers.isEmpty()) {
            
            deleteTeamArea(teamArea, parent, childMembers, hierarchy, projectArea, changeReport);
            
        } else {
            
            // Recursively delete children from bottom of tree up
            IItemHandle[] childHandles = (IItemHandle[]) childMembers.toArray(new IItemHandle[childMembers.size()]);
            IItemServiceIterator childrenIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), childHandles, IRepositoryItemService.COMPLETE);
            while (childrenIterator.hasNext()) {
                IItem teamAreaItem = childrenIterator.next();
                if (teamAreaItem != null)
                    deleteTeamArea((ITeamArea)teamAreaItem, deleteContributedItems, (ITeamAreaHandle)teamArea.getItemHandle(), hierarchy, projectArea, changeReport);
            }
            
            // Now we can delete the Team Area we have been called on
            deleteTeamArea(teamArea, parent, null, hierarchy, projectArea, changeReport);
        }
    }
    
    /**
     * Moves the children of the deleted area to its parent, or to the roots when it has no parent.
     * Then it removes the area from the hierarchy and deletes the item.
     */
    private void deleteTeamArea(ITeamArea teamArea, ITeamAreaHandle parent, Set childMembers, ITeamAreaHierarchy hierarchy, IProjectArea projectArea,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        if (childMembers != null && !childMembers.isEmpty()) {
            for (Iterator iterator = childMembers.iterator(); iterator.hasNext();) {
                ITeamAreaHandle child = (ITeamAreaHandle) iterator.next();
                if (parent != null)
                    hierarchy.reparent(parent, (ITeamAreaHandle)child);
                else
                    hierarchy.promoteToRoot((ITeamAreaHandle)child);
            }
        }
        hierarchy.remove((ITeamAreaHandle)teamArea.getItemHandle());
        deleteProcessArea(teamArea, changeReport);
    }

    /**
     * Common final step for any process area: delete the item, report it and send the deleted
     * notification.
     */
    private void deleteProcessArea(IProcessArea processArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        repositoryItemService.deleteItem(processArea.getItemHandle());
        changeReport.addDeleted(processArea);
        generateDeletedNotification(processArea);
    }
    
    /**
     * Refuses to delete a definition still used by any project area, and names the first such area
     * in the error. Attachments need deleteContributed. Delete participants run only after the
     * definition is already deleted.
     */
    private void deleteProcessDefinition(final IProcessDefinition definition, boolean deleteContributed,
    		IItemChangeReport changeReport) throws TeamRepositoryException {
    	
        // Only allow delete if not in use by a project area
        BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IItemHandleInputArg processArg = query.newItemHandleArg();
        query.filter(model.processDefinition()._eq(processArg));

        IQueryService queryService = (IQueryService) getService(IQueryService.class);    
        // A page size of 1 is enough, because any single match blocks the delete.
        IItemQueryPage page = queryService.queryItems(query, new Object[]{definition}, 1);
        IRepositoryItemService rsi = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (page.getResultSize() > 0) {
            IProjectArea projectArea = (IProjectArea) rsi.fetchItem((IProjectAreaHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.78"), projectArea.getName())); //$NON-NLS-1$
        }
        
        
        // Delete Attachments
        IProcessAttachmentHandle[] attachments = definition.getAttachments();
        if (attachments.length > 0) {
        	if (!deleteContributed) {
        		throw new TeamRepositoryException(Messages.getClientString("ProcessService.79")); //$NON-NLS-1$
        	}
        	
        	for (int i=0; i<attachments.length; i++) {
        		rsi.deleteItem(attachments[i]);
        	}
        
        }
        
        // Delete ProcessDefintition
        rsi.deleteItem(definition);
        changeReport.addDeleted(definition);
        
        // Notify any registered delete participants
        try {
			// Captured as final so the anonymous runnable can use it.
			final String definitionId = definition.getItemId().getUuidValue();
			// A one-element array lets the anonymous handler hand a failure back out of the loop.
			final TeamRepositoryException[] tre = new TeamRepositoryException[1];
			IProcessDefinitionDeleteParticipantService[] array = new ProcessDefinitionDeleteParticipantRegistry().getDeleteParticipants();
			// SafeRunner lets every participant run even after an earlier one has failed.
			for (final IProcessDefinitionDeleteParticipantService participant : array) {
				SafeRunner.run(new ISafeRunnable() {
					
					public void run() throws Exception {
						participant.deleteParticipant(definitionId);
					}
					
					public void handleException(Throwable exception) {
						// Only the first failure is kept. Anything that is not a
						// TeamRepositoryException is wrapped in one.
						if (tre[0] == null) {
							if (!(exception instanceof TeamRepositoryException)) {
								tre[0] = new TeamRepositoryException(exception);
							}
							else {
								tre[0] = (TeamRepositoryException) exception;
							}
						}
					}
				});
			}
			// The first participant failure is rethrown only after all participants have run. The
			// definition stays deleted either way.
			if (tre[0] != null) {
				throw tre[0];
			}
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
    }
    
    public IProcessDefinition findProcessDefinition(String processId, String owningApplicationKey, String[] properties) throws TeamRepositoryException {
    	// The lookup is by the unique id built from the process id and the owning application key,
    	// not by the plain process id.
    	String uniqueProcessId = ApplicationVisibilityUtil.constructUniqueProcessId(processId, owningApplicationKey, this);
        return findProcessDefinitionByUniqueProcessId(uniqueProcessId, properties);
    }

    public IProcessDefinition findProcessDefinitionByUniqueProcessId(String uniqueProcessId, String[] properties) throws TeamRepositoryException {

        // Query for the process definition with the given unique id
        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel model = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.uniqueProcessId()._eq(query.newStringArg()));        

        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        // A page size of 2 detects duplicates. Only exactly one match is returned; zero or several
        // return null.
        IItemQueryPage page = queryService.queryItems(query, new Object[]{uniqueProcessId}, 2);
        if (page.getResultSize() == 1)
            return (IProcessDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)page.getItemHandles().get(0), properties);
        
        return null;
    }

    /**
     * Builds a server process for the project area that owns the given area. A null handle throws
     * IllegalArgumentException.
     */
    public IServerProcess getServerProcessByProcessHandle(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
        if (processAreaHandle == null)
            throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
        
        //getting the project area handle
        IProjectAreaHandle projectAreaHandle = null;
        if (processAreaHandle instanceof IProjectAreaHandle){
        	projectAreaHandle = (IProjectAreaHandle)processAreaHandle;
        }else{
        	//trying to find the project area handle without having to do a fetch
        	IProcessArea processArea = null;
        	// A handle with full state may already carry its project area, which avoids a
        	// repository fetch.
        	if (processAreaHandle.hasFullState()){
        		processArea = (IProcessArea)processAreaHandle;
                projectAreaHandle = processArea.getProjectArea();
        	}
        	
        	if (projectAreaHandle == null){
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		// The fallback fetch asks only for PROJECTAREAPROPERTY, not the full item.
        		processArea = (IProcessArea)repositoryService.fetchItem(processAreaHandle, PROJECTAREAPROPERTY);
        		projectAreaHandle = processArea.getProjectArea();
        	}
        }
        
        ServerProcess serverProcess = new ServerProcess(projectAreaHandle, new DynamicServerProcessContext(this, getModelCache()));
        return serverProcess;
    }
    
    public IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException {
        if (processArea == null)
            throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
        
        //getting the project area handle
        IProjectAreaHandle projectAreaHandle = null;
        if (processArea instanceof IProjectArea){
        	// A project area is its own project area handle.
        	projectAreaHandle = (IProjectArea)processArea;
        }else{
        	projectAreaHandle = processArea.getProjectArea();
        	
        	// An area without its project area loaded is refetched with just PROJECTAREAPROPERTY.
        	if (projectAreaHandle == null){
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		processArea = (IProcessArea)repositoryService.fetchItem( processArea, PROJECTAREAPROPERTY);
        		projectAreaHandle = processArea.getProjectArea();
        	}
        }
        
        ServerProcess serverProcess = new ServerProcess(projectAreaHandle, new DynamicServerProcessContext(this, getModelCache()));
        return serverProcess;
    }
    
    /**
     * For a team area, returns the development line its project area's hierarchy assigns to it.
     * For a project area, returns the project development line. Any other type, or no line, gives
     * null.
     */
    public IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException {

      	IDevelopmentLineHandle handle = null;
    	if (processArea instanceof ITeamArea) {
    		// if we get called on a TeamArea, we fetch its ProjectArea.
    		ITeamArea teamArea = (ITeamArea) processArea;
            IProjectAreaHandle projectAreaHandle = teamArea.getProjectArea();
    		// if we don't have a projectAreaHandle stored in the TeamArea, we fetch it explicitly
            if (projectAreaHandle == null) {
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		teamArea = (ITeamArea) repositoryService.fetchItem( processArea, PROJECTAREAPROPERTY);
        		projectAreaHandle = teamArea.getProjectArea();
            }
    		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IProjectArea projectArea = (IProjectArea)repositoryService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			ITeamAreaHierarchy th = projectArea.getTeamAreaHierarchy();
    		handle = th.getDevelopmentLine(teamArea);
    	} else if (processArea instanceof IProjectArea) {
    		// if we get called on a ProjectArea, we return its project development line.
    		IProjectArea projectArea = (IProjectArea)processArea;
    		handle = projectArea.getProjectDevelopmentLine();
    	}
      	if (handle == null)
    		return null;

      	IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
      	return (IDevelopmentLine)repositoryService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }
    
    /**
     * Like the item overload, but also accepts bare handles. Each full-item check comes before its
     * handle check, so an item already in memory is used without refetching it. Any other type
     * gives null.
     */
    public IDevelopmentLine getDevelopmentLine(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {

      	IDevelopmentLineHandle handle = null;
    	if (processAreaHandle instanceof ITeamArea) {
    		// if we get called on a TeamArea, we fetch its ProjectArea.
    		ITeamArea teamArea = (ITeamArea) processAreaHandle;
            IProjectAreaHandle projectAreaHandle = teamArea.getProjectArea();
    		// if we don't have a projectAreaHandle stored in the TeamArea, we fetch it explicitly
            if (projectAreaHandle == null) {
        		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        		teamArea = (ITeamArea) repositoryService.fetchItem( processAreaHandle, PROJECTAREAPROPERTY);
        		projectAreaHandle = teamArea.getProjectArea();
            }
    		IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IProjectArea projectArea = (IProjectArea)repositoryService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			ITeamAreaHierarchy th = projectArea.getTeamAreaHierarchy();
    		handle = th.getDevelopmentLine(teamArea);
    	} else if (processAreaHandle instanceof ITeamAreaHandle) {
            // A bare team area handle is fetched with just PROJECTAREAPROPERTY, which is enough to
            // reach its project area.
            ITeamArea teamArea = (ITeamArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaHandle,PROJECTAREAPROPERTY);
            IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IProjectArea projectArea = (IProjectArea)repositoryService.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            ITeamAreaHierarchy th = projectArea.getTeamAreaHierarchy();
            handle = th.getDevelopmentLine(teamArea);
    	} else if (processAreaHandle instanceof IProjectArea) {
    		// if we get called on a ProjectArea, we return its project development line.
    		IProjectArea projectArea = (IProjectArea)processAreaHandle;
    		handle = projectArea.getProjectDevelopmentLine();
    	} else if (processAreaHandle instanceof IProjectAreaHandle) {
            IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaHandle,IRepositoryItemService.COMPLETE);
            handle = projectArea.getProjectDevelopmentLine();
        }
      	if (handle == null)
    		return null;

      	IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
      	return (IDevelopmentLine)repositoryService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

	/**
	 * The first path segment is a project area name, and any further segments walk down the team
	 * area tree from its roots. For example, "/Proj%20A/Team1" reads project area "Proj A", then
	 * team area "Team1". An empty path, or an unknown project area, gives null.
	 */
	public IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException {
		try {
			// Colons are escaped before parsing, so "My:Proj/T" is not read as a URI with scheme
			// "My". getPath decodes "%3a" back to ":". Other characters URI.create rejects, such
			// as spaces, end up as a TeamRepositoryException.
			areaURI = areaURI.replace(":", "%3a"); //$NON-NLS-1$ //$NON-NLS-2$
			URI uri = URI.create(areaURI);
		    StringTokenizer paths = new StringTokenizer(uri.getPath(), "/"); //$NON-NLS-1$
		    if (!paths.hasMoreTokens()) return null;

		    String projectAreaName = paths.nextToken();
		    boolean fetchingTeamArea = paths.hasMoreTokens();
		    // A team area lookup needs the project area's hierarchy, so the caller's properties
		    // are replaced by COMPLETE.
		    if (fetchingTeamArea) properties = IRepositoryItemService.COMPLETE;
		    
		    IProjectArea projectArea = this.getProjectAreaByName(projectAreaName, properties);
	    	if (projectArea == null) return null;
	    	if (!fetchingTeamArea) return projectArea;
	    	
	    	ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();
	        return getTeamArea(teamAreaHierarchy, teamAreaHierarchy.getRoots(), paths, properties);
		}
		catch (IllegalArgumentException x) {
			throw new TeamRepositoryException(x);
		}
	}
	
	/**
	 * Returns the first project area whose name matches exactly, or null for a null name or no
	 * match.
	 */
	private IProjectArea getProjectAreaByName(String projectAreaName, String[] properties) throws TeamRepositoryException {		
		if (projectAreaName != null) {
			BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.name()._eq(query.newStringArg()));
			IQueryService queryService = (IQueryService) getService(IQueryService.class);
			IItemQueryPage page = queryService.queryItems(query, new Object[] {projectAreaName}, 1);
			List itemHandles = page.getItemHandles();
			if (itemHandles.size() > 0) 
				return (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)itemHandles.get(0), properties);
		}
		return null;
	}
}

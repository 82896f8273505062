package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.updater.ProjectAreaUpdateServiceContext;
import com.ibm.team.process.internal.service.updater.registry.IProjectAreaUpdaterDescriptor;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdaterRegistry;
import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;
import com.ibm.team.process.service.updater.IProjectAreaUpdateServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.MessagingException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings({"rawtypes","restriction"})
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {
	
    // This maps the public URL to the base repository URL. For example, ".../jazz/secure/" becomes
    // ".../jazz". Every occurrence of each segment is replaced, and only one trailing slash is
    // removed.
    public String getTeamRepositoryURL() {
        String repositoryURL = getPublicRepositoryURL();
        
        // First try replacing the ".../jazz/secure" segment
        repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz");
        
        // Next try replacing the ".../jazz/team" segment
        repositoryURL = repositoryURL.replace("/jazz/team", "/jazz");
        
        // remove a trailing slash
        if (repositoryURL.endsWith("/")) {
            repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
        }
        
        return repositoryURL;
    }
    
    public IItemsResponse createProcessDefinitionFromProjectArea(IProjectAreaHandle projectAreaHandle, String newDefinitionName, String newProcessId, String summary) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContentService contentService = (IContentService) getService(IContentService.class);
        IItemsResponse createResponse = ProcessDefinitionFromProjectAreaCreator.createFrom(projectAreaHandle, newDefinitionName, newProcessId, summary, itemService, contentService, this);
        return createResponse;
    }
    
    // Administrators are resolved as follows: the area's own list, then the nearest ancestor team
    // area that has administrators, then the project area's list. A project area returns only its
    // own list, which may be empty.
    public IContributor[] findAdministratorsFor(IProcessAreaHandle areaHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectAreaHandle = area.getProjectArea();
        final IProjectArea projectArea;
        // When the area is itself the project area, this reuses it instead of fetching the same
        // item again.
        if (area.sameItemId(projectAreaHandle)) {
            projectArea = (IProjectArea) area;
        } else {
            projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        
        IContributorHandle[] adminHandles    = area.getAdministrators();
        
        if (area instanceof ITeamArea) {
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            ITeamAreaHandle parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
            // If there are no administrators for this Team Area, then go up to the parent to get
            // the administrators for that.
            while (adminHandles.length == 0 && parentHandle != null) {
                area = (IProcessArea) itemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                adminHandles = area.getAdministrators();
                parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
            }
            // If there are still no administrators, find the project admins
            if (adminHandles.length == 0) {
                adminHandles        = projectArea.getAdministrators();
            }
        }
        IContributorHandle[] finalAdminHandles = adminHandles;

        // The lambda-free anonymous class needs the effectively final copy made above.
        List admins = (List) TeamServiceContext.runAsAdmin(new ITransactionRunnable<List>() {
            public List run() throws TeamRepositoryException {
                List result = new ArrayList();
                // The fetch runs as administrator. Handles whose items are not retrieved are
                // dropped, so the result can be shorter than the handle list.
                IFetchResult fetchResult = itemService.fetchItemsPermissionAware(finalAdminHandles, IRepositoryItemService.COMPLETE);
                List items = fetchResult.getRetrievedItems();
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    IItem item = (IItem) iterator.next();
                    result.add(item);
                }
                return result;
            }
        });
        
        return (IContributor[]) admins.toArray(new IContributor[admins.size()]);
    }
    
    // A link matches only when its type, target URL and services URL are all equal. A missing
    // project area or link counts as no match.
    @SuppressWarnings("unused")
	private IProjectLink findProjectLink(IProjectAreaHandle projectAreaHandle, String linkType, String targetUrl, String targetServicesUrl) throws TeamRepositoryException
    {
        IProjectArea projectArea;
        try {
            projectArea = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        catch (ItemNotFoundException e) {
            // a missing project area does not have a link anyways
            return null;
        }
        IProjectLinkHandle[] linkHandles = projectArea.getProjectLinks();
        
        // if the project area has no project links, then it cannot have one with that type anyways
        if(    (linkHandles != null)
            && (linkHandles.length > 0))
        {
            
            // check all the links to see if they match
            for (IProjectLinkHandle linkHandle : linkHandles)
            {
                try {
                    IProjectLink link = (IProjectLink)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(linkHandle, IRepositoryItemService.COMPLETE);
                    
                    if (    (link.getLinkType().equals(linkType))
                        &&  (link.getTargetUrl().equals(targetUrl))
                        &&  (link.getTargetServicesUrl().equals(targetServicesUrl)))
                    {
                        return link;
                    }
                } catch (ItemNotFoundException e) {
                    // treat this like it is not matched since there is no link anyways
                }
                
            }
            
        }
        
        return null;
    
    }
    
    public IProcessDefinition[] deployPredefinedProcessDefinitions(String owningApplicationKey, String[] processIds) throws ProcessDataValidationException, TeamRepositoryException 
    {
    	// The save check runs before any creator is loaded, so a failure here means no creator is
    	// instantiated or run.
    	assertCanSaveProcessDefinition(null);
    	List<IProcessDefinition> definitions = new ArrayList<IProcessDefinition>();

    	final Collection<IProcessDefinitionCreator> creators = loadProcessDefinitionCreators(processIds);
        
        if (creators.size() == 0) {
        	return new IProcessDefinition[0];
        }

        // The pool gets one thread per creator so every creator runs at the same time. The empty
        // check above is required because a fixed pool of zero threads throws
        // IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(creators.size());
        List<Future<IProcessDefinition>> tasks = new ArrayList<Future<IProcessDefinition>>();
        try {
        	for (final IProcessDefinitionCreator creator: creators)
        	{
        		Callable<IProcessDefinition> task = new Callable<IProcessDefinition>() {
        			IProcessDefinition processDefinition;
        			// This field initializer runs on the calling thread when the Callable is
        			// built, so it captures the caller's service context before the task is handed
        			// to a worker thread.
        			TeamServiceContext teamServiceContext = TeamServiceContext.duplicateContextForBackground();
        			final IProcessDefinitionCreator.ICreationContext context = new IProcessDefinitionCreator.ICreationContext() {
        				public IProcessServerService getProcessService() {
        					return ProcessService.this;
        				}
        				public IContentService getContentService() {
        					return (IContentService) ProcessService.this.getService(IContentService.class);
        				}
        			};

        			public IProcessDefinition call() throws Exception {
        				// Worker threads do not carry the caller's context, so it has to be
        				// installed before the creator runs.
        				TeamServiceContext.setCurrent(teamServiceContext);
        				processDefinition = creator.create(owningApplicationKey, context);
        				return processDefinition;
        			}
        		};
        		tasks.add(executorService.submit(task));
        	}

        	// Results are collected in submission order, and a null result is skipped. The first
        	// failure stops collection. Tasks that are already running still finish after
        	// shutdown, because shutdown does not cancel them.
        	for (Future<IProcessDefinition> definition : tasks) {
        		try {
        			IProcessDefinition processDefinition = definition.get();
        			if (processDefinition != null) {
        				definitions.add(processDefinition);
        			}
        		} catch (InterruptedException | ExecutionException e) {
                    // A TeamRepositoryException thrown by a creator is rethrown as is, so callers
                    // see its original type. Any other cause is wrapped.
                    if(e.getCause() instanceof TeamRepositoryException) {
                        throw (TeamRepositoryException)e.getCause();
                    }
                    else {
                        throw new TeamRepositoryException(e);
                    }
        		}
        	}
        }
        finally {
        	executorService.shutdown();
        }

        return definitions.toArray(new IProcessDefinition[definitions.size()]);
    }

	// A null or empty id array selects every registered creator. Unknown ids are skipped without
	// notice. A creator that fails to instantiate is logged and left out. Duplicate ids yield
	// duplicate creators.
	private Collection<IProcessDefinitionCreator> loadProcessDefinitionCreators(String[] processIds) {

	    final ProcessDefinitionCreatorRegistry creatorRegistry = new ProcessDefinitionCreatorRegistry("com.ibm.team.process.service", "processDefinitionCreators");
		
		// Create process definition creators for all the process definitions that match the list of process ids provided. If no
		// list provided, create processes for all creators.
		if (processIds != null && processIds.length > 0) {
			List<IProcessDefinitionCreator> creators = new ArrayList<IProcessDefinitionCreator>();
			for (int i = 0; i < processIds.length; i++) {
				IConfigurationElement extension = creatorRegistry.getCreatorExtension(processIds[i]);
				if (extension != null) {
					try {
						IProcessDefinitionCreator creator = creatorRegistry.createDefinitionCreator(extension);
						creators.add(creator);
					} catch (CoreException e) {
						ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getClientString("ProcessService.91"), e)); //$NON-NLS-1$
					}
				}
			}
			return creators;
		}
	    else {
	    	return creatorRegistry.createAllCreators();
	    }
	}
	
	public void checkServerLicenseExpiration() {
		final ILicenseAdminService service = (ILicenseAdminService) getService(ILicenseAdminService.class);
		final IServerLicenseType serverLicenseType;
		try {
			serverLicenseType = service.getServerLicenseType();
		} catch (TeamRepositoryException e) {
        	 // If the license type cannot be read, the error is only logged and no mail is sent.
        	 ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.123"), e)); //$NON-NLS-1$
        	 // don't email about this
        	 return;
		}
		final Date expirationDate = serverLicenseType.getExpirationTime();
		final Date currentTime = new Date();
		// Warnings are sent only when an expiration date exists and has not yet passed. An expired
		// or unlimited license sends nothing.
		if (expirationDate != null && !expirationDate.before(currentTime))
		{
			int daysLeft;
			long timeDifference = expirationDate.getTime() - currentTime.getTime();
			// This is int arithmetic: 86,400,000 ms fits in an int, and the value widens to long
			// on assignment.
			long oneDay = 1000 * 60 * 60 * 24;
			// The count rounds up, so any part of a day counts as a whole day. For example, 36
			// hours left gives ceil(1.5) = 2 days.
			daysLeft = (int) Math.ceil((double) timeDifference / (double) oneDay);
			if (daysLeft <= 15)
			{
				BaseProjectAreaQueryModel.ProjectAreaQueryModel rootModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
				IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(rootModel);
				// Recipients are the distinct email addresses of the administrators of every
				// project area.
				final BaseContributorQueryModel.ManyContributorQueryModel administrators = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.internalAdmins();
				query = (IDataQuery) query.select(administrators.emailAddress()).distinct();
				// Addresses must come back unredacted to be usable as mail recipients.
				query.setRedactionRule(IDataQuery.RedactionRule.NO_REDACT);
				IDataQueryResult dataQueryResult = null;
				String emailText = null;
				try
				{
					IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
					dataQueryResult = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS);
					
					// Exactly one day left uses a separate message that takes no day count.
					if( daysLeft == 1)
						emailText = NLS.bind(Messages.getServerString("ProcessService.124"), getPublicRepositoryURL()); //$NON-NLS-1$
					else
						emailText = NLS.bind(Messages.getServerString("ProcessService.125"), getPublicRepositoryURL(), daysLeft); //$NON-NLS-1$
					
					// With no administrator addresses, nothing is mailed or logged.
					if (dataQueryResult.hasNext())
					{
						final String subject = Messages.getServerString("ProcessService.126"); //$NON-NLS-1$
						final IMailerService mailService = (IMailerService) getService(IMailerService.class);
						// When mail is unavailable or disabled, the warning text is written to the
						// log instead.
						if (mailService != null && mailService.isMailEnabled()) {
							MailSender sender = mailService.getDefaultSender();
							while (dataQueryResult.hasNext())
							{
								final String emailAddress = dataQueryResult.nextDataRow().getString(0);
								try
								{
									// A failed send is logged, and the remaining addresses are
									// still tried.
									mailService.sendMail(sender, emailAddress, subject, emailText, null);
								} catch (MessagingException e) {
									getLog().error(e.getMessage(), e);
								}
							}
						} else {
							ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.ibm.team.process.service", emailText, null));
						}
					}
				} catch (TeamRepositoryException e) {
		        	 ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.127"), e)); //$NON-NLS-1$
				} finally {
					// The query result is closed on every path. A failure while closing is ignored
					// so it cannot replace an earlier exception.
					if (dataQueryResult != null) {try { dataQueryResult.close();} catch (TeamRepositoryException e) {} }
				}
			}
		}
	}
	
    public void validateConfigurationInfo(IOperationConfigurationInfo configurationInfo) throws TeamRepositoryException {
    	OperationConfigurationInfo info = (OperationConfigurationInfo)configurationInfo;
    	
		// Fetch the process area or team area to get the source location
    	OperationAreaInfo primaryAreaInfo = info.getPrimaryAreaInfo();
    	// Without a primary area, nothing is validated.
    	if(primaryAreaInfo != null){
	    	// Fetch the Project Area or Team Area
	    	UUID areaItemUuid = UUID.valueOf(primaryAreaInfo.getAreaItemUuid());
	    	IProcessAreaHandle areaHandle;
	    	// The handle's item type follows the flag, so it must match the stored item for the
	    	// fetch to find it.
	    	if (primaryAreaInfo.isAreaIsTeamArea()){
	    		areaHandle = (IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
	    	} else {
	    		areaHandle = (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
	    	}

	    	IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(areaHandle, IRepositoryItemService.COMPLETE);

	    	IServerProcess sourceServerProcess = getServerProcess(processArea);
	    	sourceServerProcess.validateSource(info);
    	}
    }
    
    // This is an unchecked cast: the returned service is assumed to be of the requested type.
    public <T> T getPeerService(Class<T> clazz) {
    	return (T)getService(clazz);
    }
    
    public Set<String> getTemplateIDsForProjectAreaUpdate() throws TeamRepositoryException {
		return ProjectAreaUpdaterRegistry.INSTANCE.getUpdatableTemplateIds();
    }
    
    public IProjectArea[] getUpdateableProjectAreas(IProjectAreaHandle [] projectAreaHandles) throws TeamRepositoryException {
    	ArrayList<IProjectArea> areas = new ArrayList<IProjectArea>();
    	IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
    	IItem[] fetchedAreaItems = itemService.fetchItems( projectAreaHandles, IRepositoryItemService.COMPLETE);
    	for( IItem projectArea : fetchedAreaItems) {
    		// Null entries returned by the fetch are skipped, so the result may be shorter than
    		// the input.
    		if (( projectArea != null ) && doIsProjectAreaUpdateable(itemService, (IProjectArea)projectArea)) {
    			areas.add((IProjectArea)projectArea);
    		}
    	}
    	return areas.toArray(new IProjectArea[areas.size()]);
    }

    public Boolean isProjectAreaUpdateable(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
    	IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
    	IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
    	if (projectArea != null) {
    		return doIsProjectAreaUpdateable(itemService, projectArea);
    	 } 
		return Boolean.FALSE;
    }

    private Boolean doIsProjectAreaUpdateable(IRepositoryItemService itemService, IProjectArea projectArea) throws TeamRepositoryException {
    	IProcessDefinitionHandle processDefinitionHandle = projectArea.getProcessDefinition();
		// A project area without a process definition is never updateable.
		if(processDefinitionHandle == null) {
			return Boolean.FALSE;
		}
		IProcessDefinition processDefinition = (IProcessDefinition) itemService.fetchItem(processDefinitionHandle, IRepositoryItemService.COMPLETE);
		Set<String> updateIds = getTemplateIDsForProjectAreaUpdate();
		for (String id : updateIds) {
			// This is a substring match, not equality, so any process id containing an updatable
			// template id qualifies.
			if((processDefinition != null) && processDefinition.getProcessId().contains(id)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
    }

    // Descriptors are sorted before project areas are grouped under them. Each updater receives a
    // newly built service context for the authenticated contributor.
    public IProjectArea[] updateProjectAreas(IProjectAreaHandle[] areaHandles) throws TeamRepositoryException {

    	IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
    	IProjectArea[] areasToUpdate = getProjectAreas(areaHandles, itemService);
		List<IProjectAreaUpdaterDescriptor> descriptors = ProjectAreaUpdaterRegistry.INSTANCE.getDescriptors();
		sortDescriptors(descriptors);
    	Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> updaterToProjectAreasMap = sortProjectAreasByUpdateDescriptor(areasToUpdate, descriptors);
    	Iterator<IProjectAreaUpdaterDescriptor> updaterIterator = updaterToProjectAreasMap.keySet().iterator();
    	ArrayList<IProjectArea> updatedAreas = new ArrayList<IProjectArea>();

		while (updaterIterator.hasNext()){
			IProjectAreaUpdaterDescriptor updaterDescriptor = updaterIterator.next();
			AbstractProjectAreaUpdater updater = null;
			try {
				updater = updaterDescriptor.getUpdater();
			} catch (CoreException exception){
				getLog().error(Messages.getServerString(Messages.getServerString("ProcessService.CORE_EXCEPTION_ERROR")), exception);
			}
			// An updater that cannot be loaded is logged, and its project areas are left out of
			// the returned list.
			if( updater != null ) {
				List<IProjectArea> projectAreas = updaterToProjectAreasMap.get(updaterDescriptor);
				if(projectAreas != null && projectAreas.size() > 0 ){
					updater.setServiceContext(getProjectAreaUpdateServiceContext());
					updater.update(projectAreas, new NullProgressMonitor());
				}
				updatedAreas.addAll(projectAreas);
			}
		}

		// The updated areas are fetched again so callers get the state saved by the updaters
		// rather than the stale copies.
		IProjectArea[] finalList = getProjectAreas(updatedAreas.toArray(new IProjectArea[updatedAreas.size()]), itemService);
		return finalList;
    }

	// Items that are missing, or that are not project areas, are dropped from the result.
	private IProjectArea[] getProjectAreas(IProjectAreaHandle[] areaHandles, IRepositoryItemService itemService) throws TeamRepositoryException {
		ArrayList<IProjectArea> areas = new ArrayList<IProjectArea>();
		IItem[] items = itemService.fetchItems(areaHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			if (item != null & item instanceof IProjectArea) {
				areas.add((IProjectArea) item);
			}
		}
		return areas.toArray(new IProjectArea[areas.size()]);
	}

	private IProjectAreaUpdateServiceContext getProjectAreaUpdateServiceContext() throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService)getService(IContentService.class);
		// The context is built around the complete contributor record of the caller who is
		// currently authenticated.
		IContributor contributor = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		ILicenseService licenseService = (ILicenseService)getService(ILicenseService.class);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		final IProjectAreaUpdateServiceContext context = new ProjectAreaUpdateServiceContext(itemService, this, licenseService, contentService, contributor, queryService);
		return context;
	}
}

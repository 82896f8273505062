package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.listener.ProjectAreaChange;
import com.ibm.team.process.service.listener.ProjectAreaChangeEObject;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

    private List fetchPreviousItems(IItem[] items) throws TeamRepositoryException 
    {
        // Arrays of up to 2048 items go to a single fetch. Larger ones are split into 2048-item
        // batches whose results are concatenated in batch order.
        if (items.length > 2048) {
            List list = new ArrayList();

            // the amount of items to process at a single time, so we don't overload the system, example: 10000 items with this set to 
            // 2048 should result in 5 iterations
            int batchLength = 2048;

            // total number of items to fetch
            int remaining = items.length;

            int start = 0;
            IItem[] batchOfItems = null;
            while (remaining > 0) {

                // the amount of items to fetch in this iteration.  For example, with 10000 items and a batch size of 2048
                // the fetch should only fetch 2048 items per iteration.  The last iteration would only fetch 
                // 1808 items (10000 - 8192 = 1808)
                int size = Math.min(remaining, 2048);
                batchOfItems = new IItem[size];
                System.arraycopy(items, start, batchOfItems, 0, batchOfItems.length);

                // fetch the batch of items 
                list.addAll(fetchPreviousItemsBatch(batchOfItems));

                // increase the start, so the next iteration fetches the correct items
                start = start + batchLength;

                // update the remaining by taking the smallest value from the batch size and the length of the total items left to fetch
                remaining = Math.min(items.length - start, 2048);
            }
            return list;
        } else {
            return fetchPreviousItemsBatch(items);
        }
    }

    private List fetchPreviousItemsBatch(IItem[] items) throws TeamRepositoryException {
        IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
        IFetchResult fetchResult= itemService.fetchItemsPermissionAware(items, IRepositoryItemService.COMPLETE);
        List permissionDeniedItems= fetchResult.getPermissionDeniedItems();
        // One denied item gets a message naming its kind, and two or more get a single generic
        // message. Either way nothing is returned, so callers never receive a partial list.
        if (permissionDeniedItems.size() == 1) {
            Object item= permissionDeniedItems.get(0);
            String message;
            if (item instanceof IProjectArea) {
                message= Messages.getClientString("ProcessService.173");
            } else if (item instanceof ITeamArea) {
                message= Messages.getClientString("ProcessService.174");
            } else if (item instanceof IDevelopmentLine) {
                message= Messages.getClientString("ProcessService.175");
            } else if (item instanceof IIteration) {
                message= Messages.getClientString("ProcessService.176");
            } else if (item instanceof IIterationType) {
                message= Messages.getClientString("ProcessService.177");
            } else if (item instanceof IProcessDefinition) {
                message= Messages.getClientString("ProcessService.178");
            } else if (item instanceof IProcessAttachment) {
                message= Messages.getClientString("ProcessService.179");
            } else {
                message= Messages.getClientString("ProcessService.180");
            }
            
            throw new PermissionDeniedException(message);
        } else if (permissionDeniedItems.size() > 0) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.181"));
        } 
        
        return fetchResult.getRetrievedItems();
    }
    
    private IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
        // The whole save, its validations and the listener notifications all run in the one
        // runnable handed to runInTransaction.
        IItemsResponse response = (IItemsResponse) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doSaveProcessItemsWithOverride(newItems, forceOverride, ignoreLicenseValidation);
            }
        });
        return response;
    }

    public IServiceContext getServiceContext() {
        return this;
    }

    protected Object doSaveProcessItemsWithOverride(final IProcessItem[] newItems, boolean forceOverride, final boolean ignoreLicenseValidation) throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException {
        
        // This check runs before any key, validation or save step, so a request that mixes in
        // other item kinds fails before any item is touched.
        if (ignoreLicenseValidation) {
            for (int i = 0; i < newItems.length; i++) {
                IProcessItem processItem = newItems[i];
                if (!(processItem instanceof IProcessDefinition) && !(processItem instanceof IProcessAttachment)) {
                    throw new TeamRepositoryException("Illegal argument: Process definition import method may only be called for process definitions and attachments.");
                }
            }
        }
        setApplicationKey(newItems);
        for (int i = 0; i < newItems.length; i++) {
            // Do as much validation as possible before fetching the previous version of each process item.
            validatePreSave(newItems[i]);
        }
        setItemContexts(newItems);
        // The previous states must be fetched before anything is saved. Every later diff,
        // validation and notification compares the saved items against this list.
        final List previousItems= fetchPreviousItems(newItems);

        // create the process item modifications (saveOperations)
        final List operations= new ArrayList();
        final List definitionsAndNewProjectAreas= new ArrayList();
        IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
        ProcessItemSaveUtil.computeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas, itemService, this);
        
        // Declared final because the anonymous runnable below appends to it.
        final List savedList= new ArrayList();
        IOperationReport report= null;

        // save process definitions and new project areas directly
        Iterator iterator= definitionsAndNewProjectAreas.iterator();
        while (iterator.hasNext()) {
            IProcessItem item= (IProcessItem) iterator.next();
            item= doSaveProcessItem(item, ignoreLicenseValidation);
            savedList.add(item);
        }
        // run the computed save operations
        if(operations.size() == 1) {
            AdvisableOperation operation= (AdvisableOperation) operations.get(0);
            IItemsResponse response= executeProcessItemSaveOperation(operation, forceOverride);
            IItem[] saved= response.getClientItems();
            for (int i= 0; i < saved.length; i++) {
                savedList.add(saved[i]);
            }
            report= response.getOperationReport();
        } else if (operations.size() > 0) {
            ProcessRunnable runnable= new ProcessRunnable() {
                public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
                    Iterator iterator = operations.iterator();
                    while (iterator.hasNext()) {
                        AdvisableOperation operation = (AdvisableOperation) iterator.next();
                        IItemsResponse response = executeProcessItemSaveOperation(operation, forceOverride);
                        IItem[] saved = response.getClientItems();
                        for (int i = 0; i < saved.length; i++) {
                            savedList.add(saved[i]);
                        }
                    }
                    return null;
                }
            };
            report = execute(runnable, Messages.getClientString("ProcessService.23"));
        }

        // Return saved items in the same order they appeared in the request
        IProcessItem[] savedItems = reorderItems(savedList, newItems);

        // Validate the hierarchies, the iteration structure, the attachments,
        // the project links and the read access lists.
        updateIterationsUsingIterationTypes(savedItems, previousItems);
        validateItemHierarchies(savedItems);
        validateIterationStructure(savedItems, previousItems);
        validateAttachments(savedItems);
        validateProjectLinks(savedItems);
        validateReadAccessLists(savedItems);
        generateIterationStructureNotifications(savedItems);
        validateProcessItemApplicationKey(savedItems);
        
        updateProjectAreaVisiblity(savedItems, previousItems);        
        updateUserContexts(savedItems, previousItems);
        updateRemoteProcessConsumers(savedItems, previousItems);
        getChangedProjectAreasAndNotifyChangeListeners(savedItems, previousItems);

        // Return an ItemsResponse and the saved items.
        IItemsResponse response= ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(savedItems);
        return response;
    }


    private void validateProcessItemApplicationKey(IProcessItem[] savedItems) throws TeamRepositoryException {
        // Only project areas and process definitions are checked here; other item kinds pass
        // through.
        for (int i = 0; i < savedItems.length; i++) {
           IProcessItem item =savedItems[i];
           if(item instanceof IProjectArea){
              IProjectArea projectArea = (IProjectArea) item;
              String applicationKey = projectArea.getOwningApplicationKey();
              // In JTS mode the key must belong to an application registered with the context
              // service.
              if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
                 IApplicationContextService contextService = (IApplicationContextService)getService(IApplicationContextService.class);
                 if(!contextService.isRegisteredApplication(applicationKey))
                   throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''. No such application is registered.", applicationKey, projectArea.getName()));
              } else {
                // Outside JTS mode the only accepted key is the literal sentinel ID. A null key
                // also fails, because equals is called on the constant.
                if(!"JTS-Sentinel-Id".equals(applicationKey))
                    throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for project area ''{1}''. Must be the sentinel ID.", applicationKey, projectArea.getName()));
              }
           }else if(item instanceof IProcessDefinition){
               IProcessDefinition processDef = (IProcessDefinition) item;
               String applicationKey = processDef.getOwningApplicationKey();
               if (ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
                 IApplicationContextService contextService = (IApplicationContextService)getService(IApplicationContextService.class);
                 if(!contextService.isRegisteredApplication(applicationKey))
                   throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''. No such application is registered.", applicationKey, processDef.getProcessId()));
               } else {
                 if(!"JTS-Sentinel-Id".equals(applicationKey))
                   throw new ProcessDataValidationException(NLS.bind("Invalid application ID ''{0}'' for process template with process ID ''{1}''. Must be the sentinel ID.", applicationKey, processDef.getProcessId()));
               }    
           }
         }
      }
    private void getChangedProjectAreasAndNotifyChangeListeners(IProcessItem[] savedItems,
			List previousItems) throws TeamRepositoryException {
		// Each helper returns null rather than an empty set when nothing qualifies, and the notify
		// methods treat null as nothing to do.
		ItemHandleAwareHashSet changedProjectAreas = getChangedProjectAreas(savedItems, previousItems);
		notifyProjectAreaChangeListeners(changedProjectAreas);
		// Every saved iteration is reported, whether or not any of its attributes changed.
		ItemHandleAwareHashSet iterations = getChangedIterations(savedItems, previousItems);
		notifyIterationChangeListeners(iterations);
		ItemHandleAwareHashSet changedProjectAreasExtended = getChangedProjectAreasExtended(savedItems, previousItems);
		notifyProjectAreaExtendedChangeListeners(changedProjectAreasExtended);
	}
    
	private ItemHandleAwareHashSet getChangedProjectAreas(IProcessItem[] savedItems, List previousItems)
			throws TeamRepositoryException {
		ItemHandleAwareHashSet changedProjectAreas = new ItemHandleAwareHashSet();
		for (IProcessItem processItem : savedItems) {
			if (processItem instanceof IProjectArea) {
				// This uses the short check, which stops at the first changed attribute. The
				// extended set uses the full comparison, so it also catches archive, description
				// and name changes.
				if (isChangeOfInterestToListeners((IProcessProvider) processItem, previousItems)) {
					changedProjectAreas.add(processItem);
				}
			}
		}
		return changedProjectAreas.size() > 0 ? changedProjectAreas : null;
	}
	
	private ItemHandleAwareHashSet getChangedProjectAreasExtended(IProcessItem[] savedItems, List previousItems)
			throws TeamRepositoryException {
		ItemHandleAwareHashSet changedProjectAreas = new ItemHandleAwareHashSet();
		for (IProcessItem processItem : savedItems) {
			if (processItem instanceof IProjectArea) {
				List<String> changedAttrs = getChangedAttributesInternal((IProcessProvider) processItem, previousItems, false);
				if(!changedAttrs.isEmpty()) {
					changedProjectAreas.add(processItem);
				}
			}
		}
		return changedProjectAreas.size() > 0 ? changedProjectAreas : null;
	}
	
	private ItemHandleAwareHashSet getChangedIterations(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {
		ItemHandleAwareHashSet changedIterations = new ItemHandleAwareHashSet();
		for (IProcessItem processItem : savedItems) {
			if (processItem instanceof IIteration) {
				changedIterations.add(processItem);
			}
		}
		return changedIterations.size() > 0 ? changedIterations : null;
	}

	public void notifyProjectAreaChangeListeners(Collection changedProjectAreas) {
		if (changedProjectAreas != null) {
			// The cast requires every element to be an EObject; otherwise toArray throws
			// ArrayStoreException.
			EObject[] taskParameters = (EObject[])changedProjectAreas.toArray(new EObject[changedProjectAreas.size()]);
			ProjectAreaChangeListenerTask.notifyProjectAreaChangeListenerTask(getTransactionService(), taskParameters);
			// The cache task is deferred until the outermost transaction completes rather than run
			// inside this save.
			getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "UpdateRecentlyChangedProjectAreasGlobalCacheTask", taskParameters);
		}
	}
	
	public void notifyProjectAreaExtendedChangeListeners( Collection<IProcessItem> changedProjectAreas )
	{
		if( changedProjectAreas == null || changedProjectAreas.isEmpty() ) return;
		
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectAreaExtendedChangeService changeService = (IProjectAreaExtendedChangeService)getService(IProjectAreaExtendedChangeService.class);

		List<EObject> changes = new ArrayList<>();

		for (IProcessItem changedProjectArea : changedProjectAreas) {
			// A project area whose change object cannot be built is logged and skipped, and the
			// rest are still notified. The task is scheduled even if every one of them failed.
			try {
				changes.add(new ProjectAreaChangeEObject(new ProjectAreaChange((IProjectAreaHandle)changedProjectArea, itemService, changeService)));
			} catch( TeamRepositoryException e ) {
				getLog().warn("Could not create change object:", e);
			}
		}
		EObject[] taskParameters = changes.toArray(new EObject[changes.size()]);
		ProjectAreaExtendedChangeListenerTask.notifyProjectAreaExtendedChangeListenerTask(getTransactionService(), taskParameters);
		getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "UpdateRecentlyChangedProjectAreasGlobalCacheExtendedTask", taskParameters);
	}
	
	public void notifyIterationChangeListeners(Collection changedIterations) 
	{
		if (changedIterations != null) {
			EObject[] taskParameters = (EObject[])changedIterations.toArray(new EObject[changedIterations.size()]);
			IterationChangeListenerTask.notifyIterationChangeListenerTask(getTransactionService(), taskParameters);
		}
	}

	public boolean isChangeOfInterestToListeners(IProcessProvider projectOrCache, List previousItems) throws TeamRepositoryException {
		 List<String> changedAttrs = getChangedAttributesInternal(projectOrCache, previousItems, true);
		 return !changedAttrs.isEmpty();
	}

	public List<String> getChangedAttributes(IProcessProvider projectOrCache, List previousItems) throws TeamRepositoryException {
		return getChangedAttributesInternal(projectOrCache, previousItems, false);
	}

	private List<String> getChangedAttributesInternal(IProcessProvider projectOrCache, List previousItems, boolean simpleCheck)
			throws TeamRepositoryException {
		IProcessProvider previous = null;
		// With a previous list, the old state is looked up there. Without one, it is fetched
		// through the predecessor state handle, and a missing handle leaves previous null.
		if(previousItems != null){
			previous = (IProcessProvider) findItem(projectOrCache, previousItems);
		}else{
			IAuditableHandle previousStateHandle = projectOrCache.getPredecessorState();
			if(previousStateHandle != null){
				IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
				previous = (IProcessProvider) itemService.fetchState(previousStateHandle, IRepositoryItemService.COMPLETE);
			}
		}
		
		List<String> changedAttrs = new ArrayList<String>();
		
		// A null previous state ends the comparison with the single itemCreated entry, in both
		// check modes.
		if (previous == null) {
			// This project area was just created.
			changedAttrs.add("itemCreated");
			return changedAttrs;
		}
		
		// Check for compiled process configuration
		IContent projectAreaContent = (IContent) projectOrCache.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml");
		IContent previousProjectAreaContent = (IContent) previous.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml");
		// The compiled configuration counts as changed when it appears, disappears or has a
		// different content ID. The content itself is not compared.
		if ((projectAreaContent != null && previousProjectAreaContent == null) || 
				(projectAreaContent == null && previousProjectAreaContent != null) || 
				(projectAreaContent != null && previousProjectAreaContent != null && !projectAreaContent.getContentId().equals(previousProjectAreaContent.getContentId()))) { 
			changedAttrs.add("projectAreaSpec");
			// With simpleCheck every check returns as soon as it finds a change, so the list then
			// holds exactly one name.
			if (simpleCheck)
				return changedAttrs;
		}
		
		
		// Providers that are not ProjectArea instances return an immutable empty list here, in
		// either mode.
		if (!(projectOrCache instanceof ProjectArea))
			return Collections.EMPTY_LIST;
		
		ProjectArea projectArea = (ProjectArea) projectOrCache;
		ProjectArea previousProjectArea = (ProjectArea) previous;
		
		// Check whether the project area's own process provider flag changed
		if (projectArea.isInternalIsProcessProvider() != previousProjectArea.isInternalIsProcessProvider()) {
			changedAttrs.add("isInternalIsProcessProvider");
			if (simpleCheck)
				return changedAttrs;
		}
			
		// Check for changes in the process providers
		if(!isSameItem(projectArea.getProcessProvider(), previousProjectArea.getProcessProvider())) {
			changedAttrs.add("processProvider");
			if (simpleCheck)
				return changedAttrs;
		}	
		if(!isSameItem(projectArea.getRemoteProcessProvider(), previousProjectArea.getRemoteProcessProvider())) {
			changedAttrs.add("remoteProcessProvider");
			if (simpleCheck)
				return changedAttrs;
		}
		// Check for changes in the development lines
		if(!isSameItem(projectArea.getProjectDevelopmentLine(), previousProjectArea.getProjectDevelopmentLine())) {
			changedAttrs.add("developmentLines");
			if (simpleCheck)
				return changedAttrs;
		}
		if (!ProcessItemComparisonUtil.isSameTeamAreaHierarchy(projectArea, previousProjectArea)) {
			changedAttrs.add("teamAreaHierarchy");
			if (simpleCheck)
				return changedAttrs;
		}
		
		// Check for initialization
		if (!previousProjectArea.isInitialized() && projectArea.isInitialized()) {
			changedAttrs.add("initialized");
			if (simpleCheck)
				return changedAttrs;
		}
		
		if (isIterationChanged(projectArea, previousProjectArea) ) {
			changedAttrs.add("iterationTypes");
			if (simpleCheck)
				return changedAttrs;
		}
		
		if (isProjectAssociationChanged(projectArea, previousProjectArea) ) {
			changedAttrs.add("projectLinks");
		}		
		
		// projectLinks is the last attribute the short check looks at, and the short check returns
		// here whether or not it found one.
		if (simpleCheck)
			return changedAttrs;

		// The remaining attributes are only reported by the full check.
		
		// Check if archived
		if (previousProjectArea.isArchived() != projectArea.isArchived()) {
			changedAttrs.add("archived");
		}
		
		// Check for description changes
		IContent details = projectArea.getDescDetails();
		IContent previousDetails = previousProjectArea.getDescDetails();
		// Details that were added or removed count as changed. When both exist, only their raw
		// hash codes are compared.
		if (details == null && previousDetails != null) {
			changedAttrs.add("descriptionDetails");
		} else if (details != null && previousDetails == null) {
			changedAttrs.add("descriptionDetails");
		} else if (details != null && previousDetails != null) {
			if (!areObjectsEqual(details.getRawHashCode(), previousDetails.getRawHashCode())) {
				changedAttrs.add("descriptionDetails");
			}
		}
		if (!areObjectsEqual(projectArea.getDescSummary(), previousProjectArea.getDescSummary())) {
			changedAttrs.add("descriptionSummary");
		}
		
		// Check if the name changed
		if(!areObjectsEqual(projectArea.getName(),  previousProjectArea.getName())){
			changedAttrs.add("name");
		}
		
		return changedAttrs;
	}

	private boolean isProjectAssociationChanged(ProjectArea newProjectArea, ProjectArea previousProjectArea) throws TeamRepositoryException {
		IProjectLinkHandle[] newProjectLinks = newProjectArea.getProjectLinks();
		IProjectLinkHandle[] previousProjectLinks = previousProjectArea.getProjectLinks();
		// Links are compared without regard to order: equal lengths, with every new link matching
		// some previous link by isSameItem, means unchanged. A null array and an empty one count
		// as different.
		if (newProjectLinks != null && previousProjectLinks != null) {
			if (newProjectLinks.length != previousProjectLinks.length) {
				return true;
			} else {
				for (IProjectLinkHandle newProjectLink : newProjectLinks) {
					boolean isFound = false;
					for (IProjectLinkHandle previousProjectLink : previousProjectLinks) {
						if (isSameItem(newProjectLink, previousProjectLink)) {
							isFound = true;
							break;
						}
					}
					if (!isFound)
						return true;
				}
				return false;
			}
		} else if (newProjectLinks != previousProjectLinks) { // one of them is null, and the other is not
			return true;
		} else {
			return false;
		}
	}

   
}

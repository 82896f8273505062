package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.enterprise.RegisterRemoteProcessConsumerTask;
import com.ibm.team.process.internal.service.merge.ProcessSpecificationMerger;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

	/**
	 * Saves one process item and returns a two-element array: the state before the save, or null
	 * when none could be fetched, and the saved state. When the save goes stale, the item is
	 * reconciled with the stored state and saved once more.
	 */
	protected Object doTransactionalSaveProcessItem(IProcessItem newItem, boolean ignoreLicenseValidation)
			throws ProcessDataValidationException, TeamRepositoryException, LicenseNotGrantedException, PermissionDeniedException,
			StaleDataException {
		IProcessItem previousItem = null;
		// Any fetch failure leaves previousItem null, so an item that cannot be read is handled
		// like a new one. For a project area, that means the creation path below.
		try{
			previousItem = (IProcessItem) getService(IRepositoryItemService.class).fetchItem(newItem.getItemHandle(), computeProperties(newItem));
		}catch(TeamRepositoryException e){
			// ignore
		}
		IProcessItem oldState = previousItem;
		IProcessItem newState = newItem;
		
		
		Object savedItem;
		try{
			// Pre-save validation runs on the item as the caller sent it, before the computed
			// fields are filled in.
			validatePreSave(newState);
			setComputedFields(newItem);
			// Item type 1 is a project area; a new project area is being saved
			if (1 == newItem.getProcessItemType() && previousItem == null) {
				
				// The permission check comes before the license call, so a license is assigned
				// only to callers who may create project areas.
				getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.28")); //$NON-NLS-1$
				
				getService(ILicenseService.class).assertLicenseAndAssign("com.ibm.team.process.server.saveProjectArea"); //$NON-NLS-1$
				
				updateAdministratorsAndUserContexts((IProjectArea)newItem);
				
				updateProjectAreaVisiblity(new IProcessItem[] { newItem }, new ArrayList<>());
				
				addContextURLMapping((IProjectArea)newItem);
	
				// This must run before initializeProcess so that the new project area already
				// refers to a saved read access list.
				createImpliedItems((IProjectArea)newItem);
				
				savedItem = initializeProcess((IProjectArea)newItem);
			} else {	
				if (newItem instanceof IProcessArea && previousItem instanceof IProcessArea) {
					
					IProcessArea previousArea = (IProcessArea) previousItem;
					IProcessArea newArea = (IProcessArea) newItem;
					if (previousArea instanceof IProjectArea && newArea instanceof IProjectArea) {
						ProjectArea newProjectArea = (ProjectArea)newArea;
						ProjectArea previousProjectArea = (ProjectArea)previousArea;
						// Changing the initialized flag needs JazzProjectAdmins, even for
						// administrators of the area.
						if (newProjectArea.isInitialized() != previousProjectArea.isInitialized()) {
							getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.29")); //$NON-NLS-1$
						}
						IReadAccessListHandle previousAccess = previousProjectArea.getReadAccessList();
						IReadAccessListHandle newAccess = newProjectArea.getReadAccessList();
						// Three cases count as a change: null to non-null, non-null to null, or a
						// different item id. Only administrators of the previous state are exempt,
						// so a save cannot grant its own exemption.
						if (((previousAccess == null && newAccess !=null) || (newAccess == null && previousAccess !=null) || (newAccess != null && !newAccess.sameItemId(previousAccess))) && !isProcessAreaAdministrator(previousProjectArea)) {
							getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189")); //$NON-NLS-1$
						}			
					}
	
					// Checked against the previous administrators, so users added in this same
					// save cannot authorize the change.
					if (!equalAdministrators(previousArea, newArea) && !isProcessAreaAdministrator(previousArea)) {
						// Can't change administrators.
						// For now verify that the administrators are the same.
						getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.30")); //$NON-NLS-1$	
					}
				}
				
				if (newItem instanceof IProcessDefinition) {
					// previousItem is passed as is, and it is null when the definition is new.
					assertCanSaveProcessDefinition((IProcessDefinition) previousItem);
				} else if (newItem instanceof IProcessAttachment && ((IProcessAttachment)newItem).getProcessContainer() instanceof IProcessDefinitionHandle) {
					IProcessDefinitionHandle definition = (IProcessDefinitionHandle) ((IProcessAttachment)newItem).getProcessContainer();
					assertCanSaveProcessDefinition(definition);				
				} else if (newItem instanceof IReadAccessList && previousItem instanceof IReadAccessList) {
					if (!equalReadAccessLists((IReadAccessList) previousItem, (IReadAccessList) newItem)) {
						IProjectArea projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(((IReadAccessList) newItem).getProjectArea(), IRepositoryItemService.COMPLETE);
						if (!isProcessAreaAdministrator(projectArea)) {
							getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189")); //$NON-NLS-1$							
						}
					}
				}
				savedItem = saveItem(newState);
			}
			validatePostSave(oldState, (IProcessItem) savedItem, ignoreLicenseValidation);
			
		}catch(StaleDataException x){
	
			// If the report cannot be reconciled, it is attached to the exception and rethrown.
			// Otherwise the merged result is validated and saved, and post-save validation runs
			// again against the original old state.
			IReconcileReport report = computeReconcileReport(newState);
				
			StaleDataReconciler reconciler = new StaleDataReconciler();
			if(!reconciler.reconcile(report)){
				x.setData(report);
				throw x;
			}else{
                IProcessItem merged = (IProcessItem) report.getMergeResult();
                validatePreSave(merged);
                savedItem = (IProcessItem) getService(IRepositoryItemService.class).saveItem(merged);
                validatePostSave(oldState, (IProcessItem) savedItem, ignoreLicenseValidation);
			}
			
			
		}
		//If a process container is being saved, check for and delete any attachments to the process container no longer in the process container's links list
		if(savedItem instanceof IProcessContainer && previousItem instanceof IProcessContainer){

			deleteRemovedAttachments((IProcessContainer) savedItem, (IProcessContainer) previousItem);
			
			if (savedItem instanceof IProjectArea) {
				deleteRemovedLinks((IProjectArea) savedItem, (IProjectArea)previousItem);
							
				// If no longer referenced by another project area, remove the unneeded provider cache
				ProcessProviderCacheItem deletedCache = getRemoteEnterpriseProcessUpdater().deleteUnreferencedProviderCache((IProjectArea) previousItem);
				if (deletedCache != null) {
					// If a provider cache is deleted a trigger will change because the consumer will no longer be linked to that provider.
					// Register a task to automatically run at the end of the transaction.
					EObject[] taskParameters = new EObject[] {(EObject) deletedCache, new RegisterRemoteProcessConsumerTask.TaskParameter(true)};
					// This runs after the outermost transaction, so the task only sees the state
					// once it is committed. The extra parameter set to true marks the cache as
					// deleted, unlike the registration in setProcessAreaComputedFields.
					getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RegisterRemoteProcessConsumerTask", taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if(savedItem instanceof ProjectArea && previousItem instanceof ProjectArea) {
			if(((ProjectArea)savedItem).isProcessProvider()) {
				ProjectArea savedProjectArea = (ProjectArea)savedItem;
				ProjectArea previousProjectArea = (ProjectArea)previousItem;
				IContent specification = (IContent)savedProjectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				IContent previousSpecification = (IContent)previousProjectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				//When a process provider is saved with a new process specification, update any local consumer deltas to merge into the new process provider
				if(previousSpecification != null && specification != null && !specification.getContentId().equals(previousSpecification.getContentId())){
					updateBackwardCompatibilityForLocalProcessConsumers(savedProjectArea, specification);
				}
			}
		}
		
		return new IProcessItem[]{oldState, (IProcessItem) savedItem};
	
	}
	
	private IProcessItem saveItem(IProcessItem newState) throws TeamRepositoryException {
		return (IProcessItem)getService(IRepositoryItemService.class).saveItem(newState);
	}
	
	//Register a mapping to map from the URL to the id of the project area
	public void addContextURLMapping(IProjectArea projectArea) throws TeamRepositoryException {
		String contextURL = computeURL(projectArea);
		getService(IInternalContextManagerService.class).addContextURLMapping(contextURL, projectArea.getItemId());	
	}
	/**
	 * For example: /process/project-areas/<i>item-id</i>
	 */
	private String computeURL(IProjectArea projectArea) {
		// Example: an item id whose UUID value is X gives "/process/project-areas/X".
		StringBuffer buffer = new StringBuffer();
		buffer.append("/process/project-areas/"); //$NON-NLS-1$
		buffer.append(projectArea.getItemId().getUuidValue());
		return buffer.toString();
	}

	protected void createImpliedItems(IProjectArea projectArea)
			throws TeamRepositoryException {
		// Only when the area has no read access list. The new list uses the project area's item id
		// as its context id and is saved on its own.
		if (projectArea.getReadAccessList() == null) {
			IReadAccessList accessList = (IReadAccessList) IReadAccessList.ITEM_TYPE.createItem();
			accessList.setProjectArea(projectArea);
			accessList.setContextId(projectArea.getItemId());
			((ProjectArea) projectArea).setReadAccessList(accessList);
			getService(IRepositoryItemService.class).saveItem(accessList);
		}
		
	}

	/**
	 * Compares contributors by item id, ignoring order. Duplicates must match in count: [A,B] vs
	 * [B,A] is true, but [A] vs [A,A] and [A,A] vs [A] are both false. Each new entry is set to
	 * null once it is matched, so it can pair with only one previous entry, and any entry left
	 * non-null is an extra contributor.
	 */
	protected boolean equalReadAccessLists(IReadAccessList previousAccess,
			IReadAccessList newAccess) throws TeamRepositoryException {
		IContributorHandle[] previousContributors = previousAccess.getContributors();
		IContributorHandle[] newContributors = newAccess.getContributors();
		for (int i = 0; i < previousContributors.length; i++) {
			IContributorHandle previousContributor = previousContributors[i];
			boolean found = false;
			for (int j = 0; j < newContributors.length; j++) {
				if (previousContributor.sameItemId(newContributors[j])) {
					found = true;
					newContributors[j] = null;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		for (int i = 0; i < newContributors.length; i++) {
			if (newContributors[i] != null) {
				return false;
			}
		}
		return true;
	}
	
		
	private void setComputedFields(IProcessItem item) throws TeamRepositoryException {
		// Enterprise validation of a project area runs before any computed field is written.
		validatePreSetComputedFields(item);
		
		if (item instanceof IProcessArea) {
			setProcessAreaComputedFields((ProcessArea) item);
		} else if (item instanceof IProjectLink) {
			setProjectLinkComputedFields((ProjectLink) item);
		} else if (item instanceof IProcessDefinition) {
			setProcessDefinitionComputedFields((IProcessDefinition) item);
		}
			
	}	

	private void validatePreSetComputedFields(IProcessItem item) throws TeamRepositoryException {
		if (item instanceof IProjectArea) {
			getRemoteEnterpriseProcessUpdater().validatePreSetComputedFields((IProjectArea)item);
		}
	}
	
	private void setProcessAreaComputedFields(
			ProcessArea processArea) throws TeamRepositoryException {
		if (processArea instanceof IProjectArea) {
			ProjectArea projectArea = (ProjectArea) processArea;
			String name = projectArea.getName();
			String owningApplicationKey = projectArea.getOwningApplicationKey();

			String uniqueName = ApplicationVisibilityUtil.composeUniqueProjectName(
					name, owningApplicationKey);
			projectArea.setUniqueName(uniqueName);
			// A project area records itself as its own project area.
			projectArea.setProjectArea(projectArea);

			// If this is a remote proxy to a project or team area attached as a consumer to another server we
			// will need to register a remote process provider cache. That cache will be stored in the local project area as an EMF attribute.
			// Calculate that value here so the stored value is updated.
			ProcessProviderCacheItem newCache = getRemoteEnterpriseProcessUpdater().computeRemoteProcessProvider(projectArea);
			if (newCache != null) {
				// There is a new provider cache.  Register a task to automatically run at the end of the transaction.
				EObject[] taskParameters = new EObject[] {(EObject) newCache};
				// Registering a provider cache is deferred until the outermost transaction ends.
				getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", "RegisterRemoteProcessConsumerTask", taskParameters); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// If required, set the computed field for backward compatibility
			updateBackwardCompatibilityProcess(projectArea);

		} else if (processArea instanceof ITeamArea) {
			// For a team area, the unique name is its item UUID.
			processArea.setUniqueName(((ProcessArea) processArea).getItemId().getUuidValue());
		}
		// The MEMBERS context id is generated only once. Later saves keep the existing value.
		if (processArea.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS) == null) {
			processArea.setContextId(IAccessGroup.ReadAccessContextType.MEMBERS, UUID.generate());
		}
	}	
	
	/**
	 * Keeps the 3.0.x and 4.0 process data of a process container in step.
	 * This translation will create the process data that is missing so that the other version has access to it.
	 *
	 * 3.0.x Process Data key: "com.ibm.team.internal.process.compiled.xml"
	 * 4.0 Process Data key: "com.ibm.team.internal.process.40.compiled.xml"
	 * 
	 * For clients other than 3.0.x, the 3.0.x process data is copied from the 4.0 process data (merged with the
	 * provider for project areas). For 3.0.x clients, the slot that was changed since the previous state is the source;
	 * if both slots were changed an exception is thrown. Nothing is updated if neither the source process data
	 * nor the process providers changed since the previous state.
	 */
	protected void updateBackwardCompatibilityProcess(IProcessContainer processContainer) throws TeamRepositoryException {
			
		Map data = processContainer.getProcessData();
		UUID previousProvider = null;
		UUID previousRemoteProvider = null;
		UUID currentProvider = null;
		UUID currentRemoteProvider = null;
		// A null working copy predecessor means the container is being created, so there is no
		// previous state to compare with.
		UUID workingCopyPredecessor = ((Auditable) processContainer).getWorkingCopyPredecessor();
		IProcessContainer previousProcessContainer = null;

		if (processContainer instanceof ProjectArea) {
			ProjectArea projectArea = (ProjectArea)processContainer;
			currentProvider = getProviderId(projectArea.getProcessProvider());
			currentRemoteProvider = getProviderId(projectArea.getRemoteProcessProvider());
		}

		if (workingCopyPredecessor != null) {
			IProcessContainerHandle handle;
			if (processContainer instanceof IProcessDefinition) {
				handle = (IProcessContainerHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(processContainer.getItemId(), workingCopyPredecessor);
			} else {
				// Any container that is not a process definition is fetched with a project area
				// handle.
				handle = (IProcessContainerHandle) IProjectArea.ITEM_TYPE.createItemHandle(processContainer.getItemId(), workingCopyPredecessor);
			}
			
			previousProcessContainer = (IProcessContainer) getService(IRepositoryItemService.class).fetchState(handle, IRepositoryItemService.COMPLETE);
		}
		
		boolean copyFrom40To301;
		// Are we copying from 40 to 301 or 301 to 40? The choice depends on the client version
		// though with some subtlety because process data is persisted in multiple attributes
		if (!is3xClient()) {
			// If the client is not a 3.0.x client the data is already in the 4.0 attribute
			copyFrom40To301 = true;
		} else {
			// The client is a 3.0.x client so the data may be in either attribute
			IContent specification301 = (IContent)data.get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
			IContent specification40 = (IContent)data.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				
			if (workingCopyPredecessor == null) {
				// This is a creation so just take whatever is set
				copyFrom40To301 = specification301 == null;
			} else {
				// Did the client modify the 301 specification value?
				boolean slot301changed = processSpecificationChangedSincePrevious(specification301, "com.ibm.team.internal.process.compiled.xml", previousProcessContainer); //$NON-NLS-1$
										
				// Did the client modify the 40 specification value?
				boolean slot40changed = processSpecificationChangedSincePrevious(specification40, "com.ibm.team.internal.process.40.compiled.xml", previousProcessContainer); //$NON-NLS-1$
				
				if (slot301changed && slot40changed) {
					throw new TeamRepositoryException("Inconsistent update to process specification from 3.0.x client.");  //$NON-NLS-1$
				}
				
				// If neither slot changed, the direction falls back to copying from 4.0 to 3.0.x.
				copyFrom40To301 = !slot301changed;
			}
		}

		String sourceSlot;
		String targetSlot;
		if (copyFrom40To301) {
			sourceSlot = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
			targetSlot = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
		} else {
			sourceSlot = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
			targetSlot = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
		}
		
		IContent specification = (IContent)data.get(sourceSlot);
		
		// With no previous state, the specification counts as changed, so creation always writes
		// the target slot.
		boolean specificationChanged = true;
		if (previousProcessContainer != null) {
			// Did the client modify the source slot process specification value?
			specificationChanged = processSpecificationChangedSincePrevious(specification, sourceSlot, previousProcessContainer);
			if (previousProcessContainer instanceof ProjectArea) {
				ProjectArea previousProjectArea = (ProjectArea)previousProcessContainer;
				previousProvider = getProviderId(previousProjectArea.getProcessProvider());
				previousRemoteProvider = getProviderId(previousProjectArea.getRemoteProcessProvider());
			}
		}
		// A change of provider forces the update even when the specification itself is unchanged.
		// Example: provider P to Q, or P to none, both count. No provider before and none now does
		// not.
		if (previousProvider == null && currentProvider != null || previousProvider != null && !previousProvider.equals(currentProvider)) {
			specificationChanged = true;
		}
		if (previousRemoteProvider == null && currentRemoteProvider != null) {
			specificationChanged = true;
		} else if (previousRemoteProvider != null && !previousRemoteProvider.equals(currentRemoteProvider)){
			specificationChanged = true;
		}
		if (!specificationChanged) {
			// Neither the source specification nor the providers changed, so there is nothing to update
			return;
		}
		
		String mergedProcess = null;
		// Merging with the provider is done only when copying into the 3.0.x slot of a project
		// area. A null merge result falls back to a plain copy of the source.
		if (copyFrom40To301 && processContainer instanceof ProjectArea) {
			// If there is a provider and the provider has a 3.0.x process, then we need to merge the current 40 process with the provider 3.0.x process.
			
			ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this); 
			mergedProcess = merger.mergeConsumerWithProvider(processContainer);
		}
		
		IContent previousTarget = (IContent)data.get(targetSlot);
		
		// Reuse the content ID of the previous target content.
		UUID previousId = (previousTarget == null) ? null : previousTarget.getContentId();

		// Set the attribute content to the target
		if (mergedProcess != null) {
			data.put(targetSlot, createContentFromString(mergedProcess, previousId));
		} else if (specification != null) {
			data.put(targetSlot, copyContent(specification, previousId));			
		} else {
			// When the source slot is empty, the target is removed rather than left out of step.
			data.remove(targetSlot);
		}
		if (processContainer instanceof ProjectArea) {
			// Now that we are done, compute the delta status for consumers
			ProjectArea projectArea = (ProjectArea)processContainer;
			// The delta flag is true only for a consumer that has both a local provider and a
			// source specification.
			projectArea.setIsLocalConsumerWithDelta(projectArea.getProcessProvider() != null && specification != null ? hasConfigDataDelta(specification, this) : false);
		}		
	}

	private boolean processSpecificationChangedSincePrevious(
	        IContent specification, String sourceSlot, IProcessContainer previousProcessContainer) {
		boolean specificationChanged;
		IContent previousSource = (IContent) previousProcessContainer.getProcessData().get(sourceSlot);
		// Content is compared by content id only. Both absent counts as unchanged, and one absent
		// counts as changed.
		if (previousSource == null && specification == null) {
			specificationChanged = false;
		} else if (previousSource == null || specification == null) {
			specificationChanged  = true;
		} else {
			specificationChanged = !specification.getContentId().equals(previousSource.getContentId());
		}
		return specificationChanged;
	}	
	/**
	 * When a process provider is updated, merge its new specification into the local project areas consuming it
	 * with a delta, removing those deltas.
	 */
	private void updateBackwardCompatibilityForLocalProcessConsumers(final IProcessContainer processProvider, final IContent providerSpecification) throws TeamRepositoryException {
		// Runs as admin, so the consumers are queried and saved without checking the calling
		// user's permissions.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			@Override
			public Object run() throws TeamRepositoryException {
				// Find all local consumers of the process area that have a delta
				BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

				IItemQuery query = IItemQuery.FACTORY.newInstance(model);								
				IPredicate containsDelta = model.booleanExtensions()._keyExists("com.ibm.team.process.internal.deltaconsumer"); //$NON-NLS-1$
				IPredicate providerMatch = model.projectArea().internalProcessProvider().itemId()._eq(query.newUUIDArg());
				query.filter(containsDelta._and(providerMatch));
				
				IQueryService queryService = getService(IQueryService.class);
				// Consumers are matched by the delta key and the provider's item id, and read in
				// pages of 512. All handles are collected before any save.
				IItemQueryPage queryPage = queryService.queryItems(query, new Object[]{processProvider.getItemId()}, 512);
				ArrayList<IProjectAreaHandle> affectedProjectAreaHandles = new ArrayList<IProjectAreaHandle>();
				affectedProjectAreaHandles.addAll(queryPage.getItemHandles());
				while (queryPage.hasNext()) {
					queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(),
							queryPage.getNextStartPosition(), 512);
					affectedProjectAreaHandles.addAll(queryPage.getItemHandles());
				}

				// Merge each local consumer with the provider to remove its delta
				List<IProjectArea> updatedAreas = new ArrayList<IProjectArea>();
				for (IItemHandle handle : affectedProjectAreaHandles) {
					IProjectArea mergedProjectArea = mergeProcessToRemoveDeltas(providerSpecification, handle);
					// Areas for which the merge returns null are left unsaved.
					if (mergedProjectArea != null) {
						updatedAreas.add(mergedProjectArea);
					}
				}
				for (IProjectArea area : updatedAreas) {
					boolean succeeded = false;
					// Up to 5 retries on stale data, so 6 attempts in all. Each retry merges again
					// from the newly fetched area. Any other failure, or a sixth stale save, is
					// wrapped with the area name.
					int remainingRetries = 5;
					while (!succeeded) {
						try {
							getService(IRepositoryItemService.class).saveItem(area);
							succeeded = true;
						} catch (TeamRepositoryException exception) {
							if (exception instanceof StaleDataException && remainingRetries > 0) {
								remainingRetries--;
								// Fetch the new area and remerge
								area = mergeProcessToRemoveDeltas(providerSpecification, area);
							} else {
								throw new TeamRepositoryException(NLS.bind(com.ibm.team.process.internal.service.enterprise.Messages.getServerString("RemoteEnterpriseProcessUpdater.16"), //$NON-NLS-1$
										area.getName(),	exception.getLocalizedMessage()),	exception);
							}
						}
					}
				}
    	    	return null;
			}
		});
	}
}

package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService,
        IProjectAreaExtendedChangeService {

	private boolean isIterationChanged(final ProjectArea newProjectArea, final ProjectArea previousProjectArea) throws TeamRepositoryException {
		// This runs as admin so that fetching lines and iterations is not limited by what the
		// calling user may read. Otherwise a hidden iteration could make the area look unchanged.
		return (Boolean)TeamServiceContext.runAsAdmin(new ITransactionRunnable<Boolean>() {
			public Boolean run() throws TeamRepositoryException {
				Timestamp previousModifiedTime = previousProjectArea.getModified();

				IDevelopmentLineHandle[] newTimelineHandles = newProjectArea.getDevelopmentLines();
				IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);
				IItem[] newTimelines = itemService.fetchItems(newTimelineHandles, IRepositoryItemService.COMPLETE);
				for (int j = 0; j < newTimelines.length; j++) {
					IDevelopmentLine newTimeline = (IDevelopmentLine) newTimelines[j];

					// check whether any iteration was modified after the previous modified time,
					// walking the iteration hierarchy
					if (isIterationHierarchyChangedRecursively(newTimeline.getIterations(), previousModifiedTime)) {
						return true;
					}
				}

				return false;
			}
		});
	}

	private boolean isIterationHierarchyChangedRecursively(IIterationHandle[] iterationHandles, Timestamp previousModifiedTimestamp) throws TeamRepositoryException {
		if ((iterationHandles == null) || (iterationHandles.length == 0)) {
			return false;
		}
		IRepositoryItemService itemService = getPeerService(IRepositoryItemService.class);

		// The array is sized to the handle count and filled in iterator order, so each slot lines
		// up with its handle, and the loop below reads every slot.
		IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, iterationHandles,
				IRepositoryItemService.COMPLETE);
		IItem[] iterations = new IItem[iterationHandles.length];
		int i = 0;
		while (areaIterator.hasNext()) {
			iterations[i] = areaIterator.next();
			i++;
		}
		for (int j = 0; j < iterations.length; j++) {
			Iteration iteration = (Iteration) iterations[j];
			// The comparison is strict, so an iteration stamped exactly at the previous modified
			// time counts as unchanged. Only the time value is compared; the nanos field of the
			// Timestamp is not.
			if (iteration.getModified().getTime() > previousModifiedTimestamp.getTime()) {
				return true;
			} else if (isIterationHierarchyChangedRecursively(iteration.getChildren(), previousModifiedTimestamp)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if both references are null or if the references refer to the same item.
	 * 
	 * @param item1
	 * @param item2
	 * @return true if both references are null or if the references refer to the same item.
	 */
	private boolean isSameItem(IItemHandle item1, IItemHandle item2) {
		return (item1 == item2 || (item1 != null && item1.sameItemId(item2)));
	}

	/**
	 * Returns true if the two objects are equal or both null.
	 * 
	 * @param first
	 * @param second
	 * 
	 * @return true if the two objects are equal or both null.
	 */
	private boolean areObjectsEqual(Object first, Object second) {
		if (first == null) {
			if (second == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return (second == null) ? false : first.equals(second);
		}
	}

	/**
	 * Sets the owning application key in all given process items.
	 * 
	 * @param newItems
	 * 
	 * @throws TeamRepositoryException
	 */
	private void setApplicationKey(IProcessItem[] newItems) throws TeamRepositoryException {
		// Only project areas and process definitions receive the placeholder key; other item types
		// are left as they are. When JTS mode is enabled, this method sets nothing.
		if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
			// set a placeholder owning application key when JTS mode is not enabled
			for (int i = 0; i < newItems.length; i++) {
				IProcessItem item = newItems[i];
				if (item instanceof ProjectArea) {
					((ProjectArea) item).setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				} else if (item instanceof ProcessDefinition) {
					((ProcessDefinition) item).setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
				}
			}
			return;
		}
	}

	/**
	 * Updates the administrators and user contexts for the given project area.
	 * 
	 * @param projectArea The project area.
	 * 
	 * @throws TeamRepositoryException if the attempt to add the user to the context fails.
	 */
	private void updateAdministratorsAndUserContexts(IProjectArea projectArea) throws TeamRepositoryException {
		IContributorHandle creator = getAuthenticatedContributor();
		IInternalContextManagerService contextManagerService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);

		// Add the authenticated contributor to the administrators list and to the user context
		projectArea.addAdministrator(creator);
		contextManagerService.addUserToContext(creator, projectArea.getItemId());
	}

	/**
	 * Updates the visibility of the saved project areas that are new or whose visibility has changed.
	 * 
	 * @param currentProcessItems The saved process items.
	 * @param oldPas The previous states of the items.
	 * 
	 * @throws TeamRepositoryException
	 */
	protected void updateProjectAreaVisiblity(IProcessItem[] currentProcessItems, List/* <ProjectArea> */oldPas) throws TeamRepositoryException {
		for (int i = 0; i < currentProcessItems.length; i++) {
			IProcessItem item = currentProcessItems[i];

			if (item instanceof IProjectArea) {
				IProjectArea savedItem = (IProjectArea) item;

				IProjectArea previousItem = (IProjectArea) findItem(savedItem, oldPas);

				// A project area with no previous state always goes through setPublic, so creating
				// one always checks JazzProjectAdmins. Existing areas are touched only when the
				// public flag actually changed.
				if (previousItem == null || ((ProjectArea) savedItem).isInternalPublic() != ((ProjectArea) previousItem).isInternalPublic()) {
					setPublic(savedItem, previousItem, ((ProjectArea) savedItem).isInternalPublic());
				}
			}
		}
	}

	/**
	 * Sets the context ID of a list of items.
	 * 
	 * @param newItems
	 * 
	 * @throws TeamRepositoryException
	 */
	protected void setItemContexts(IProcessItem[] newItems) throws TeamRepositoryException {
		for (int i = 0; i < newItems.length; i++) {
			IProcessItem newItem = newItems[i];

			// Get the context
			UUID context = computeContext(newItem, newItems);

			// Make sure we get a valid context
			if (context == null) {
				// Item types not listed in computeContext have no context, and they stop the whole
				// loop. Items handled earlier in the array have already had their context set.
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.129"), newItem.getName())); //$NON-NLS-1$
			}

			newItem.setContextId(context);
		}
	}

	/**
	 * Computes the context based on the item:<br>
	 * 
	 * <pre>
	 *  IProcessDefinition   Context_Public
	 *  IProjectArea         self
	 *  ITeamArea            this.projectArea.itemId
	 *  IDevelopmentLine     this.projectArea.itemId
	 *  IIteration           line(this).projectArea.itemId
	 *  IIterationType       this.projectArea.itemId
	 *  IProcessAttachment   container(this) context
	 *  IReadAccessList      this.projectArea.itemId
	 *  IProjectLink         this.projectArea.itemId
	 *  IProcessProviderCacheItem self
	 * </pre>
	 * 
	 * @param newItem An item.
	 * @param newItems The items being saved.
	 * 
	 * @return The context ID.
	 * 
	 * @throws TeamRepositoryException
	 */
	private UUID computeContext(IProcessItem newItem, IProcessItem[] newItems) throws TeamRepositoryException {
		UUID context = null;

		if (newItem instanceof IProcessDefinition) {
			context = IContext.PUBLIC;
		} else if (newItem instanceof IProjectArea) {
			context = newItem.getItemId();
		} else if (newItem instanceof ITeamArea) {
			context = ((ITeamArea) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IDevelopmentLine) {
			context = ((IDevelopmentLine) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IIteration) {
			IIteration iteration = (IIteration) newItem;

			IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
			// A line from the same batch is used before falling back to the repository, where a
			// new line would not exist yet.
			IDevelopmentLine line = (IDevelopmentLine) findItem(lineHandle, newItems);
			if (line == null) {
				try {
					line = (IDevelopmentLine) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(lineHandle,
							IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException e) {
					// The denial is rethrown with the iteration's label, so the message names the
					// item being saved rather than the hidden line.
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.171"), iteration.getLabel()));
				}
			}

			// Recursing on the line yields the line's project area id.
			context = computeContext(line, newItems);
		} else if (newItem instanceof IIterationType) {
			context = ((IIterationType) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IProcessAttachment) {
			IProcessAttachment attachment = (IProcessAttachment) newItem;

			IProcessContainerHandle containerHandle = attachment.getProcessContainer();
			IProcessContainer container = (IProcessContainer) findItem(containerHandle, newItems);
			if (container == null) {
				try {
					container = (IProcessContainer) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(containerHandle,
							IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException e) {
					// Throw an exception that contains the path as an argument.
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.172"), attachment.getPath()));
				}
			}

			// The container is resolved like any other item, so an attachment of a team area gets
			// that team area's project area id. An attachment of a project area gets the project
			// area's own id.
			context = computeContext(container, newItems);
		} else if (newItem instanceof IReadAccessList) {
			context = ((IReadAccessList) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IProjectLink) {
			context = ((IProjectLink) newItem).getProjectArea().getItemId();
		} else if (newItem instanceof IProcessProviderCacheItem) {
			context = newItem.getItemId();
		}

		return context;
	}

	/**
	 * Changes the visibility of the project area. Callers that are not administrators of the previous project area state, or any caller when there is no
	 * previous state, need the JazzProjectAdmins permission.
	 * 
	 * @param projectArea The project area to change to or from public.
	 * @param previousArea The previous state of the project area, or null.
	 * @param isPublic value of true to mark public.
	 * @throws TeamRepositoryException
	 */
	private void setPublic(IProjectAreaHandle projectArea, IProjectArea previousArea, boolean isPublic) throws TeamRepositoryException {
		// Administrators of the existing project area may change its visibility;
		// everyone else must hold the JazzProjectAdmins permission.
		if (previousArea == null || !isProcessAreaAdministrator(previousArea)) {
			IPermissionService permissions = (IPermissionService) getService(IPermissionService.class);
			permissions.assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.131")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		IInternalContextManagerService contextService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);

		contextService.setPublic(projectArea.getItemId(), isPublic);
	}

	/**
	 * Convenience method calls through to the context updater to update the user contexts.
	 * 
	 * @param savedItems List of the items that were saved.
	 * @param previousItems The previous states of the items.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void updateUserContexts(final IItem[] savedItems, final List previousItems) throws TeamRepositoryException {
		// The context update runs as admin, so it is not limited by the caller's read permissions
		// on the affected items.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				getContextUpdater().updateUserContexts(savedItems, previousItems);
				return null;
			}
		});
	}

	/**
	 * Creates a context updater to hand to the internal interface for operations on process item contexts.
	 * 
	 * @return An instance of the context updater.
	 */
	public ProcessAreaContextUpdater getContextUpdater() {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContextManagerService contextService = (IContextManagerService) getService(IContextManagerService.class);
		IInternalContextManagerService internalContextService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);

		// A new updater is built on every call, wired to this service and its peer services.
		return new ProcessAreaContextUpdater(this, itemService, contextService, internalContextService);
	}

	/**
	 * Finds an item based on the handle in the IProcessItem[].
	 * 
	 * @param handle An item handle.
	 * @param fullItems An item array.
	 * 
	 * @return The item, if found.
	 */
	private IProcessItem findItem(IProcessItemHandle handle, IProcessItem[] fullItems) {
		for (int i = 0; i < fullItems.length; i++) {
			IProcessItem processItem = fullItems[i];
			// The first item with the same id wins, so duplicates later in the array are never
			// returned.
			if (handle.sameItemId(processItem)) {
				return processItem;
			}
		}
		return null;
	}

	/**
	 * Looks for the process item handle in the list. If we find a match, return it. If not, return null.
	 */
	public IItem findItem(IItemHandle handle, List fullItems) {
		if (fullItems != null) {
			for (Iterator it = fullItems.iterator(); it.hasNext();) {
				IItem processItem = (IItem) it.next();
				// A null list is treated as empty and gives null.
				if (handle.sameItemId(processItem)) {
					return processItem;
				}
			}
		}
		return null;
	}

	/**
	 * Will batch the fetch if more than 2048 handles are given.
	 * 
	 * @param handles An array of item handles.
	 * 
	 * @param properties the properties to fetch
	 * 
	 * @return An array of items that match the handles.
	 * 
	 * @throws TeamRepositoryException
	 */
	private IItem[] fetchItems(IRepositoryItemService itemService, IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
		// Up to 2048 handles are fetched in one call. For 3000 handles, the iterator fetches them
		// and fills a result array of length 3000 in handle order.
		if (handles.length <= 2048) {
			return itemService.fetchItems(handles, properties);
		}

		IItem[] items = new IItem[handles.length];
		IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, handles, properties);
		int i = 0;
		while (iterator.hasNext()) {
			items[i] = iterator.next();
			i++;
		}
		return items;
	}

	/**
	 * Place the items in savedItems to be in the same order as requestedItems that appears in the returned array. If there are any items in the savedItems list
	 * that are not in the requestedItems list, they are appended to the end of the array.
	 * 
	 * @param savedItems A list of resources.
	 * @param requestedItems The client sent resources.
	 * 
	 * @return An array of the items in savedItems in the new order.
	 */
	private IProcessItem[] reorderItems(List savedItems, IProcessItem[] requestedItems) {
		// The length is the larger of the two sizes. For example, with 3 requested and 5 saved,
		// slots 0 to 2 follow the request order and slots 3 and 4 are filled below. With 5
		// requested and 3 saved, every slot holds a saved state or the requested item itself.
		IProcessItem[] ordered = new IProcessItem[Math.max(savedItems.size(), requestedItems.length)];

		// Use the saved state of each requested item, if there is one
		for (int i = 0; i < requestedItems.length; i++) {
			IProcessItem requested = requestedItems[i];

			// A requested item with no saved counterpart keeps its client state in the result.
			IProcessItem matching = requested;
			for (Iterator it = savedItems.iterator(); it.hasNext();) {
				IProcessItem saved = (IProcessItem) it.next();
				if (requested.sameItemId(saved)) {
					matching = saved;
					break;
				}
			}
			ordered[i] = matching;
		}

		// Now add the extra items if any
		if (savedItems.size() > requestedItems.length) {
			// Extra slots are filled by position in savedItems, so slot 3 gets savedItems.get(3)
			// whatever item that is.
			for (int i = requestedItems.length; i < savedItems.size(); i++) {
				ordered[i] = (IProcessItem) savedItems.get(i);
			}
			return ordered;
		}

		// No extras, just return ordered
		return ordered;
	}

	/**
	 * Execute the operation passed in, and return an <code>IItemsResponse</code> instance that contains the report and client items, or throw a
	 * <code>TeamOperationCanceledException</code> if the operation was not run successfully.
	 * 
	 * @param saveOperation An instance of <code>IProcessItemSaveOperation</code>
	 * @param forceOverride An override flag
	 * @return an <code>IItemsResponse</code> implementation
	 * @throws TeamRepositoryException if something goes wrong with the service
	 * @throws ProcessDataValidationException if something is wrong with the data passed
	 * @throws TeamOperationCanceledException If an exception occurs while running the operation and the operation is not overriden.
	 */
	protected IItemsResponse executeProcessItemSaveOperation(AdvisableOperation saveOperation, boolean forceOverride) throws TeamRepositoryException,
			ProcessDataValidationException, TeamOperationCanceledException {
		IItemsResponse response = ProcessCommon.createItemsResponse();
		IProcessItem[] saved = null;
		IProcessArea processArea = saveOperation.getProcessArea();
		OperationReport report = null;
		try {
			report = (OperationReport) getServerProcess(processArea).adviseAndExecute(saveOperation);
			// set the report
			response.setOperationReport(report);
			if (saveOperation instanceof IProcessItemSaveOperation) {
				saved = ((IProcessItemSaveOperation) saveOperation).getSavedItems();
			} else {
				// Operations that do not save process items give an empty array, never null.
				saved = new IProcessItem[0];
			}
		} catch (TeamOperationCanceledException e) {
			// try to override the process
			saved = overrideProcess(saveOperation, response, forceOverride, (OperationReport) e.getReport());
			if (saved == null) {
				throw e;
			}
		} catch (PermissionDeniedException e) {
			// use the report attached to the permission exception, if any
			OperationReport pde = null;
			// The denial may carry no report, or data of another type. In that case only
			// forceOverride can let the save through.
			Object reportData = e.getProcessReportData();
			if (reportData instanceof OperationReport) {
				pde = (OperationReport) reportData;
			}
			//set saved if we overwrite permission exception
			saved = overrideProcess(saveOperation, response, forceOverride, pde);
			if (saved == null) {
				throw e;
			}
		} catch (IllegalArgumentException e) {
			// try to override the process
			saved = overrideProcess(saveOperation, response, forceOverride, null);
			if (saved == null) {
				throw e;
			}
		}
		//set the client items
		response.setClientItems(saved);
		return response;
	}

	/**
	 * Try to override a save operation. It shouldn't be allowed to override a validation failure
	 * 
	 * @param operation The operation
	 * @param response The response object
	 * @param forceOverride super administrator overide flag
	 * @param errorReport The report of the failed attempt, or null
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException
	 * @throws TeamOperationCanceledException
	 */
	private IProcessItem[] overrideProcess(AdvisableOperation operation, IItemsResponse response, boolean forceOverride, OperationReport errorReport)
			throws ProcessDataValidationException, TeamRepositoryException, TeamOperationCanceledException {
		try {
			// A caller who is not an administrator of the area or any parent must hold
			// JazzProjectAdmins. If the assertion fails, its PermissionDeniedException is caught
			// at the end and turns into null.
			if (!isProcessAreaAdministrator(operation.getProcessArea())) {
				// We know we can't do the override, just reassert the current
				// (invalid) permission.
				IPermissionService permissions = (IPermissionService) getService(IPermissionService.class);
				permissions.assertPermission("JazzProjectAdmins");
			}

			// Allow overrode only
			//     1. Allow overrode with super admin activities.
			//     2. Allow overrode with only permission errors.
			boolean allowOverride = false;
			if (forceOverride) {
				allowOverride = true;
			} else {
				if (errorReport != null) {
					IReportInfo[] infos = errorReport.getInfos();
					// Without a forced override, only a report holding exactly one finding, and
					// that finding a permission denial, may be overridden. Two findings, or one of
					// another kind, return null and the caller rethrows.
					allowOverride = (infos.length == 1 && infos[0].getIdentifier().equals("com.ibm.team.process.internal.permissionDenied"));
				}
			}

			if (!allowOverride) {
				return null;
			}

			// Errors are lowered before the override notice is added, so the notice's WARNING is
			// not touched by reduceSeverity. The overall severity is then set to WARNING
			// explicitly.
			if (errorReport != null) {
				// reduce the severity of any of the errors to warnings
				reduceSeverity(errorReport);
				// add an info to the report as well as the change the severity to warning
				ReportInfo overrideInfo = AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
				overrideInfo.setDescription(Messages.getClientString("ProcessService.25")); //$NON-NLS-1$
				overrideInfo.setSummary(Messages.getClientString("ProcessService.26")); //$NON-NLS-1$
				overrideInfo.setSeverity(IStatus.WARNING);
				overrideInfo.setIdentifier("com.ibm.team.process.service.administrativeOverride"); //$NON-NLS-1$
				errorReport.addInfos(new IReportInfo[] { overrideInfo });
				errorReport.setSeverity(IStatus.WARNING);

				// set the report to the response
				response.setOperationReport(errorReport);
			}

			// Even though administrative overrides are allowed, certain operations require a license in order to function.
			try {
				((ILicenseService) getService(ILicenseService.class)).assertLicenseAndAssign(operation.getOperationIdentifier());
			} catch (LicenseNotGrantedException ex) {
				OperationAdviceManager operationAdviceManager = (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();
				throw (operationAdviceManager.convertToTeamOperationCanceledException(ex, errorReport));
			}

			// run the operation if necessary (errors as warnings case)
			if (errorReport == null || !errorReport.wasRun()) {
				operation.run(null, null);
			}

			// return the saved items if any
			if (operation instanceof IProcessItemSaveOperation) {
				IProcessItem[] items = ((IProcessItemSaveOperation) operation).getSavedItems();
				return items;
			}

			return new IProcessItem[0];
		} catch (PermissionDeniedException e) {
			return null;
		}
	}

	/**
	 * Checks if the current user is an administrator of the process area, of its project area or of one of its parent team areas.
	 * 
	 * @param processArea
	 * @return true if the current user is an administrator of the process area, its project area or one of its parent team areas.
	 * @throws TeamRepositoryException
	 */
	private boolean isProcessAreaAdministrator(IProcessArea processArea) throws TeamRepositoryException {
		// Start with the project area of the process area; if the user is an
		// administrator there, the answer is true.
		// If not, get the ITeamAreaHierarchy and walk it until there are no more ITeamAreas or the user is an administrator
		IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// get the hierarchy and the administrators
		IProjectArea projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, new String[] {
				ProcessCommon.getPropertyName(IProjectArea.class, "teamAreaHierarchy"), //$NON-NLS-1$
				ProcessCommon.getPropertyName(IProjectArea.class, "administrators") }); //$NON-NLS-1$
		// check the Project Area administrators
		if (internalIsAdministrator(projectArea)) {
			return true;
		}
		// the process area is the project area itself, so there is no hierarchy to check
		if (processArea.sameItemId(projectArea)) {
			return false;
		}
		// process the team area hierarchy
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		// fetch the team area full item since we are going to walk up the parent tree
		ITeamArea previous = (ITeamArea) service.fetchItem(processArea, IRepositoryItemService.COMPLETE);
		return isProcessAreaAdministrator(previous, hierarchy);
	}

	/**
	 * Checks if the current user is an administrator of the team area or one of its parents. This is the recursive call.
	 * 
	 * @param teamArea
	 * @param hierarchy
	 * @return true if the current user is an administrator of the team area or one of its parents.
	 * @throws TeamRepositoryException
	 */
	private boolean isProcessAreaAdministrator(ITeamArea teamArea, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException {
		// check if we are the administator of the current process area
		if (internalIsAdministrator(teamArea)) {
			return true;
		}
		// check the hierarchy for the parent
		ITeamAreaHandle parentHandle = hierarchy.getParent(teamArea);
		if (parentHandle != null) {
			// fetch only the administrators of the parent
			IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITeamArea parent = (ITeamArea) service.fetchItem(parentHandle, new String[] { ProcessCommon.getPropertyName(ITeamArea.class, "administrators") }); //$NON-NLS-1$
			return isProcessAreaAdministrator(parent, hierarchy);
		}
		return false;
	}

	/**
	 * checker the current caller is the adminstrator of the process area
	 * 
	 * @param processArea a process area
	 * @return true if the current caller is the adminstrator of the process area
	 */
	private boolean internalIsAdministrator(IProcessArea processArea) {
		// get the current caller
		IContributorHandle callerHandel = getAuthenticatedContributor();
		// get the administrators of the processArea
		IContributorHandle[] handles = processArea.getAdministrators();
		// for each on the administrators
		if (handles != null) {
			for (int i = 0; i < handles.length; i++) {
				IContributorHandle handle = handles[i];
				if (handle.sameItemId(callerHandel)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Recursively reduce any errors findings to warnings
	 */
	private void reduceSeverity(ProcessReport report) {
		IReportInfo[] infos = report.getInfos();
		for (int i = 0; i < infos.length; i++) {
			ReportInfo info = (ReportInfo) infos[i];
			// Only ERROR findings are lowered. Warnings and infos keep their severity.
			if (info.getSeverity() == IStatus.ERROR) {
				info.setSeverity(IStatus.WARNING);
			}
		}
		IProcessReport[] nested = report.getNestedReports();
		for (int i = 0; i < nested.length; i++) {
			reduceSeverity((ProcessReport) nested[i]);
		}

		// Severity is recomputed after the nested reports were lowered, so this report reflects
		// its children's new severities.
		report.recomputeSeverity();
	}

	/**
	 * Saves the process item in an enclosing transaction and generates notifications for the change.
	 * 
	 * @param newItem The item to save.
	 * @param ignoreLicenseValidation If true the license validation will be skipped.
	 * @return The item that was saved.
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException
	 */
	protected IProcessItem doSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws ProcessDataValidationException,
			TeamRepositoryException {
		// Index 0 holds the previous state and index 1 holds the saved state. Notifications are
		// generated only after runInTransaction has returned.
		IProcessItem[] itemStates = transactionalSaveProcessItem(newItem, ignoreLicenseValidation);
		generateNotifications(itemStates[0], itemStates[1]);
		return itemStates[1];
	}

	/**
	 * Saves a process item in an enclosing transaction.
	 * 
	 * @param newItem The item.
	 * @return The previous and the saved state of the item.
	 * @throws TeamRepositoryException
	 */
	private IProcessItem[] transactionalSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws TeamRepositoryException {
		return (IProcessItem[]) runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				return doTransactionalSaveProcessItem(newItem, ignoreLicenseValidation);
			}
		});
	}

}

package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

	private void validateDevelopmentLine(IDevelopmentLine newItem, List itemsToBeSaved) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea)itemService.fetchItem(newItem.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.139"), newItem.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.140"), newItem.getLabel())); //$NON-NLS-1$
		}
		IDevelopmentLineHandle[] areaDevelopmentLines = projectArea.getDevelopmentLines();
		// The line must already be listed by its project area before its peers are fetched.
		if (!containsHandle(areaDevelopmentLines, newItem)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.9"), newItem.getLabel(), projectArea.getName()));//$NON-NLS-1$
		}
		// Any missing or unreadable peer aborts the save, since id uniqueness cannot be checked on
		// a partial set.
		IFetchResult result = itemService.fetchItemsPermissionAware(areaDevelopmentLines, null);
		if (result.getNotFoundItems().size() > 0)
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.128")); //$NON-NLS-1$
		if (result.getPermissionDeniedItems().size() > 0)
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.141"), projectArea.getName()));    //$NON-NLS-1$
		//Ids must be unique
		Set uniqueIds = new HashSet();
		List existingItems = result.getRetrievedItems();
		for (Iterator i = existingItems.iterator(); i.hasNext(); ) {
			IDevelopmentLine item = (IDevelopmentLine)i.next();
			// Ids are checked across every development line the project area lists, as stored. The
			// first repeated id is reported; for example, ids "a", "b", "a" fail at the third
			// entry.
			if (!uniqueIds.add(item.getId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.8"), item.getId())); //$NON-NLS-1$
			}
		}
		boolean isArchived = newItem.isArchived();
		IIterationHandle[] iterationHandles = newItem.getIterations();
		List iterations = fetchIterations(iterationHandles, Messages.getClientString("ProcessService.10"), Messages.getClientString("ProcessService.142"), newItem.getLabel(), projectArea.getName());	     //$NON-NLS-1$ //$NON-NLS-2$
		// For each item being saved, find the previous version, if any
		IDevelopmentLine oldItem = (IDevelopmentLine)findItem(newItem, itemsToBeSaved);
		// When no previous version is found among the items being saved, the removal checks are
		// skipped.
		if (oldItem != null) {
			IIterationHandle[] oldRootIterations= oldItem.getIterations();
			if (oldRootIterations.length > 0) {
				IIteration[] iterationsArray = (IIteration[]) iterations.toArray(new IIteration[iterations.size()]);
				List removedIterations = new ArrayList();
				// This collects the old root handles that are absent from the new list. For
				// example, old roots [A, B, C] and new roots [A, C] give removed = [B].
				for (int i = 0; i < oldRootIterations.length; i++) {
					IIterationHandle handle = oldRootIterations[i];
					if (!containsHandle(iterationsArray, handle)) {
						removedIterations.add(handle);
					}
				}
				for (Iterator i = removedIterations.iterator(); i.hasNext(); ) {
					IIterationHandle removedIterationHandle = (IIterationHandle)i.next();
					IIteration removedIteration = (IIteration)itemService.fetchItem(removedIterationHandle, IRepositoryItemService.COMPLETE);
					// Can't remove a root iteration that still points to this
					// development line as there could be work items using it
					if (removedIteration.getParent() == null &&
							newItem.sameItemId(removedIteration.getDevelopmentLine()))
					{
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.47"), //$NON-NLS-1$
										removedIteration.getLabel(), newItem.getLabel()));
					}
				}
			}
		}
		// Every root iteration must point back to this line and have no parent. An archived line
		// may list only archived iterations, so a line cannot be archived while any root stays
		// active.
		for (Iterator i = iterations.iterator(); i.hasNext();) {
			IIteration iteration =  (IIteration) i.next();
			if (!iteration.getDevelopmentLine().sameItemId(newItem))
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.11"), newItem.getLabel(), iteration.getLabel()));     //$NON-NLS-1$
			if (iteration.getParent() != null)
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.12"),     //$NON-NLS-1$
						newItem.getLabel(), iteration.getLabel()));
			if (isArchived && !iteration.isArchived()) {
				throw new ProcessDataValidationException(        
						NLS.bind(Messages.getClientString("ProcessService.13"), newItem.getLabel(), iteration.getLabel())); //$NON-NLS-1$
			}
		}
		validateCurrentIteration(newItem, itemService);
	}
	
	/**
	 * A null current iteration is always accepted. A non-null one must exist, be readable, point
	 * back to this line and pass the root check below.
	 */
	private void validateCurrentIteration(IDevelopmentLine newItem, IRepositoryItemService itemService) throws TeamRepositoryException {
		//Current iteration must be null or be one of the iterations of the development line
		IIterationHandle currentIterationHandle = newItem.getCurrentIteration();
		if (currentIterationHandle != null) {
			IIteration iteration = null;
			try {
				// A null profile is enough because only the development line link is read from the
				// fetched iteration.
				iteration = (IIteration)itemService.fetchItem(currentIterationHandle, null);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.143"), newItem.getName())); //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new PermissionDeniedException(
						NLS.bind(Messages.getClientString("ProcessService.144"), newItem.getName())); //$NON-NLS-1$
			}
			IDevelopmentLineHandle devLine = iteration.getDevelopmentLine();
			if (devLine == null || !devLine.sameItemId(newItem)) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.14")); //$NON-NLS-1$
			}
			// Only the first entry returned is compared, and only against this line's root
			// iterations. An empty result also fails.
			IIteration[] currentIteration = getCurrentIterations(newItem);
			IIterationHandle[] iterations = newItem.getIterations();
			if (currentIteration.length == 0 || !containsHandle(iterations, currentIteration[0]))
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.232"), iteration.getLabel(), newItem.getLabel())); //$NON-NLS-1$
		}
	}

	/**
	 * The project area fetch maps only a missing item to a validation error. A
	 * PermissionDeniedException from that fetch reaches the caller as is.
	 */
	private void validateIterationType(IIterationType newItem) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea)itemService.fetchItem(newItem.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.120"), newItem.getId())); //$NON-NLS-1$
		}
		IIterationTypeHandle[] types = projectArea.getIterationTypes();
		if (!containsHandle(types, newItem)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.119"), newItem.getId(), projectArea.getName()));//$NON-NLS-1$
		}
		IFetchResult result = itemService.fetchItemsPermissionAware(types, IRepositoryItemService.COMPLETE);
		if (result.getNotFoundItems().size() > 0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.145"), projectArea.getName())); //$NON-NLS-1$
		if (result.getPermissionDeniedItems().size() > 0)
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.146"), projectArea.getName()));    //$NON-NLS-1$
		//Ids must be unique
		HashSet uniqueIds = new HashSet();
		List existingItems = result.getRetrievedItems();
		for (Iterator i = existingItems.iterator(); i.hasNext(); ) {
			IIterationType item = (IIterationType)i.next();
			String id = item.getId();
			// Iteration type ids must be unique within the project area. The project area name and
			// the repeated id are reported.
			if (!uniqueIds.add(id))
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.111"), projectArea.getName(), id)); //$NON-NLS-1$
		}
	}

	private void validateIteration(IIteration newItem, List itemsToBeSaved) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IDevelopmentLine developmentLine = null;
		try {
			developmentLine = (IDevelopmentLine)itemService.fetchItem(newItem.getDevelopmentLine(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.147"), newItem.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.148"), newItem.getLabel())); //$NON-NLS-1$
		}
		//The iteration must be listed by its parent or by its development line
		List peers = null;
		IIterationHandle parentHandle = newItem.getParent();
		if (parentHandle != null) {
			IIteration parent = null;
			try {
				parent = (IIteration)itemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.149"), newItem.getLabel())); //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.150"), newItem.getLabel())); //$NON-NLS-1$
			}
			IIterationHandle[] iterations = parent.getChildren();
			if (!containsHandle(iterations, newItem)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.17"), //$NON-NLS-1$
						newItem.getLabel(), parent.getLabel()));
			}
			IFetchResult result = itemService.fetchItemsPermissionAware(iterations, null);
			if (result.getNotFoundItems().size() > 0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.151"), parent.getLabel())); //$NON-NLS-1$
			if (result.getPermissionDeniedItems().size() > 0)
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.152"), developmentLine.getLabel()));    //$NON-NLS-1$
			peers = result.getRetrievedItems();
		}
		else {
			IIterationHandle[] iterations = developmentLine.getIterations();
			if (!containsHandle(iterations, newItem)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.19"), //$NON-NLS-1$
						newItem.getLabel(), developmentLine.getLabel()));
			}
			peers = fetchIterations(iterations, Messages.getClientString("ProcessService.153"), Messages.getClientString("ProcessService.154"), developmentLine.getLabel(), developmentLine.getLabel());	//$NON-NLS-1$ //$NON-NLS-2$
		}
		//Ids must be unique
		Set uniqueIds = new HashSet();
		for (Iterator i = peers.iterator(); i.hasNext(); ) {
			IIteration item = (IIteration)i.next();
			if (!uniqueIds.add(item.getId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.16"), item.getId())); //$NON-NLS-1$
			}
		}
		IIterationHandle[] childHandles = newItem.getChildren();
		// For each item being saved, find the previous version, if any
		IIteration oldItem = (IIteration)findItem(newItem, itemsToBeSaved);
		if (oldItem != null) {
			// Check if iteration being saved is missing any of the original children
			IIterationHandle[] originalIterations = oldItem.getChildren();
			if (originalIterations.length > 0) {
				List removedChildren = new ArrayList();
				// This collects the old children missing from the new child list. For example, old
				// children [X, Y] and new children [Y] give removed = [X].
				for (int i = 0; i < originalIterations.length; i++) {
					IIterationHandle originalIteration = originalIterations[i];
					if (!containsHandle(childHandles, originalIteration)) {
						removedChildren.add(originalIteration);
					}
				}
				for (Iterator i = removedChildren.iterator(); i.hasNext(); ) {
					IIterationHandle removedIterationHandle = (IIterationHandle)i.next();
					IIteration removedIteration = (IIteration)itemService.fetchItem(removedIterationHandle, IRepositoryItemService.COMPLETE);
					
					// Can't remove a child from a parent if the child's parent is
					// still set to the parent as there could be work items
					// that are using this child
					if (newItem.sameItemId(removedIteration.getParent())) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.48"), //$NON-NLS-1$
										removedIteration.getLabel(), newItem.getLabel()));
					}
				}
			}
		}
		if (childHandles.length > 0) {
			boolean isArchived = newItem.isArchived();
			IFetchResult result = itemService.fetchItemsPermissionAware(childHandles, IRepositoryItemService.COMPLETE);
			if (result.getNotFoundItems().size() > 0)
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.20"), newItem.getLabel())); //$NON-NLS-1$
			if (result.getPermissionDeniedItems().size() > 0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.155"), developmentLine.getLabel()));    //$NON-NLS-1$
			List children = result.getRetrievedItems();
			for (Iterator i = children.iterator(); i.hasNext();) {
				IIteration iteration = (IIteration) i.next();
				IIterationHandle parent = iteration.getParent();
				// Each listed child must name this iteration as its parent. A null parent fails as
				// well.
				if (parent == null || !parent.sameItemId(newItem))
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.21"),newItem.getLabel(), iteration.getName()));//$NON-NLS-1$
				// An archived iteration may list only archived children.
				if (isArchived && !iteration.isArchived()) {
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.22"), newItem.getLabel(), iteration.getLabel())); //$NON-NLS-1$
				}
			}
		}
		IIterationTypeHandle iterationTypeHandle = newItem.getIterationType();
		if (iterationTypeHandle != null) {
			IRepositoryItemService iterationTypeService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			try {
				// The fetched type is discarded. The call only proves that the type exists and is
				// readable.
				iterationTypeService.fetchItem(iterationTypeHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.112"), newItem.getLabel())); //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.156"), developmentLine.getLabel()));    //$NON-NLS-1$
			}
		}

		// The stored development line's current iteration is checked again, because saving an
		// iteration can change whether that current iteration is still valid.
		validateCurrentIteration(developmentLine, itemService);
	}

	protected void validateItemHierarchies(IProcessItem[] savedItems)
			throws TeamRepositoryException {

		// Build a list of all affected project areas.
		ItemHandleAwareHashSet projectAreasToValidate = new ItemHandleAwareHashSet();
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			// Only process areas contribute a project area. Other saved items are ignored, and an
			// input with no process areas validates nothing.
			if (item instanceof IProcessArea) {
				IProcessArea processArea = (IProcessArea) item;
				IProjectAreaHandle projectArea = processArea.getProjectArea();
				projectAreasToValidate.add(projectArea);
			}
		}

		// Fetch the complete project areas and validate them.
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		IItemServiceIterator it = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, (IItemHandle []) projectAreasToValidate.toArray(new IItemHandle[projectAreasToValidate.size()]), IRepositoryItemService.COMPLETE);
		while (it.hasNext()) {
			IProjectArea projectArea = (IProjectArea)it.next();
			if (projectArea == null) {
				try {
					// Fetch it again which will throw the appropriate exception
					repositoryItemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.157")); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new PermissionDeniedException(Messages.getClientString("ProcessService.158")); //$NON-NLS-1$
				}
			}
			validateHierarchy(projectArea);
		}
	}

	/**
	 * Handles are compared by item id only, not by state. A null handle is never contained.
	 */
	private boolean containsHandle(IItemHandle[] handles, IItemHandle handle) {
		if (handle != null) {
			for (int i = 0; i < handles.length; i++) {
				IItemHandle h = handles[i];
				if (handle.sameItemId(h))
					return true;
			}
		}
		return false;
	}
	
	public IItemsResponse saveProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItems(new IProcessItem[]{newItem});
	}
	
	public IItemsResponse saveProcessItems(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
		// The default save uses neither override nor import mode.
		return saveProcessItemsWithOverride(newItems, false, false);
	}

	public IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(new IProcessItem[] { newItem },forceOverride, false);
	}

	public IItemsResponse saveProcessItemsWithOverride(IProcessItem[] newItems, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(newItems, forceOverride, false);
	}

	public IItemsResponse saveProcessDefinitionImport(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
		// This is the only entry point here that passes true as the third flag.
		return saveProcessItemsWithOverride(newItems, false, true);
	}

	public IContent exportProcessDefinitionWithParticipants(String processDefinitionId) throws TeamRepositoryException {
		try {
			IRepositoryItemService repositoryItemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
			// The id string must parse as a UUID, and the definition is fetched complete before
			// export.
			IProcessDefinition def = (IProcessDefinition) repositoryItemService.fetchItem(IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(processDefinitionId), null), IRepositoryItemService.COMPLETE);
			ProcessDefinitionExportHelper helper = new ProcessDefinitionExportHelper(this);
			File archive = helper.exportProcessDefinitionToArchive(def);
			try {
				return helper.createBinaryContentFromFile(archive);
			}
			finally {
				archive.delete();
			}
		}
		catch (IOException e) {
			// I/O failures surface as a TeamRepositoryException that wraps the cause.
			throw new TeamRepositoryException(e);
		}
	}

	public IItemsResponse saveProcessDefinitionImportWithParticipants(IContent zipFileContent, String processDefinitionId, String processDefinitionName, boolean overWriteParticipantRoles, String owningApplicationId) throws TeamRepositoryException {
		IContentService contentService = (IContentService)this.getService(IContentService.class);

		// Handle the binary data
		File definitionFile = new File(contentService.getTemporaryDirectoryPath(), "com.ibm.team.process.upload-" + EcoreUtil.generateUUID() + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		// This is a fallback removal at JVM exit if the finally block below is never reached.
		definitionFile.deleteOnExit();
		try {
			// Content is written only when this call created the file.
			if (definitionFile.createNewFile()) {
				FileOutputStream oStream = new FileOutputStream(definitionFile);
				contentService.retrieveContent(zipFileContent, oStream);
			}
		} catch (FileNotFoundException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}

		// Unzip the file
		File unzipLocation = new File(contentService.getTemporaryDirectoryPath(), "com.ibm.team.process.upload-" + EcoreUtil.generateUUID()); //$NON-NLS-1$
		unzipLocation.mkdir();
		try {

			File archiveBaseDirectory = ProcessDefinitionUtil.unzip(definitionFile, unzipLocation, null, null);
			// A null base directory is treated as a failed upload before any import work starts.
			if (archiveBaseDirectory == null) {
				throw new TeamRepositoryException(Messages.getClientString("ProcessService.46")); //$NON-NLS-1$
			}

			ProcessDefinitionImportHelper helper = new ProcessDefinitionImportHelper(this);;
			IProcessDefinition imported = helper.saveProcessDefinitionImportWithParticipants(archiveBaseDirectory, processDefinitionId, processDefinitionName, overWriteParticipantRoles, owningApplicationId);

			// The response carries only the imported process definition.
			IItemsResponse response = ProcessCommon.createItemsResponse();
			response.setClientItems(new IItem[]{imported});
			return response;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (unzipLocation.exists()) {
				ProcessDefinitionUtil.delete(unzipLocation);
			}
			if (definitionFile.exists()) {
				ProcessDefinitionUtil.delete(definitionFile);
			}
		}
	}
}

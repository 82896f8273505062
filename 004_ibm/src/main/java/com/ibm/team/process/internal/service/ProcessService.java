package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

/**
 * Validates saved process items by checking each reference in both directions: the child must
 * point to its owner, and the owner must list the child.
 */
public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

	private final static String ID_SAVE_TEMPLATE_OPERATION = "com.ibm.team.process.server.saveProcessTemplate"; //$NON-NLS-1$

	private static final String PROJECTAREA_INIT_SERVICE = "projectAreaInitService";

	public static final List fgProcessChangeEventCategories;

	private static final int EVENT_QUERY_PAGE_SIZE = 100;
	private static final int TEAM_AREAS_QUERY_PAGE_SIZE = 100;
	private static final int PROCESS_PROVIDER_QUERY_PAGE_SIZE = 100;
	private static final int NUMBER_OF_RETRIES = 5;
	
	private ProcessModelCache fModelCache;

	private IDistributedOperationService.IDistributedValue<ArrayList<String>> fGlobalCacheForRecentlyChangedProjects;
	private IDistributedOperationService.IDistributedValue<HashMap<String, String>> fGlobalCacheForRecentlyChangedProjectsExtended;

	private static final String SEPARATOR_VERTICAL_LINE = "|"; //$NON-NLS-1$
	private static final int MAX_TIMES_TRY_TO_UPDATE_GLOBAL_CACHE = 5;
	private static final int INTERVAL_TRY_TO_UPDATE_GLOBAL_CACHE = 500;
	private static final String TEAM_INVITATION_CONFIGURATION_DATA_ID = "com.ibm.team.process.service.configurationData.teamInvitation"; //$NON-NLS-1$
	private static final String[] PROJECTAREAPROPERTY;

	static {
		fgProcessChangeEventCategories = new ArrayList();
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processCustomizationChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processSpecificationChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.currentIterationChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaCreated"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaDeleted"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaCreated"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaDeleted"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.membershipChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.accessControlChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.accessControlListChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.serviceProviderChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.commonPropertiesChanged"); //$NON-NLS-1$
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processAreaArchivedChanged"); //$NON-NLS-1$
		PROJECTAREAPROPERTY = new String[] { "projectArea" }; //$NON-NLS-1$
	}

	/**
	 * Containers have all their listed attachments checked, and lone attachments are checked
	 * against their container. Other item types pass through.
	 */
	protected void validateAttachments(IProcessItem[] savedItems) throws TeamRepositoryException {
		// validate all attachments first
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProcessContainer) {
				validateContainerAttachments ((IProcessContainer) item);
			} else if (item instanceof IProcessAttachment) {
				validateAttachment ((IProcessAttachment) item);
			}
		}
	}


	/**
	 * Project areas have all their links checked, and lone links are checked against their area.
	 */
	private void validateProjectLinks(IProcessItem[] savedItems) throws TeamRepositoryException {
		// validate all project links
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectLinks ((IProjectArea) item);
			} else if (item instanceof IProjectLink) {
				validateProjectLink ((IProjectLink) item);
			}
		}
	}
	
	/**
	 * Keeps the area-to-read-access-list link consistent in both directions. A project area
	 * without a list is accepted.
	 */
	protected void validateReadAccessLists(IProcessItem[] savedItems) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				// validate that the read access list (if given) belongs to this project area
				IReadAccessListHandle listHandle = ((IProjectArea) item).getReadAccessList();
				if (listHandle != null) {
					IReadAccessList accessList = null;
					try {
						// A list that cannot be found or read turns into a validation error naming
						// the area, not an access error.
						accessList = (IReadAccessList) itemService.fetchItem(listHandle, IRepositoryItemService.COMPLETE);
					} catch (ItemNotFoundException e) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.183"), item.getName())); //$NON-NLS-1$
					} catch (PermissionDeniedException e) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.184"), item.getName())); //$NON-NLS-1$
					}
					// The list must belong to this area. A list owned by another area is rejected
					// even when it can be fetched.
					if (!item.sameItemId(accessList.getProjectArea())) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.185"), item.getName())); //$NON-NLS-1$
					}
				}
			} else if (item instanceof IReadAccessList) {
				// validate that the project area linked to the read access list points back to this read access list
				IProjectArea projectArea;
				try {
					projectArea = (IProjectArea) itemService.fetchItem(((IReadAccessList) item).getProjectArea(), IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.186")); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.187")); //$NON-NLS-1$
				}
	
				// Reverse check: the owning area must name this list as its read access list. A
				// list whose area points elsewhere is rejected.
				if (!item.sameItemId(projectArea.getReadAccessList())) {
					throw new ProcessDataValidationException(
							NLS.bind(Messages.getClientString("ProcessService.188"), projectArea.getName())); //$NON-NLS-1$
				}
			}
		}
	}


	/**
	 * Checks one attachment from its own side. It must have a container, the container must be
	 * readable, and the container must list it.
	 */
	private void validateAttachment(IProcessAttachment attachment) throws TeamRepositoryException {		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessContainerHandle containerHandle = attachment.getProcessContainer();
		if (containerHandle == null) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.0"), attachment.getPath())); //$NON-NLS-1$
		}

		IProcessContainer container = null;		
		// Not-found becomes a validation error, but a denied read is rethrown as
		// PermissionDeniedException. Callers can then tell bad data apart from missing rights.
		try {
			container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.133"), attachment.getPath())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// that should not happen at this stage
			throw new PermissionDeniedException(
					NLS.bind(Messages.getClientString("ProcessService.134"), attachment.getPath())); //$NON-NLS-1$
		}
		IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();
		
		// The container must list this attachment. An attachment that points to a container which
		// does not list it is rejected.
		if (! containsHandle(attachmentHandles, attachment)) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.1"), attachment.getPath(), container.getName())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks every attachment a container lists. An empty list passes with nothing fetched.
	 */
	private void validateContainerAttachments(IProcessContainer container) throws TeamRepositoryException {		
		// Collects paths to reject duplicates within one container. Two attachments both at
		// "a.xml" fail on the second add, while the same path in different containers is accepted.
		Set paths = new HashSet();
		IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();
		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The permission-aware fetch sorts handles into retrieved, not found and denied instead of
		// throwing on the first failure. Not-found is tested first, so a batch with both kinds of
		// failure reports the validation error.
		IFetchResult fetchResult = service.fetchItemsPermissionAware(attachmentHandles, 
				IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.2"), container.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			// that should not happen at this point.
			if (container instanceof IProcessArea) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.135"), //$NON-NLS-1$
						container.getName()));
			}
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.136"), //$NON-NLS-1$
					container.getName()));
		}
		
		List retrievedItems = fetchResult.getRetrievedItems();
	
		for (Iterator it = retrievedItems.iterator(); it.hasNext();) {
			IProcessAttachment attachment = (IProcessAttachment) it.next();				
			IProcessContainerHandle attachmentContainer = attachment.getProcessContainer();
			// Each listed attachment must name this container as its own. An attachment taken from
			// another container's list fails here.
			if (!container.sameItemId(attachmentContainer)) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.3"), container.getName())); //$NON-NLS-1$
			}
			String path = attachment.getPath();
			if (!paths.add(path)) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.4"), path, container.getName())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Every link the area lists must exist, be readable and point back to this area.
	 */
	private void validateProjectLinks(IProjectArea projectArea) throws TeamRepositoryException {		
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = service.fetchItemsPermissionAware(projectLinks, 
				IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.194"), projectArea.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			// that should not happen at this point.
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.195"), //$NON-NLS-1$
					projectArea.getName()));
		}
		
		List retrievedItems = fetchResult.getRetrievedItems();
	
		for (Iterator it = retrievedItems.iterator(); it.hasNext();) {
			IProjectLink link = (IProjectLink) it.next();				
			IProjectAreaHandle linkProjectArea = link.getProjectArea();
			if (! projectArea.sameItemId(linkProjectArea)) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.196"), projectArea.getName())); //$NON-NLS-1$
			}
		}
	}	
	
	/**
	 * A link must name a project area, and that area must list the link among its project links.
	 */
	private void validateProjectLink(IProjectLink link) throws TeamRepositoryException {		
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle projectAreaHandle = link.getProjectArea();

		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.197"), link.getLabel())); //$NON-NLS-1$
		}

		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.198"), link.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// that should not happen at this stage
			throw new PermissionDeniedException(
					NLS.bind(Messages.getClientString("ProcessService.199"), link.getLabel())); //$NON-NLS-1$
		}
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		
		// A link that points to an area that does not list it is rejected.
		if (! containsHandle(projectLinks, link)) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.200"), link.getLabel(), projectArea.getName())); //$NON-NLS-1$
		}
	}	
	
	/*
	 * To avoid stale handles in process area
	 */
	private void validateIterationStructure(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {
		
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectAreaDevelopmentLines((IProjectArea) item, previousItems);
				validateProjectAreaIterationTypes((IProjectArea) item);
			} else if (item instanceof IDevelopmentLine) {
				validateDevelopmentLine((IDevelopmentLine) item, previousItems);
			} else if (item instanceof IIteration) {
				validateIteration((IIteration) item, previousItems);
			} else if (item instanceof IIterationType) {
				validateIterationType((IIterationType) item);
			}
		}
	}

	/**
	 * Iteration types must exist, be readable, belong to this area and, when the area is archived,
	 * be archived too.
	 */
	private void validateProjectAreaIterationTypes(IProjectArea area) throws TeamRepositoryException {
		/*
		 * Project archive section should always be validated regardless of global archive / unarchive actions.
		 */
		boolean archivedArea = area.isArchived();
		
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(area.getIterationTypes(), IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.110"), area.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.137"), area.getName()));  //$NON-NLS-1$
		}
		
		List iterationTypes = fetchResult.getRetrievedItems();
		
		for (Iterator it = iterationTypes.iterator(); it.hasNext();) {
			IIterationType iterationType = (IIterationType) it.next();
			if (!area.sameItemId(iterationType.getProjectArea())) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.116"), area.getName(), iterationType.getId())); //$NON-NLS-1$
			}
			// As with development lines, archiving the area requires every iteration type to be
			// archived. The reverse is not required.
			if (archivedArea && !iterationType.isArchived()) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.118"), area.getName(), iterationType.getId())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Development lines must exist, be readable and belong to this area. None may be dropped while
	 * still pointing here, and the project line must be one of them.
	 */
	private void validateProjectAreaDevelopmentLines(IProjectArea area, List previousItems) throws TeamRepositoryException {
		
		IDevelopmentLineHandle[] devLineHandles = area.getDevelopmentLines(); 

		/*
		 * Verify that all development lines exist and belong to this project area. 
		 */
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(devLineHandles, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.5"), area.getName())); //$NON-NLS-1$
		}
		
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.138"), area.getName()));  //$NON-NLS-1$
		}
		
		List developmentLines = fetchResult.getRetrievedItems();

		/**
		 * Verify that no development lines have been removed
		 */
		IProjectArea previousArea = (IProjectArea) findItem(area, previousItems);
		if (previousArea != null) {
			IDevelopmentLineHandle[] previousLines = previousArea.getDevelopmentLines();
			// An area that previously had no lines cannot have removed any.
			if (previousLines.length > 0) {
				final IDevelopmentLine[] devLinesArray = (IDevelopmentLine[]) developmentLines.toArray(new IDevelopmentLine[developmentLines.size()]);
				// collect the removed lines for detailed verification
				List removedLines = new ArrayList();
				for (int i = 0; i < previousLines.length; i++) {
					IDevelopmentLineHandle previousLine = previousLines[i];
					// Previous lines that are missing from the current fetch count as removed. A
					// not-found handle would already have thrown, so the fetched lines match the
					// current handles.
					if (!containsHandle(devLinesArray, previousLine)) {
						removedLines.add(previousLine);
					}
				}
				// a removed line must no longer refer to this project area
				for (Iterator it = removedLines.iterator(); it.hasNext();) {
					IDevelopmentLineHandle removedHandle = (IDevelopmentLineHandle) it.next();
					// This plain fetch is not permission-aware, so a removed line that is gone or
					// unreadable fails with the repository's own exception rather than a
					// validation error.
					IDevelopmentLine removedLine = (IDevelopmentLine) repository.fetchItem(removedHandle, 
							IRepositoryItemService.COMPLETE);
					// A line dropped from the area's list must no longer point to this area.
					// Otherwise it would refer to an area that does not list it.
					if (area.sameItemId(removedLine.getProjectArea())) {
						throw new ProcessDataValidationException(
								NLS.bind(Messages.getClientString("ProcessService.49"), //$NON-NLS-1$
										removedLine.getLabel(), area.getName()));
					}
				}
			}
		}
		
		// check that all developments lines belong to this project area and are archived
		// if the project area is archived
		for (Iterator it = developmentLines.iterator(); it.hasNext();) {
			IDevelopmentLine line = (IDevelopmentLine) it.next();
			if (!area.sameItemId(line.getProjectArea())) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.6"), //$NON-NLS-1$
								area.getName(), line.getLabel()));
			}
			// An archived area requires every line to be archived. An unarchived area puts no rule
			// on the archive state of its lines.
			if (area.isArchived() && !line.isArchived()) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.7"), //$NON-NLS-1$
								area.getName(), line.getLabel()));
			}
		}

		/*
		 * Check that the project development line is one of the area's development lines
		 */
		IDevelopmentLineHandle projectDevLine = area.getProjectDevelopmentLine();
		// A null project development line is allowed. A non-null one must be one of the area's own
		// lines.
		if (projectDevLine != null) {
			boolean found = false;
			for (int i = 0; i < devLineHandles.length; i++) {
				// This compares against the handle array rather than the fetched lines. Both hold
				// the same set here, because missing items already threw.
				if (projectDevLine.sameItemId(devLineHandles[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.191"), area.getName())); //$NON-NLS-1$
			}
		}
	}

}

/*
 * Source-side handler for copying repository-level items during a project move. Analysis reports
 * nothing. Copying covers license types, license assignments and change events, read through a
 * query iterator built from the list that getItemTypesToCopy returns. Before copying, license
 * items pass unchanged and change events in the public context are turned into null; any other
 * type goes to the superclass. Only change events are queued for deletion afterwards. Both the
 * query service and the helper service are looked up through getService each time they are needed.
 */
package com.ibm.team.projectmove.internal.handler.impl;

import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.handler.AbstractProjectMoveSourceHandler;
import com.ibm.team.projectmove.handler.ItemsToDeleteIterator;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

public class RepositoryProjectMoveSourceHandler extends AbstractProjectMoveSourceHandler {

	public static final UUID UNASSIGNED_CONTRIBUTOR_ITEM_ID = UUID.valueOf("_YNh4MOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$

	@Override
	public RepositoryIterator<IReportItem> analyzeItemsInProjects(List<IItemHandle> projectAreasToBeMoved, String targetRepositoryURL)
			throws TeamRepositoryException {
		// The analysis iterator is always empty: hasNext returns false, and next returns null.
		return new RepositoryIterator<IReportItem>() {

			public boolean hasNext() throws TeamRepositoryException {
				return false;
			}

			public IReportItem next() throws TeamRepositoryException {
				return null;
			}
		};

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.projectmove.handler.IProjectMoveSourceHandler#getItemTypesToCopy
	 * ()
	 */
	public List<IItemType> getItemTypesToCopy() throws TeamRepositoryException {

		// Three types are added, so the list grows past its initial capacity of 2. The iterator
		// built in getItemsToCopy receives the types in this order.
		List<IItemType> itemTypesToMove = new ArrayList<IItemType>(2);

		itemTypesToMove.add(LicenseType.ITEM_TYPE);
		itemTypesToMove.add(LicenseAssignment.ITEM_TYPE);
		itemTypesToMove.add(IChangeEvent.ITEM_TYPE);

		return itemTypesToMove;
	}

	public RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {

		// The type list and both services are obtained again on each call, and a new iterator is
		// returned each time.
		List<IItemType> itemTypesToCopy = getItemTypesToCopy();

		return new RepositoryItemHandleQueryIterator<ItemHandleDTO>(
				getServerQueryService(), getProjectMoveHelperService(), itemTypesToCopy, projectAreasMoved);
	}

	public IItem preCopyItemToTarget(IItem item, boolean isCurrent, Object context, List<IItemHandle> projectAreasMoved,
			String targetRepositoryURL) throws TeamRepositoryException {

		// Dispatch relies on exact item-type equality. Types other than these three go to the
		// superclass, which also receives isCurrent, context and targetRepositoryURL; these
		// branches do not use those arguments.
		if (isLicenseType(item.getItemType())) {
			return preCopyLicenseTypeToTarget(item);
		} else if (isLicenseAssignmentType(item.getItemType())) {
			return preCopyLicenseAssignmentToTarget(item);
		} else if (isChangeEventType(item.getItemType())) {
			return preCopyChangeEventToTarget(item);
		}

		return super.preCopyItemToTarget(item, isCurrent, context, projectAreasMoved, targetRepositoryURL);
	}

	private IItem preCopyLicenseTypeToTarget(IItem item) throws TeamRepositoryException {
		return item;
	}

	private IItem preCopyLicenseAssignmentToTarget(IItem item) throws TeamRepositoryException {
		return item;
	}

	private IItem preCopyChangeEventToTarget(IItem item) throws TeamRepositoryException {
		// precopy only in case where context is not public
		UUID contextUUID = item.getContextId();
		// A change event whose context is the public context returns null instead of the item. Any
		// other context returns the item unchanged.
		if (contextUUID.equals(IContext.PUBLIC)) {
			return null;
		}

		return item;
	}

	public RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
		
		// Only change events are listed for deletion; the license types and assignments that are
		// copied are not deleted.
		List<IItemType> itemTypesToDelete = new ArrayList<IItemType>(2);
		itemTypesToDelete.add(IChangeEvent.ITEM_TYPE);
		return new ItemsToDeleteIterator<IItemHandle>(getServerQueryService(), itemTypesToDelete, projectAreasMoved);
	}

	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}
	
	@SuppressWarnings("unchecked")
	private boolean isLicenseType(IItemType itemType) {
		return itemType.equals(LicenseType.ITEM_TYPE);
	}

	@SuppressWarnings("unchecked")
	private boolean isLicenseAssignmentType(IItemType itemType) {
		return itemType.equals(LicenseAssignment.ITEM_TYPE);
	}

	@SuppressWarnings("unchecked")
	private boolean isChangeEventType(IItemType itemType) {
		return itemType.equals(IChangeEvent.ITEM_TYPE);
	}
	
	private IProjectMoveHelperService getProjectMoveHelperService(){
		return getService(IProjectMoveHelperService.class);
	}
}

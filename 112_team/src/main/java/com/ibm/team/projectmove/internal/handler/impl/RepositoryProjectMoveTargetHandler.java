/*
 * Target-side hook run before an item is saved. Contributors and items of types other than
 * contributor or contributor details are returned unchanged. Contributor details that already
 * exist in the target repository are marked ITEM_ALREADY_EXISTS and returned as null.
 * additionalContent and mayCommit are never read or written here.
 */
package com.ibm.team.projectmove.internal.handler.impl;

import com.ibm.team.projectmove.handler.AbstractProjectMoveTargetHandler;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

public class RepositoryProjectMoveTargetHandler extends AbstractProjectMoveTargetHandler {

	public IItem preSaveItemInTarget(IItem item, boolean isCurrent, InputStream additionalContent, boolean[] mayCommit, ItemCopyStatus itemCopyStatus)
			throws TeamRepositoryException {
		// Dispatch compares the item type for exact equality with the contributor and
		// contributor-details types.
		if (isContributor(item)) {
			return preSaveContributorInTarget(item, isCurrent, itemCopyStatus);
		} else if (isContributorDetails(item)) {
			return preSaveContributorDetailsInTarget(item, isCurrent, itemCopyStatus);
		}

		return item;
	}

	private IItem preSaveContributorDetailsInTarget(IItem item, boolean isCurrent, ItemCopyStatus itemCopyStatus) throws TeamRepositoryException {
		// The copy status is set before null is returned, so the status records why no item comes
		// back.
		if (isContributorDetailsPresentInRepo(item)) {
			itemCopyStatus.setCopyStatus(ItemCopyStatusCode.ITEM_ALREADY_EXISTS_LITERAL);
			return null;
		}

		return item;
	}

	/**
	 * isCurrent and itemCopyStatus are not used here; the item is passed through unchanged.
	 */
	private IItem preSaveContributorInTarget(IItem item, boolean isCurrent, ItemCopyStatus itemCopyStatus) throws TeamRepositoryException {
		return item;
	}

	@SuppressWarnings("unchecked")
	private boolean isContributor(IItem item) {
		return item.getItemType().equals(IContributor.ITEM_TYPE);
	}

	@SuppressWarnings("unchecked")
	private boolean isContributorDetails(IItem item) {
		return item.getItemType().equals(IContributorDetails.ITEM_TYPE);
	}

	private boolean isContributorDetailsPresentInRepo(IItem item) throws TeamRepositoryException {
		// Existence is decided entirely by the inherited itemExists check.
		return itemExists(item);
	}
}

/*
 * Repository access for move code: fetching the modified states of an item by type and id,
 * fetching one historied state with only the named properties, testing whether an item exists,
 * deleting an item, and recording URL and item id mappings.
 */
package com.ibm.team.projectmove.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
public interface IProjectMoveHelperService {

    IItemHandle[] fetchModifiedStates(IItemType itemType, UUID itemId) throws TeamRepositoryException;

    IItem fetchHistoriedItemState(IItemHandle historiedItemHandle, String[] properties) throws TeamRepositoryException;

    boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException;

    void addURLMapping(String sourceLocation, String targetLocation) throws TeamRepositoryException;

    /**
     * Takes only the target repository URL, unlike IProjectMoveMappingService.addItemIdMapping,
     * which also needs the source URL and a move status.
     */
    void addItemIdMapping(IItemHandle sourceItem, IItemHandle targetItem, String targetRepositoryURL) throws TeamRepositoryException;

    void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException;
}

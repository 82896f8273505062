package com.ibm.team.repository.consolidation;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A component's part in consolidating the items of another repository's archive into this
 * repository. Registered per component (see
 * <code>com.ibm.team.repository.consolidation.internal.registry.RepoConsolidationHandlerRegistry</code>).
 */
public interface IConsolidationHandler {

    /**
     * @return the id of the component the handler is registered for
     */
    String getComponent();

    /**
     * Set by the registry to the component the handler is registered for.
     */
    void setComponent(String componentId);

    /**
     * Asked for new items of the item types the component lists as potential duplicates.
     * 
     * @return the item of this repository that stands for the archive's item (which is then
     *         replaced by it), or null when the item is no duplicate
     */
    IItemHandle getReplacementForDuplicateItem(IItem itemInArchive) throws TeamRepositoryException;

    /**
     * @return the item to save for a new item of the archive (it may be changed or replaced), or
     *         null when it is not to be saved
     * @param current whether the item (state) is the current one in the archive
     */
    IItem preSave(IItem itemInArchive, boolean current) throws TeamRepositoryException;

    /**
     * Decides between an item of the archive and the item of this repository with the same id.
     * 
     * @return the item to keep: the archive's (it is then saved), the repository's, or null to
     *         save nothing
     */
    IItem resolve(IItem itemInArchive, IItem itemInRepository) throws TeamRepositoryException;

    /**
     * Called once all items are imported, for each package of the component.
     */
    void postConsolidate(String namespaceURI) throws TeamRepositoryException;
}

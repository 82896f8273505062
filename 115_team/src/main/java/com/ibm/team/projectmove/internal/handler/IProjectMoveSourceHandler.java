package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.io.OutputStream;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The part of a component that moves its items out of the source repository: which items go, what
 * is sent for them, and the links it moves.
 */
public interface IProjectMoveSourceHandler {

    void setNamespaceURI(String contentPackageURI);

    String getNamespaceURI();

    void setName(String name);

    String getName();

    /**
     * Called on every source handler before the move. A null status is left out of the combined
     * result.
     */
    IStatus preProjectMove(List<IItemHandle> projectAreasMoved, String targetContentURI) throws TeamRepositoryException;

    /**
     * @return the item states to copy (in the order to copy them), or null
     */
    RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;

    /**
     * @return the items to delete from the source once the move is done, or null
     */
    RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;

    /**
     * The dispatcher asks only the named component's handler, and returns null when that component
     * has none.
     */
    RepositoryIterator<IReportItem> analyzeItemsInProjects(List<IItemHandle> projectAreasMoved, String targetContentURI) throws TeamRepositoryException;

    /**
     * Asked only of the handler of the item's own component. Without one, the answer is false.
     */
    boolean isItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;

    /**
     * @return the item to send in place of the given one, or null to send nothing
     */
    IItem preCopyItemToTarget(IItem itemToCopy, boolean isLeftOver, Object context, List<IItemHandle> projectAreasMoved, String targetContentURI)
            throws TeamRepositoryException;

    void sendAdditionalContentToTarget(IItem itemToCopy, boolean isLeftOver, Object context, List<IItemHandle> projectAreasMoved, OutputStream additionalContent) throws TeamRepositoryException;

    /**
     * The dispatcher passes its isCurrent flag as isLeftOver, both here and in
     * preCopyItemToTarget.
     */
    void postCopyItemToTarget(IItem sourceItem, ItemCopyStatus copyStatus, boolean isLeftOver, Object context, String targetContentURI)
            throws TeamRepositoryException;

    /**
     * Only the source item's own handler decides whether the id mapping is recorded.
     */
    boolean shouldAddItemIdMapping(IItem sourceItem, ItemCopyStatus copyStatus, boolean isLeftOver, Object context) throws TeamRepositoryException;

    /**
     * Called once per component before its items are deleted from the source, and only when that
     * component has a handler.
     */
    void preDeleteItemsInSource(List<IItemHandle> projectAreasMoved, String targetContentURI) throws TeamRepositoryException;

    /**
     * Decides how one link is handled when copied to the target repository.
     */
    LinkCopyStatus preCopyLinkToTarget(AuditableLink link, List<IItemHandle> projectAreasMoved, String targetContentURI) throws TeamRepositoryException;
}
